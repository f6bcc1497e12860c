/*
 * Checks that starting the app registers both plug-ins and puts FrontService in the foreground. It
 * also checks that the floating ball appears only when the app goes to the background with
 * position reporting on, and that a call arriving in the background posts notification 2 titled
 * with the caller's name.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The start, the floating ball and the call notification. */
public class FrontServiceTest extends AppTest {
    /** Starts the service as the system would on MainActivity's request. */
    private FrontService startService() {
        // Robolectric only records startService. The service is built and created here from the
        // recorded intent so that its onCreate runs.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FrontService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(FrontService.class, started).create().get();
    }

    @Test
    public void appStartsWithBothPluginsAndTheForegroundService() {
        assertNotNull(activity.getBridge().getPlugin("FloatTop"));
        assertNotNull(activity.getBridge().getPlugin("PermissionManage"));
        FrontService service = startService();
        assertEquals(service, FrontService.instance);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void ballShowsInTheBackgroundOnlyWhileReporting() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        FrontService service = startService();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // Baseline count of window views, since other windows may already be attached. The checks
        // below compare against it.
        int views = windows.getViews().size();
        // Going to the background without reporting turned on must leave the views unchanged.
        controller.pause().stop();
        assertEquals(views, windows.getViews().size());
        controller.restart().resume();
        // With report 'Y', the next pause and stop are expected to add the ball, and resuming to
        // remove it.
        call("FloatTop", "markNeedReport", "{report: 'Y'}");
        controller.pause().stop();
        assertEquals(views + 1, windows.getViews().size());
        controller.restart().resume();
        assertEquals(views, windows.getViews().size());
    }

    @Test
    public void callNotifiesOnlyInTheBackground() throws Exception {
        FrontService service = startService();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        connect();
        login();
        await(() -> count("sub", "webrtc.p2pcall") == 1);
        // to is the logged-in user-1, so the server sends the added document back to this same
        // connection, and the test is both caller and callee.
        String call = "{name: 'webrtc/p2pcall/call', params: [{to: 'user-1', callerName: '%s'}]}";
        answer(call("FloatTop", "callMeteor", String.format(call, "Ann")));
        // Ann's call came while in the foreground. The count taken after it is the baseline, and
        // only Bob's call, made after stop, should add one.
        int posted = shadowOf(notifications).size();
        controller.pause().stop();
        answer(call("FloatTop", "callMeteor", String.format(call, "Bob")));
        await(() -> shadowOf(notifications).size() == posted + 1);
        // Id 2 is the one buildNotification uses.
        Notification notification = shadowOf(notifications).getNotification(2);
        // The title is the caller name followed by a fixed suffix.
        assertEquals("Bob来电了", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.contentIntent);
    }
}
