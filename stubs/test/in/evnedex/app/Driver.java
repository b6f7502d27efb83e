/*
 * Stand-in for the device, its user and the page's script, which the app's host here (Robolectric)
 * doesn't have. It starts the backend stand-in, launches DutyActivity as the launcher does, reads
 * typed lines and plays only that part against the real objects, then prints what changed.
 * Run: Driver PORT DATAFILE (see README.md).
 */
package in.evnedex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.webkit.JavascriptInterface;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Driver {

    static final String USAGE = "commands: grant | deny | permissions | ready | start KEY | stop | fix LAT LNG | wait SECONDS | tap | quit";
    Application app;
    DutyActivity activity;
    ActivityController<DutyActivity> screen;
    ServiceController<DutyService> service;
    PermissionsRequest asked;
    final Map<Integer, String> shown = new LinkedHashMap<>();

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
        activity = screen.get();
        System.out.println("page " + activity.web.getUrl() + " loaded; " + USAGE);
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
        switch (w[0]) {
            case "grant": case "deny":
                PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
                if (r == null) { System.out.println("nothing was asked"); return; }
                if (w[0].equals("grant")) shadowOf(app).grantPermissions(r.requestedPermissions); else shadowOf(app).denyPermissions(r.requestedPermissions);
                System.out.println("user: " + w[0] + " " + Arrays.toString(r.requestedPermissions));
                return;
            case "permissions": case "ready": case "start": case "stop":
                Object bridge = shadowOf(activity.web).getJavascriptInterface("HvacDuty");
                Method m = w[0].equals("start") ? bridge.getClass().getMethod("start", String.class) : bridge.getClass().getMethod(w[0]);
                if (!m.isAnnotationPresent(JavascriptInterface.class)) throw new IllegalArgumentException();
                Object answer = w[0].equals("start") ? m.invoke(bridge, w.length > 1 ? w[1] : "") : m.invoke(bridge);
                System.out.println("HvacDuty." + w[0] + "()" + (answer == null ? " called" : " -> " + answer));
                return;
            case "fix":
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(Double.parseDouble(w[1])); l.setLongitude(Double.parseDouble(w[2]));
                l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
                System.out.println("device: fix " + w[1] + "," + w[2]);
                return;
            case "wait":
                for (int s = Integer.parseInt(w[1]); s > 0; s--) {
                    Thread.sleep(1000);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
                System.out.println(w[1] + " s passed");
                return;
            case "tap":
                if (shown.isEmpty()) { System.out.println("no notification to tap"); return; }
                int id = shown.keySet().stream().reduce((x, y) -> y).get();
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id).contentIntent.send();
                shadowOf(Looper.getMainLooper()).idle();
                screen.newIntent(shadowOf(app).getNextStartedActivity());
                System.out.println("user: tapped notice " + id);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    void report() throws InterruptedException {
        Thread.sleep(300); // lets a pulse that a start or a fix set off come back
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        if (r != null && r != asked) System.out.println("asked for " + Arrays.toString(r.requestedPermissions) + " with code " + r.requestCode);
        asked = r;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service = service == null ? Robolectric.buildService(DutyService.class, i).create() : service.withIntent(i);
            service.startCommand(0, 1);
            System.out.println("service started with key " + i.getStringExtra("key"));
        }
        boolean stopAsked = shadowOf(app).getNextStoppedService() != null;
        if (service != null && (stopAsked || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
            System.out.println("service stopped");
        }
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) now.put(n.getId(), n.getNotification().extras.getString("android.title"));
        shown.keySet().removeIf(id -> { boolean gone = !now.containsKey(id); if (gone) System.out.println("notice " + id + " cleared"); return gone; });
        now.forEach((id, title) -> { if (shown.putIfAbsent(id, title) == null) System.out.println("notice " + id + " posted: " + title); });
        String js = shadowOf(activity.web).getLastEvaluatedJavascript();
        if (js != null) System.out.println("page ran: " + js);
        ReflectionHelpers.setField(shadowOf(activity.web), "lastEvaluatedJavascript", null);
    }
}
