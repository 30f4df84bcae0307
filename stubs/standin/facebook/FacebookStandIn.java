/*
 * Stand-in for Facebook's Graph API, which cannot be reached here: a small HTTP server on loopback
 * that answers the requests FbNetwokProvider sends, from a JSON data file (facebook-data.json
 * beside it, or one handed in). It decodes the FQL queries of the shapes the provider builds
 * (permissions, like, user by me() or uid, the friends subquery, stream), the subscribers edge and
 * the token exchange, and answers errors as Graph does. Point the code at it with the system
 * properties fb.scheme=http, fb.host=127.0.0.1:PORT, fb.applicationId and fb.applicationSecret.
 */
package standin.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookStandIn {

    public static final String DEFAULT_DATA_FILE = "stubs/standin/facebook/facebook-data.json";
    public static final int DEFAULT_PORT = 8099;

    private static final Pattern PERMISSIONS = Pattern.compile("SELECT (.+) from permissions where uid=me\\(\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LIKES = Pattern.compile("SELECT object_id FROM like WHERE user_id=me\\(\\) LIMIT (\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern USER = Pattern.compile("SELECT (.+) FROM user WHERE uid=(me\\(\\)|\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FRIENDS = Pattern.compile(
            "SELECT (.+) FROM user WHERE uid IN \\(SELECT uid2 FROM friend WHERE uid1=me\\(\\)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern STREAM = Pattern.compile("SELECT (.+) FROM stream WHERE source_id=(me\\(\\)|\\d+) AND "
            + "actor_id=(me\\(\\)|\\d+) AND created_time > (\\d+) LIMIT (\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SUBSCRIBERS = Pattern.compile("/(me|\\d+)/subscribers");
    private static final long LONG_LIVED_SECONDS = 5183999;

    private final JSONObject data;
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final HttpServer server;

    public static void main(final String[] args) throws Exception {
        final int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final String dataFile = (args.length > 1) ? args[1] : DEFAULT_DATA_FILE;
        start(port, dataFile);
        System.out.println("Facebook stand-in on 127.0.0.1:" + port + " from " + dataFile
                + "; settings: -Dfb.scheme=http -Dfb.host=127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    public static FacebookStandIn start(final int port, final String dataFile) throws IOException, JSONException {
        return new FacebookStandIn(port, new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
    }

    private FacebookStandIn(final int port, final JSONObject data) throws IOException, JSONException {
        this.data = data;
        final JSONArray tokenList = data.getJSONArray("tokens");
        for (int i = 0; i < tokenList.length(); i++) {
            tokens.put(tokenList.getJSONObject(i).getString("token"), tokenList.getJSONObject(i));
        }
        final JSONArray userList = data.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            users.put(userList.getJSONObject(i).getString("uid"), userList.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                // Any failure while handling a request is answered with status 500 and the
                // exception text as plain text, not in Graph's JSON error shape.
                respond(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "facebook-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Points the FbConstants settings at this stand-in and the application its data names.
     */
    public void pointSettingsHere() throws JSONException {
        System.setProperty("fb.scheme", "http");
        System.setProperty("fb.host", "127.0.0.1:" + port());
        System.setProperty("fb.applicationId", data.getJSONObject("application").getString("id"));
        System.setProperty("fb.applicationSecret", data.getJSONObject("application").getString("secret"));
    }

    private void handle(final HttpExchange exchange) throws Exception {
        final String path = exchange.getRequestURI().getRawPath();
        final Map<String, String> parameters = new HashMap<String, String>();
        final String query = exchange.getRequestURI().getRawQuery();
        for (String eachPair : (query == null) ? new String[0] : query.split("&")) {
            final String[] nameAndValue = eachPair.split("=", 2);
            if (nameAndValue.length == 2 && !parameters.containsKey(nameAndValue[0])) {
                parameters.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }

        if (path.equals("/oauth/access_token")) {
            exchangeToken(exchange, parameters);
            return;
        }
        // The token is read only from the access_token query parameter; Graph also accepts it in
        // an Authorization header or a POST body.
        final JSONObject token = tokens.get(String.valueOf(parameters.get("access_token")));
        final Matcher subscribersPath = SUBSCRIBERS.matcher(path);
        if (token == null) {
            error(exchange, "Invalid OAuth access token.", 190, 0);
        } else if (token.optBoolean("expired")) {
            error(exchange, "Error validating access token: Session has expired.", 190, 463);
        } else if (path.equals("/fql")) {
            // Only the query shapes in the patterns above are understood. Each pattern must match
            // the whole query after runs of whitespace are collapsed to single spaces. Any other
            // FQL, which Facebook would parse, gets error 601 here.
            final JSONArray rows = fql(parameters.get("q").replaceAll("\\s+", " ").trim(), token.getString("uid"));
            if (rows == null) {
                error(exchange, "(#601) Parser error: unexpected query.", 601, 0);
            } else {
                respond(exchange, 200, "application/json", new JSONObject().put("data", rows).toString());
            }
        } else if (subscribersPath.matches()) {
            final String uid = subscribersPath.group(1).equals("me") ? token.getString("uid") : subscribersPath.group(1);
            // All subscribers come back in one data array with no paging object, and no limit
            // parameter is honoured, unlike Graph's paged edges.
            respond(exchange, 200, "application/json", new JSONObject().put("data", subscribers(uid, parameters.get("fields"))).toString());
        } else {
            error(exchange, "Unknown path components: " + path, 2500, 0);
        }
    }

    private void exchangeToken(final HttpExchange exchange, final Map<String, String> parameters) throws Exception {
        final JSONObject application = data.getJSONObject("application");
        final JSONObject token = tokens.get(String.valueOf(parameters.get("fb_exchange_token")));
        if (!"fb_exchange_token".equals(parameters.get("grant_type"))
                || !application.getString("id").equals(parameters.get("client_id"))
                || !application.getString("secret").equals(parameters.get("client_secret"))) {
            error(exchange, "Error validating client secret.", 1, 0);
        } else if (token == null || token.optBoolean("expired")) {
            error(exchange, "Invalid OAuth access token.", 190, 0);
        } else {
            final String longLived = "long-lived-" + UUID.randomUUID();
            // The new token carries no expired flag, so it stays valid for the life of the process
            // rather than for the reported number of seconds.
            tokens.put(longLived, new JSONObject().put("token", longLived).put("uid", token.getString("uid")));
            respond(exchange, 200, "text/plain", "access_token=" + longLived + "&expires=" + LONG_LIVED_SECONDS);
        }
    }

    /**
     * The rows a query of a known shape selects, or null for any other query.
     */
    private JSONArray fql(final String query, final String me) throws JSONException {
        final JSONArray rows = new JSONArray();
        Matcher matcher = PERMISSIONS.matcher(query);
        if (matcher.matches()) {
            final JSONArray granted = data.getJSONObject("permissions").optJSONArray(me);
            final JSONObject row = new JSONObject();
            for (String eachPermission : fields(matcher.group(1))) {
                row.put(eachPermission, contains(granted, eachPermission) ? 1 : 0);
            }
            return rows.put(row);
        }
        matcher = LIKES.matcher(query);
        if (matcher.matches()) {
            final JSONArray liked = data.getJSONObject("likes").optJSONArray(me);
            for (int i = 0; liked != null && i < liked.length() && i < Integer.parseInt(matcher.group(1)); i++) {
                rows.put(new JSONObject().put("object_id", Long.parseLong(liked.getString(i))));
            }
            return rows;
        }
        matcher = USER.matcher(query);
        if (matcher.matches()) {
            final String uid = matcher.group(2).equalsIgnoreCase("me()") ? me : matcher.group(2);
            if (users.containsKey(uid)) {
                rows.put(user(uid, fields(matcher.group(1))));
            }
            return rows;
        }
        matcher = FRIENDS.matcher(query);
        if (matcher.matches()) {
            for (String eachFriend : friendsOf(me)) {
                rows.put(user(eachFriend, fields(matcher.group(1))));
            }
            return rows;
        }
        matcher = STREAM.matcher(query);
        if (matcher.matches()) {
            final String source = matcher.group(2).equalsIgnoreCase("me()") ? me : matcher.group(2);
            final String actor = matcher.group(3).equalsIgnoreCase("me()") ? me : matcher.group(3);
            final JSONArray posts = data.getJSONArray("posts");
            for (int i = 0; i < posts.length() && rows.length() < Integer.parseInt(matcher.group(5)); i++) {
                final JSONObject post = posts.getJSONObject(i);
                if (post.getString("source_id").equals(source) && post.getString("actor_id").equals(actor)
                        && createdTime(post) > Long.parseLong(matcher.group(4))) {
                    rows.put(post(post, fields(matcher.group(1))));
                }
            }
            return rows;
        }
        return null;
    }

    private JSONObject user(final String uid, final List<String> fields) throws JSONException {
        final JSONObject user = users.get(uid);
        final JSONObject row = new JSONObject();
        for (String eachField : fields) {
            if (eachField.equals("uid")) {
                row.put("uid", Long.parseLong(uid));
            } else if (eachField.equals("friend_count")) {
                row.put("friend_count", friendsOf(uid).size());
            } else {
                row.put(eachField, user.opt(eachField));
            }
        }
        return row;
    }

    /**
     * Subscriber rows with the asked Graph fields: id, name, locale, gender, email and picture.
     */
    private JSONArray subscribers(final String uid, final String fieldList) throws JSONException {
        final JSONArray rows = new JSONArray();
        final JSONArray subscriberIds = data.getJSONObject("subscribers").optJSONArray(uid);
        for (int i = 0; subscriberIds != null && i < subscriberIds.length(); i++) {
            final JSONObject user = users.get(subscriberIds.getString(i));
            final JSONObject row = new JSONObject();
            for (String eachField : fields(fieldList)) {
                if (eachField.equals("id")) {
                    row.put("id", user.getString("uid"));
                } else if (eachField.equals("gender")) {
                    row.put("gender", user.opt("sex"));
                } else if (eachField.equals("picture")) {
                    row.put("picture", new JSONObject().put("data", new JSONObject().put("url", user.opt("pic"))));
                } else {
                    row.put(eachField, user.opt(eachField));
                }
            }
            rows.put(row);
        }
        return rows;
    }

    private JSONObject post(final JSONObject post, final List<String> fields) throws JSONException {
        final JSONObject row = new JSONObject();
        final JSONArray comments = post.getJSONArray("comments");
        final JSONObject commentsRow = new JSONObject();
        for (String eachField : fields) {
            if (eachField.equals("likes.count")) {
                row.put("likes", new JSONObject().put("count", post.getInt("likes")));
            } else if (eachField.equals("comments.count")) {
                row.put("comments", commentsRow.put("count", comments.length()));
            } else if (eachField.equals("comments.comment_list")) {
                final JSONArray commentList = new JSONArray();
                for (int i = 0; i < comments.length(); i++) {
                    final JSONObject comment = comments.getJSONObject(i);
                    commentList.put(new JSONObject().put("id", comment.getString("id"))
                            .put("fromid", Long.parseLong(comment.getString("fromid"))).put("time", createdTime(comment))
                            .put("text", comment.getString("text")).put("likes", comment.getInt("likes")));
                }
                row.put("comments", commentsRow.put("comment_list", commentList));
            } else {
                row.put(eachField, post.opt(eachField));
            }
        }
        return row;
    }

    /**
     * Unix seconds; the data file gives ages in days, so that its posts stay recent.
     */
    private static long createdTime(final JSONObject item) throws JSONException {
        // The time is recomputed from the current clock on each call, so the same post or comment
        // reports a later time on later requests, unlike Graph's fixed timestamps.
        return System.currentTimeMillis() / 1000 - item.getLong("age_days") * 86400;
    }

    private List<String> friendsOf(final String uid) throws JSONException {
        final List<String> friends = new ArrayList<String>();
        final JSONArray friendships = data.getJSONArray("friendships");
        for (int i = 0; i < friendships.length(); i++) {
            final JSONArray pair = friendships.getJSONArray(i);
            if (pair.getString(0).equals(uid)) {
                friends.add(pair.getString(1));
            } else if (pair.getString(1).equals(uid)) {
                friends.add(pair.getString(0));
            }
        }
        return friends;
    }

    private static List<String> fields(final String fieldList) {
        final List<String> fields = new ArrayList<String>();
        for (String eachField : String.valueOf(fieldList).split(",")) {
            fields.add(eachField.trim());
        }
        return fields;
    }

    private static boolean contains(final JSONArray array, final String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void error(final HttpExchange exchange, final String message, final int code, final int subcode) throws Exception {
        final JSONObject error = new JSONObject().put("message", message).put("type", "OAuthException").put("code", code);
        if (subcode != 0) {
            error.put("error_subcode", subcode);
        }
        respond(exchange, 400, "application/json", new JSONObject().put("error", error).toString());
    }

    private static void respond(final HttpExchange exchange, final int status, final String contentType, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
