/*
 * Runs as a started foreground service that holds an ongoing notification on the "front" channel,
 * posts a second notification on request, and adds or removes a floating button drawn over other
 * apps. onCreate publishes the running service through the static instance field. That field is
 * null before onCreate and after onDestroy, so callers must check it. Both notifications come from
 * one builder, and tapping either one opens MainActivity. At most one button exists at a time, and
 * only while the app may draw overlays.
 */
package io.ionic.starter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app in the foreground (so location reports go on in the background), posts call
 * notifications and shows the floating ball over other apps.
 */
public class FrontService extends Service {
    /**
     * Set at the end of onCreate and cleared in onDestroy, so it is null whenever no service is
     * running.
     */
    public static FrontService instance = null;
    public static WebView mainView = null;
    private static final String CHANNEL = "front";
    /**
     * The overlay view while it is shown, and null otherwise. showBall and hideBall test it so the
     * view is never added twice or removed when it was never added.
     */
    private TextView ball = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8 (API 26). On older versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "FloatTop", NotificationManager.IMPORTANCE_HIGH));
        }
        // Id 1 is the ongoing foreground notification. buildNotification uses id 2, so a later
        // notice never replaces this one.
        startForeground(1, notification("位置服务", "运行中"));
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The overlay view is removed before the instance is dropped, so the window manager does
        // not keep the button after the service ends.
        hideBall();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null lets the service be started but not bound.
        return null;
    }

    private Notification notification(String title, String content) {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require a mutability flag on pending intents. With request code 0
        // and FLAG_UPDATE_CURRENT, every notification shares one pending intent, which is
        // refreshed on each build.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ball)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
    }

    public void buildNotification(String title, String content) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Always posts under id 2, so a newer notice replaces the previous one instead of
        // stacking.
        nm.notify(2, notification(title, content));
    }

    public void showBall() {
        // Returns with no change if the button is already up or overlay drawing is not allowed.
        // The window manager refuses overlay windows without that permission.
        if (ball != null || !Settings.canDrawOverlays(this)) {
            return;
        }
        ball = new TextView(this);
        ball.setText("定位");
        ball.setTextColor(0xFFFFFFFF);
        ball.setGravity(Gravity.CENTER);
        ball.setBackgroundResource(R.drawable.ball);
        // Converts 56 dp to pixels; at a density of 3.0 the side is 168 px.
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        // From Android 8, TYPE_APPLICATION_OVERLAY is the overlay type apps may use, and older
        // versions get TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input to whatever is underneath.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pins the button to the end (right) edge, centred vertically.
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(ball, lp);
    }

    public void hideBall() {
        if (ball != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(ball);
            // Cleared so that a later showBall adds a new view.
            ball = null;
        }
    }
}
