/*
 * Plays internet radio streams through a Media3 ExoPlayer inside an Android service that can be
 * both started and bound, and keeps a foreground notification with previous, play/pause and next
 * actions. Its shared state is the station list, the current index, and a status with a message.
 * updateStatus is the path that records the status, redraws the notification and tells the bound
 * listener. Player errors and lost networks set WAITING_NETWORK, and a single runnable queued on
 * the main-thread handler retries playCurrentStation once the network is back. onCreate must run
 * before any other call because it builds the player, and onDestroy releases it.
 */
package com.ixlevik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RadioService extends Service {

    /**
     * The same notification id is used by startForeground and by updateNotification, so each
     * status change replaces the one ongoing notification instead of adding another.
     */
    public static final String CHANNEL_ID = "car_radio_channel";
    public static final int NOTIFICATION_ID = 1001;

    /**
     * These actions are carried by the notification's PendingIntents and come back through
     * onStartCommand.
     */
    public static final String ACTION_PLAY = "com.ixlevik.app.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.ixlevik.app.ACTION_PAUSE";
    public static final String ACTION_NEXT = "com.ixlevik.app.ACTION_NEXT";
    public static final String ACTION_PREV = "com.ixlevik.app.ACTION_PREV";

    private final IBinder binder = new RadioBinder();
    private ExoPlayer player;
    private List<Station> stations = new ArrayList<>();
    /**
     * Index into stations. It is reset to 0 when out of range after loading or after a list
     * replacement, and playStation wraps it at both ends.
     */
    private int currentStationIndex = 0;
    private PlaybackStatus currentStatus = PlaybackStatus.IDLE;
    private String statusMessage = "";

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The flag stays false until the first onAvailable. The set holds every network reported up,
     * so losing one of two networks keeps the flag true.
     */
    private boolean isNetworkAvailable = false;
    private final Set<Network> availableNetworks = new HashSet<>();

    private GpsTracker gpsTracker;

    /**
     * Network callbacks post their status checks and reconnect requests here, so those run on the
     * main thread together with the player calls.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Retries only while a network is reported and playback is still waiting or failed. A pause,
     * or a successful play that happens between scheduling and running, turns the retry into a
     * no-op.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (isNetworkAvailable && (currentStatus == PlaybackStatus.WAITING_NETWORK || currentStatus == PlaybackStatus.ERROR)) {
                playCurrentStation();
            }
        }
    };

    public enum PlaybackStatus {
        IDLE,
        WAITING_NETWORK,
        BUFFERING,
        PLAYING,
        PAUSED,
        ERROR
    }

    public interface RadioListener {
        void onStatusChanged(PlaybackStatus status, String message);
        void onStationChanged(Station station, int index);
    }

    private RadioListener listener;

    /**
     * Gives clients in the same process the service instance itself, so they can call its public
     * methods directly.
     */
    public class RadioBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        initPlayer();
        initNetworkMonitor();
        
        // The stations must be loaded before the saved index is checked against them. For example,
        // a saved index of 7 with 5 stations falls back to 0.
        stations = StationManager.loadStations(this);
        currentStationIndex = StationManager.getLastStationIndex(this);
        if (currentStationIndex >= stations.size() || currentStationIndex < 0) {
            currentStationIndex = 0;
        }

        // If GPS is enabled from app settings, start tracking in the background automatically
        if (GpsTracker.isGpsEnabled(this)) {
            startGpsTracking();
        }
    }

    /**
     * Returns without doing anything while GpsTracker.isGpsEnabled is false. An existing tracker
     * is reused rather than created twice.
     */
    public void startGpsTracking() {
        if (!GpsTracker.isGpsEnabled(this)) return;
        if (gpsTracker == null) {
            gpsTracker = new GpsTracker(this);
        }
        gpsTracker.startTracking();
    }

    /**
     * Clears the field so the next startGpsTracking builds a new tracker, and so onAvailable skips
     * the sync.
     */
    public void stopGpsTracking() {
        if (gpsTracker != null) {
            gpsTracker.stopTracking();
            gpsTracker = null;
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26 and later. Low importance keeps the ongoing
        // playback notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Car Radio Player",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Background audio stream service");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private void initPlayer() {
        // Load control for live radio streaming: small buffers for a fast start
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        3000, // minBufferMs: buffer at least 3 seconds
                        10000, // maxBufferMs: pre-fetch up to 10 seconds of the stream
                        1500, // bufferForPlaybackMs: start playback once 1.5 seconds are buffered
                        2500 // bufferForPlaybackAfterRebufferMs: resume after 2.5 seconds when stalled
                )
                .build();

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();

        // Passing true as the second argument makes the player manage audio focus for the media
        // usage set above.
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setAudioAttributes(audioAttributes, true)
                .build();

        // Maps player states onto the service status. STATE_IDLE has no case, so the last status
        // stays in place.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        updateStatus(PlaybackStatus.BUFFERING, "Зареждане...");
                        break;
                    case Player.STATE_READY:
                        // READY alone does not mean sound: playWhenReady decides whether it is
                        // shown as playing or paused.
                        if (player.getPlayWhenReady()) {
                            updateStatus(PlaybackStatus.PLAYING, "На живо");
                        } else {
                            updateStatus(PlaybackStatus.PAUSED, "Пауза");
                        }
                        break;
                    case Player.STATE_ENDED:
                        updateStatus(PlaybackStatus.PAUSED, "Спряно");
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Every playback error, whatever its cause, is reported as waiting for the network
                // and gets a retry after 3 s.
                updateStatus(PlaybackStatus.WAITING_NETWORK, "Изчакване на интернет връзка...");
                // Schedule a reconnection attempt after 3 seconds
                scheduleReconnect(3000);
            }
        });
    }

    private void initNetworkMonitor() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                availableNetworks.add(network);
                isNetworkAvailable = true;
                // Trigger a GPS location sync when the network comes back up
                GpsTracker tracker = gpsTracker;
                if (tracker != null) {
                    tracker.triggerSync();
                }
                // Check for remote updates of the station database when internet comes back available
                StationManager.checkRemoteUpdate(RadioService.this, updatedStations -> {
                    // The update listener is called on a background thread, so the list swap is
                    // posted to the main thread.
                    handler.post(() -> updateStationsList(updatedStations));
                });
                handler.post(() -> {
                    // A playing or paused stream is left alone. Only waiting or failed playback is
                    // restarted, 1 s after the network returns.
                    if (currentStatus == PlaybackStatus.WAITING_NETWORK || currentStatus == PlaybackStatus.ERROR) {
                        // Restart playback shortly after the internet connection is restored
                        scheduleReconnect(1000);
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                // Another network may still be up, e.g. after a switch from mobile data to Wi-Fi.
                availableNetworks.remove(network);
                // Example: Wi-Fi and mobile data are both up and mobile data is lost. Wi-Fi is
                // still in the set, so the flag stays true and the status does not change.
                isNetworkAvailable = !availableNetworks.isEmpty();
                handler.post(() -> {
                    // Paused or never started playback is left as it is, and so is any while
                    // another network is still up.
                    if (!isNetworkAvailable && currentStatus != PlaybackStatus.PAUSED && currentStatus != PlaybackStatus.IDLE) {
                        updateStatus(PlaybackStatus.WAITING_NETWORK, "Няма интернет (търсене на Wi-Fi)...");
                    }
                });
            }
        };

        try {
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
            // If registration fails, no callback will ever set the flag. Setting it here keeps
            // reconnectRunnable from being blocked for good.
            isNetworkAvailable = true;
        }
    }

    public void scheduleReconnect(long delayMs) {
        // Removing first keeps at most one retry queued. A new request moves the retry to the new
        // delay instead of adding a second one.
        handler.removeCallbacks(reconnectRunnable);
        handler.postDelayed(reconnectRunnable, delayMs);
    }

    /**
     * The current status and station are replayed at once, so a newly bound screen is in sync
     * without waiting for a change. Passing null detaches the listener.
     */
    public void setListener(RadioListener listener) {
        this.listener = listener;
        if (listener != null) {
            listener.onStatusChanged(currentStatus, statusMessage);
            if (!stations.isEmpty()) {
                listener.onStationChanged(stations.get(currentStationIndex), currentStationIndex);
            }
        }
    }

    private void updateStatus(PlaybackStatus status, String message) {
        this.currentStatus = status;
        this.statusMessage = message;
        updateNotification();
        if (listener != null) {
            listener.onStatusChanged(status, message);
        }
    }

    /**
     * Wraps around at both ends. With 5 stations, -1 becomes 4 and 5 becomes 0. The chosen index
     * is saved so it survives a restart.
     */
    public void playStation(int index) {
        if (stations.isEmpty()) return;
        if (index < 0) index = stations.size() - 1;
        if (index >= stations.size()) index = 0;

        currentStationIndex = index;
        StationManager.saveLastStationIndex(this, currentStationIndex);

        Station station = stations.get(currentStationIndex);
        if (listener != null) {
            listener.onStationChanged(station, currentStationIndex);
        }

        playCurrentStation();
    }

    /**
     * Does nothing when there are no stations. A missing URL sets ERROR without touching the
     * player. Otherwise it loads the stream fresh, and startForeground promotes the service using
     * the same notification id.
     */
    public void playCurrentStation() {
        if (stations.isEmpty()) return;
        Station station = stations.get(currentStationIndex);
        
        if (station.getStreamUrl() == null || station.getStreamUrl().isEmpty()) {
            updateStatus(PlaybackStatus.ERROR, "Невалиден адрес");
            return;
        }

        updateStatus(PlaybackStatus.BUFFERING, "Свързване...");
        
        MediaItem mediaItem = MediaItem.fromUri(station.getStreamUrl());
        player.setMediaItem(mediaItem);
        player.prepare();
        player.setPlayWhenReady(true);

        // Keep the service in the foreground during playback
        startForeground(NOTIFICATION_ID, buildNotification(station, "Свързване..."));
    }

    /**
     * Play or pause for the UI and the notification. A player that is idle, failed or waiting for
     * the network is loaded again from the stream URL. Any other player resumes with play().
     */
    public void togglePlayPause() {
        if (player.isPlaying()) {
            player.pause();
            updateStatus(PlaybackStatus.PAUSED, "Пауза");
        } else {
            if (player.getPlaybackState() == Player.STATE_IDLE || currentStatus == PlaybackStatus.ERROR || currentStatus == PlaybackStatus.WAITING_NETWORK) {
                playCurrentStation();
            } else {
                player.play();
                // While still buffering, STATE_READY reports PLAYING later.
                if (player.getPlaybackState() == Player.STATE_READY) {
                    updateStatus(PlaybackStatus.PLAYING, "На живо");
                }
            }
        }
    }

    /**
     * Both neighbours go through playStation, so they inherit its wrap-around and its saving of
     * the index.
     */
    public void nextStation() {
        playStation(currentStationIndex + 1);
    }

    public void prevStation() {
        playStation(currentStationIndex - 1);
    }

    /**
     * Returns null when the list is empty, and callers such as buildNotification handle that case.
     */
    public Station getCurrentStation() {
        if (stations.isEmpty()) return null;
        return stations.get(currentStationIndex);
    }

    /**
     * The index is kept while it still fits the new list. For example, index 8 with a new list of
     * 6 goes back to 0. The listener is then told which station is now current.
     */
    public void updateStationsList(List<Station> newStations) {
        this.stations = newStations;
        if (currentStationIndex >= stations.size()) {
            currentStationIndex = 0;
        }
        if (listener != null) {
            listener.onStationChanged(getCurrentStation(), currentStationIndex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After START_STICKY restarts the service, the intent can be null, and this check covers
        // that case.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_PLAY:
                    // PLAY and PAUSE toggle only when the state differs, so a repeated tap on a
                    // stale notification button changes nothing.
                    if (!player.isPlaying()) togglePlayPause();
                    break;
                case ACTION_PAUSE:
                    if (player.isPlaying()) togglePlayPause();
                    break;
                case ACTION_PREV:
                    prevStation();
                    break;
                case ACTION_NEXT:
                    nextStation();
                    break;
            }
        }
        return START_STICKY;
    }

    /**
     * Distinct request codes 0 to 3 keep the four PendingIntents separate. FLAG_IMMUTABLE is added
     * on API 23 and later.
     */
    private Notification buildNotification(Station station, String statusText) {
        Intent notifyIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Intent prevIntent = new Intent(this, RadioService.class).setAction(ACTION_PREV);
        PendingIntent prevPi = PendingIntent.getService(this, 1, prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // The play/pause action and its icon reflect whether the player is playing at build time.
        // updateStatus rebuilds the notification so they stay current.
        Intent playIntent = new Intent(this, RadioService.class)
                .setAction(player != null && player.isPlaying() ? ACTION_PAUSE : ACTION_PLAY);
        PendingIntent playPi = PendingIntent.getService(this, 2, playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        Intent nextIntent = new Intent(this, RadioService.class).setAction(ACTION_NEXT);
        PendingIntent nextPi = PendingIntent.getService(this, 3, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

        // With no station, a generic title and the bare status text are shown.
        String title = station != null ? station.getName() : "Авто Радио";
        String text = (station != null ? station.getGenre() + " • " + statusText : statusText);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .addAction(android.R.drawable.ic_media_previous, "Предишна", prevPi)
                .addAction(player != null && player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        "Плей/Пауза", playPi)
                .addAction(android.R.drawable.ic_media_next, "Следваща", nextPi)
                .setOngoing(true)
                .build();
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Skipped while there are no stations, since there is no station to show.
        if (manager != null && !stations.isEmpty()) {
            Station station = stations.get(currentStationIndex);
            manager.notify(NOTIFICATION_ID, buildNotification(station, statusMessage));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending reconnect or status post would otherwise run after the player is released.
        handler.removeCallbacksAndMessages(null);
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
        }
        if (gpsTracker != null) {
            gpsTracker.stopTracking();
            gpsTracker = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public int getCurrentStationIndex() {
        return currentStationIndex;
    }

    public PlaybackStatus getCurrentStatus() {
        return currentStatus;
    }

    public List<Station> getStations() {
        return stations;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
