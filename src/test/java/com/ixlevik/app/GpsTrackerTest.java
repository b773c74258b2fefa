package com.ixlevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.RadioServer;

/** GPS tracking through RadioService: fixes reach the sync URL, also after being taken offline. */
@RunWith(RobolectricTestRunner.class)
public class GpsTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private RadioServer server;

    @Before
    public void setUp() throws Exception {
        server = new RadioServer(0);
        GpsTracker.setSyncUrl(app, server.url("/location"));
        StationManager.setRemoteUrl(app, "");
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locations.simulateLocation(location);
        Device.run(0);
    }

    @Test
    public void fixReachesSyncUrl() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsTracker.setGpsEnabled(app, true);
        Device.startService();
        fix(42.6977, 23.3219);
        assertTrue(Device.waitFor(() -> !server.locations.isEmpty()));
        assertTrue(server.locations.get(0).contains("42.6977"));
    }

    @Test
    public void fixTakenOfflineIsSentWhenNetworkComesBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsTracker.setGpsEnabled(app, true);
        int port = server.http.getAddress().getPort();
        server.http.stop(0);
        Device.startService();
        fix(43.2141, 27.9147);
        Thread.sleep(500);
        server = new RadioServer(port);
        Device.network(true);
        assertTrue(Device.waitFor(() -> !server.locations.isEmpty()));
        assertTrue(server.locations.get(0).contains("43.2141"));
    }

    @Test
    public void nothingIsTrackedWhenOffOrWithoutPermission() {
        GpsTracker.setGpsEnabled(app, true);
        RadioService service = Device.startService();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GpsTracker.setGpsEnabled(app, false);
        service.startGpsTracking();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        GpsTracker.setGpsEnabled(app, true);
        service.startGpsTracking();
        assertEquals(1, locations.getLocationUpdateListeners().size());
        service.stopGpsTracking();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
