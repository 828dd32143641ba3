/*
 * An Android input method that shows a letter layout (QWERTY or AZERTY), symbol and number
 * layouts, and a candidates strip holding a "Generate Response" button and a spinner. Pressing the
 * button sends the whole text of the current field to either GeminiTask or OpenAiTask, chosen by a
 * preference, and swaps the button for the spinner. The task's callback (onResult for Gemini,
 * onOpenAiResult for OpenAI) restores the button, parses the reply with Gson and replaces the
 * field's text with the first generated answer. Key presses arrive in onKey, which maps negative
 * codes to layout switches and prompt starters and shares the shifted and capsLocked state with
 * handleShift.
 */
package mobil.slayer.smarttyper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.StrictMode;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import mobil.slayer.smarttyper.models.GptResult;
import mobil.slayer.smarttyper.models.ResponseValidator;
import mobil.slayer.smarttyper.models.gemini.GeminiResponse;
import prefs.AppPrefs;

public class InputService extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener, OpenAiTask.ResultCallback,
        SharedPreferences.OnSharedPreferenceChangeListener, GeminiTask.ResultCallback {
    OpenAiTask openAiTask;
    GeminiTask geminiTask;
    private SlayerBoardView keyboardView;
    private Keyboard keyboard;
    private Keyboard symbolsKeyboard;
    private boolean shifted;
    private Keyboard numbersKeyboard;
    private boolean capsLocked;

    /**
     * Times of the two most recent shift taps, written alternately at index tapIndex, which flips
     * between 0 and 1.
     */
    private long[] lastShiftTaps =  { 0, 0 };
    private int tapIndex = 0;
    FrameLayout candidatesLayout;
    Vibrator vibrator;

    // Language 1 selects the QWERTY layout, any other value AZERTY
    private int getKeyboardResId() {
        if (AppPrefs.getKeyboardLanguage(getApplicationContext()) != 1) {
            return R.xml.keyboard_azerty;
        }
        return R.xml.keyboard_qwerty;
    }


    /**
     * Called from the button's click listener. Fresh task objects are made on each press because
     * an AsyncTask instance can be executed only once. Every path that starts no task puts the
     * button back.
     */
    private void generateResponse(View _view) {
        try {
            ExtractedText inputText = getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(),
                    InputConnection.GET_EXTRACTED_TEXT_MONITOR);
            String apiKey = AppPrefs.getApiKey(getApplicationContext());
            var gptModel = AppPrefs.getGptModel(getApplicationContext());
            // A null extraction returns before showLoading, so the button stays visible and
            // nothing is sent.
            if (inputText == null) {
                return;
            }
            var geminiEnabled = AppPrefs.isGeminiEnabled(InputService.this);
            geminiTask = new GeminiTask(this);
            openAiTask = new OpenAiTask(this);
            // The spinner is shown before the provider and key checks, so each branch that sends
            // nothing must call showGenerateButton to undo it.
            showLoading();
            if (geminiEnabled) {
                String geminiKey = AppPrefs.getGeminiKey(getApplicationContext());
                if (geminiKey != null && !TextUtils.isEmpty(geminiKey)) {
                    geminiTask.execute(inputText.text.toString(), geminiKey);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Missing Gemini API key", Toast.LENGTH_SHORT).show();
                    showGenerateButton();
                }
            } else {
                if (apiKey != null && !TextUtils.isEmpty(apiKey)) {
                    openAiTask.execute(inputText.text.toString(), apiKey, gptModel);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Missing OpenAI API key", Toast.LENGTH_SHORT).show();
                    showGenerateButton();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGenerateButton();
        }
    }

    /**
     * Two taps within 800 ms while shifted lock caps. Example: a tap at 1000 ms sets shifted, and
     * a tap at 1500 ms finds a 500 ms gap and locks. A later tap at 1900 ms (400 ms after 1500)
     * keeps the lock, while one at 2600 ms (1100 ms gap) unshifts and clears the lock.
     */
    private void handleShift() {
        // Returns before recording the tap, so taps with no keyboard set do not count toward the
        // double-tap timing.
        if (keyboardView.getKeyboard() == null)
            return;

        lastShiftTaps[tapIndex] = System.currentTimeMillis();
        tapIndex = 1 - tapIndex;

        if (shifted && Math.abs(lastShiftTaps[0] - lastShiftTaps[1]) <= 800) {
            shifted = capsLocked = true; // Lock Shift
        } else {
            shifted = !shifted;
            capsLocked = false;
        }

        keyboardView.setShifted(shifted);
    }

    @Override
    public void onOpenAiResult(String resultResponse) {
        // The button is restored first so that it returns on every path below, including the early
        // returns.
        showGenerateButton();
        InputConnection inputConnection = getCurrentInputConnection();
        if (resultResponse == null) {
            return;
        }
        if (!ResponseValidator.isValid(resultResponse)){
            Toast.makeText(getApplicationContext(), "Server Error: " + resultResponse,
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            var parser = new Gson();
            GptResult response = parser.fromJson(resultResponse, GptResult.class);
            if (response != null && !response.getChoices().isEmpty()) {
                // The regex strips only leading whitespace, so "\n\nHello \n" is committed as
                // "Hello \n".
                var content = response.getChoices().get(0).getMessage().getContent()
                        .replaceAll("^\\s+", "");
                // Clears the whole field on both sides of the cursor once the reply is in hand.
                inputConnection.deleteSurroundingText(Integer.MAX_VALUE,
                        Integer.MAX_VALUE);
                commitString(inputConnection, content);
            }
        } catch (Exception ex) {
            // A reply without text leaves the field as it was and is shown raw in the toast.
            Log.d("ACME_AI_KEYBOARD", "onResponseReceived: " + ex);
            Toast.makeText(getApplicationContext(), "Server Error: " + resultResponse,
                    Toast.LENGTH_LONG).show();
        }
        openAiTask = null;
    }

    @Override
    public void onResult(String resultResponse) {
        showGenerateButton();
        InputConnection inputConnection = getCurrentInputConnection();
        // GeminiTask returns null only for empty input, in which case the field is left untouched.
        if (resultResponse == null) {
            return;
        }
        if (!ResponseValidator.isValid(resultResponse)){
            Toast.makeText(getApplicationContext(), "Server Error: " + resultResponse,
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            var parser = new Gson();
            GeminiResponse response = parser.fromJson(resultResponse, GeminiResponse.class);
            // Takes the first part of the first candidate. If any link in that chain throws, the
            // catch shows the raw reply and the field is not cleared.
            if (response != null && !response.getCandidates().isEmpty()) {
                var content = response.getCandidates().get(0).getContent()
                        .getParts().get(0).getText()
                        .replaceAll("^\\s+", "");
                // As in the OpenAI path, the generated text replaces the prompt in the field
                // instead of being appended to it.
                inputConnection.deleteSurroundingText(Integer.MAX_VALUE,
                        Integer.MAX_VALUE);
                commitString(inputConnection, content);
            }
        } catch (Exception ex) {
            Log.d("ACME_AI_KEYBOARD", "onResponseReceived: " + ex);
            Toast.makeText(getApplicationContext(), "Server Error: " + resultResponse,
                    Toast.LENGTH_LONG).show();
        }
        geminiTask = null;
    }

    void commitString(InputConnection inputConnection, String resultResponse) {
        // A newCursorPosition of 1 leaves the cursor just after the committed text.
        inputConnection.commitText(resultResponse, 1);
    }

    void showGenerateButton() {
        // Relies on the button being child 0 and the spinner child 1, as added in
        // onCreateCandidatesView; both casts fail if that order changes.
        Button convertButton = (Button)  candidatesLayout.getChildAt(0);
        ProgressBar progressBar = (ProgressBar) candidatesLayout.getChildAt(1);
        convertButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    void showLoading() {
        Button convertButton = (Button)  candidatesLayout.getChildAt(0);
        ProgressBar progressBar = (ProgressBar) candidatesLayout.getChildAt(1);
        convertButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (!isFullscreenMode()) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    @Override
    public View onCreateCandidatesView() {
        candidatesLayout = new FrameLayout(getApplicationContext());
        candidatesLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                R.color.colorPrimaryDark));
        candidatesLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The provider is read once, when the strip is built, so the button background, icon and
        // spinner tint keep that choice until the view is created again.
        var geminiEnabled = AppPrefs.isGeminiEnabled(InputService.this);
        /******* Convert Button Config *******/
        Button convertButton = new Button(this);
        convertButton.setOnClickListener(this::generateResponse);
        convertButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) convertButton.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        convertButton.setBackgroundResource((geminiEnabled) ? R.drawable.gradiant_gemini : R.drawable.gradiant);
        var icon = geminiEnabled ? R.drawable.geminiicon : R.drawable.openai;
        convertButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        convertButton.setPaddingRelative(40, 0, 40, 0);
        convertButton.setText("Generate Response");

        var params = (LinearLayout.LayoutParams) convertButton.getLayoutParams();
        // Margins are raw pixels, not density-scaled units, so the button's side gaps look
        // narrower on denser screens.
        params.setMargins(120, 12, 120, 12);

        convertButton.setLayoutParams(params);
        convertButton.setTextSize(16);
        convertButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorKeysFont));

        /********* ProgressBar Config ********/

        ProgressBar progressBar = new ProgressBar(InputService.this, null, android.R.attr.progressBarStyle);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(true);
        int color = geminiEnabled ? R.color.geminiBlue : R.color.primaryRed;
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat
                .getColor(getApplicationContext(), color)));
        progressBar.setVisibility(View.INVISIBLE);

        candidatesLayout.setVisibility(View.VISIBLE);

        // These explicit indices fix the child order that showLoading and showGenerateButton read
        // back.
        candidatesLayout.addView(convertButton, 0);
        candidatesLayout.addView(progressBar, 1);
        setCandidatesViewShown(true);
        return candidatesLayout;
    }

    @Override
    public View onCreateInputView() {
        Log.d("ACME_AI_KEYBOARD", "onCreateInputView: ");
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // onStartInputView calls this method on every input start, so a new view is inflated each
        // time and its constructor rereads the Gemini preference for the key colours.
        keyboardView = (SlayerBoardView) getLayoutInflater().inflate(R.layout.keyboard_view, null);
        // keyboard is built in onInitializeInterface, which the framework runs before the input
        // view is created, and each new view starts on the letter layout.
        keyboardView.setKeyboard(keyboard);
        keyboardView.setOnKeyboardActionListener(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        return keyboardView;
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        setCandidatesViewShown(false);
    }

    @Override
    public void onInitializeInterface() {
        super.onInitializeInterface();
        // The letter layout follows the language preference; the registered listener rebuilds it
        // when that preference changes later.
        keyboard = new Keyboard(this, this.getKeyboardResId());
        symbolsKeyboard = new Keyboard(this, R.xml.symbols_normal);
        numbersKeyboard = new Keyboard(this, R.xml.symbol_numbers);
        AppPrefs.getPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection inputConnection = getCurrentInputConnection();
        Log.d("ACME_AI_KEYBOARD", "onKey: " + primaryCode);
        switch (primaryCode) {
            case Keyboard.KEYCODE_DELETE:
                // With no selection, one character before the cursor is deleted. With a selection,
                // committing an empty string replaces the selected text.
                if (TextUtils.isEmpty(inputConnection.getSelectedText(0)))
                    inputConnection.deleteSurroundingText(1, 0);
                else
                    inputConnection.commitText("", 1);
                break;
            case Keyboard.KEYCODE_DONE:
                // Done is delivered to the editor as an Enter key down and up pair.
                inputConnection.sendKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                inputConnection.sendKeyEvent(
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                break;

            case Keyboard.KEYCODE_SHIFT:
                handleShift();
                break;
            case Keyboard.KEYCODE_CANCEL:
                var imeManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imeManager.showInputMethodPicker();
                break;
            // Shows the number layout; invalidate forces the new keys to be redrawn.
            case -18:
                keyboardView.setKeyboard(numbersKeyboard);
                keyboardView.invalidate();
                break;
            case Keyboard.KEYCODE_MODE_CHANGE:
                this.keyboardView.setKeyboard(symbolsKeyboard);
                this.keyboardView.invalidate();
                break;
            // Returns to the letter layout without changing shift state; -100 below also clears
            // shift and caps lock.
            case -404:
                keyboardView.setKeyboard(keyboard);
                break;
            // These positive codes are matched before default, so they move the cursor with key
            // events instead of being committed as characters.
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, primaryCode));
                inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, primaryCode));
                break;
            case -100:
                keyboardView.setKeyboard(keyboard);
                keyboardView.setShifted(false);
                shifted = capsLocked = false;
                break;
            case -101:
                keyboardView.setKeyboard(keyboard);
                break;

            // Prompt starters are committed at the cursor and end with a space so the user can
            // finish the sentence before pressing Generate. No case handles -107, so that code
            // falls to default and is committed as a character.
            case -102:
                commitString(inputConnection, "compose a tweet about ");
                break;
            case -103:
               commitString(inputConnection, "write a letter to ");
                break;
            case -104:
                commitString(inputConnection, "write me an email for ");
                break;
            case -105:
                commitString(inputConnection, "write a job application for ");
                break;
            case -106:
                commitString(inputConnection, "describe a scene involving ");
                break;
            case -108:
                commitString(inputConnection, "write a personal diary entry about ");
                break;
            case -109:
                commitString(inputConnection, "write a song lyrics about ");
                break;
            case -110:
                commitString(inputConnection, "write a script for a scene involving ");
                break;
            case -111:
                commitString(inputConnection, "write a recipe for ");
                break;
            default:
                // Any other code is taken as a character and upper-cased while the view is
                // shifted. A single shift is released after it; caps lock stays.
                char code = (char) primaryCode;
                var c = String.valueOf(keyboardView.isShifted() ?
                        Character.toUpperCase(code) : code
                );

                inputConnection.commitText(c, 1);
                if (keyboardView.isShifted() && !capsLocked) {
                    shifted = false;
                    keyboardView.setShifted(false);
                }
        }
        // Asks the editor for one immediate cursor position report after every key.
        inputConnection.requestCursorUpdates(InputConnection.CURSOR_UPDATE_IMMEDIATE);
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only KEYBOARD_LANGUAGE is acted on. The rebuilt letter layout is swapped into an
        // existing view, which also replaces any symbol or number layout being shown.
        if (key.equals("KEYBOARD_LANGUAGE")) {
            keyboard = new Keyboard(this, getKeyboardResId());
            if (keyboardView != null) {
                keyboardView.setKeyboard(keyboard);
                keyboardView.invalidate();
            }
        }
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // The strip is shown on every input start and hidden again in onFinishInput.
        setCandidatesViewShown(true);
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // Replaces the input view on each start, so the keyboard colours reflect the current
        // provider choice.
        setInputView(onCreateInputView());
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void onUpdateCursorAnchorInfo(CursorAnchorInfo cursorAnchorInfo) {
        super.onUpdateCursorAnchorInfo(cursorAnchorInfo);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart,
                                  int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeUp() {

    }


}
