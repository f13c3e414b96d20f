// Plain stand-in for the Facebook SDK (a sign-in and analytics service, not rebuilt): does nothing but exist.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
