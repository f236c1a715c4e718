package com.torrora.android.sdk;

public class QuickGameSDKImpl {

    /** Keep the login info under the path that every app of this maker shares. */
    public static boolean isUseSharePath = false;

    private static final String CHANNEL_CODE = "googleplay";
    private static final QuickGameSDKImpl instance = new QuickGameSDKImpl();

    /**
     * Package-private and set only by QuickGameManager.init. It is null before init.
     */
    String productCode;

    public static QuickGameSDKImpl getInstance() {
        return instance;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getChannelCode() {
        return CHANNEL_CODE;
    }
}
