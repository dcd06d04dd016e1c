/*
 * Sends a JSON body by HTTP POST and returns the status code, the status message and the body
 * decoded as UTF-8 text. post opens one connection per call and writes the body. It then picks the
 * success or the error stream by status and hands it to read, which drains and closes it. The
 * connection is disconnected in every case, including when writing or reading throws.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts JSON to the SDK's server. Callers run it off the main thread.
 */
public class HttpClient {

    /**
     * A server's answer.
     */
    public static class HttpResponse {
        private final int code;
        private final String body;
        private final String message;

        HttpResponse(int code, String body, String message) {
            this.code = code;
            this.body = body;
            this.message = message;
        }

        /** @return the HTTP status code */
        public int getCode() {
            return code;
        }

        /** @return the answer's body, empty when there is none */
        public String getBody() {
            return body;
        }

        /** @return the HTTP status message */
        public String getMessage() {
            return message;
        }
    }

    /**
     * Posts a JSON body.
     *
     * @param url  the full URL
     * @param body the JSON text
     * @return the answer
     * @throws IOException when the server can't be reached
     */
    public static HttpResponse post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Both timeouts are 10000 ms, so a connect or a read that stalls ends in an
            // IOException after ten seconds instead of blocking the calling thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream before getResponseCode completes the request body, which is sent
            // as UTF-8 bytes to match the charset in the header.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Statuses of 400 and above carry their text on the error stream; getErrorStream can
            // return null when there is no body, which read turns into an empty string.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            return new HttpResponse(code, read(in), connection.getResponseMessage());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4096-byte chunks until read returns -1 at end of stream; the
            // try-with-resources closes the caller's stream once it is drained.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
