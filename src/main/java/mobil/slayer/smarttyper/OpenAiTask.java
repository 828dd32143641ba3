/*
 * Posts one user message to a chat completions endpoint on a background thread and hands a single
 * string to the callback on the main thread through onPostExecute. On a failed status,
 * doInBackground gives the server's own error message, or a fixed key hint if that message can't
 * be read. If the call throws IOException, it gives a generic message instead.
 */
package mobil.slayer.smarttyper;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import mobil.slayer.smarttyper.models.errors.OpenAIError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the text to the OpenAI chat completions endpoint in the background and passes the reply
 * body, or an error message, to the callback.
 */
public class OpenAiTask extends AsyncTask<String, String, String> {
    private static final String KEY_MESSAGE =
            "Please check your OpenAI API key and make sure you have sufficient quota.";
    /**
     * Must not be null, because onPostExecute calls it without a check.
     */
    private ResultCallback callback;

    public OpenAiTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String[] params) {
        // params are the text, the key and the model. Empty text returns null.
        var input = params[0];
        // Fewer than three params throws ArrayIndexOutOfBoundsException before any request is
        // made.
        var apiKey = params[1];
        var model = params[2];
        if (TextUtils.isEmpty(input))
            return null;

        // Connect, read and write may each wait up to 300 seconds, so a stalled server can delay
        // the callback by minutes.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        // Builds {"model": model, "messages": [{"role": "user", "content": input}]}.
        JSONObject jsonBody = new JSONObject();
        try {
            JSONObject message = new JSONObject();
            message.put("role", "user");
            message.put("content", input);
            jsonBody.put("model", model);
            jsonBody.put("messages", new JSONArray().put(message));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(jsonBody.toString(), mediaType);
        // Only the base comes from the openai.url system property; the path is always appended to
        // it.
        String url = System.getProperty("openai.url", "https://api.openai.com") + "/v1/chat/completions";

        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + apiKey)
                .build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = client.newCall(request).execute()) {
            var resultResponse = response.body().string();
            Log.i("RESPONSE =>", resultResponse);
            if (!response.isSuccessful()) {
                try {
                    // An empty or non-matching body makes Gson return null or a null error, and
                    // the resulting exception selects KEY_MESSAGE.
                    resultResponse = new Gson().fromJson(resultResponse, OpenAIError.class).error.message;
                } catch (Exception ignored) {
                    resultResponse = KEY_MESSAGE;
                }
            }
            return resultResponse;
        } catch (IOException e) {
            Log.d("IOException", "API CALL: " + e);
        }
        // Reached only after an IOException.
        return "An error occurred while processing your request.";
    }

    public interface ResultCallback {
        void onOpenAiResult(String response);
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread, so the callback may touch views.
        callback.onOpenAiResult(result);
    }
}
