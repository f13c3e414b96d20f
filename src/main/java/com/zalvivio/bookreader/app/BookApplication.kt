package com.zalvivio.bookreader.app

import android.app.Application
import android.content.SharedPreferences

/**
 * The book reader module, set up once at the app's start: it opens the module's own storage (the
 * page bookmarks of each book).
 */
open class BookApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        preferences = getSharedPreferences("bookreader", MODE_PRIVATE)
    }

    companion object {
        @JvmStatic
        lateinit var preferences: SharedPreferences
    }
}
