package com.ixlevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.RadioServer;

/** The screen with the real service: list, playback, controls, notification, network, settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RadioServer server;
    private RadioService service;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new RadioServer(0);
        StationManager.setRemoteUrl(context, "");
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    /** Opens the screen on the stub server's stations, or on the bundled list on a first run. */
    private void open(boolean stubStations) throws Exception {
        if (stubStations) {
            String json = new String(new URL(server.url("/stations")).openStream().readAllBytes(), StandardCharsets.UTF_8);
            context.getSharedPreferences("radio_prefs", Context.MODE_PRIVATE).edit()
                    .putString("cached_stations_json", json).apply();
        }
        service = Device.startService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.network(true);
        Device.run(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean waitForStatus(String status) throws InterruptedException {
        return Device.waitFor(() -> status.equals(text(R.id.tvStatus)));
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.rvStations)).findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean highlighted(int position) {
        return row(position).findViewById(R.id.viewPlayingIndicator).getVisibility() == View.VISIBLE;
    }

    private Notification notification() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(RadioService.NOTIFICATION_ID);
    }

    private void send(Notification.Action action) {
        service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
    }

    @Test
    public void showsBundledListAndCurrentStation() throws Exception {
        StationManager.saveLastStationIndex(context, 1);
        open(false);
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.rvStations)).getAdapter().getItemCount());
        assertEquals("Радио Рок", text(R.id.tvCurrentName));
        assertEquals("Рок", text(R.id.tvCurrentGenre));
        assertTrue(highlighted(1));
        assertFalse(highlighted(0));
    }

    @Test
    public void tappingRowPlaysItAndMovesHighlight() throws Exception {
        open(true);
        row(2).performClick();
        assertTrue(waitForStatus("На живо"));
        assertTrue(highlighted(2));
        assertFalse(highlighted(0));
        assertEquals("Локално радио 3", text(R.id.tvCurrentName));
        assertEquals(2, StationManager.getLastStationIndex(context));
    }

    @Test
    public void playPauseAndNextPrevWrapAround() throws Exception {
        open(true);
        click(R.id.btnPlayPause);
        assertTrue(waitForStatus("На живо"));
        click(R.id.btnPlayPause);
        assertEquals("Пауза", text(R.id.tvStatus));
        click(R.id.btnPlayPause);
        assertEquals("На живо", text(R.id.tvStatus));
        click(R.id.btnPrev);
        assertEquals("Локално радио 3", text(R.id.tvCurrentName));
        click(R.id.btnNext);
        assertEquals("Локално радио 1", text(R.id.tvCurrentName));
    }

    @Test
    public void notificationShowsStationAndItsActionsWork() throws Exception {
        open(true);
        click(R.id.btnPlayPause);
        assertTrue(waitForStatus("На живо"));
        assertEquals(RadioService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = notification();
        assertEquals("Локално радио 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Тон 440 Hz • На живо", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        send(notification.actions[1]);
        assertEquals("Пауза", text(R.id.tvStatus));
        send(notification().actions[1]);
        assertEquals("На живо", text(R.id.tvStatus));
        send(notification().actions[2]);
        assertEquals(1, service.getCurrentStationIndex());
        send(notification().actions[0]);
        assertEquals(0, service.getCurrentStationIndex());
    }

    @Test
    public void playerErrorRetriesAndNetworkReturnRestartsStation() throws Exception {
        open(true);
        int port = server.http.getAddress().getPort();
        server.http.stop(0);
        click(R.id.btnPlayPause);
        assertTrue(waitForStatus("Изчакване на интернет връзка..."));
        server = new RadioServer(port);
        assertTrue(waitForStatus("На живо"));

        // The next station can't connect, then the network goes while the player waits to retry.
        server.http.stop(0);
        click(R.id.btnNext);
        assertTrue(waitForStatus("Изчакване на интернет връзка..."));
        Device.network(false);
        assertEquals("Няма интернет (търсене на Wi-Fi)...", text(R.id.tvStatus));
        Device.run(5000);
        assertEquals("Няма интернет (търсене на Wi-Fi)...", text(R.id.tvStatus));
        server = new RadioServer(port);
        Device.network(true);
        assertTrue(waitForStatus("На живо"));

        // A new network comes up before the old one is lost, so retries go on.
        server.http.stop(0);
        click(R.id.btnNext);
        assertTrue(waitForStatus("Изчакване на интернет връзка..."));
        Device.network(ShadowNetwork.newInstance(2), true);
        Device.network(false);
        assertEquals("Изчакване на интернет връзка...", text(R.id.tvStatus));
        server = new RadioServer(port);
        assertTrue(waitForStatus("На живо"));
    }

    @Test
    public void networkReturnDoesNotStartPlaybackNobodyAskedFor() throws Exception {
        open(true);
        Device.network(false);
        Device.network(true);
        Device.run(3000);
        assertEquals(RadioService.PlaybackStatus.IDLE, service.getCurrentStatus());
    }

    @Test
    public void destroyedServiceDropsPendingReconnect() throws Exception {
        open(true);
        server.http.stop(0);
        click(R.id.btnPlayPause);
        assertTrue(waitForStatus("Изчакване на интернет връзка..."));
        service.onDestroy();
        Device.run(5000);
    }

    @Test
    public void settingsAreSavedAndStationsUrlBringsItsList() throws Exception {
        open(false);
        assertEquals(GpsTracker.DEFAULT_SYNC_URL, text(R.id.etSyncUrl));
        ((EditText) activity.findViewById(R.id.etStationsUrl)).setText(server.url("/stations"));
        click(R.id.btnSaveStationsUrl);
        assertEquals(server.url("/stations"), StationManager.getRemoteUrl(context));
        assertTrue(Device.waitFor(() -> "Локално радио 1".equals(text(R.id.tvCurrentName))));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.rvStations)).getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.etSyncUrl)).setText(server.url("/location"));
        click(R.id.btnSaveSyncUrl);
        assertEquals(server.url("/location"), GpsTracker.getSyncUrl(context));
        click(R.id.swGps);
        assertTrue(GpsTracker.isGpsEnabled(context));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        click(R.id.swGps);
        assertFalse(GpsTracker.isGpsEnabled(context));
    }
}
