/*
 * Serves a local HTTP imitation of Google's token endpoint and Drive v3 files and changes,
 * rereading the model file on every request. Each start page token indexes the snapshots list, so
 * a changes request compares current items with those saved at that token.
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for Google's endpoints on 127.0.0.1, over a JSON model file: "users" maps each account
 * to its My Drive folder, "items" each id to its Drive file resource plus its "content". It serves
 * the token endpoint (a sign-in stand-in: the token names the account that the refresh token
 * names, nothing is checked) and Drive v3 files and changes.
 */
public class GoogleServer {
    private static final Gson GSON = new Gson();
    private static final Pattern TOKEN = Pattern.compile("'(\\\\.|[^'])*'|!=|[()=]|[^\\s()=!']+");
    private final Path model;
    /** The items as they were at each start page token. */
    private final List<JsonObject> snapshots = new ArrayList<>();
    private final HttpServer server;

    public GoogleServer(Path model) throws IOException {
        this.model = model;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JsonObject model = JsonParser.parseString(Files.readString(this.model)).getAsJsonObject();
        JsonObject users = model.getAsJsonObject("users"), items = model.getAsJsonObject("items");
        for (String id : items.keySet()) {
            JsonObject item = items.getAsJsonObject(id);
            item.addProperty("id", id);
            // an item shared with nobody has its owner's permission alone
            if (!item.has("permissions")) item.add("permissions", item.get("owners"));
        }
        Object body = null;
        if (path.equals("/token")) {
            body = json("access_token", params(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).get("refresh_token"));
        } else {
            // An unknown account gets an empty root and the request goes on, where Google rejects
            // an invalid token with 401.
            String account = exchange.getRequestHeaders().getFirst("Authorization").substring(7);
            String root = users.has(account) ? users.get(account).getAsString() : "";
            List<JsonElement> found = new ArrayList<>();
            if (path.endsWith("/startPageToken")) {
                body = json("startPageToken", snapshot(items));
            } else if (path.endsWith("/changes")) {
                JsonObject then = snapshots.get(Integer.parseInt(query.get("pageToken").split("\\.")[0]));
                TreeSet<String> ids = new TreeSet<>(then.keySet());
                ids.addAll(items.keySet());
                for (String id : ids) {
                    JsonObject was = then.getAsJsonObject(id), now = items.getAsJsonObject(id);
                    // Only files the account owns, before or after, are reported; Drive also
                    // reports changes to files merely shared with the user.
                    if (!Objects.equals(was, now) && (owns(was, account) || owns(now, account))) {
                        found.add(json("fileId", id, "removed", !owns(now, account), "file", now));
                    }
                }
                JsonObject page = page(found, "changes", query);
                if (!page.has("nextPageToken")) page.addProperty("newStartPageToken", snapshot(items));
                body = page;
            } else if (path.endsWith("/files")) {
                String q = query.get("q").replace("'root'", "'" + root + "'");
                List<String> tokens = TOKEN.matcher(q).results().map(token -> token.group()).toList();
                for (String id : new TreeSet<>(items.keySet())) {
                    if (matches(new ArrayDeque<>(tokens), items.getAsJsonObject(id))) {
                        // The whole item is returned and the fields parameter is ignored, where
                        // Drive v3 gives only default fields unless fields asks for more.
                        found.add(items.get(id));
                    }
                }
                body = page(found, "files", query);
            } else {
                String[] parts = path.replace("/download", "").split("/");
                JsonObject item = items.getAsJsonObject(parts[4].equals("root") ? root : parts[4]);
                boolean export = parts.length > 5, google = item != null && item.get("mimeType").getAsString().startsWith("application/vnd.google-apps.");
                // Google documents are exported, other files downloaded
                if (item != null && !export && !query.containsKey("alt")) body = item;
                else if (item != null && export == google) body = item.get("content").getAsString();
            }
        }
        byte[] bytes = String.valueOf(body).getBytes(UTF_8);
        // No Content-Type is sent, and a miss gives 404 with the body null, not Google's JSON
        // error.
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String snapshot(JsonObject items) {
        snapshots.add(items);
        return String.valueOf(snapshots.size() - 1);
    }

    private static boolean owns(JsonObject item, String account) {
        return item != null && item.getAsJsonArray("owners").get(0).getAsJsonObject().get("emailAddress").getAsString().equals(account);
    }

    /** Evaluates a Drive query from left to right. */
    private static boolean matches(ArrayDeque<String> tokens, JsonObject file) {
        boolean value = term(tokens, file);
        while (!tokens.isEmpty() && !tokens.peek().equals(")")) {
            boolean and = tokens.pop().equals("and"), next = term(tokens, file);
            value = and ? value && next : value || next;
        }
        return value;
    }

    /** A field the item lacks reads as false. */
    private static boolean term(ArrayDeque<String> tokens, JsonObject file) {
        String left = tokens.pop();
        if (left.equals("(")) {
            boolean value = matches(tokens, file);
            tokens.pop();
            return value;
        }
        String op = tokens.pop(), right = unquote(tokens.pop());
        if (op.equals("in")) return file.has(right) && file.getAsJsonArray(right).contains(new JsonPrimitive(unquote(left)));
        String field = file.has(left) ? file.get(left).getAsString() : "false";
        return op.equals("contains") ? field.contains(right) : op.equals("=") == field.equals(right);
    }

    private static String unquote(String s) {
        return s.replaceAll("^'|'$", "").replace("\\'", "'");
    }

    /** One page of the list; a page token is "prefix.offset". */
    private static JsonObject page(List<JsonElement> all, String key, Map<String, String> query) {
        String[] token = query.getOrDefault("pageToken", "0").split("\\.");
        int from = token.length > 1 ? Integer.parseInt(token[1]) : 0;
        int to = from + Integer.parseInt(query.getOrDefault("pageSize", "100"));
        JsonObject page = json(key, all.subList(from, Math.min(all.size(), to)));
        if (to < all.size()) page.addProperty("nextPageToken", token[0] + "." + to);
        return page;
    }

    private static JsonObject json(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) json.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return json;
    }

    private static Map<String, String> params(String s) {
        Map<String, String> params = new HashMap<>();
        for (String pair : s == null ? new String[0] : s.split("&")) {
            params.put(pair.split("=")[0], URLDecoder.decode(pair.split("=", 2)[1], UTF_8));
        }
        return params;
    }
}
