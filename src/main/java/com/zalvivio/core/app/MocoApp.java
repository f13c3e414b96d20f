package com.zalvivio.core.app;

import android.app.Application;

/**
 * The Application base of the app.
 */
public class MocoApp extends Application {
}
