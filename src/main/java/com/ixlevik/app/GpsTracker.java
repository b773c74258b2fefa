package com.ixlevik.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks GPS fixes while the app setting allows it and posts them to the sync URL. Fixes that could
 * not be sent, e.g. while offline, stay queued until the next sync.
 */
public class GpsTracker implements LocationListener {

    private static final String PREF_NAME = "radio_prefs";
    private static final String KEY_GPS_ENABLED = "gps_enabled";
    private static final String KEY_SYNC_URL = "gps_sync_url";

    public static final String DEFAULT_SYNC_URL = "https://stations.example/api/location";

    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    private final Context context;
    private final LocationManager locationManager;
    private final List<JSONObject> pendingFixes = Collections.synchronizedList(new ArrayList<>());

    public GpsTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isGpsEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_GPS_ENABLED, false);
    }

    public static void setGpsEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_GPS_ENABLED, enabled).apply();
    }

    public static String getSyncUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_SYNC_URL, DEFAULT_SYNC_URL);
    }

    public static void setSyncUrl(Context context, String url) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_SYNC_URL, url).apply();
    }

    /**
     * Does nothing without location permission; fixes are delivered on the main looper.
     */
    public void startTracking() {
        if (locationManager == null || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
    }

    public void stopTracking() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            JSONObject fix = new JSONObject();
            fix.put("latitude", location.getLatitude());
            fix.put("longitude", location.getLongitude());
            fix.put("time", location.getTime());
            pendingFixes.add(fix);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        triggerSync();
    }

    /**
     * Sends every queued fix in one POST as a JSON array on its own thread; only an answer of 200
     * removes the sent fixes from the queue.
     */
    public void triggerSync() {
        String urlString = getSyncUrl(context);
        if (urlString == null || urlString.trim().isEmpty()) return;
        new Thread(() -> sendPendingFixes(urlString)).start();
    }

    // Synchronized so that overlapping syncs do not post the same fixes twice.
    private synchronized void sendPendingFixes(String urlString) {
        List<JSONObject> batch = new ArrayList<>(pendingFixes);
        if (batch.isEmpty()) return;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                pendingFixes.removeAll(batch);
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
