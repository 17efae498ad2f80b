/*
 * Builds the list of analytics providers from boolean resource flags and passes it to
 * AnalyticsManager along with a preferences-backed store and a default integer from resources. It
 * then registers activities on the manager's activity resolver, either to be ignored or to be
 * reported under fixed ActivityName values. initAnalytics is the only public entry point. The
 * resolver registration runs after initialize returns, on the same AnalyticsManager object, so it
 * works on whatever resolver that object exposes once initialized.
 */
package com.gallavio.android

import analytics.AnalyticsManager
import android.content.Context
import android.content.res.Resources
import app.store.PrefsKeyValueStore
import app.analytics.ActivityNameResolver
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.AnalyticsProvider
import com.gallavio.analytics.constants.ActivityName
import com.gallavio.android.activities.AndroidDebugToolScreen
import com.gallavio.android.activities.AndroidMainScreen
import com.gallavio.android.activities.AndroidOpenCollectionScreen
import com.gallavio.android.activities.AndroidOpenTrackScreen
import com.gallavio.android.activities.AndroidPickItemsFromSource
import com.gallavio.android.activities.AndroidReceiveShare
import com.gallavio.android.activities.AndroidSaveToScreen
import com.gallavio.android.activities.AndroidSplashScreen
import com.gallavio.android.activities.ExpandPhoneActivity
import com.gallavio.android.activities.FamilyIntermediateScreen
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity
import com.gallavio.android.activities.AlveLinItemPreviewerScreen
import com.gallavio.android.activities.ResetActivity
import com.gallavio.android.activities.SharedLabelScreen
import com.gallavio.android.activities.SimpleEditProfileActivity
import com.gallavio.android.activities.TrackPlaybackQuestion
import com.gallavio.android.activities.signup.SignupActivity
import com.gallavio.alvelin.ui.POTDPreviewActivity
import com.gallavio.ui.family.FamilyActivity
import java.util.ArrayList

/*
* Application initialization logic for analytics provider module
* */
class AnalyticsConfig {
    companion object {


        /**
         * Collects providers in the order the flags are checked. For example, if the master flag
         * and only the second provider flag are true, the result holds exactly one entry.
         */
        private fun buildProviders(resources: Resources): List<AnalyticsProvider> {
            val providerList: MutableList<AnalyticsProvider> =
                    ArrayList()
            // The master flag gates all four provider flags. When it is false, none of them are
            // read and an empty list is returned.
            if (resources.getBoolean(R.bool.monitor_enabled)) {

                // The four provider checks are independent, so any combination of true flags adds
                // that many providers.
                if (resources.getBoolean(R.bool.monitor_firebase_enabled)) {
                    providerList.add(AnalyticsProvider.Firebase)
                }

                if (resources.getBoolean(R.bool.monitor_swrve_enabled)) {
                    providerList.add(AnalyticsProvider.Swrve)
                }

                if (resources.getBoolean(R.bool.monitor_appsflyer_enabled)) {
                    providerList.add(AnalyticsProvider.AppsFlyer)
                }

                if (resources.getBoolean(R.bool.monitor_facebook_enabled)) {
                    providerList.add(AnalyticsProvider.Facebook)
                }

            }
            return providerList
        }

        /**
         * Must be given a Context whose resources contain the monitor flags and the saver-status
         * integer. Every value passed to initialize comes from that Context's resources or from a
         * store built on it.
         */
        fun initAnalytics(appContext: Context) {
            val accessors = AnalyticsManager
            // The provider list is built here, at call time, so changing a resource flag changes
            // which providers initialize receives.
            accessors.initialize(
                    appContext,
                    buildProviders(appContext.resources),
                    PrefsKeyValueStore(appContext),
                    appContext.resources.getInteger(R.integer.analytics_saver_status_default),
                    false
            )

            // Ignored screens are registered first, and the screen-name mappings follow.
            registerTrackScreens(accessors.activityResolver)
            registerNamedScreens(accessors.activityResolver)
        }


        /**
         * Adds each listed activity class to the resolver through ignoreActivity. The resolver
         * decides what ignoring means for analytics.
         */
        private fun registerTrackScreens(activityResolver: ActivityNameResolver) {
            activityResolver.ignoreActivity(AndroidOpenTrackScreen::class.java)
            activityResolver.ignoreActivity(AndroidMainScreen::class.java)
            activityResolver.ignoreActivity(AndroidDebugToolScreen::class.java)
            activityResolver.ignoreActivity(AndroidSplashScreen::class.java)
            activityResolver.ignoreActivity(AndroidMainScreen::class.java)
            activityResolver.ignoreActivity(SimpleEditProfileActivity::class.java)
            activityResolver.ignoreActivity(TrackPlaybackQuestion::class.java)
            activityResolver.ignoreActivity(SharedLabelScreen::class.java)
            activityResolver.ignoreActivity(FamilyActivity::class.java)
            activityResolver.ignoreActivity(SignupActivity::class.java)

        }

        /**
         * Pairs each activity class with a fixed ActivityName constant through mapActivityName.
         */
        private fun registerNamedScreens(activityResolver: ActivityNameResolver) {
            activityResolver.mapActivityName(ResetActivity::class.java,ActivityName.ResetActivity)
            activityResolver.mapActivityName(AndroidSaveToScreen::class.java,ActivityName.SaveToScreen)
            activityResolver.mapActivityName(IntroduceYourselfEditProfileActivity::class.java,ActivityName.IntroduceYourselfEditProfileActivity)
            activityResolver.mapActivityName(AndroidReceiveShare::class.java,ActivityName.ReceiveShare)
            activityResolver.mapActivityName(ExpandPhoneActivity::class.java,ActivityName.ExpandPhoneActivity)
            activityResolver.mapActivityName(FamilyIntermediateScreen::class.java,ActivityName.FamilyInviteScreen)
            activityResolver.mapActivityName(AndroidOpenCollectionScreen::class.java,ActivityName.OpenCollectionScreen)
            activityResolver.mapActivityName(AndroidPickItemsFromSource::class.java,ActivityName.PickItemsFromSource)
            activityResolver.mapActivityName(POTDPreviewActivity::class.java,ActivityName.POTDPreviewScreen)
            // This class uses the same ActivityName constant as POTDPreviewActivity, so both
            // screens are reported under one name.
            activityResolver.mapActivityName(AlveLinItemPreviewerScreen::class.java,ActivityName.POTDPreviewScreen)

        }
    }
}
