/*
 * Registers the FloatTop and PermissionManage plug-ins before super.onCreate, where the Capacitor
 * bridge is built with them, then starts FrontService each time the activity is created.
 */
package io.ionic.starter;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import io.ionic.starter.plugins.FloatTop.FloatTopPlugin;
import io.ionic.starter.plugins.PermissionManage.PermissionManage;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(FloatTopPlugin.class);
        registerPlugin(PermissionManage.class);
        super.onCreate(savedInstanceState);
        startService(new Intent(this, FrontService.class));
    }
}
