/*
 * Application entry point that starts crash reporting, the VK SDK and Flurry, and when a user id
 * is already stored, launches the main activity at once and tags crash reports with that id. The
 * ACRA annotation sends the listed fields silently to its form endpoint. The application context
 * is published through the static appCtx, and the Google Analytics tracker is created lazily on
 * first request.
 */
package com.cyrotia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Приложение со своими параметрами срабатывания отчета о крашах
 */
@ReportsCrashes(
        customReportContent =
        {
            org.acra.ReportField.APP_VERSION_CODE,
            org.acra.ReportField.APP_VERSION_NAME,
            org.acra.ReportField.ANDROID_VERSION,
            org.acra.ReportField.PHONE_MODEL,
            org.acra.ReportField.DEVICE_ID,
            org.acra.ReportField.STACK_TRACE,
            org.acra.ReportField.CUSTOM_DATA},
        formUri = "https://crashreports.example/android/errs/er_log.php",
        mode = org.acra.ReportingInteractionMode.SILENT
)
public class CyrotiaApplication extends MultiDexApplication
{
    private static final String TAG = "Application";
    // Set in onCreate; volatile so other threads reading it see the assigned context.
    public static volatile Context appCtx;
    private Tracker mTracker;


    /**
     * Сохраняет новый токен ВК при его изменении
     */
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            // A null new token is ignored; any other token is saved under the 'vk.access.token'
            // key.
            if (newToken == null) {
            } else {
                newToken.saveTokenToSharedPreferences(getApplicationContext(), "vk.access.token");
            }
        }
    };


    @Override
    public void onCreate()
    {
        super.onCreate();
        // ACRA is initialised first so crashes in the rest of onCreate are reported.
        ACRA.init(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        appCtx = getApplicationContext();

        // A stored user.id marks a user who was already authorised; without it nothing is launched
        // here.
        String userId = prefs.getString("user.id", null);
        Log.d(TAG, "user id "+userId);
        final Context context = getApplicationContext();
        // Поддержка VK
        vkAccessTokenTracker.startTracking();
        VKSdk.initialize(context);
        // Если пользователь был авторизован то продолжить
        if ( userId != null )
        {
            Intent mainActivity = new Intent("com.cyrotia.MainActivity");
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; the
            // PendingIntent with request code 22 is sent immediately, and a cancelled intent is
            // only printed.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 22, mainActivity, 0);
            try
            {
                pendingIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                e.printStackTrace();
            }
            ACRA.getErrorReporter().putCustomData("USER_ID", userId);
        }

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    }

    /**
     * Returns the default Google Analytics tracker, creating it on first use.
     */
    synchronized public Tracker getDefaultTracker()
    {
        // Synchronized, so concurrent first calls still create only one tracker.
        if ( mTracker == null )
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
