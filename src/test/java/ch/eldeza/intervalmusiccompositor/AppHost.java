package ch.eldeza.intervalmusiccompositor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import ch.eldeza.intervalmusiccompositor.compositor.MusicPlayer;
import ch.eldeza.intervalmusiccompositor.compositor.PlayerController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part, as Android would: binds MusicPlayer as a local service and starts the
 * launcher activity that the manifest names. The app's own code does the rest.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * The application, with the app's background jobs run at once on the calling thread (their
     * results still reach the main looper), so that no test races the database.
     */
    public static Application app() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return RuntimeEnvironment.getApplication();
    }

    public static void bindMusicPlayer() {
        Application app = app();
        Intent intent = new Intent(app, MusicPlayer.class);
        MusicPlayer service = Robolectric.setupService(MusicPlayer.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, MusicPlayer.class), service.onBind(intent));
    }

    /**
     * Launches the app in a new process: no controller is left from an earlier test.
     */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        ReflectionHelpers.setStaticField(PlayerController.class, "instance", null);
        bindMusicPlayer();
        return start();
    }

    /**
     * Starts the launcher activity in the running process.
     */
    public static ActivityController<? extends Activity> start() throws ClassNotFoundException {
        Application app = app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        settle();
        return controller;
    }

    /**
     * Lets background jobs and the main looper run until both are quiet.
     */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
