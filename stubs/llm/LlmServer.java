// Stand-in for the OpenAI and Gemini servers, which can't be reached here. It serves
// POST /v1/chat/completions (key in "Authorization: Bearer <key>") and
// POST /v1beta/models/<model>:generateContent?key=<key>, accepts one key, and replies with the
// prompt echoed back and the model's name, in each API's reply shape. Another key gets an
// error status with {"error": {"message": ...}}.
// Start: java stubs/llm/LlmServer.java <port> <key>
package llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LlmServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("LLM stand-in on port " + args[0]);
    }

    /** Starts the server on localhost; port 0 picks a free one (getAddress().getPort()). */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            String body = read(exchange);
            if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{\"error\": {\"message\": \"Incorrect API key provided.\", \"type\": \"invalid_request_error\"}}");
                return;
            }
            String model = last("model", body);
            reply(exchange, 200, "{\"object\": \"chat.completion\", \"model\": \"" + model + "\", \"choices\": [{\"index\": 0,"
                    + " \"message\": {\"role\": \"assistant\", \"content\": \"" + last("content", body) + " (" + model + ")\"}}]}");
        });
        server.createContext("/v1beta/models/", exchange -> {
            String body = read(exchange);
            String query = exchange.getRequestURI().getQuery();
            if (query == null || !query.equals("key=" + key)) {
                reply(exchange, 400, "{\"error\": {\"code\": 400, \"message\": \"API key not valid. Please pass a valid API key.\", \"status\": \"INVALID_ARGUMENT\"}}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String model = path.substring("/v1beta/models/".length(), path.indexOf(':'));
            reply(exchange, 200, "{\"candidates\": [{\"content\": {\"role\": \"model\", \"parts\": [{\"text\": \""
                    + last("text", body) + " (" + model + ")\"}]}}]}");
        });
        server.start();
        return server;
    }

    /** The last string value of the field in a JSON text, still escaped, so it can be sent back as it is. */
    private static String last(String field, String json) {
        Matcher matcher = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        String value = "";
        while (matcher.find()) {
            value = matcher.group(1);
        }
        return value;
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
