package com.calvato.mesonet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Network helpers for the mesonet feeds.
 */
public class WebUtils {

    // Time limits in milliseconds. The all-stations feed is the larger reply, so its read may take
    // longer.
    private static final int CONNECT_TIMEOUT_MS = 15000;
    public static int READ_TIMEOUT_MS = 15000;
    public static int LARGE_READ_TIMEOUT_MS = 30000;

    /**
     * True when the device has a connected network.
     */
    public static boolean HaveNetworkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Returns the text of the reply with its line breaks dropped, "SocketTimeout" when the
     * connection or the read timed out, or "" on any other failure. isLargeReply allows the read
     * more time.
     */
    public static String GetCSVFromURL(String url, boolean isLargeReply) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(isLargeReply ? LARGE_READ_TIMEOUT_MS : READ_TIMEOUT_MS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
            return text.toString();
        } catch (SocketTimeoutException e) {
            return "SocketTimeout";
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
