package mobil.slayer.smarttyper.models.errors;

/** Gson shape of an error body, {"error": {"message": ...}}, as OpenAI and Gemini send it. */
public class OpenAIError {
    public Error error;

    public static class Error {
        public String message;
    }
}
