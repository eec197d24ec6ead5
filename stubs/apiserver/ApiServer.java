// Stand-in for the lyrics GraphQL API that ApolloManager talks to: a small HTTP server on 127.0.0.1 (an ephemeral
// port) that answers the operations ProjectQuery, CreateLyrics and UpdateLyrics by their operationName from an
// in-memory store of projects and lyrics, for the holder of the access token it was started with; it also stands in
// for the rhyme API RhymeRequest calls (/words?rel_rhy=W), answering from a word list.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Requests are GraphQL POSTs ({"operationName", "variables", "query"}) with "Authorization: Bearer &lt;token&gt;";
 * another or no token gets HTTP 401 with a GraphQL error. TIMESTAMP values are sent as "yyyy-MM-dd'T'HH:mm:ss:SSS",
 * the form the app reads them in.
 */
public class ApiServer {
    private static final String TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss:SSS";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final String token;
    private final Map<Integer, String> projects = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> lyrics = new LinkedHashMap<>();
    private int lastLyricsId;

    private ApiServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/graphql", this::handle);
        server.createContext("/words", this::rhymes);
    }

    /** Starts a server that accepts the given access token. */
    public static ApiServer start(String token) throws IOException {
        ApiServer api = new ApiServer(token);
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
    }

    /** The GraphQL endpoint, e.g. http://127.0.0.1:40123/graphql/ */
    public String graphqlUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/graphql/";
    }

    /** A project of the account; lyrics can be created only for a known project. */
    public synchronized void addProject(int id, String title) {
        projects.put(id, title);
    }

    /** Stores lyrics as CreateLyrics does and returns the new lyrics' id. */
    public synchronized int addLyrics(int projectId, int catalogId, String content) {
        String now = new SimpleDateFormat(TIMESTAMP, Locale.US).format(new Date());
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("__typename", "AMPLyrics");
        record.put("id", ++lastLyricsId);
        record.put("created_at", now);
        record.put("updated_at", now);
        record.put("content", content);
        record.put("catalog_id", catalogId);
        record.put("project_id", projectId);
        lyrics.put(lastLyricsId, record);
        return lastLyricsId;
    }

    /** Copies of the stored lyrics, in creation order. */
    public synchronized List<Map<String, Object>> getLyrics() {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> record : lyrics.values()) copies.add(new LinkedHashMap<>(record));
        return copies;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<?, ?> request = gson.fromJson(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        int status = 200;
        Map<String, Object> reply;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = error("Unauthorized");
        } else {
            Map<?, ?> variables = (Map<?, ?>) request.get("variables");
            reply = answer(String.valueOf(request.get("operationName")),
                    variables == null ? Collections.emptyMap() : variables);
        }
        byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Map<String, Object> answer(String operationName, Map<?, ?> variables) {
        switch (operationName) {
            case "ProjectQuery": {
                int id = number(variables.get("projectId"));
                String title = projects.get(id);
                if (title == null) return data("getProject", null);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> record : lyrics.values()) {
                    if (record.get("project_id").equals(id)) list.add(record);
                }
                Map<String, Object> project = new LinkedHashMap<>();
                project.put("id", id);
                project.put("title", title);
                project.put("lyrics", list);
                project.put("__typename", "AMPProject");
                return data("getProject", project);
            }
            case "CreateLyrics": {
                Map<?, ?> input = (Map<?, ?>) variables.get("data");
                int projectId = number(input.get("project_id"));
                if (!projects.containsKey(projectId)) return error("Project " + projectId + " not found");
                int id = addLyrics(projectId, number(input.get("catalog_id")), (String) input.get("content"));
                return data("createLyrics", lyrics.get(id));
            }
            case "UpdateLyrics": {
                Map<String, Object> record = lyrics.get(number(variables.get("id")));
                if (record == null) return error("Lyrics " + variables.get("id") + " not found");
                Map<?, ?> input = (Map<?, ?>) variables.get("data");
                if (input.containsKey("content")) record.put("content", input.get("content"));
                if (input.containsKey("catalog_id")) record.put("catalog_id", number(input.get("catalog_id")));
                record.put("updated_at", new SimpleDateFormat(TIMESTAMP, Locale.US).format(new Date()));
                return data("updateLyrics", record);
            }
            default:
                return error("Unknown operation " + operationName);
        }
    }

    private static int number(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    private static Map<String, Object> data(String field, Object value) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("data", data);
        return reply;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("errors", Collections.singletonList(Collections.singletonMap("message", message)));
        reply.put("data", null);
        return reply;
    }

    /**
     * Also serves GET /files/&lt;name&gt; with the bytes of folder/&lt;name&gt; (404 when there is no such file), the
     * asset download URLs of runs and tests; returns the base URL, e.g. http://127.0.0.1:40123/files/
     */
    public String serveFiles(java.io.File folder) {
        server.createContext("/files/", exchange -> {
            java.io.File file = new java.io.File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                java.nio.file.Files.copy(file.toPath(), out);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    /** Stands in for the rhyme API's home, e.g. http://127.0.0.1:40123 (RhymeRequest.baseUrl). */
    public String rhymeUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static final String[] WORDS = ("bat cat chat flat hat that sat at combat acrobat day away play stay "
            + "okay say way today display love above dove glove night light right bright fight tonight delight "
            + "heart start apart part art smart sky high fly why goodbye try cry time rhyme climb dime mind find "
            + "kind behind blind fire desire higher wire dream seem stream team extreme").split(" ");

    /** /words?rel_rhy=W&md=d: the words of the list that rhyme with W, as [{"word", "score"}], best first. */
    private void rhymes(HttpExchange exchange) throws IOException {
        // Only rel_rhy is read. md=d is ignored, so entries never carry the definitions the rhyme
        // API adds for that flag.
        String word = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("rel_rhy=")) word = java.net.URLDecoder.decode(pair.substring(8), "UTF-8").toLowerCase(Locale.ROOT);
        }
        List<Map<String, Object>> found = new ArrayList<>();
        String ending = rhymeEnding(word);
        for (String candidate : WORDS) {
            if (!ending.isEmpty() && !candidate.equals(word) && rhymeEnding(candidate).equals(ending)) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("word", candidate);
                entry.put("score", 1000 - found.size());
                found.add(entry);
            }
        }
        byte[] body = gson.toJson(found).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The word from its last vowel group on, a silent final e aside: "light" -> "ight", "love" -> "ove". */
    private static String rhymeEnding(String word) {
        String w = word.length() > 3 && word.endsWith("e") && "aeiouy".indexOf(word.charAt(word.length() - 2)) < 0
                ? word.substring(0, word.length() - 1) : word;
        int i = w.length() - 1;
        while (i >= 0 && "aeiouy".indexOf(w.charAt(i)) < 0) i--;
        while (i > 0 && "aeiouy".indexOf(w.charAt(i - 1)) >= 0) i--;
        return i < 0 ? "" : word.substring(i);
    }
}
