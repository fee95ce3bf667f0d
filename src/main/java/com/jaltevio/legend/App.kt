package com.jaltevio.legend

import android.app.Application

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {

    companion object {
        const val YANDEX_API_KEY = "YOUR_YANDEX_API_KEY"
    }

    override fun onCreate() {
        super.onCreate()
        initYandexMetrica()
    }

    /**
     * Runs in Application.onCreate, before any activity is created, so the first screen is already
     * tracked.
     */
    private fun initYandexMetrica() {
        // Creating an extended library configuration.
        val config =
            YandexMetricaConfig.newConfigBuilder(YANDEX_API_KEY).build()
        // Initializing the AppMetrica SDK.
        YandexMetrica.activate(applicationContext, config)
        // Automatic tracking of user activity.
        YandexMetrica.enableActivityAutoTracking(this)
    }
}
