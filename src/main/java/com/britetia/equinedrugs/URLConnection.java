package com.britetia.equinedrugs;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plain HTTP calls to the app's servers. Each returns the response body, or null when no answer
 * came.
 */
public class URLConnection {
    /**
     * When set (e.g. http://127.0.0.1:8080), this system property replaces the scheme and host of
     * every server URL, keeping its path and query; unset, the URLs in the code stand.
     */
    public static final String SERVER_PROPERTY = "equinedrugs.server";

    static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0) {
            return url;
        }
        try {
            return server + new URL(url).getFile();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    public static String connectToURL(String url, String params) {
        return send(url + params, null);
    }

    public static String postToUrl(String url, String body) {
        return send(url, body);
    }

    /**
     * GETs the URL, or POSTs the body when there is one. Spaces are sent as %20, as Android's own
     * HTTP stack sends them; the JDK's would send them raw.
     */
    private static String send(String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(serverUrl(url).replace(" ", "%20")).openConnection();
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                OutputStream out = c.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                response.write(buffer, 0, count);
            }
            in.close();
            c.disconnect();
            return response.toString("UTF-8");
        } catch (IOException e) {
            Log.i("EquineDrugs", "No answer from " + url + ": " + e);
            return null;
        }
    }
}
