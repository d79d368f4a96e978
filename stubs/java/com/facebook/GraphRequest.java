// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): asks the game's own
// server (system property "server.url") instead of Facebook's Graph API.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    /**
     * Unlike the SDK, which sends the parameters with the given HTTP method, this stub drops both
     * and always sends a GET.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(response);
                        }
                    });
                }
            }
        }).start();
    }

    private GraphResponse execute() {
        HttpURLConnection conn = null;
        try {
            String base = System.getProperty("server.url", "http://localhost:8080/");
            String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
            // The user id goes in as the fbid query parameter, whereas the SDK sends the access
            // token and not this parameter.
            String url = base + path + "?fbid=" + URLEncoder.encode(accessToken.getUserId(), "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new GraphResponse(null, "HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return new GraphResponse(new JSONObject(out.toString("UTF-8")), null);
        } catch (Exception e) {
            return new GraphResponse(null, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
