/*
 * Stand-in for Play 2.2's play.api.libs.ws.WS, which Maven Central does not serve: only the
 * members FbNetwokProvider calls. WS.url(url).get() makes the real HTTP GET with the JDK and
 * completes the future with the response.
 */
package play.api.libs.ws;

import akka.dispatch.ExecutionContexts;
import akka.dispatch.Futures;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

public class WS {

    public static WSRequestHolder url(final String url) {
        return new WSRequestHolder(url);
    }

    public static class WSRequestHolder {

        private final String url;

        WSRequestHolder(final String url) {
            this.url = url;
        }

        /**
         * Blocks a pool thread on a JDK connection for the whole request, unlike Play's
         * asynchronous client, and get is the only one of Play's request methods offered.
         */
        public Future<Response> get() {
            return Futures.future(new Callable<Response>() {
                @Override
                public Response call() throws Exception {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        final int status = connection.getResponseCode();
                        final InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
                        final ByteArrayOutputStream body = new ByteArrayOutputStream();
                        if (in != null) {
                            in.transferTo(body);
                            in.close();
                        }
                        return new Response(status, body.toString(StandardCharsets.UTF_8));
                    } finally {
                        connection.disconnect();
                    }
                }
            }, ExecutionContexts.global());
        }
    }
}
