package com.ixlevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RadioServer;

/** The station list: bundled, cached and remote, the saved index, and a station without a URL. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private RadioServer server;

    @Before
    public void setUp() throws Exception {
        server = new RadioServer(0);
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    private void cache(String json) {
        context.getSharedPreferences("radio_prefs", Context.MODE_PRIVATE).edit()
                .putString("cached_stations_json", json).apply();
    }

    @Test
    public void networkUpReplacesListAndCacheWithDownload() throws Exception {
        StationManager.setRemoteUrl(context, server.url("/stations"));
        RadioService service = Device.startService();
        assertEquals("Радио Поп", service.getStations().get(0).getName());
        Device.network(true);
        assertTrue(Device.waitFor(() -> service.getStations().size() == 3));
        assertEquals("Локално радио 1", service.getStations().get(0).getName());
        assertEquals(server.url("/stream/0"), StationManager.loadStations(context).get(0).getStreamUrl());
    }

    @Test
    public void malformedCacheAndEmptyDownloadKeepTheList() throws Exception {
        cache("[{\"name\": broken");
        // With nothing posted yet, /location answers an empty JSON array: a list without stations.
        StationManager.setRemoteUrl(context, server.url("/location"));
        RadioService service = Device.startService();
        assertEquals(4, service.getStations().size());
        Device.network(true);
        Thread.sleep(1000);
        Device.run(1000);
        assertEquals("Радио Поп", service.getStations().get(0).getName());
    }

    @Test
    public void savedIndexIsRestoredAndOutOfRangeFallsBackToFirst() {
        StationManager.saveLastStationIndex(context, 3);
        assertEquals(3, Device.startService().getCurrentStationIndex());
        StationManager.saveLastStationIndex(context, 4);
        assertEquals(0, Device.startService().getCurrentStationIndex());
    }

    @Test
    public void stationWithoutStreamUrlIsInvalidAddress() {
        cache("[{\"name\": \"Без адрес\", \"genre\": \"Поп\"}]");
        RadioService service = Device.startService();
        service.playStation(0);
        assertEquals(RadioService.PlaybackStatus.ERROR, service.getCurrentStatus());
        assertEquals("Невалиден адрес", service.getStatusMessage());
    }
}
