// Plain stand-in for the Facebook SDK's app events (an analytics service, not rebuilt): does nothing but exist.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
