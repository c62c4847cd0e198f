/*
 * Saves the application context at startup so code that holds no Context can still reach it.
 */
package com.taldadex.expenses

import android.app.Application
import android.content.Context

class ExpensesApp : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        /**
         * Reading this before onCreate has run throws, because it is lateinit.
         */
        lateinit var appContext: Context
            private set
    }
}
