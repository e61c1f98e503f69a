package com.appsflyer.referrerSender

import android.app.Application
import com.appsflyer.AppsFlyerLib

class AFApplication : Application() {

    private val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"

    override fun onCreate() {
        super.onCreate()
        AppsFlyerLib.getInstance().startTracking(this, AF_DEV_KEY)
    }

}
