/*
 * Sends one JSON POST over HttpURLConnection and reads the whole reply into a string, blocking
 * until it is done; AutoUpdateAPK calls it from its own background thread.
 */
package eldetia.autoupdateversion;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetHelper {

    /**
     * POSTs the JSON as UTF-8 and returns the reply body; a failed request throws.
     */
    public static String httpStringPost(String p_url, JSONObject p_json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(p_url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the output stream completes the request body before the reply is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(p_json.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws IOException on an HTTP error status, so error replies reach
            // the caller as exceptions rather than as bodies.
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            // Releases the connection on success and on every thrown exception alike.
            conn.disconnect();
        }
    }
}
