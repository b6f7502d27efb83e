/*
 * Drives DutyActivity under Robolectric from launch to a tapped offer notice, reading results from
 * the shadows of its WebView, the activity and the application. Start calls are checked through
 * the application's queue of started services, where an empty queue means the call was ignored.
 */
package in.evnedex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DutyActivityTest {
    /**
     * Lowercase hyphenated key: DutyServiceTest puts the same value into the backend data, and its
     * upper-cased form is rejected below.
     */
    static final String KEY = "3f2b8c1e-9a4d-4e6f-b7c2-5d1a0e8f9b34";

    @Test
    public void launchRegistersBridgeAndStartsDutyWithGoodKeyOnly() {
        Application app = RuntimeEnvironment.getApplication();
        DutyActivity a = Robolectric.buildActivity(DutyActivity.class, app.getPackageManager().getLaunchIntentForPackage("in.evnedex.app")).setup().get();
        assertEquals("https://localhost/", a.web.getUrl());
        assertSame(a, shadowOf(a.web).getJavascriptInterface("HvacDuty"));
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        a.start(KEY);
        // Until permissions are granted, ready() is false and start queues nothing.
        assertFalse(a.ready());
        assertNull(shadowOf(app).getNextStartedService());
        a.permissions();
        assertEquals(702, shadowOf(a).getLastRequestedPermission().requestCode);
        // Granting exactly what permissions() asked for is enough to make ready() true.
        shadowOf(app).grantPermissions(shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertTrue(a.ready());
        a.start("");
        a.start(KEY.toUpperCase());
        // getNextStartedService consumes entries, so this single null covers both rejected calls.
        assertNull(shadowOf(app).getNextStartedService());
        a.start(KEY);
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(KEY, i.getStringExtra("key"));
        assertEquals(DutyService.class.getName(), i.getComponent().getClassName());
        a.stop();
        assertNotNull(shadowOf(app).getNextStoppedService());
        Intent tap = new Intent().putExtra("jobs", true);
        a.onNewIntent(tap);
        assertEquals("show('tech');", shadowOf(a.web).getLastEvaluatedJavascript());
        // The jobs extra also works when it arrives with a fresh launch, not only through
        // onNewIntent.
        assertEquals("show('tech');", shadowOf(Robolectric.buildActivity(DutyActivity.class, tap).setup().get().web).getLastEvaluatedJavascript());
    }
}
