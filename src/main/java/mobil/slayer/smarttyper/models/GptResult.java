/*
 * Gson fills these private fields by name from the reply JSON; any key the reply lacks stays null,
 * so reading the first choice's content needs a null and size check at each level.
 */
package mobil.slayer.smarttyper.models;

import java.util.List;

/** Gson shape of an OpenAI chat completion: choices[].message.content. */
public class GptResult {
    private List<Choice> choices;

    public List<Choice> getChoices() {
        return choices;
    }

    public static class Choice {
        private Message message;

        public Message getMessage() {
            return message;
        }
    }

    public static class Message {
        private String content;

        public String getContent() {
            return content;
        }
    }
}
