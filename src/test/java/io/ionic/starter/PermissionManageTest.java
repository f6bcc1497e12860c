/*
 * Drives the PermissionManage plug-in while playing the system's part: answering runtime
 * permission prompts, returning from settings screens and pressing dialog buttons. The tests check
 * the states init reports and the resultCode each request answers with. "-1" means granted and "0"
 * not granted, the values of Activity.RESULT_OK and RESULT_CANCELED. Covered cases are a plain
 * prompt, a permission denied once that then goes through the app's settings screen, and location,
 * which goes through a dialog to settings. Also covered are the overlay and battery screens, whose
 * answers come from the state read on return, except on the Xiaomi brand, where the screen's own
 * code comes back.
 */
package io.ionic.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

/** PermissionManage's states and requests. */
public class PermissionManageTest extends AppTest {
    /**
     * Extra key the framework's permission request intent uses for the requested names. The result
     * array goes under the matching _RESULTS key.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    private String resultCode(String id) throws Exception {
        return answer(id).getJSONObject("data").getString("resultCode");
    }

    /** Calls the method and answers the system's prompt, granting or refusing what it asks for. */
    private String requestAndAnswer(String method, boolean grant) throws Exception {
        String id = call("PermissionManage", method, "{}");
        // A runtime permission request goes out as an activity started for result, which
        // Robolectric records instead of showing.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(NAMES);
        // Left all zero when granting, since PERMISSION_GRANTED is 0. Refusing fills the array
        // with PERMISSION_DENIED (-1).
        int[] results = new int[names.length];
        if (grant) {
            // Also granted in the application, so a later check of the permission state agrees
            // with the result array.
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Delivers the result to the activity as the system would, with names and results in the
        // same order.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return id;
    }

    /** Waits for the screen started for a result, checks it and returns from it with that code. */
    private void returnFromScreen(String action, int resultCode) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        // Checks that the recorded screen is the expected one before answering from it.
        assertEquals(action, intent.getAction());
        shadow.receiveResult(intent, resultCode, null);
    }

    private void goToSettings() throws Exception {
        // The plug-in is expected to show a dialog offering the settings screen. BUTTON_POSITIVE
        // accepts it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void initAnswersEveryState() throws Exception {
        // Only the camera is granted, so each other state must read false.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JSONObject states = answer(call("PermissionManage", "init", "{}")).getJSONObject("data");
        assertTrue(states.getBoolean("camera"));
        assertFalse(states.getBoolean("location"));
        assertFalse(states.getBoolean("audio"));
        assertFalse(states.getBoolean("file"));
        assertFalse(states.getBoolean("overlay"));
        assertFalse(states.getBoolean("IGNORE_BATTERY_OPTIMIZATIONS"));
    }

    @Test
    public void requestAnswersFromThePrompt() throws Exception {
        // A granted prompt gives -1 and a refused one gives 0.
        assertEquals("-1", resultCode(requestAndAnswer("requestCamera", true)));
        assertEquals("0", resultCode(requestAndAnswer("requestAudio", false)));
    }

    @Test
    public void deniedForGoodGoesThroughTheSettingsScreen() throws Exception {
        // The first refusal answers 0. The next request for the same permission is expected to
        // skip the prompt and offer settings instead.
        assertEquals("0", resultCode(requestAndAnswer("requestFile", false)));
        String second = call("PermissionManage", "requestFile", "{}");
        goToSettings();
        // Granted while on the settings screen. The answer comes from the state after return, -1,
        // even though the screen returned RESULT_CANCELED.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        returnFromScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Activity.RESULT_CANCELED);
        assertEquals("-1", resultCode(second));
    }

    @Test
    public void locationGoesThroughTheSettingsScreen() throws Exception {
        // No prompt comes first: the dialog leads straight to settings. Nothing is granted there,
        // so the answer is 0 even though the screen returned RESULT_OK.
        String id = call("PermissionManage", "requestLocation", "{}");
        goToSettings();
        returnFromScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Activity.RESULT_OK);
        assertEquals("0", resultCode(id));
        // The current dialog is kept so the wait can tell when the second request has shown a new
        // one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        String cancelled = call("PermissionManage", "requestLocation", "{}");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        // Declining the dialog answers 0 without opening any screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("0", resultCode(cancelled));
    }

    @Test
    public void overlayAnswersFromTheStateOnReturn() throws Exception {
        String id = call("PermissionManage", "requestOverlay", "{}");
        // Granted while the screen is open. The answer reads the state, -1, not the
        // RESULT_CANCELED code.
        ShadowSettings.setCanDrawOverlays(true);
        returnFromScreen(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Activity.RESULT_CANCELED);
        assertEquals("-1", resultCode(id));
        // The second request gets its -1 with no return from a screen, because the permission is
        // already held.
        assertEquals("-1", resultCode(call("PermissionManage", "requestOverlay", "{}")));
    }

    @Test
    public void batteryAnswersFromTheStateButOnXiaomiGivesTheRawCode() throws Exception {
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        String id = call("PermissionManage", "requestIgnoreBatteryOptimizations", "{}");
        // The exemption is granted while on the screen, so the answer is -1 despite
        // RESULT_CANCELED. The repeat request then answers -1 without a screen.
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        returnFromScreen(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Activity.RESULT_CANCELED);
        assertEquals("-1", resultCode(id));
        assertEquals("-1", resultCode(call("PermissionManage", "requestIgnoreBatteryOptimizations", "{}")));

        // With brand Xiaomi, the plug-in is expected to pass on the screen's own code: 0 for
        // RESULT_CANCELED even though the exemption was granted meanwhile.
        ShadowBuild.setBrand("Xiaomi");
        // Reset to not exempt, so the request opens the screen again instead of answering at once.
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), false);
        id = call("PermissionManage", "requestIgnoreBatteryOptimizations", "{}");
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        returnFromScreen(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Activity.RESULT_CANCELED);
        assertEquals("0", resultCode(id));
    }
}
