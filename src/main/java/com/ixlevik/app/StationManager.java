/*
 * Static helpers around one private SharedPreferences file, which holds the cached station JSON,
 * the last station index and the remote list URL. loadStations prefers the cached JSON and falls
 * back to the bundled asset, which it then caches. checkRemoteUpdate downloads the list on a new
 * thread, replaces the cache only when the download parses to at least one station, and calls its
 * listener on that thread.
 */
package com.ixlevik.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class StationManager {

    private static final String PREF_NAME = "radio_prefs";
    private static final String KEY_LAST_STATION_INDEX = "last_station_idx";
    private static final String KEY_REMOTE_URL = "remote_stations_url";
    private static final String KEY_STATIONS_JSON = "cached_stations_json";

    public static final String DEFAULT_REMOTE_URL = "https://stations.example/api/stations";

    /**
     * The cache is used only when it is not blank and parses to a non-empty list. In any other
     * case the bundled asset is read.
     */
    public static List<Station> loadStations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String cachedJson = prefs.getString(KEY_STATIONS_JSON, null);
        
        if (cachedJson != null && !cachedJson.trim().isEmpty()) {
            List<Station> stations = Station.parseJson(cachedJson);
            if (!stations.isEmpty()) {
                return stations;
            }
        }

        // Fallback to bundled stations.json asset
        try {
            InputStream is = context.getAssets().open("stations.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so the parser sees the asset as one
                // continuous string.
                sb.append(line);
            }
            reader.close();
            String jsonString = sb.toString();
            
            // Save to SharedPreferences as initial cache
            prefs.edit().putString(KEY_STATIONS_JSON, jsonString).apply();
            
            return Station.parseJson(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    public static void saveLastStationIndex(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_LAST_STATION_INDEX, index).apply();
    }

    public static int getLastStationIndex(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no index has been saved. Callers still check the value against the
        // current list size.
        return prefs.getInt(KEY_LAST_STATION_INDEX, 0);
    }

    public static String getRemoteUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Uses DEFAULT_REMOTE_URL until setRemoteUrl stores a value. A stored blank string turns
        // remote checks off, because checkRemoteUpdate returns at once for it.
        return prefs.getString(KEY_REMOTE_URL, DEFAULT_REMOTE_URL);
    }

    public static void setRemoteUrl(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_REMOTE_URL, url).apply();
    }

    public interface OnStationsUpdatedListener {
        void onUpdated(List<Station> stations);
    }

    /**
     * Downloads the station JSON database, caches it and notifies the listener if it holds any stations.
     */
    public static void checkRemoteUpdate(Context context, OnStationsUpdatedListener listener) {
        String urlString = getRemoteUrl(context);
        // A null or blank URL returns before any thread starts, so the listener is never called.
        if (urlString == null || urlString.trim().isEmpty()) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                // The connect and read waits are each capped at 6 s, so the thread cannot stall
                // indefinitely on a dead network.
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestMethod("GET");
                conn.connect();

                int responseCode = conn.getResponseCode();
                // A response other than 200 ends the attempt silently and leaves the cache as it
                // was.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    reader.close();

                    String remoteJson = sb.toString();
                    List<Station> fetchedStations = Station.parseJson(remoteJson);
                    // An empty or unparsable download leaves the cached list in place, so the next
                    // loadStations still finds usable stations.
                    if (!fetchedStations.isEmpty()) {
                        // Update local preferences
                        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        prefs.edit().putString(KEY_STATIONS_JSON, remoteJson).apply();
                        
                        // Listener is called on the background thread
                        if (listener != null) {
                            listener.onUpdated(fetchedStations);
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Closes the socket and any unread stream on every path.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
