/*
 * Foreground service that shares the device's location and polls a backend for job offers.
 * onStartCommand stores the key, creates the notification channels and posts the ongoing notice.
 * On the first start only, it also registers network and GPS listeners and schedules check every
 * 15 seconds on one thread. Each check posts a pulse with the key and any recent fix, and the
 * reply either stops the service or renews the deadline and updates the offer alert. onDestroy
 * sets stopped and removes the clock, listeners and offer notice.
 */
package in.evnedex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DutyService extends Service implements LocationListener
{
    final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    /**
     * deadline is a watchdog: check stops the service once 170000 ms pass without an active reply,
     * which is about eleven failed 15-second polls.
     */
    volatile boolean stopped; volatile long deadline = SystemClock.elapsedRealtime() + 170000; volatile String key;
    /**
     * fix is written by the location callback and read on the clock thread; last holds the offers
     * JSON from the previous reply, so an unchanged list does not alert again.
     */
    LocationManager loc; NotificationManager nm; volatile Location fix; String last = "";
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onLocationChanged(Location l) { fix = l; }
    @Override public void onStatusChanged(String p, int s, Bundle b) {} @Override public void onProviderEnabled(String p) {} @Override public void onProviderDisabled(String p) {}
    /**
     * offer=true builds a dismissible max-priority alert on the offers channel, and false builds
     * the ongoing on-duty notice on the shift channel. Both open DutyActivity with jobs=true,
     * reusing the top instance so that onNewIntent runs.
     */
    Notification notice(boolean offer) { PendingIntent pi = PendingIntent.getActivity(this, 1, new Intent(this, DutyActivity.class).putExtra("jobs", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); Notification.Builder b = new Notification.Builder(this).setContentIntent(pi).setSmallIcon(android.R.drawable.ic_dialog_map).setOngoing(!offer).setAutoCancel(offer).setVisibility(Notification.VISIBILITY_PRIVATE).setContentTitle(offer ? "New service request" : "Northwind Cooling \u2022 On duty").setContentText(offer ? "Tap to view and accept the job" : "Location sharing active. Tap to go off duty."); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setChannelId(offer ? "offers" : "shift"); if (offer) b.setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL); return b.build(); }
    /**
     * A null intent is ignored. Later starts only refresh the key and the notice, because a
     * non-null loc means the listeners and clock are already running. Each provider is asked for
     * updates every 20 s or 10 m, and a provider that throws is skipped.
     */
    @Override public int onStartCommand(Intent i, int f, int id) { if (i == null) return START_NOT_STICKY; key = i.getStringExtra("key"); nm = getSystemService(NotificationManager.class); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { nm.createNotificationChannel(new NotificationChannel("shift","Duty & location",NotificationManager.IMPORTANCE_LOW)); nm.createNotificationChannel(new NotificationChannel("offers","New job offers",NotificationManager.IMPORTANCE_HIGH)); } startForeground(61, notice(false)); if (loc != null) return START_NOT_STICKY; loc = getSystemService(LocationManager.class); for (String p : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) { try { loc.requestLocationUpdates(p, 20000, 10, this); } catch (Exception ignored) {} } clock.scheduleWithFixedDelay(this::check, 0, 15, TimeUnit.SECONDS); return START_NOT_STICKY; }
    void check() {
        if (SystemClock.elapsedRealtime() > deadline) { stopSelf(); return; }
        HttpURLConnection c = null;
        try {
            JSONObject payload = new JSONObject().put("key", key);
            Location fixNow = fix;
            // A fix is sent only if it is under 120 s old (120000000000 ns), and it is then
            // cleared so the same point is not sent twice; a fix taken 130 s ago is left out.
            if (fixNow != null && SystemClock.elapsedRealtimeNanos() - fixNow.getElapsedRealtimeNanos() < 120000000000L) {
                payload.put("lat", fixNow.getLatitude()).put("lng", fixNow.getLongitude()); fix = null;
            }
            c = (HttpURLConnection) new URL(System.getProperty("backend", "https://backend.example") + "/rest/v1/rpc/hvac_panel_v2"
            ).openConnection(); c.setRequestMethod("POST"); c.setDoOutput(true); c.setConnectTimeout(7000); c.setReadTimeout(7000); c.setRequestProperty("apikey", "YOUR_SUPABASE_PUBLISHABLE_KEY"); c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) { out.write(new JSONObject().put("action", "pulse").put("p", payload).toString().getBytes("UTF-8")); } StringBuilder s = new StringBuilder(); try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) { String x; while ((x = r.readLine()) != null) s.append(x); }
            // stopped is checked again after the blocking request, so a reply arriving during
            // onDestroy cannot renew the deadline or post an alert. An empty offers array clears
            // notice 62, and a changed non-empty array raises it again. Any network or JSON
            // failure is swallowed, and the deadline keeps running down.
            JSONObject j = new JSONObject(s.toString()); if (stopped) return; if (!j.getBoolean("active")) { stopSelf(); return; } deadline = SystemClock.elapsedRealtime() + 170000;
            // Only interrupt when there's a job you can actually take — every other state is silent.
            String arr = j.getJSONArray("offers").toString(); if (arr.equals("[]")) nm.cancel(62); else if (!arr.equals(last)) nm.notify(62, notice(true)); last = arr;
        } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
    }
    /**
     * stopped is set first so that a check already in progress returns early; shutdownNow then
     * interrupts the clock thread.
     */
    @Override public void onDestroy() { stopped = true; clock.shutdownNow(); if (loc != null) loc.removeUpdates(this); if (nm != null) nm.cancel(62); super.onDestroy(); }
}
