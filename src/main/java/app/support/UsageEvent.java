package app.support;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** One usage ping: a GET of the server's URL with the event's name and data. */
final class UsageEvent {
    private final String host;
    private final String name;
    private final String data;

    UsageEvent(String host, String name, String data) {
        this.host = host;
        this.name = name;
        this.data = data;
    }

    void send() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(host + "?event=" + URLEncoder.encode(name, "UTF-8")
                    + "&data=" + URLEncoder.encode(String.valueOf(data), "UTF-8")).openConnection();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            Log.w("UsageEvent", "ping failed: " + e);
        }
    }
}
