/*
 * Sets up app-wide services when the process starts and tracks the activity lifecycle for alarm
 * handling. Alarm feedback and crash reporting are installed first. The crash reporter gets
 * suppliers that read the owner token and installation id through a fresh OwnerConfigStore on each
 * call. Lifecycle callbacks feed AppOpenTracker to report app openings to AlarmNotifier, and keep
 * a count of resumed activities that AlarmScreenActivity.showIfVisible reads.
 */
package eu.jaldeza.security.owner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import eu.jaldeza.security.live.AlarmFeedback;
import eu.jaldeza.security.owner.alarm.AlarmScreenActivity;
import eu.jaldeza.security.owner.push.AlarmNotifier;
import eu.jaldeza.security.update.ValveCrashReporter;

public final class ValveOwnerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AlarmFeedback.install(this, ValveLanguage::text, true, false);
        ValveCrashReporter.install(
                this,
                () -> new OwnerConfigStore(ValveOwnerApplication.this).accessToken(),
                () -> new OwnerConfigStore(ValveOwnerApplication.this).installationId());
        // One tracker is shared by the start and stop callbacks. AlarmNotifier.appOpened runs only
        // when activityStarted returns true, and each stop passes whether it comes from a
        // configuration change.
        AppOpenTracker openings = new AppOpenTracker();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle saved) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (openings.activityStarted()) AlarmNotifier.appOpened(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                openings.activityStopped(activity.isChangingConfigurations());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resume and pause pairs keep this counter equal to the activities currently
                // resumed. The decrement is clamped at zero so the counter cannot go negative.
                AlarmScreenActivity.visibleActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AlarmScreenActivity.visibleActivities = Math.max(
                        0, AlarmScreenActivity.visibleActivities - 1);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
