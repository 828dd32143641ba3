/*
 * Talks to MainActivity only through the acme/ai_keyboard method channel on its engine's
 * messenger, as the Dart side would, and checks each reply. Reply keeps the last outcome and
 * starts as "no reply", so a test can tell a call that has not been answered yet. call turns one
 * key and value into a one-entry argument map, or sends null when given none. Tests cover the
 * stored keys and settings, the keyboard-enabled check, the input method settings round trip and a
 * plugin reaching the same handler through its binding.
 */
package mobil.slayer.smarttyper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import plugin.binding.PluginLifecycle;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A new activity per test; its onCreate builds the engine whose messenger holds the channel
     * handler.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** What the Dart side gets back: the value, or "notImplemented". */
    static class Reply implements MethodChannel.Result {
        Object value = "no reply";

        public void success(Object result) { value = result; }

        /**
         * Only the code is kept, so a failed call shows in an assertion as error followed by that
         * code.
         */
        public void error(String code, String message, Object details) { value = "error " + code; }

        public void notImplemented() { value = "notImplemented"; }
    }

    private Reply send(String method, Object arguments) {
        Reply reply = new Reply();
        // The messenger looks the handler up by channel name, so a new channel object each call
        // still reaches the handler MainActivity set.
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "acme/ai_keyboard")
                .invokeMethod(method, arguments, reply);
        return reply;
    }

    private Object call(String method, Object... keyValue) {
        // Only the first key and value are used; with no arguments the call sends null.
        return send(method, keyValue.length == 0 ? null : Map.of(keyValue[0], keyValue[1])).value;
    }

    @Test
    public void openAiKeySavedReadAndDeleted() {
        assertEquals(true, call("saveKey", "apiKey", "sk-1"));
        assertEquals("sk-1", call("getSavedKey"));
        assertEquals(true, call("deleteKey"));
        // After deleteKey the getter gives null, since AppPrefs reads a missing key as null.
        assertNull(call("getSavedKey"));
    }

    @Test
    public void geminiKeyModelAndProvider() {
        assertEquals(true, call("setGeminiKey", "apiKey", "g-1"));
        assertEquals("g-1", call("getGeminiKey"));
        // Before any setGPTModel the default model comes back.
        assertEquals("gpt-3.5-turbo", call("getGPTModel"));
        assertEquals(true, call("setGPTModel", "model", "gpt-4o"));
        assertEquals("gpt-4o", call("getGPTModel"));
        assertEquals(false, call("isGeminiEnabled"));
        assertEquals(true, call("enableGemini", "status", true));
        assertEquals(true, call("isGeminiEnabled"));
    }

    @Test
    public void keyboardLanguageSwitchesRunningKeyboard() {
        ImeHarness ime = new ImeHarness();
        // The harness is built first so a keyboard is already running when the language changes;
        // its first key then reads a.
        assertEquals(1, call("getKeyboardLanguage"));
        assertEquals(true, call("setKeyboardLanguage", "language", 2));
        assertEquals(2, call("getKeyboardLanguage"));
        assertEquals('a', ime.firstKey());
    }

    @Test
    public void keyboardAddedOnlyWhenThisPackageIsEnabled() {
        var imm = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        // An enabled input method from another package alone gives false; adding one with this
        // package's name turns the answer true.
        imm.setEnabledInputMethodInfoList(List.of(new InputMethodInfo("com.other", "com.other.Ime", "Other", null)));
        assertEquals(false, call("isKeyboardAdded"));
        imm.setEnabledInputMethodInfoList(List.of(new InputMethodInfo("com.other", "com.other.Ime", "Other", null),
                new InputMethodInfo(activity.getPackageName(), InputService.class.getName(), "Smart Typer", null)));
        assertEquals(true, call("isKeyboardAdded"));
    }

    @Test
    public void requestPermissionRepliesWhenSettingsReturn() {
        // With another keyboard as the default, the handler opens the input method settings and
        // holds the reply until that activity returns.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.other/.Ime");
        Reply reply = send("requestPermission", null);
        // No reply yet, because it is only sent once the settings activity's result arrives.
        assertEquals("no reply", reply.value);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(true, reply.value);
    }

    @Test
    public void requestPermissionRepliesAtOnceWhenAlreadyDefault() {
        // When the default input method already names this package's InputService, true comes back
        // at once and no settings screen is started.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                activity.getPackageName() + "/.InputService");
        assertEquals(true, send("requestPermission", null).value);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // The channel has a handler, so this notImplemented comes from MainActivity's handler for
        // a method name it does not know.
        assertEquals("notImplemented", call("launchRockets"));
    }

    @Test
    public void pluginReachesHostThroughBinding() {
        var engine = activity.getFlutterEngine();
        Reply reply = new Reply();
        PluginLifecycle plugin = new PluginLifecycle() {
            public void onAttachedToPlugin(PluginBinding binding) {
                new MethodChannel(binding.getBinaryMessenger(), "acme/ai_keyboard").invokeMethod("getGPTModel", null, reply);
            }

            public void onDetachedFromPlugin(PluginBinding binding) {
            }
        };
        // Only the binding's messenger is used here, and the handler answers during invokeMethod,
        // so the reply can be checked on the next line.
        plugin.onAttachedToPlugin(new PluginLifecycle.PluginBinding(activity.getApplicationContext(), engine,
                engine.getDartExecutor().getBinaryMessenger(), null, null, name -> name, engine.getDartExecutor()));
        assertEquals("gpt-3.5-turbo", reply.value);
    }
}
