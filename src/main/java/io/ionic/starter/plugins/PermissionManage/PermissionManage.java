/*
 * Capacitor plugin that asks the user for runtime permissions, battery-optimization exemption and
 * overlay permission, and answers each JavaScript call with a resultCode string: "-1" when the
 * grant holds afterwards, "0" otherwise. Each public method either starts a system request or
 * settings screen, or goes straight to its callback when nothing needs asking. Callbacks are found
 * by name, so each string passed to startActivityForResult or requestPermissionForAlias must match
 * an annotated method here. Results are mostly read back from live state after the user returns,
 * not from the screen's own reply.
 */
package io.ionic.starter.plugins.PermissionManage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Each alias groups the manifest strings that getPermissionState and requestPermissionForAlias
 * treat as one unit; the alias names must match the strings used in the calls below.
 */
@CapacitorPlugin(
		name = "PermissionManage",
		permissions = {
				@Permission(
						alias = "location",
						strings = {
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_BACKGROUND_LOCATION,
								Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
						}
				),
				@Permission(
						alias = "camera",
						strings = {
								Manifest.permission.CAMERA
						}
				),
				@Permission(
						alias = "audio",
						strings = {
								Manifest.permission.RECORD_AUDIO
						}
				),
				@Permission(
						alias = "file",
						strings = {
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						}
				),
		}
)
public class PermissionManage extends Plugin {

