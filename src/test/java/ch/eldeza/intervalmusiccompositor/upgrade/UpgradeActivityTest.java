/*
 * Drives UpgradeActivity against the billing stub, whose static state decides whether the store
 * owns a purchase and which response code every call returns. A purchase test registers the
 * purchase before clicking, settles so the posted result reaches the activity, and then opens the
 * started follow-up intent as a second activity, which shows the success dialog. The test then
 * checks that premium mode and the order token are stored. tearDown destroys every opened activity
 * and resets the stub, since its static state would otherwise carry into the next test.
 */
package ch.eldeza.intervalmusiccompositor.upgrade;

import static ch.eldeza.intervalmusiccompositor.Fixtures.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import ch.eldeza.intervalmusiccompositor.AppHost;
import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.database.CompositorRepository;
import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {

    /**
     * Every activity a test opens, including the follow-up one, so that tearDown can destroy all
     * of them.
     */
    private final List<ActivityController<UpgradeActivity>> opened = new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<UpgradeActivity> controller : opened) {
            controller.pause().stop().destroy();
        }
        BillingClient.reset();
    }

    private UpgradeActivity open(Intent intent) {
        opened.add(Robolectric.buildActivity(UpgradeActivity.class, intent).setup());
        AppHost.settle();
        return opened.get(opened.size() - 1).get();
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void opensInBasicWithTheUpgradeButtonEnabled() {
        Button button = open(new Intent(app(), UpgradeActivity.class)).findViewById(R.id.upgradeAppButton);

        // With no purchase registered, a fresh app is in the basic tier.
        assertEquals(UpgradeTier.BASIC, VersionInfo.getInstance().getUpgradeStatus());
        assertTrue(button.isEnabled());
        assertEquals(app().getString(R.string.upgrade_button), button.getText().toString());
    }

    @Test
    public void purchaseRunsThroughToThankYouAndPremium() {
        UpgradeActivity activity = open(new Intent(app(), UpgradeActivity.class));
        // Registered before the click, because the stub looks up the purchase when the flow is
        // launched; the SKU is the tier's key.
        BillingClient.registerPurchase(UpgradeTier.PREMIUM.getKey(), "order-1");

        activity.findViewById(R.id.upgradeAppButton).performClick();
        // Runs the purchase result that the stub posts to the main looper.
        AppHost.settle();
        assertFalse(activity.findViewById(R.id.upgradeAppButton).isEnabled());

        // Robolectric only records the started intent, so the test opens it itself.
        Intent thanks = shadowOf(activity).getNextStartedActivity();
        Button button = open(thanks).findViewById(R.id.upgradeAppButton);
        assertEquals(app().getString(R.string.billing_purchase_succeeded_title), dialogTitle());
        assertEquals(UpgradeTier.PREMIUM, VersionInfo.getInstance().getUpgradeStatus());
        // The stored token is expected to be the order id given to registerPurchase.
        assertEquals("order-1", new CompositorRepository(app()).loadApplicationMode().getToken());
        assertEquals(UpgradeTier.PREMIUM, new CompositorRepository(app()).loadApplicationMode().getMode());
        assertFalse(button.isEnabled());
        assertEquals(app().getString(R.string.upgrade_button_upgraded), button.getText().toString());
    }

    @Test
    public void canceledPurchaseStaysBasic() {
        UpgradeActivity activity = open(new Intent(app(), UpgradeActivity.class));

        // With nothing registered, the stub answers USER_CANCELED.
        activity.findViewById(R.id.upgradeAppButton).performClick();
        AppHost.settle();

        // A canceled purchase starts no follow-up activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(UpgradeTier.BASIC, new CompositorRepository(app()).loadApplicationMode().getMode());
    }

    @Test
    public void billingErrorShowsTheWarning() {
        // Set before opening, so the connection setup itself already answers with a code other
        // than OK.
        BillingClient.answerWith(3);

        open(new Intent(app(), UpgradeActivity.class));

        assertEquals(app().getString(R.string.billing_warning_title), dialogTitle());
    }
}
