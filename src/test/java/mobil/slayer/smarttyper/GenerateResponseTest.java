/*
 * Checks the Generate Response button against a local LLM server started once for the whole class.
 * Both providers' base URLs point at it through system properties, and it accepts only good-key.
 * Each test stores settings through AppPrefs, taps the button through the harness and reads the
 * field and the latest toast. A successful reply replaces the field's text; a missing key, a
 * rejected key or a reply without text leaves the field as it was and shows a toast.
 */
package mobil.slayer.smarttyper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.TimeUnit;

import llm.LlmServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class GenerateResponseTest {
    private static HttpServer server;
    private final ImeHarness ime = new ImeHarness();

    @BeforeClass
    public static void startServer() throws Exception {
        // good-key is the only key the tests expect the server to accept; the port it chose is
        // read back just below.
        server = LlmServer.start(0, "good-key");
        String url = "http://localhost:" + server.getAddress().getPort();
        // Set before any test, since OpenAiTask reads openai.url each time it builds a request;
        // gemini.url is the Gemini counterpart.
        System.setProperty("openai.url", url);
        System.setProperty("gemini.url", url);
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Types the prompt, taps Generate Response and lets the request finish; returns the field. */
    private String generate(String prompt) throws Exception {
        ime.editText.setText(prompt);
        ime.generate();
        // The button becomes visible again only once the result has been handled, so this confirms
        // the request finished.
        assertEquals(View.VISIBLE, button().getVisibility());
        return ime.editText.getText().toString();
    }

    private View button() {
        // Child 0 of the candidates row is the Generate button; child 1 is the spinner shown while
        // a request runs.
        return ime.service.candidatesLayout.getChildAt(0);
    }

    @Test
    public void openAiReplyReplacesField() throws Exception {
        AppPrefs.saveApiKey(ime.service, "good-key");
        AppPrefs.setGptModel(ime.service, "gpt-4o");
        // The expected reply drops the prompt's two leading spaces and adds the model set here in
        // parentheses.
        assertEquals("say \"hi\" (gpt-4o)", generate("  say \"hi\""));
    }

    @Test
    public void geminiReplyReplacesField() throws Exception {
        AppPrefs.saveApiKey(ime.service, "good-key");
        AppPrefs.setGeminiEnabled(ime.service, true);
        AppPrefs.setGeminiKey(ime.service, "good-key");
        // The reply names gemini-pro, although only the GPT model can be set in AppPrefs.
        assertEquals("hello (gemini-pro)", generate("hello"));
    }

    @Test
    public void missingKeyIsToldAndFieldStays() throws Exception {
        // Nothing is saved yet, so each provider's missing key is reported in turn and the field
        // keeps hello.
        assertEquals("hello", generate("hello"));
        assertEquals("Missing OpenAI API key", ShadowToast.getTextOfLatestToast());
        AppPrefs.setGeminiEnabled(ime.service, true);
        assertEquals("hello", generate("hello"));
        assertEquals("Missing Gemini API key", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongKeyShowsServerErrorAndFieldStays() throws Exception {
        AppPrefs.saveApiKey(ime.service, "bad-key");
        assertEquals("hello", generate("hello"));
        // The text after the Server Error: prefix is the message field that OpenAiTask reads from
        // the error body.
        assertEquals("Server Error: Incorrect API key provided.", ShadowToast.getTextOfLatestToast());
        AppPrefs.setGeminiEnabled(ime.service, true);
        AppPrefs.setGeminiKey(ime.service, "bad-key");
        assertEquals("hello", generate("hello"));
        assertEquals("Server Error: API key not valid. Please pass a valid API key.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyWithoutTextKeepsFieldAndTells() {
        ime.editText.setText("hello");
        // Results go straight to the two callbacks, with no server: an empty choices list and a
        // candidate with no parts both carry no text to insert.
        ime.service.onOpenAiResult("{\"choices\":[]}");
        assertEquals("hello", ime.editText.getText().toString());
        ime.service.onResult("{\"candidates\":[{\"content\":{}}]}");
        assertEquals("hello", ime.editText.getText().toString());
        // With nothing to insert, the toast quotes the whole reply body after the prefix.
        assertEquals("Server Error: {\"candidates\":[{\"content\":{}}]}", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spinnerShowsWhileRequestRuns() throws Exception {
        AppPrefs.saveApiKey(ime.service, "good-key");
        ime.editText.setText("hello");
        button().performClick();
        assertEquals(View.INVISIBLE, button().getVisibility());
        assertEquals(View.VISIBLE, ime.service.candidatesLayout.getChildAt(1).getVisibility());
        // Waits for the task itself, then idles the main looper so onPostExecute runs and the
        // button and spinner swap back.
        ime.service.openAiTask.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, button().getVisibility());
        assertEquals(View.INVISIBLE, ime.service.candidatesLayout.getChildAt(1).getVisibility());
    }
}
