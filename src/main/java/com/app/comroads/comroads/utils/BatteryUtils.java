/*
 * Reports whether the device is charging by reading the sticky battery-changed broadcast.
 */
package com.app.comroads.comroads.utils;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.app.comroads.comroads.AppController;

public class BatteryUtils {

    public static boolean isCharging(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and just returns the last sticky battery intent.
        Intent batteryStatus = AppController.getInstance().registerReceiver(null, ifilter);

        int state = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A missing status reads as -1 and gives false; a full battery counts as charging.
        return state == BatteryManager.BATTERY_STATUS_CHARGING ||
                state == BatteryManager.BATTERY_STATUS_FULL;
    }
}
