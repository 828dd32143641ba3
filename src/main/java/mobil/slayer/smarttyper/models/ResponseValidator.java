package mobil.slayer.smarttyper.models;

import com.google.gson.JsonParser;

/**
 * Tells a server's reply body, a JSON object, from the plain messages that the tasks return on
 * an error.
 */
public class ResponseValidator {
    public static boolean isValid(String response) {
        try {
            return JsonParser.parseString(response).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
