package io.ionic.starter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.getcapacitor.JSObject;

/**
 * Location fixes from the AMap SDK. Subclasses override handleLocationChanged to act on a new fix.
 * The client is made and driven on the main thread, whichever thread calls.
 */
public class GeoHelper implements AMapLocationListener {
    public JSObject lastLocJson = null;
    private AMapLocationClient client = null;
    private final Handler main = new Handler(Looper.getMainLooper());

    public void init(final Context context) {
        main.post(() -> {
            if (client != null) {
                return;
            }
            // The SDK makes no client before these are set.
            AMapLocationClient.updatePrivacyShow(context, true, true);
            AMapLocationClient.updatePrivacyAgree(context, true);
            try {
                client = new AMapLocationClient(context.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Device mode: fixes from the device's GPS, without the SDK's location servers.
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            client.setLocationOption(option);
            client.setLocationListener(this);
        });
    }

    public void start() {
        main.post(() -> {
            if (client != null) {
                client.startLocation();
            }
        });
    }

    public void stop() {
        main.post(() -> {
            if (client != null) {
                client.stopLocation();
            }
        });
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        handleLocationChanged(location);
    }

    /**
     * Keeps the fix in lastLocJson. Returns false for an error fix or one at the last position.
     */
    public boolean handleLocationChanged(AMapLocation location) {
        if (location == null || location.getErrorCode() != 0) {
            return false;
        }
        if (lastLocJson != null && lastLocJson.optDouble("latitude") == location.getLatitude()
                && lastLocJson.optDouble("longitude") == location.getLongitude()) {
            return false;
        }
        JSObject json = new JSObject();
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        json.put("accuracy", location.getAccuracy());
        json.put("time", location.getTime());
        lastLocJson = json;
        return true;
    }
}