	// Opens the system prompt to exempt this package from battery optimization; when already
	// exempt it calls the callback directly with a made-up RESULT_OK, so the JavaScript side still
	// gets exactly one resolve.
	@PluginMethod
	public void requestIgnoreBatteryOptimizations(PluginCall call) {
		Log.d("ignore battery ", "223");
		if (!isIgnoringBatteryOptimizations()) {
			Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + this.getContext().getPackageName()));
			// The last argument must match the @ActivityCallback method name exactly, since
			// Capacitor looks the callback up by that string.
			startActivityForResult(call, intent, "requestIgnoreBatteryOptimizationsCallBack");
		} else {
			// already exempt: answered as when the system screen returns granted
			requestIgnoreBatteryOptimizationsCallBack(call, new ActivityResult(Activity.RESULT_OK, null));
		}
	}

	@ActivityCallback
	private void requestIgnoreBatteryOptimizationsCallBack(PluginCall call, ActivityResult result) {
		if (call == null) {
			return;
		}
		Log.d("TAG", "requestIgnoreBatteryOptimizationsCallBack: " + isIgnoringBatteryOptimizations());
		JSObject ret = new JSObject();
		String resultCode;
		// On this one brand the screen's own result code is passed through, so RESULT_OK gives
		// "-1" and RESULT_CANCELED gives "0"; on every other brand the exemption is re-read, so a
		// user who granted it gets "-1" whatever the screen returned.
		if (PhoneBrandUtils.getPhoneBrand() == PhoneBrandUtils.BrandEnum.Xiaomi) {
			resultCode = result.getResultCode() + "";
		} else {
			if (isIgnoringBatteryOptimizations()) {
				resultCode = "-1";
			} else {
				resultCode = "0";
			}
		}

		ret.put("resultCode", resultCode);
		call.resolve(ret);
	}

	// Always shows the go-to-settings dialog, whatever the current location state is; the state is
	// only logged.
	@PluginMethod
	public void requestLocation(PluginCall call) {
		Log.d("TAG", "requestLocation: " + getPermissionState("location"));
		showDialog(call, "manualSetLocationCallback");
	}

	// The positive button opens this app's settings page and sends the return to callbackName; the
	// negative button, back or an outside tap cancels the dialog, which resolves "0" without
	// opening settings. Needs a live Activity to show on.
	private void showDialog(PluginCall call, final String callbackName) {
		AlertDialog alertdialog = new AlertDialog.Builder(getActivity())
				.setTitle("权限设置")
				.setMessage("应用缺乏必要的权限，是否前往手动授予该权限？")
				.setPositiveButton("前往", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
						intent.setData(uri);
						startActivityForResult(call, intent, callbackName);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				// Cancelling or dismissing the dialog answers "0", as Activity.RESULT_CANCELED.
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						JSObject ret = new JSObject();
						ret.put("resultCode", "0");
						call.resolve(ret);
					}
				})
				.create();
		alertdialog.show();
	}

	// Ignores the returned result and re-reads the location grant, since the settings page gives
	// no permission answer of its own.
	@ActivityCallback
	private void manualSetLocationCallback(PluginCall call, ActivityResult result) {
		callBack(call, "location");
	}


	// "-1" mirrors Activity.RESULT_OK, "0" mirrors Activity.RESULT_CANCELED
	private String getResultCode(String alias) {
		if (getPermissionState(alias) == PermissionState.GRANTED) {
			return "-1";
		} else {
			return "0";
		}
	}

	// Shared answer for the permission callbacks: resolves resultCode from the alias's state at
	// that moment, e.g. camera GRANTED gives "-1", while DENIED or PROMPT gives "0". A null call
	// returns without resolving anything.
	private void callBack(PluginCall call, String type) {
		Log.d("TAG", "callBack: " + type);
		if (call == null) {
			return;
		}
		JSObject ret = new JSObject();
		ret.put("resultCode", getResultCode(type));
		call.resolve(ret);
	}

	private void requestPermission(PluginCall call, String alias, String permission, String manualCallback, String requestCallBack) {
		// DENIED with no rationale to show is treated as the system prompt being unavailable, so
		// the user is sent to the settings dialog; in any other state the normal prompt runs and
		// its answer reaches requestCallBack.
		if ((getPermissionState(alias) == PermissionState.DENIED) && !getActivity().shouldShowRequestPermissionRationale(permission)) {
			Log.d("TAG", "request111:" + permission);
			showDialog(call, manualCallback);
		} else {
			Log.d("TAG", "request222:" + permission);
			requestPermissionForAlias(alias, call, requestCallBack);
		}
	}


	@PluginMethod
	public void requestCamera(PluginCall call) {
		requestPermission(call, "camera", Manifest.permission.CAMERA, "manualSetCameraCallback", "requestCameraCallback");
	}

	@PermissionCallback
	private void requestCameraCallback(PluginCall call) {
		Log.d("TAG", "requestCameraCallback: " + getPermissionState("camera"));
		callBack(call, "camera");
	}

	@ActivityCallback
	private void manualSetCameraCallback(PluginCall call, ActivityResult result) {
		callBack(call, "camera");
	}

	@PluginMethod
	public void requestAudio(PluginCall call) {
		requestPermission(call, "audio", Manifest.permission.RECORD_AUDIO, "manualSetAudioCallback", "requestAudioCallback");
	}

	@PermissionCallback
	private void requestAudioCallback(PluginCall call) {
		callBack(call, "audio");
	}

	@ActivityCallback
	private void manualSetAudioCallback(PluginCall call, ActivityResult result) {
		callBack(call, "audio");
	}

	@PluginMethod
	public void requestFile(PluginCall call) {
		// Only the read permission is checked for a rationale, although the alias requests both
		// storage permissions together.
		requestPermission(call, "file", Manifest.permission.READ_EXTERNAL_STORAGE, "manualSetFileCallback", "requestFileCallback");
	}

	@PermissionCallback
	private void requestFileCallback(PluginCall call) {
		callBack(call, "file");
	}

	@ActivityCallback
	private void manualSetFileCallback(PluginCall call, ActivityResult result) {
		callBack(call, "file");
	}


	@PluginMethod
	public void requestOverlay(PluginCall call) {
		if (!Settings.canDrawOverlays(getContext())) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			intent.setData(Uri.parse("package:" + this.getContext().getPackageName()));
			startActivityForResult(call, intent, "requestOverlayCallback");
		} else {
			// No screen was opened, so null stands for the result; the callback never reads it.
			requestOverlayCallback(call, null);
		}
	}

	@ActivityCallback
	private void requestOverlayCallback(PluginCall call, ActivityResult result) {
		if (call == null) {
			return;
		}
		JSObject ret = new JSObject();
		if (isOverlay()) {
			ret.put("resultCode", "-1");
		} else {
			ret.put("resultCode", "0");
		}
		call.resolve(ret);
	}

	// Returns false when the power service is unavailable, so callers then treat the app as not
	// exempt.
	private boolean isIgnoringBatteryOptimizations() {
		boolean isIgnoring = false;
		PowerManager powerManager = (PowerManager) this.getContext().getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			isIgnoring = powerManager.isIgnoringBatteryOptimizations(this.getContext().getPackageName());
		}
		return isIgnoring;
	}

	private boolean isGranted(String alias) {
		PermissionState state = getPermissionState(alias);
		Log.d("TAG", alias + ": " + state);
		return (state == PermissionState.GRANTED);
	}

	private boolean isOverlay() {
		if (!Settings.canDrawOverlays(getContext())) {
			return false;
		}
		return true;
	}

	// Reports all current states at once as booleans without asking for anything; keys are the
	// four aliases plus IGNORE_BATTERY_OPTIMIZATIONS and overlay.
	@PluginMethod
	public void init(PluginCall call) {
		boolean isIgnore = isIgnoringBatteryOptimizations();
		boolean location = isGranted("location");
		boolean camera = isGranted("camera");
		boolean audio = isGranted("audio");
		boolean file = isGranted("file");

		boolean overlay = isOverlay();
		Log.d("TAG", "init: " + isIgnore);
		JSObject ret = new JSObject();
		ret.put("IGNORE_BATTERY_OPTIMIZATIONS", isIgnore);
		ret.put("location", location);
		ret.put("camera", camera);
		ret.put("audio", audio);
		ret.put("file", file);
		ret.put("overlay", overlay);
		call.resolve(ret);
	}
}
