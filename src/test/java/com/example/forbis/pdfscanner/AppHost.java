/*
 * Drives activities under Robolectric the way the system would. startFromLauncher resolves the
 * launcher from the manifest, and start builds an activity from an explicit intent. follow and
 * next start whatever the previous activity asked for. idle and idleUntil advance the main looper,
 * so posted work and background results land before a test checks them.
 */
package com.example.forbis.pdfscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as Android would: from the launcher activity in the manifest, following the
 * activities the app starts itself.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the launcher activity that the manifest declares and follows the app's own starts. */
    public static Activity startFromLauncher() {
        AndroidApp app = (AndroidApp) RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // Fails loudly rather than returning null when the manifest has no launcher.
        if (launchers.isEmpty()) {
            throw new IllegalStateException("The manifest declares no launcher activity");
        }
        // The first match is used if several activities declare the launcher category.
        main.setClassName(app, launchers.get(0).activityInfo.name);
        return follow(start(main));
    }

    /** Builds, starts and shows the activity that the intent names. */
    public static Activity start(Intent intent) {
        try {
            // Only explicit intents work: the component's class name picks the activity type.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, post-create and resume, and makes it
            // visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts each activity that the current one starts, until one stays. */
    public static Activity follow(Activity activity) {
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Stops at the first intent without a component, since start needs an explicit class; the
        // activity that started it is returned.
        while (next != null && next.getComponent() != null) {
            activity = start(next);
            idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** The next activity that the given one started, started in turn. */
    public static Activity next(Activity activity) {
        idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Unlike follow, which returns the same activity when nothing was started, this throws.
        if (next == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " started no activity");
        }
        return start(next);
    }

    /** Runs what the main thread has due, and the next frames, so views are laid out. */
    public static void idle() {
        // Advances the paused looper's clock by 50 ms and runs what falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until work on other threads makes the condition true. */
    public static void idleUntil(BooleanSupplier condition) {
        // A wall-clock limit of 20 seconds, because the condition depends on other threads rather
        // than on looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                // Sleeping gives those threads time to post their results before the looper runs
                // again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
