/*
 * Gson fills these fields by name from the reply, three levels deep: candidates, then content,
 * then parts. Any level the JSON lacks stays null, and an empty list has no first element, so
 * reaching the first part's text needs a null and size check at each step.
 */
package mobil.slayer.smarttyper.models.gemini;

import java.util.List;

/** Gson shape of a Gemini generateContent reply: candidates[].content.parts[].text. */
public class GeminiResponse {
    private List<Candidate> candidates;

    public List<Candidate> getCandidates() {
        return candidates;
    }

    public static class Candidate {
        private Content content;

        public Content getContent() {
            return content;
        }
    }

    public static class Content {
        private List<Part> parts;

        public List<Part> getParts() {
            return parts;
        }
    }

    public static class Part {
        private String text;

        public String getText() {
            return text;
        }
    }
}
