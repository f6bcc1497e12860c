/*
 * Feeds GPS fixes through Robolectric's location manager and checks what the FloatTop plug-in does
 * with them. While reporting is on, each fix at a new position goes out as a
 * workclock/position/report method, and a repeat of the same position does not. After reporting is
 * turned off, nothing more is sent. getLatestLocation returns the last fix even with reporting
 * off, and no data before any fix.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

/** Position reports and the latest location, fixes fed by the location manager. */
public class LocationTest extends AppTest {
    private ShadowLocationManager locations;

    @Before
    public void grantLocation() {
        // Runs after the base class has started the app, granting the permissions a GPS request
        // needs.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    private void fix(double latitude, double longitude) throws Exception {
        // Waits until something has asked for GPS updates; before that, a simulated fix reaches no
        // listener.
        await(() -> !locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Advances the looper clock ten seconds before stamping the fix, so each fix is at least
        // that much newer than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        location.setTime(System.currentTimeMillis());
        // Elapsed realtime is set along with wall time, because Android counts a location without
        // it as incomplete.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Ten one-second looper steps with real sleeps give the SDK's threads time to deliver the
        // fix and the plug-in time to send it.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
    }

    /**
     * Finds the report with that index in the order the server received reports, counting from 0.
     */
    private double latitude(int report) throws Exception {
        int n = 0;
        for (JSONObject m : server.received) {
            if ("workclock/position/report".equals(m.optString("method")) && n++ == report) {
                return m.getJSONArray("params").getJSONObject(0).getDouble("latitude");
            }
        }
        throw new AssertionError("no report " + report);
    }

    @Test
    public void changedFixesAreReportedOnlyWhileReportingIsOn() throws Exception {
        connect();
        login();
        assertTrue(answer(call("FloatTop", "markNeedReport", "{report: 'Y'}")).getBoolean("success"));
        fix(30.5, 114.3);
        fix(30.501, 114.301);
        // The same position again must not produce a report, so only two are expected.
        fix(30.501, 114.301);
        await(() -> count("method", "workclock/position/report") == 2);
        // the SDK gives coordinates converted to GCJ-02, a few hundred metres off
        assertEquals(30.5, latitude(0), 0.01);
        // The step between fixes survives the conversion: 0.001 degrees apart going in and 0.001
        // apart coming out, within 0.0001.
        assertEquals(0.001, latitude(1) - latitude(0), 0.0001);
        call("FloatTop", "markNeedReport", "{report: 'N'}");
        // With reporting off, a fix at a new position still sends nothing, so the count stays at
        // 2.
        fix(30.502, 114.302);
        assertEquals(2, count("method", "workclock/position/report"));
    }

    @Test
    public void latestLocationIsTheCachedFixOrNull() throws Exception {
        // Before any fix, the answer has no data key at all.
        assertFalse(answer(call("FloatTop", "getLatestLocation", "{}")).has("data"));
        connect();
        login();
        fix(30.5, 114.3);
        JSONObject latest = answer(call("FloatTop", "getLatestLocation", "{}")).getJSONObject("data");
        assertEquals(30.5, latest.getDouble("latitude"), 0.01);
        // A cached fix without reporting turned on sends no report.
        assertEquals(0, count("method", "workclock/position/report"));
    }
}
