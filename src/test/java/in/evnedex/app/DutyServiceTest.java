/*
 * Runs DutyService against a loopback Backend whose answers come from a temporary JSON file, which
 * tech() rewrites between checks. The service's clock executor is shut down right after start, so
 * pulses come from direct check() calls, and time moves only when the main looper is idled. One
 * test covers the service's jobs in order: channels and the foreground notice, one location
 * request per provider, pulses with and without a fix, the offers alert on notification 62,
 * stopping itself on an inactive reply, and a 170 s limit after the last active reply.
 */
package in.evnedex.app;

import static android.location.LocationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.location.*;
import android.os.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DutyServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    LocationManager lm = app.getSystemService(LocationManager.class);
    Path data;
    Backend backend;

    /**
     * Writes the only technician, with DutyActivityTest.KEY. Backend re-reads the file on every
     * pulse, so a rewrite takes effect at the next check. offers is spliced in as raw JSON, e.g.
     * "[1]".
     */
    void tech(boolean onDuty, String offers) throws Exception {
        Files.writeString(data, "{\"technicians\":[{\"key\":\"" + DutyActivityTest.KEY + "\",\"onDuty\":" + onDuty + ",\"offers\":" + offers + "}]}");
    }

    /**
     * The body p of the most recent request Backend recorded; it throws if nothing was sent yet.
     */
    JSONObject pulse() { return backend.pulses.get(backend.pulses.size() - 1); }

    Notification alert() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(62); }

    /**
     * The fix is stamped with the current elapsed time, so the wait sets its age when check()
     * runs: 0 s leaves it fresh, 130 s leaves it 130 s old. Longitude stays 0.
     */
    void fixThenWait(double lat, int seconds) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startPulsesAlertsStopsAndEnds() throws Exception {
        data = Files.createTempFile("duty", ".json");
        tech(true, "[]");
        // Port 0 lets the system pick a free port, which url() then reports.
        backend = new Backend(0, data);
        System.setProperty("backend", backend.url());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(DutyActivity.class).setup().get().start(DutyActivityTest.KEY);
        ServiceController<DutyService> sc = Robolectric.buildService(DutyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        DutyService s = sc.get();
        s.clock.shutdownNow();
        assertTrue(s.clock.awaitTermination(20, TimeUnit.SECONDS));
        // job 7
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("shift").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("offers").getImportance());
        assertEquals(61, shadowOf(s).getLastForegroundNotificationId());
        // A repeated start command must not register more listeners: each provider still has one
        // request, every 20 s or 10 m.
        sc.startCommand(0, 2);
        for (String p : new String[] { NETWORK_PROVIDER, GPS_PROVIDER }) {
            var r = shadowOf(lm).getLocationRequests(p);
            assertEquals(1, r.size());
            assertEquals(20000, r.get(0).getIntervalMillis());
            assertEquals(10, r.get(0).getMinUpdateDistanceMeters(), 0);
        }
        // job 8
        tech(true, "[1]");
        fixThenWait(52.5, 0);
        s.check();
        assertEquals(DutyActivityTest.KEY, pulse().getString("key"));
        assertEquals(52.5, pulse().getDouble("lat"), 0);
        assertNotNull(alert());
        nm.cancel(62);
        // Same offers and no new fix: the pulse drops lat, and offer 1, already alerted and then
        // dismissed, is not posted again.
        s.check();
        assertFalse(pulse().has("lat"));
        assertNull(alert());
        tech(true, "[]");
        // A fix that is 130 s old is not sent.
        fixThenWait(53.5, 130);
        s.check();
        assertFalse(pulse().has("lat"));
        assertNull(alert());
        tech(true, "[2]");
        s.check();
        assertNotNull(alert());
        // An inactive reply makes the service stop itself; the shadow flag is then cleared so a
        // later stop can be seen.
        tech(false, "[]");
        s.check();
        assertTrue(shadowOf(s).isStoppedBySelf());
        ReflectionHelpers.setField(shadowOf(s), "selfStopped", false);
        // Backend answers this with 400. At 169 s after the active reply from the check with
        // offers [2], a failed pulse does not stop the service.
        Files.writeString(data, "not json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(169));
        s.check();
        assertFalse(shadowOf(s).isStoppedBySelf());
        // job 10: a late active reply changes nothing
        sc.destroy();
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        assertNull(alert());
        tech(true, "[3]");
        s.check();
        assertNull(alert());
        assertFalse(shadowOf(s).isStoppedBySelf());
        // job 9: 170 s after the last active reply, a check stops it before any request
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int sent = backend.pulses.size();
        s.check();
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals(sent, backend.pulses.size());
        backend.http.stop(0);
    }
}
