/*
 * Adds a JavaScript bridge named HvacDuty on top of the main activity so the web page can check
 * and request location and notification permissions, and start or stop DutyService. onCreate finds
 * the WebView in the view tree, registers the bridge and reloads the page. A tapped service
 * notification comes back through onNewIntent, or to onCreate if the app was closed.
 */
package in.evnedex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class DutyActivity extends MainActivity {

    WebView web;

    /**
     * Depth-first search from v that returns the first WebView in child order, or null if the
     * subtree holds none.
     */
    WebView find(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = find(g.getChildAt(i)); if (w != null) return w;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Capacitor creates the WebView; locate it in the view tree to expose the duty bridge.
        web = find(getWindow().getDecorView());
        if (web != null) {
            web.addJavascriptInterface(this, "HvacDuty");
            // Reload so the page can see the newly added interface.
            web.post(() -> web.reload());
            if (getIntent().getBooleanExtra("jobs", false)) web.evaluateJavascript("show('tech');", null);
        }
    }

    /**
     * True only when coarse location is granted and, on API 33 and above, notification posting is
     * granted as well; fine location is requested but not required here.
     */
    @JavascriptInterface public boolean ready() {
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    @JavascriptInterface public void permissions() { runOnUiThread(() -> requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS } : new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 702)); }
    /**
     * Does nothing unless ready() holds, k is exactly 36 characters of lowercase hex digits and
     * hyphens, and the WebView's current URL starts with the local prefix checked below. From API
     * 26 on, the service must be started as a foreground service.
     */
    @JavascriptInterface public void start(String k) { if (!ready() || k == null || !k.matches("[0-9a-f-]{36}")) return; runOnUiThread(() -> { if (web == null) return; if (!web.getUrl().startsWith("https://localhost/")) return; Intent i = new Intent(this, DutyService.class).putExtra("key", k); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i); }); }
    @JavascriptInterface public void stop() { stopService(new Intent(this, DutyService.class)); }
    /**
     * Every notification built by DutyService carries the jobs extra, so tapping one calls the
     * page's show('tech') function.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); if (i.getBooleanExtra("jobs", false) && web != null) web.evaluateJavascript("show('tech');", null); }
}
