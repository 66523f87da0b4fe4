/*
 * Holds the app's current purchase state in a lazily created singleton that starts in the basic
 * state. Whenever the state is replaced, Observable observers are notified with the new state.
 * Getters report the upgrade tier and source token from that state, the build time from BuildInfo,
 * and the version name and last update time from the package manager. When a lookup fails, the
 * failure is logged and the getter returns the current time or an empty string. A static helper
 * shows an OK dialog on the UI thread, registers it with a host, and unregisters it when OK is
 * pressed.
 */
package ch.eldeza.intervalmusiccompositor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Observable;

import org.joda.time.LocalDateTime;

import ch.eldeza.intervalmusiccompositor.BuildInfo;
import ch.eldeza.intervalmusiccompositor.upgrade.PurchaseState;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeDialogHost;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeTier;

public class VersionInfo extends Observable {

    private static VersionInfo instance;

    private PurchaseState upgradeSource;

    private VersionInfo(final PurchaseState upgradeSource) {
        this.upgradeSource = upgradeSource;
    }

    public static VersionInfo getInstance() {
        if (instance == null) {
            instance = new VersionInfo(PurchaseState.BASIC_STATE);
        }
        return instance;
    }

    private PackageInfo getPackageInfo(final Context context) throws PackageManager.NameNotFoundException {
        final PackageManager packageManager = context.getPackageManager();
        // Flags of 0 request only the basic package information, which already includes
        // versionName and lastUpdateTime.
        return packageManager.getPackageInfo(context.getPackageName(), 0);
    }

    public static void showUpgradeDialog(final Activity activity, final UpgradeDialogHost upgradeDialogHost, final String title, final String message) {
        // The destroyed check runs on the calling thread before posting, so a destroyed activity
        // gets no dialog.
        if (!activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    upgradeDialogHost.addDialog(dialog);
                    dialog.setTitle(title);
                    dialog.setMessage(message);
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog1, final int which) {
                            // The dialog is removed from the host before it is dismissed,
                            // mirroring the addDialog call made before show.
                            upgradeDialogHost.removeDialog(dialog);
                            dialog1.dismiss();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    public UpgradeTier getUpgradeStatus() {
        return upgradeSource.getMode();
    }

    public LocalDateTime getBuildTime() {
        try {
            // Any exception while converting buildDate is logged, and the current local time is
            // returned instead.
            return new LocalDateTime(BuildInfo.buildDate);
        } catch (Exception e) {
            Log.e(VersionInfo.class.getSimpleName(), "Not able to get build time.", e);
            return new LocalDateTime();
        }
    }

    public LocalDateTime getInstallTime(final Context context) {
        try {
            final PackageInfo packageInfo = getPackageInfo(context);
            // lastUpdateTime is in epoch milliseconds and reflects the latest install or update,
            // not the first install.
            return new LocalDateTime(packageInfo.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(VersionInfo.class.getSimpleName(), "Not able to get install time.", e);
            return new LocalDateTime();
        }
    }

    public String getSourceName() {
        return upgradeSource.getToken();
    }

    public String getVersionName(final Context context) {
        try {
            final PackageInfo packageInfo = getPackageInfo(context);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(VersionInfo.class.getSimpleName(), "Not able to get version name.", e);
            return "";
        }
    }

    public void setUpgradeSource(final PurchaseState upgradeSource) {
        this.upgradeSource = upgradeSource;
        // setChanged must come first, because notifyObservers does nothing otherwise; each
        // observer receives the new state as its argument.
        setChanged();
        notifyObservers(upgradeSource);
    }
}
