/*
 * Drives InputService by calling onKey with key codes directly and reading the EditText the
 * harness attached. Editing keys are checked by the text and cursor they leave, layout keys by the
 * first key of the keyboard then shown, and settings by how the running keyboard reacts. A custom
 * shadow records the input method picker request, and native graphics let the keyboard be drawn
 * into a bitmap so key colours are read as real pixels.
 */
package mobil.slayer.smarttyper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardTest.PickerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout and drawing
public class KeyboardTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty field and the
     * letter layout.
     */
    private final ImeHarness ime = new ImeHarness();

    private String text() {
        return ime.editText.getText().toString();
    }

    @Test
    public void typingWithShiftAndCapsLock() throws InterruptedException {
        ime.service.onKey('h', null);
        // One shift tap changes only the next letter: h, then I, then j.
        ime.service.onKey(Keyboard.KEYCODE_SHIFT, null);
        ime.service.onKey('i', null);
        ime.service.onKey('j', null); // one tap shifts one letter
        assertEquals("hIj", text());
        ime.service.onKey(Keyboard.KEYCODE_SHIFT, null);
        ime.service.onKey(Keyboard.KEYCODE_SHIFT, null); // second tap at once: caps lock
        ime.service.onKey('a', null);
        ime.service.onKey('b', null);
        // The wait keeps the next shift tap from counting as part of a double tap.
        Thread.sleep(850); // the service reads the wall clock
        ime.service.onKey(Keyboard.KEYCODE_SHIFT, null); // a later tap releases it
        ime.service.onKey('c', null);
        // Trace: h, shifted I, j, locked A and B, then c after the release.
        assertEquals("hIjABc", text());
    }

    @Test
    public void deleteRemovesCharacterOrSelection() {
        ime.editText.setText("abcd");
        ime.editText.setSelection(4);
        ime.service.onKey(Keyboard.KEYCODE_DELETE, null);
        assertEquals("abc", text());
        // With a range selected, delete removes the range, not the character before it: ab goes
        // and c is left.
        ime.editText.setSelection(0, 2);
        ime.service.onKey(Keyboard.KEYCODE_DELETE, null);
        assertEquals("c", text());
    }

    @Test
    public void newlineDoneAndArrows() {
        List<Integer> keys = new ArrayList<>();
        // The listener records only Enter events and consumes them, so Done shows up as one down
        // and one up.
        ime.editText.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) keys.add(event.getAction());
            return keyCode == KeyEvent.KEYCODE_ENTER;
        });
        ime.service.onKey('a', null);
        // Code 10 commits a newline character as text, so it reaches the field without an Enter
        // key event.
        ime.service.onKey(10, null);
        ime.service.onKey('b', null);
        assertEquals("a\nb", text());
        ime.service.onKey(Keyboard.KEYCODE_DONE, null);
        // Codes 19 to 22 match KeyEvent's DPAD up, down, left and right; the cursor starts at 3,
        // after b in a\nb.
        ime.service.onKey(19, null); // up: 1
        ime.service.onKey(22, null); // right: 2
        // Idling lets queued key events reach the field before the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys);
        assertEquals(2, ime.editText.getSelectionStart());
        ime.service.onKey(20, null); // down: 3
        ime.service.onKey(21, null); // left: 2
        ime.service.onKey(21, null); // left: 1
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ime.editText.getSelectionStart());
    }

    @Test
    public void layoutSwitches() {
        assertEquals('q', ime.firstKey());
        // Each pair is a key code and the first key expected after it: -2 gives symbols, -18
        // numbers, and -404 and -101 both return to letters.
        int[][] steps = {{-2, '!'}, {-18, '1'}, {-404, 'q'}, {-2, '!'}, {-18, '1'}, {-101, 'q'}};
        for (int[] step : steps) {
            ime.service.onKey(step[0], null);
            assertEquals(step[1], ime.firstKey());
        }
        // Shift is pressed before leaving the letters; after -2 and -100 the letters come back
        // unshifted, so shift does not survive the round trip.
        ime.service.onKey(Keyboard.KEYCODE_SHIFT, null);
        ime.service.onKey(-2, null);
        ime.service.onKey(-100, null);
        assertEquals('q', ime.firstKey());
        assertFalse(ime.keyboardView().isShifted());
    }

    @Test
    public void promptKeyCommitsPrefixEndingInSpace() {
        // The committed prefix ends in a space, so the next letter starts a new word: x completes
        // the sentence.
        ime.service.onKey(-108, null);
        ime.service.onKey('x', null);
        assertEquals("write a personal diary entry about x", text());
    }

    @Test
    public void pickerKeyShowsInputMethodPicker() {
        // KEYCODE_CANCEL is the key that asks for the picker.
        ime.service.onKey(Keyboard.KEYCODE_CANCEL, null);
        assertTrue(PickerShadow.shown);
    }

    @Test
    public void keyboardLanguageRebuildsLetters() {
        // Saving the preference alone rebuilds the running keyboard, with no call on the service;
        // 2 brings the layout whose first key is a.
        AppPrefs.setKeyboardLanguage(ime.service, 2);
        assertEquals('a', ime.firstKey());
        AppPrefs.setKeyboardLanguage(ime.service, 1);
        assertEquals('q', ime.firstKey());
    }

    @Test
    public void specialKeysTintFollowsProvider() {
        // The expected values are full-alpha ARGB pixels; the delete key is drawn in one colour
        // with OpenAI and another once Gemini is on.
        assertEquals(0xFFF28B82, deleteKeyColour());
        AppPrefs.setGeminiEnabled(ime.service, true);
        assertEquals(0xFF8AB4F8, deleteKeyColour());
    }

    /** Draws a new keyboard view, as the service inflates it, and reads the delete key's corner. */
    private int deleteKeyColour() {
        // Starting the input view again replaces keyboardView, so the view read next reflects the
        // provider just set.
        ime.service.onStartInputView(ime.service.getCurrentInputEditorInfo(), false);
        SlayerBoardView view = ime.keyboardView();
        // Raw ints passed as MeasureSpecs carry mode UNSPECIFIED, so 320 and 400 are only hints
        // and the view picks its own size.
        view.measure(320, 400);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
                // Key coordinates start inside the view's padding, so the padding is added; 2
                // pixels in from the key's corner lands on its background.
                return bitmap.getPixel(key.x + view.getPaddingLeft() + 2, key.y + view.getPaddingTop() + 2);
            }
        }
        throw new AssertionError("no delete key");
    }

    /** Records the picker, which the system would show. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static so the test can read it without holding the shadow instance.
         */
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }
}
