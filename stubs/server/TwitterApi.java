// Stand-in for Twitter's REST API v1.1 and its OAuth2 app-only token endpoint, as twitter4j calls
// them for the list screen (the app's twitter4j.properties points twitter4j here). Any app-only
// credentials get a bearer token; the lists and their members' tweets come from
// files/twitter/timeline.json, read again for each request, and each answer is computed from the request (owner, list id,
// since_id, max_id, count; tweet times are minutes before the request). Requests are counted per
// token and endpoint as Twitter's rate limit does; an exhausted window is answered with 400 and
// the X-Rate-Limit headers.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

public final class TwitterApi {
    private static final String BASE = "http://localhost:" + LocalServer.PORT + "/twitter/";
    private static JSONObject data;
    /** Requests allowed per token and endpoint in one window. */
    static int limit;
    private static int windowSeconds;
    /** token + path -> {requests made, window reset in epoch seconds} */
    private static final Map<String, long[]> windows = new HashMap<>();

    static void register(HttpServer server) throws IOException {
        read();
        JSONObject rate = data.getJSONObject("rate_limit");
        limit = rate.getInt("limit");
        windowSeconds = rate.getInt("window_seconds");
        server.createContext("/twitter/oauth2/", TwitterApi::token);
        server.createContext("/twitter/1.1/", TwitterApi::rest);
    }

    private static void read() throws IOException {
        data = new JSONObject(new String(Files.readAllBytes(LocalServer.FILES.resolve("twitter/timeline.json")), StandardCharsets.UTF_8));
    }

    static synchronized void token(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] credentials = auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : new String[0];
        if (!exchange.getRequestMethod().equals("POST") || credentials.length != 2 || credentials[0].isEmpty()
                || credentials[1].isEmpty() || !body.contains("grant_type=client_credentials")) {
            error(exchange, 403, 99, "Unable to verify your credentials");
            return;
        }
        String token = "AAAA" + Base64.getUrlEncoder().withoutPadding().encodeToString(credentials[0].getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}", null);
    }

    static synchronized void rest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/twitter/1.1/".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        // Only the prefix is checked, so any token beginning with AAAA passes, unlike Twitter,
        // which rejects a bearer token it did not issue.
        if (!auth.startsWith("Bearer AAAA")) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        long[] window = windows.get(auth + path);
        if (window == null || window[1] <= now) {
            window = new long[]{0, now + windowSeconds};
            windows.put(auth + path, window);
        }
        String rateHeaders = limit + "," + Math.max(0, limit - window[0] - 1) + "," + window[1];
        if (window[0] >= limit) {
            // Twitter's v1.1 API answers an exhausted window with status 429 Too Many Requests;
            // this stub sends 400, with the same error code 88.
            send(exchange, 400, "{\"errors\":[{\"code\":88,\"message\":\"Rate limit exceeded\"}]}", limit + ",0," + window[1]);
            return;
        }
        window[0]++;
        read();
        try {
            if (path.equals("lists/list.json")) {
                send(exchange, 200, lists(query.get("screen_name")).toString(), rateHeaders);
            } else if (path.equals("lists/statuses.json")) {
                JSONArray answer = statuses(query);
                if (answer == null) {
                    error(exchange, 404, 34, "Sorry, that page does not exist.");
                } else {
                    send(exchange, 200, answer.toString(), rateHeaders);
                }
            } else {
                error(exchange, 404, 34, "Sorry, that page does not exist.");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The lists that screenName owns. */
    private static JSONArray lists(String screenName) throws JSONException {
        JSONArray answer = new JSONArray();
        JSONArray lists = data.getJSONArray("lists");
        for (int i = 0; i < lists.length(); i++) {
            JSONObject list = lists.getJSONObject(i);
            String owner = list.getString("owner");
            // Only owned lists are returned, unlike Twitter's lists/list, which also returns the
            // lists the user subscribes to.
            if (owner.equalsIgnoreCase(screenName)) {
                String slug = list.getString("name").toLowerCase(Locale.US);
                // Description, subscriber_count, following and mode are fixed and created_at is
                // the request time, unlike Twitter, which returns each list's own values.
                answer.put(new JSONObject().put("id", list.getLong("id")).put("id_str", list.getString("id"))
                        .put("name", list.getString("name")).put("slug", slug).put("full_name", "@" + owner + "/" + slug)
                        .put("uri", "/" + owner + "/lists/" + slug).put("description", "").put("mode", "public")
                        .put("member_count", list.getJSONArray("members").length()).put("subscriber_count", 0)
                        .put("following", false).put("created_at", date(0)).put("user", user(owner)));
            }
        }
        return answer;
    }

    /** The members' tweets, newest first: since_id < id <= max_id, at most count (default 20, max 200). */
    private static JSONArray statuses(Map<String, String> query) throws JSONException {
        JSONObject list = null;
        JSONArray lists = data.getJSONArray("lists");
        for (int i = 0; i < lists.length(); i++) {
            if (lists.getJSONObject(i).getString("id").equals(query.get("list_id"))) {
                list = lists.getJSONObject(i);
            }
        }
        if (list == null) {
            return null;
        }
        String members = list.getJSONArray("members").toString();
        long sinceId = Long.parseLong(query.getOrDefault("since_id", "0"));
        long maxId = Long.parseLong(query.getOrDefault("max_id", String.valueOf(Long.MAX_VALUE)));
        int count = Math.min(200, Integer.parseInt(query.getOrDefault("count", "20")));
        List<JSONObject> found = new ArrayList<>();
        JSONArray statuses = data.getJSONArray("statuses");
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject status = statuses.getJSONObject(i);
            long id = status.getLong("id");
            if (id > sinceId && id <= maxId && members.contains("\"" + status.getString("user") + "\"")) {
                found.add(status);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        JSONArray answer = new JSONArray();
        for (JSONObject status : found.subList(0, Math.min(count, found.size()))) {
            answer.put(new JSONObject().put("id", status.getLong("id")).put("id_str", status.getString("id"))
                    .put("text", status.getString("text")).put("created_at", date(status.getLong("minutes_ago")))
                    .put("truncated", false).put("retweet_count", 0).put("favorite_count", 0)
                    .put("user", user(status.getString("user"))));
        }
        return answer;
    }

    private static JSONObject user(String screenName) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("screen_name").equals(screenName)) {
                return new JSONObject().put("id", user.getLong("id")).put("id_str", user.getString("id"))
                        .put("name", user.getString("name")).put("screen_name", screenName).put("created_at", date(0))
                        .put("profile_image_url", BASE + "avatar.png").put("profile_image_url_https", BASE + "avatar.png");
            }
        }
        throw new JSONException("no user " + screenName);
    }

    /** Twitter's date form for the time minutesAgo before the request. */
    private static String date(long minutesAgo) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - minutesAgo * 60000));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        send(exchange, status, "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + message + "\"}]}", null);
    }

    /** rate = "limit,remaining,reset" for the X-Rate-Limit headers, or null. */
    private static void send(HttpExchange exchange, int status, String json, String rate) throws IOException {
        if (rate != null) {
            String[] values = rate.split(",");
            exchange.getResponseHeaders().set("X-Rate-Limit-Limit", values[0]);
            exchange.getResponseHeaders().set("X-Rate-Limit-Remaining", values[1]);
            exchange.getResponseHeaders().set("X-Rate-Limit-Reset", values[2]);
        }
        LocalServer.send(exchange, status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
