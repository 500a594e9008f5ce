package com.altero.pugpigbolt

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigbolt.android.Device
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.modules.AnalyticsMixPanel
import com.altero.pugpigbolt.modules.AnalyticsOneSignal
import com.altero.pugpigbolt.net.analytics.Analytics
import com.altero.pugpigbolt.net.consent.ConsentProvider
import com.altero.pugpigbolt.net.consent.TCFConsentProvider
import com.altero.pugpigbolt.ui.tooltips.TooltipManager
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.Logger

/**
 * The application: reads the config asset and creates the analytics providers, the consent
 * provider and the tooltip manager that the rest of the app reaches through its static getters.
 * It is written in Kotlin because a Java Context subclass can't have a static getTheme().
 */
class App : Application(), Application.ActivityLifecycleCallbacks {
    @JvmField
    var consentProvider: ConsentProvider? = null

    private lateinit var config: BoltConfig
    private lateinit var boltTheme: BoltTheme
    private lateinit var device: Device
    private lateinit var analytics: Analytics
    private lateinit var tooltipManager: TooltipManager
    private val timelineOrStorefrontVersion by lazy { config.timelineOrStorefront().version }

    /** Live activities, the most recently created or resumed last. */
    private val activities = ArrayList<Activity>()

    class DeepLinkSource(@JvmField val name: String)

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        UserDefaults.settings = PreferenceManager.getDefaultSharedPreferences(this)
        registerActivityLifecycleCallbacks(this)

        device = Device(this)
        val json = JSONUtils.parse(assets.open("bolt_config.json").bufferedReader().use { it.readText() })
        config = BoltConfig(json)
        boltTheme = BoltTheme(json.getJSONObject("theme"))
        consentProvider = TCFConsentProvider(UserDefaults.settings)
        analytics = Analytics(listOf(
            AnalyticsMixPanel(config.mixpanel, config.mixpanel.aggregate),
            AnalyticsOneSignal(config.oneSignal, config.oneSignal.aggregate)
        ))
        analytics.setEnabled(true)
        tooltipManager = TooltipManager()
    }

    companion object {
        lateinit var INSTANCE: App
        private val log = Logger("PugpigBolt")

        @JvmStatic
        fun getContext(): Context = INSTANCE

        @JvmStatic
        fun getConfig(): BoltConfig = INSTANCE.config

        // Not @JvmStatic: a static getTheme() would clash with Context.getTheme() on the JVM.
        fun getTheme(): BoltTheme = INSTANCE.boltTheme

        @JvmStatic
        fun getDevice(): Device = INSTANCE.device

        @JvmStatic
        fun getLog(): Logger = log

        @JvmStatic
        fun getAnalytics(): Analytics = INSTANCE.analytics

        @JvmStatic
        fun getTooltipManager(): TooltipManager = INSTANCE.tooltipManager

        /** The configured timeline's version, else the storefront's, read once. */
        @JvmStatic
        fun getMemoizedBoltTimelineOrStorefrontVersion(): String? = INSTANCE.timelineOrStorefrontVersion

        /** The activity in front, or null when the app has none alive. */
        @JvmStatic
        fun topmostActivity(): Activity? = INSTANCE.activities.lastOrNull()

        /** Opens the link from the given activity; newTask starts it in a task of its own. */
        @JvmStatic
        fun handleDeepLink(activity: Activity, uri: Uri, source: DeepLinkSource, newTask: Boolean) {
            log.i("Handling deep link %s from %s", uri, source.name)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        }
    }

    //
    // Activity lifecycle callbacks keep the topmost activity
    //

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.remove(activity)
        activities.add(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) = onActivityCreated(activity, null)

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }
}
