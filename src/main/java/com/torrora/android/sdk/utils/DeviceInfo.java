/*
 * Gathers a snapshot of device and app identifiers for the SDK in one call to collect. Versions
 * come from AppInfoUtil, device ids from DeviceIdHelper, product and channel codes from
 * QuickGameSDKImpl, and the token from the current user in SdkContext. Getters expose the fields
 * read-only, and toString prints all of them.
 */
package com.torrora.android.sdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.qk.device.id.DeviceIdHelper;
import com.torrora.android.sdk.QuickGameSDKImpl;
import com.torrora.android.sdk.service.SdkContext;

public class DeviceInfo {

    private int sdkVersion;
    private int gameVersion;
    private String deviceId;
    private String serialNum;
    private String devIDShort;
    private int platform;
    private String productCode;
    private String channelCode;
    private String token;
    private long time;

    public int getSdkVersion() {
        return sdkVersion;
    }

    public int getGameVersion() {
        return gameVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getPlatform() {
        return platform;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public String getToken() {
        return token;
    }

    public long getTime() {
        return time;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public String getDevIDShort() { return devIDShort; }

    /**
     * Sets every field once; platform is fixed at 1, and time is the moment of collection in
     * milliseconds.
     */
    public static DeviceInfo collect(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.sdkVersion = AppInfoUtil.getSdkVersionCode();
        deviceInfo.gameVersion = AppInfoUtil.getGameVersionCode(context);
        deviceInfo.serialNum = DeviceIdHelper.getInstance().getSerialNum(context);
        deviceInfo.devIDShort = DeviceIdHelper.getInstance().getDevIDShort(context);
        deviceInfo.deviceId = DeviceIdHelper.getInstance().getDeviceId(context);
        deviceInfo.platform = 1;
        deviceInfo.productCode = QuickGameSDKImpl.getInstance().getProductCode();
        deviceInfo.channelCode = QuickGameSDKImpl.getInstance().getChannelCode();
        deviceInfo.time = System.currentTimeMillis();

        // User info may be absent, so its token is read only when a user is present.
        if(SdkContext.getInstance().getUserInfo() != null) {
            deviceInfo.token = SdkContext.getInstance().getUserInfo().getToken();
        }
        // without a session token, derive one from the current time
        if(TextUtils.isEmpty(deviceInfo.token)) {
            // This is also reached when a user exists but their token is empty; the digest input
            // is the decimal text of time, so 12345 becomes "12345".
            deviceInfo.token = AppInfoUtil.digest(deviceInfo.time + "");
        }
        Log.d("quickgameservice", "deviceInfo collected");
        return deviceInfo;
    }

    /**
     * Prints every field; productCode, channelCode, deviceId and token are quoted, while serialNum
     * and devIDShort are not.
     */
    @Override
    public String toString() {
        return "QGDeviceInfo{" +
                "sdkVersion=" + sdkVersion +
                ", gameVersion=" + gameVersion +
                ", deviceId='" + deviceId + '\'' +
                ", serialNum=" + serialNum +
                ", devIDShort=" + devIDShort +
                ", platform=" + platform +
                ", productCode='" + productCode + '\'' +
                ", channelCode='" + channelCode + '\'' +
                ", token='" + token + '\'' +
                ", time=" + time +
                '}';
    }
}
