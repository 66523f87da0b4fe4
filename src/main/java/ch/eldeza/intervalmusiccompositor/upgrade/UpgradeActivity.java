/*
 * Screen for buying the premium upgrade. On creation it sets up the upgrade button, shows a
 * thank-you dialog when launched with a successful-upgrade flag, and asks the BillingManager for
 * the current purchase state, which is saved to the repository and VersionInfo before the button
 * is refreshed. Clicking the button starts the purchase flow, and errors from either call appear
 * as warning dialogs. Dialogs reported through UpgradeDialogHost are kept so they can be dismissed
 * when the activity is destroyed.
 */
package ch.eldeza.intervalmusiccompositor.upgrade;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.billing.BillingManager;
import ch.eldeza.intervalmusiccompositor.database.CompositorRepository;
import ch.eldeza.intervalmusiccompositor.utils.ErrorIgnoringCallback;
import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

import java.util.LinkedList;
import java.util.List;

public class UpgradeActivity extends AppCompatActivity implements UpgradeDialogHost {
    private final List<Dialog> activeDialogs = new LinkedList<>();

    private Button upgradeButton;

    private VersionInfo billing;
    private BillingManager purchaseService;
    private CompositorRepository preferenceStore;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        // Order matters: billing must be set before setupUpgradeButton calls refreshButton,
        // preferenceStore before a fetch result is saved, and purchaseService before
        // checkPendingUpgrade uses it.
        initBilling();
        initPreferenceStore();
        setupUpgradeButton();
        initPurchaseService();
        checkPendingUpgrade();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dialogs left showing would outlive the destroyed activity's window, so the ones still
        // tracked are dismissed here.
        dismissDialogs();
        BillingManager.disconnect();
    }

    private void dismissDialogs() {
        for (final Dialog dialog : activeDialogs) {
            // Null entries are skipped rather than dismissed.
            if (dialog == null) continue;
            dialog.dismiss();
        }
    }

    private String getButtonText() {
        return getString(isPremium() ? R.string.upgrade_button_upgraded : R.string.upgrade_button);
    }

    private void initBilling() {
        billing = VersionInfo.getInstance();
    }

    private void initPurchaseService() {
        purchaseService = new BillingManager();
    }

    private void checkPendingUpgrade() {
        Log.d(UpgradeActivity.class.getSimpleName(), "Checking if there was an upgrade happening.");
        // A missing extra reads as false, so a normal launch shows no thank-you dialog.
        if (isUpgradeSuccessful(getIntent())) {
            Log.d(UpgradeActivity.class.getSimpleName(), "Upgrade was successful, showing thank you dialog.");
            showDialog(
                    getString(R.string.billing_purchase_succeeded_title),
                    getString(R.string.billing_purchase_succeeded_message)
            );
        }
        Log.d(UpgradeActivity.class.getSimpleName(), "Re-fetching purchase state.");
        purchaseService.fetchAppMode(this, new ErrorIgnoringCallback<PurchaseState>() {
            @Override
            public void onError(final String message) {
                showError(message);
            }

            @Override
            public void onResult(final PurchaseState it) {
                // Saved on the callback's thread; only the VersionInfo update and the button
                // refresh are posted to the UI thread, where view changes must run.
                preferenceStore.saveApplicationMode(it);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        billing.setUpgradeSource(it);
                        refreshButton();
                    }
                });
            }
        });
    }

    private void initPreferenceStore() {
        preferenceStore = new CompositorRepository(getApplicationContext());
    }

    private void setupUpgradeButton() {
        upgradeButton = findViewById(R.id.upgradeAppButton);
        upgradeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        purchaseService.purchasePremium(UpgradeActivity.this, new ErrorIgnoringCallback<Void>() {
                            @Override
                            public void onError(final String message) {
                                showError(message);
                            }

                            @Override
                            public void onResult(final Void it) {
                                Log.d(UpgradeActivity.class.getSimpleName(), "Started Premium purchase workflow.");
                                // Disabled once the purchase flow has started, so it cannot be
                                // launched a second time from this screen.
                                upgradeButton.setEnabled(false);
                            }
                        });
                    }
                }
        );
        refreshButton();
    }

    private boolean isPremium() {
        // A missing VersionInfo or upgrade status counts as not premium, which leaves the button
        // enabled.
        return (
                billing != null
                        && billing.getUpgradeStatus() != null
                        && billing.getUpgradeStatus().isPremium()
        );
    }

    private boolean isUpgradeSuccessful(final Intent intent) {
        return intent.getBooleanExtra("SUCCESSFUL_UPGRADE", false);
    }

    private boolean canUpgrade() {
        return !isPremium();
    }

    private void refreshButton() {
        // For premium users the button is disabled and shows the upgraded text.
        upgradeButton.setEnabled(canUpgrade());
        upgradeButton.setText(getButtonText());
    }

    private void showDialog(final String title, final String text) {
        // This activity passes itself both as the context and as the UpgradeDialogHost that tracks
        // the dialog.
        VersionInfo.showUpgradeDialog(this, this, title, text);
    }

    private void showError(final String message) {
        showDialog(getString(R.string.billing_warning_title), message);
    }

    @Override
    public void addDialog(final Dialog dialog) {
        activeDialogs.add(dialog);
    }

    @Override
    public void removeDialog(final Dialog dialog) {
        activeDialogs.remove(dialog);
    }
}
