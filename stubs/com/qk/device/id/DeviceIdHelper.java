// Stand-in for the device-id library: reads the ids that the device itself reports.
package com.qk.device.id;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceIdHelper {

    private static final DeviceIdHelper instance = new DeviceIdHelper();

    public static DeviceIdHelper getInstance() {
        return instance;
    }

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getSerialNum(Context context) {
        return Build.SERIAL;
    }

    /** An id made of the build's own fields, the same on every start of one device. */
    public String getDevIDShort(Context context) {
        return Integer.toHexString((Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT).hashCode());
    }
}
