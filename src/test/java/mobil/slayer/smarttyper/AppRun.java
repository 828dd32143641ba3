/*
 * Runs the app once from start to finish and prints what happens rather than asserting it.
 * Settings go in through the same method channel the Dart side would use, then a prompt is typed
 * on the keyboard and generated with OpenAI and afterwards with Gemini. Last, a plugin is attached
 * through a hand-built binding and reads the model back over the channel.
 */
package mobil.slayer.smarttyper;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import plugin.binding.PluginLifecycle;

/**
 * The start: does the host's part, as Android and the Dart UI would, against the LLM stand-in
 * (README). Run with mvn test -Dtest=AppRun; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * One key serves both providers.
     */
    static final String KEY = "demo-key";

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        var engine = activity.getFlutterEngine();
        var channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "acme/ai_keyboard");
        MethodChannel.Result print = new MethodChannel.Result() {
            public void success(Object result) { System.out.println("  channel replied " + result); }

            public void error(String code, String message, Object details) { System.out.println("  error " + message); }

            public void notImplemented() { System.out.println("  not implemented"); }
        };
        // The channel writes the same prefs that the keyboard service reads when it generates.
        channel.invokeMethod("saveKey", Map.of("apiKey", KEY), print);
        channel.invokeMethod("setGPTModel", Map.of("model", "gpt-4o-mini"), print);
        ImeHarness ime = new ImeHarness();
        generate(ime, "OpenAI");

        // Gemini is switched on and given its key before the second generate, so that call uses
        // Gemini instead of OpenAI.
        channel.invokeMethod("enableGemini", Map.of("status", true), print);
        channel.invokeMethod("setGeminiKey", Map.of("apiKey", KEY), print);
        generate(ime, "Gemini");

        PluginLifecycle plugin = new PluginLifecycle() {
            public void onAttachedToPlugin(PluginBinding binding) {
                System.out.println("Plugin got context " + binding.getApplicationContext().getPackageName()
                        + ", engine " + binding.getFlutterEngine() + ", messenger " + binding.getBinaryMessenger()
                        + ", resolver: logo.png -> " + binding.getResolver().resolve("logo.png"));
                new MethodChannel(binding.getBinaryMessenger(), "acme/ai_keyboard").invokeMethod("getGPTModel", null, print);
            }

            public void onDetachedFromPlugin(PluginBinding binding) {
            }
        };
        // The resolver maps an asset name to flutter_assets/ plus the name, so logo.png prints as
        // flutter_assets/logo.png.
        plugin.onAttachedToPlugin(new PluginLifecycle.PluginBinding(activity.getApplicationContext(), engine,
                engine.getDartExecutor().getBinaryMessenger(), null, null, name -> "flutter_assets/" + name,
                engine.getDartExecutor()));
    }

    private static void generate(ImeHarness ime, String provider) throws Exception {
        // The field is cleared so the second run starts from nothing.
        ime.editText.setText("");
        // -2 moves to the symbol layout and -101 back to letters, as layoutSwitches checks; the
        // prompt key pressed in between commits its prefix.
        ime.service.onKey(-2, null);
        ime.service.onKey(-102, null); // prompt key: "compose a tweet about "
        ime.service.onKey(-101, null);
        for (char c : "snow".toCharArray()) {
            ime.service.onKey(c, null);
        }
        // After the keys above this prints compose a tweet about snow.
        System.out.println(provider + " before: " + ime.editText.getText());
        ime.generate();
        System.out.println(provider + " after:  " + ime.editText.getText());
    }
}
