/*
 * Part of the Riak stand-in (see RiakStandIn): the HTTP port under /riak. Known: bucket
 * properties (PUT and GET /riak/bucket), objects (GET, PUT and DELETE /riak/bucket/key, with Link,
 * X-Riak-Index-* and X-Riak-Vclock headers; siblings answer 300 as multipart/mixed) and link
 * walking (GET /riak/bucket/key/bucket,tag,keep/..., answered as multipart/mixed of
 * multipart/mixed).
 */
package standin.riak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class HttpPort {

    private static final Pattern LINK = Pattern.compile("<([^>]*)>\\s*;\\s*riaktag=\"([^\"]*)\"");
    private static final String INDEX_HEADER = "x-riak-index-";

    private final RiakStandIn store;

    HttpPort(final RiakStandIn store) {
        this.store = store;
    }

    void start(final String host, final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 50);
        server.createContext("/riak/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                respond(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "riak-stand-in-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void handle(final HttpExchange exchange) throws Exception {
        // Only paths under /riak/ are served; Riak's other endpoints, such as /mapred or /buckets,
        // get the HTTP server's 404 here.
        final String[] path = exchange.getRequestURI().getRawPath().substring("/riak/".length()).split("/");
        final String bucket = decode(path[0]);
        final String method = exchange.getRequestMethod();
        final byte[] body = exchange.getRequestBody().readAllBytes();

        // With a bucket alone, every method but PUT reads the properties, and any query such as
        // keys=true is ignored; Riak instead stores a POST here under a key it picks.
        if (path.length == 1) {
            if (method.equals("PUT")) {
                store.setProperties(bucket, new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("props"));
                respond(exchange, 204, null, null);
            } else {
                final JSONObject answer = new JSONObject().put("props", store.properties(bucket));
                respond(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
            return;
        }

        final String key = decode(path[1]);
        if (path.length > 2) {
            final List<String[]> steps = new ArrayList<String[]>();
            for (int i = 2; i < path.length; i++) {
                final String[] step = path[i].split(",", -1);
                steps.add(new String[]{decode(step[0]), decode(step[1]), step[2]});
            }
            walk(exchange, bucket, key, steps);
        } else if (method.equals("GET")) {
            answerObject(exchange, bucket, key, store.get(bucket, key));
        } else if (method.equals("PUT") || method.equals("POST")) {
            final RiakStandIn.Entry stored = store.put(bucket, key, exchange.getRequestHeaders().getFirst("X-Riak-Vclock"),
                    content(exchange, body));
            final String query = exchange.getRequestURI().getRawQuery();
            if (query != null && query.contains("returnbody=true")) {
                answerObject(exchange, bucket, key, stored);
            } else {
                respond(exchange, 204, null, null);
            }
        } else if (method.equals("DELETE")) {
            // Answers 204 even when the key holds nothing, where Riak answers 404.
            store.delete(bucket, key);
            respond(exchange, 204, null, null);
        }
    }

    private static RiakStandIn.Content content(final HttpExchange exchange, final byte[] body) {
        final RiakStandIn.Content content = new RiakStandIn.Content();
        content.value = body;
        content.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        for (Map.Entry<String, List<String>> eachHeader : exchange.getRequestHeaders().entrySet()) {
            final String name = eachHeader.getKey().toLowerCase();
            for (String eachValue : eachHeader.getValue()) {
                if (name.equals("link")) {
                    final Matcher link = LINK.matcher(eachValue);
                    while (link.find()) {
                        final String[] target = link.group(1).split("/");
                        content.links.add(new String[]{decode(target[target.length - 2]), decode(target[target.length - 1]),
                                link.group(2)});
                    }
                } else if (name.startsWith(INDEX_HEADER)) {
                    for (String eachIndexValue : eachValue.split(",")) {
                        content.indexes.add(new String[]{name.substring(INDEX_HEADER.length()), eachIndexValue.trim()});
                    }
                }
            }
        }
        return content;
    }

    private static void answerObject(final HttpExchange exchange, final String bucket, final String key,
                                     final RiakStandIn.Entry entry) throws IOException {
        if (entry == null) {
            respond(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
        } else if (entry.siblings.size() == 1) {
            for (Map.Entry<String, String> eachHeader : headers(bucket, key, entry.vclock, entry.siblings.get(0)).entrySet()) {
                exchange.getResponseHeaders().add(eachHeader.getKey(), eachHeader.getValue());
            }
            respond(exchange, 200, null, entry.siblings.get(0).value);
        } else {
            final String boundary = UUID.randomUUID().toString();
            final ByteArrayOutputStream multipart = new ByteArrayOutputStream();
            for (RiakStandIn.Content eachSibling : entry.siblings) {
                part(multipart, boundary, headers(bucket, key, entry.vclock, eachSibling), eachSibling.value);
            }
            multipart.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().add("X-Riak-Vclock", entry.vclock);
            respond(exchange, 300, "multipart/mixed; boundary=" + boundary, multipart.toByteArray());
        }
    }

    private void walk(final HttpExchange exchange, final String bucket, final String key, final List<String[]> steps) throws IOException {
        final String outerBoundary = UUID.randomUUID().toString();
        final ByteArrayOutputStream outer = new ByteArrayOutputStream();
        for (List<Object[]> eachStep : store.walk(bucket, key, steps)) {
            final String innerBoundary = UUID.randomUUID().toString();
            final ByteArrayOutputStream inner = new ByteArrayOutputStream();
            for (Object[] eachObject : eachStep) {
                final RiakStandIn.Entry entry = (RiakStandIn.Entry) eachObject[2];
                final Map<String, String> headers = headers((String) eachObject[0], (String) eachObject[1], entry.vclock, entry.siblings.get(0));
                part(inner, innerBoundary, headers, entry.siblings.get(0).value);
            }
            inner.write(("\r\n--" + innerBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            final Map<String, String> stepHeaders = new LinkedHashMap<String, String>();
            stepHeaders.put("Content-Type", "multipart/mixed; boundary=" + innerBoundary);
            part(outer, outerBoundary, stepHeaders, inner.toByteArray());
        }
        outer.write(("\r\n--" + outerBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        respond(exchange, 200, "multipart/mixed; boundary=" + outerBoundary, outer.toByteArray());
    }

    private static Map<String, String> headers(final String bucket, final String key, final String vclock,
                                               final RiakStandIn.Content content) {
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", (content.contentType == null ? "application/octet-stream" : content.contentType)
                + (content.charset == null ? "" : "; charset=" + content.charset));
        headers.put("X-Riak-Vclock", vclock);
        headers.put("Location", "/riak/" + encode(bucket) + "/" + encode(key));
        headers.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(content.lastModifiedMillis).atOffset(ZoneOffset.UTC)));
        headers.put("ETag", "\"" + content.vtag + "\"");
        final StringBuilder links = new StringBuilder();
        for (String[] eachLink : content.links) {
            links.append(links.length() == 0 ? "" : ", ").append("</riak/").append(eachLink[0]).append("/").append(eachLink[1])
                    .append(">; riaktag=\"").append(eachLink[2]).append("\"");
        }
        if (links.length() > 0) {
            headers.put("Link", links.toString());
        }
        for (String[] eachIndex : content.indexes) {
            final String name = "X-Riak-Index-" + eachIndex[0];
            headers.put(name, headers.containsKey(name) ? headers.get(name) + ", " + eachIndex[1] : eachIndex[1]);
        }
        return headers;
    }

    private static void part(final ByteArrayOutputStream multipart, final String boundary, final Map<String, String> headers,
                             final byte[] body) throws IOException {
        final StringBuilder head = new StringBuilder("\r\n--").append(boundary).append("\r\n");
        for (Map.Entry<String, String> eachHeader : headers.entrySet()) {
            head.append(eachHeader.getKey()).append(": ").append(eachHeader.getValue()).append("\r\n");
        }
        multipart.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        multipart.write(body);
    }

    private static void respond(final HttpExchange exchange, final int status, final String contentType, final byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, (body == null || body.length == 0) ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String decode(final String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String encode(final String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
