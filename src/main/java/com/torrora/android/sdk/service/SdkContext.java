/*
 * A process-wide singleton holding the signed-in account in its UserManager; login and logout
 * write it, and pay and the account screen read it.
 */
package com.torrora.android.sdk.service;

import com.torrora.android.sdk.bean.QGUserData;

/** The SDK's state: the one signed-in account. */
public class SdkContext {

    private static final SdkContext instance = new SdkContext();

    private final UserManager userManager = new UserManager();

    public static SdkContext getInstance() {
        return instance;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public QGUserData getUserInfo() {
        return userManager.getUserData();
    }

    /**
     * Null means no account is signed in: before a login succeeds and after logout.
     */
    public static class UserManager {

        private QGUserData userData;

        public QGUserData getUserData() {
            return userData;
        }

        public void setUserData(QGUserData userData) {
            this.userData = userData;
        }
    }
}
