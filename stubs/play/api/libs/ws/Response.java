/*
 * Stand-in for Play 2.2's play.api.libs.ws.Response: the status and body of a finished HTTP
 * request, the members FbNetwokProvider calls.
 */
package play.api.libs.ws;

public class Response {

    private final int status;
    private final String body;

    /**
     * Play's Response is built from an AsyncHttpClient response instead.
     */
    Response(final int status, final String body) {
        this.status = status;
        this.body = body;
    }

    public int status() {
        return status;
    }

    public String body() {
        return body;
    }
}
