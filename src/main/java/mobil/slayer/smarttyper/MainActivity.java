/*
 * A Flutter host activity that registers the "acme/ai_keyboard" method channel in
 * configureFlutterEngine and answers calls from Dart by reading and writing AppPrefs settings or
 * checking the keyboard's status with the system. Most calls reply at once. requestPermission may
 * instead open the system input-method settings and defer its reply, keeping the Result in
 * pendingResult until onActivityResult delivers the outcome.
 */
package mobil.slayer.smarttyper;

import android.content.Intent;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import prefs.AppPrefs;

public class MainActivity extends FlutterActivity {
    /**
     * Identifies the settings screen's result in onActivityResult; any other request code goes to
     * the superclass.
     */
    public final int SETTINGS_REQUEST_CODE = 9987;
    /**
     * Holds the deferred reply between requestPermission and onActivityResult; a second such
     * request before the screen closes overwrites it.
     */
    MethodChannel.Result pendingResult;

    /**
     * Only a requestPermission call that opens the settings screen stores its Result in
     * pendingResult. Every branch must reply once: either through the success at the end, or by
     * replying itself and returning.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Setter cases reply true after storing, and getter cases reply with whatever AppPrefs
        // returns.
        Object reply = null;
        switch (call.method) {
            case "getSavedKey" -> reply = AppPrefs.getApiKey(getApplicationContext());
            case "saveKey" -> {
                AppPrefs.saveApiKey(getApplicationContext(),
                        call.argument("apiKey"));
                reply = true;
            }

            case "deleteKey" -> {
                AppPrefs.deleteApiKey(getApplicationContext());
                reply = true;
            }
            case "getGeminiKey" -> reply = AppPrefs.getGeminiKey(getApplicationContext());
            case "setGeminiKey" -> {
                AppPrefs.setGeminiKey(getApplicationContext(),
                        call.argument("apiKey"));
                reply = true;
            }
            case "setGPTModel" -> {
                AppPrefs.setGptModel(getApplicationContext(),
                        call.argument("model"));
                reply = true;
            }
            case "isGeminiEnabled" -> reply = AppPrefs.isGeminiEnabled(getApplicationContext());
            case "enableGemini" -> {
                AppPrefs.setGeminiEnabled(getApplicationContext(), call.argument("status"));
                reply = true;
            }
            case "getGPTModel" -> reply = AppPrefs.getGptModel(getApplicationContext());
            // If the settings screen opens, the reply is sent from onActivityResult when it closes.
            case "requestPermission" -> {
                // The setting holds a component name of the form package/class. Checking the
                // prefix with "/" keeps a package such as mobil.slayer.smarttyper2 from matching
                // this one.
                String defaultInputMethod = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
                String myPackage = getPackageName();

                // Check if the default input method is your package
                if (!defaultInputMethod.startsWith(myPackage + "/")) {
                    // Open input method settings
                    pendingResult = result;
                    startActivityForResult(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), SETTINGS_REQUEST_CODE);
                } else {
                    result.success(true);
                }
                return;
            }
            case "isKeyboardAdded" -> {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                List<InputMethodInfo> enabledInputMethods = inputMethodManager.getEnabledInputMethodList();
                boolean isEnabled = false;
                // Counts the keyboard as added when any enabled input method belongs to this
                // package, whether or not it is the current default.
                for (InputMethodInfo inputMethodInfo : enabledInputMethods) {
                    if (inputMethodInfo.getPackageName().equals(getPackageName())) {
                        isEnabled = true;
                        break;
                    }
                }
                result.success(isEnabled);
                return;
            }
            case "getKeyboardLanguage" -> {
                reply = AppPrefs.getKeyboardLanguage(getApplicationContext());
            }
            case "setKeyboardLanguage" -> {
                AppPrefs.setKeyboardLanguage(getApplicationContext(), call.argument("language"));
                reply = true;
            }
            default -> {
                result.notImplemented();
                return;
            }
        }

        result.success(reply);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            // Replies true only when the settings screen finished with RESULT_OK.
            pendingResult.success(resultCode == RESULT_OK);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Dart code must call on this same channel name to reach handleMethodCall.
        var channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "acme/ai_keyboard");
        channel.setMethodCallHandler(this::handleMethodCall);
    }
}
