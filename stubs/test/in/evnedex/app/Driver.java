/*
 * Stand-in for the device, its user and the page's script: starts the backend stand-in, launches
 * DutyActivity as the launcher does, plays typed lines and prints what changed. Run: Driver PORT DATAFILE.
 */
package in.evnedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.location.*;
import android.os.*;
import android.service.notification.StatusBarNotification;
import java.io.*;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Driver {

    static final String USAGE = "commands: grant | deny | permissions | ready | start KEY | stop | fix LAT LNG | wait SECONDS | tap | quit";
    Application app;
    ActivityController<DutyActivity> screen;
    ServiceController<DutyService> service;
    TreeMap<Integer, String> shown = new TreeMap<>();

    public static void main(String[] a) throws Exception {
        Backend backend = new Backend(Integer.parseInt(a[0]), Path.of(a[1]));
        System.setProperty("backend", backend.url());
        System.out.println("backend: listening on " + backend.url() + " with " + a[1]);
        new JUnitCore().run(Driver.class).getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        screen = Robolectric.buildActivity(DutyActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        System.out.println("page " + screen.get().web.getUrl() + " loaded; " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                play(line.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println(USAGE);
            }
            report();
        }
    }

    void play(String[] w) throws Exception {
        DutyActivity page = (DutyActivity) shadowOf(screen.get().web).getJavascriptInterface("HvacDuty");
        PermissionsRequest r = shadowOf(screen.get()).getLastRequestedPermission();
        if (r == null && w[0].matches("grant|deny")) { System.out.println("nothing was asked"); return; }
        switch (w[0]) {
            case "grant": shadowOf(app).grantPermissions(r.requestedPermissions); break;
            case "deny": shadowOf(app).denyPermissions(r.requestedPermissions); break;
            case "permissions":
                page.permissions();
                r = shadowOf(screen.get()).getLastRequestedPermission();
                System.out.println("asked for " + Arrays.toString(r.requestedPermissions) + " with code " + r.requestCode);
                return;
            case "ready": System.out.println("HvacDuty.ready() -> " + page.ready()); return;
            case "start": page.start(w.length > 1 ? w[1] : ""); break;
            case "stop": page.stop(); break;
            case "fix":
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(w[1])); l.setLongitude(Double.parseDouble(w[2]));
                l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
                break;
            case "wait":
                // Time here passes only as this loop advances the main looper, one second for each
                // real second of sleep.
                for (int s = Integer.parseInt(w[1]); s > 0; s--) {
                    Thread.sleep(1000);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
                break;
            case "tap":
                if (shown.isEmpty()) { System.out.println("no notice to tap"); return; }
                // Sending the tap's PendingIntent only records the activity start, so the driver
                // hands that intent to the open screen as a new intent.
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(shown.lastKey()).contentIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                screen.newIntent(shadowOf(app).getNextStartedActivity());
                break;
            default:
                throw new IllegalArgumentException();
        }
        System.out.println("done: " + String.join(" ", w));
    }

    void report() throws InterruptedException {
        Thread.sleep(300); // lets a pulse that a start or a fix set off come back
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // The service runs only when the driver builds it from a queued start, reusing one
            // instance for later starts, whereas on a device the system does this.
            service = service == null ? Robolectric.buildService(DutyService.class, i).create() : service.withIntent(i);
            service.startCommand(0, 1);
            System.out.println("service started with key " + i.getStringExtra("key"));
        }
        boolean stopAsked = shadowOf(app).getNextStoppedService() != null;
        // Stops, whether requested or done through stopSelf, take effect only through this
        // destroy.
        if (service != null && (stopAsked || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            System.out.println("service stopped");
        }
        TreeMap<Integer, String> now = new TreeMap<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) now.put(n.getId(), n.getNotification().extras.getString("android.title"));
        if (!now.equals(shown)) System.out.println("notices: " + now);
        shown = now;
        String js = shadowOf(screen.get().web).getLastEvaluatedJavascript();
        if (js != null) System.out.println("page ran: " + js);
        ReflectionHelpers.setField(shadowOf(screen.get().web), "lastEvaluatedJavascript", null);
    }
}
