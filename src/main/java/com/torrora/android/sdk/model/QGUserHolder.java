/*
 * Carries login's outcome to onLoginFinished as one state code.
 */
package com.torrora.android.sdk.model;

public class QGUserHolder {

    /** 1: signed in; 0: the sign-in failed. */
    private final int stateCode;

    public QGUserHolder(int stateCode) {
        this.stateCode = stateCode;
    }

    public int getStateCode() {
        return stateCode;
    }
}
