/*
 * Posts the input text to a Gemini generateContent URL on a worker thread and delivers one string
 * to the callback on the main thread through onPostExecute. doInBackground expects params[0] as
 * the text and params[1] as the key, and empty text yields null without any request. A successful
 * reply body is passed on unchanged. A failed one is reduced to the message parsed from it or to a
 * fixed quota hint. An I/O failure becomes a generic error sentence.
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
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import mobil.slayer.smarttyper.models.errors.OpenAIError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the text to the Gemini generateContent endpoint in the background and passes the reply
 * body, or an error message, to the callback.
 */
public class GeminiTask extends AsyncTask<String, String, String> {
    private ResultCallback callback;

    public GeminiTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String[] params) {
        // Fewer than two parameters throw ArrayIndexOutOfBoundsException here, before any request
        // is built.
        var input = params[0];
        var apiKey = params[1];
        if (TextUtils.isEmpty(input))
            return null;

        // Each call builds its own client, and the 300-second connect, read and write limits give
        // a slow generation up to five minutes per phase before timing out.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();



        // Nests the text as contents[0].parts[0].text, so input "hi" becomes
        // {"contents":[{"parts":[{"text":"hi"}]}]}.
        JSONObject jsonBody = new JSONObject();
        JSONArray contentsArray = new JSONArray();
        JSONObject contentObject = new JSONObject();
        JSONArray partsArray = new JSONArray();
        JSONObject partObject = new JSONObject();

        try {
            partObject.put("text", input);
            partsArray.put(partObject);
            contentObject.put("parts", partsArray);
            contentsArray.put(contentObject);
            jsonBody.put("contents", contentsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }



        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(jsonBody.toString(), mediaType);
        // When the gemini.url system property is set, its value replaces the host, and the model
        // path and key query parameter are appended to whichever base is used.
        String url = System.getProperty("gemini.url", "https://generativelanguage.googleapis.com") + "/v1beta/models/gemini-pro:generateContent?key=" + apiKey;

        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .build();
        try {
            Response response = client.newCall(request).execute();
            // The body is read into a string before the status check, so the same text is both
            // logged and, on failure, parsed for an error message.
            var resultResponse = response.body().string();
            Log.i("RESPONSE =>", resultResponse);
            if (!response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        var parser = new Gson();
                        // Any parse failure, including a reply whose error object is absent so
                        // that reading its message throws, ends in the catch and the fixed hint.
                        var openaiError = parser.fromJson(resultResponse,
                                OpenAIError.class);
                        resultResponse = openaiError.error.message;
                    } catch (Exception ignored) {
                        resultResponse = "Please check your Gemini API key and make sure you have sufficient quota.";
                    }
                } else {
                    resultResponse = "Please check your Gemini API key and make sure you have sufficient quota.";
                }
            }
            return resultResponse;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("IOException", "API CALL: " + e);

        }
        // Reached only after an IOException, because every other path returns inside the try.
        return "An error occurred while processing your request.";
    }

    public interface ResultCallback {
        void onResult(String response);
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread, so the callback may touch views; a null result from empty input
        // is passed through as well.
        callback.onResult(result);
    }
}
