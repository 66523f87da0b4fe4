/*
 * Connects to the Play billing service, checks whether the premium in-app item is owned, and
 * starts the premium purchase. Both public entry points, fetchAppMode and purchasePremium, first
 * call connect. Connect either reuses a ready client held in a static field or builds and starts
 * one, then hands it to queryAppMode or launchPurchaseFlow. Owned premium purchases are
 * acknowledged through acknowledgePurchase, both when queried and when the purchase listener
 * reports new ones. That method uses the static client rather than a parameter, so a connection
 * must exist first. disconnect ends the shared connection and clears it, so the next call builds a
 * new client.
 */
package ch.eldeza.intervalmusiccompositor.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.upgrade.PurchaseState;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeActivity;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeTier;
import ch.eldeza.intervalmusiccompositor.utils.ErrorIgnoringCallback;
import ch.eldeza.intervalmusiccompositor.utils.ResultCallback;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BillingManager {

  /**
   * Product id matched against purchase skus and product-detail skus, read once from the premium
   * tier's key.
   */
  private static final String premiumSku = UpgradeTier.PREMIUM.getKey();

  /**
   * Static, so every BillingManager instance shares one connection. It is null until connect
   * builds it and again after disconnect.
   */
  private static BillingClient billingClient;


  public static void disconnect() {
    if (billingClient != null) {
      billingClient.endConnection();
      // Clearing the field makes the next connect build a fresh client instead of restarting the
      // ended one.
      billingClient = null;
    }
  }


  /**
   * Reads the in-app purchases synchronously on the given client. If findPremiumPurchase finds a
   * purchased premium item, the result is the premium state with that purchase's order id;
   * otherwise it is the basic state. A non-OK response throws, and fetchAppMode turns that into a
   * localized error.
   */
  private PurchaseState queryAppMode(BillingClient billingClient) {
    Log.d("Billing", "Obtaining application mode.");

    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

    int responseCode = result.getResponseCode();
    if (responseCode != BillingClient.BillingResponseCode.OK) {
      throw new IllegalStateException("Got error code: " + responseCode + " " + result.getBillingResult().getDebugMessage());
    }

    Log.d("Billing", "Obtained application mode: " + result.getPurchasesList());

    Purchase purchase = findPremiumPurchase(result.getPurchasesList());

    if (purchase != null) {
      Log.d("Billing", "Application mode is: PREMIUM.");

      // The acknowledgement runs asynchronously and its outcome is discarded, so the premium state
      // is returned without waiting for it.
      acknowledgePurchase(purchase, new ResultCallback<BillingResult>() {
        @Override
        public void onError(String msg) {
          /* no nothing. */
        }

        @Override
        public void onResult(BillingResult responseCode) {
          /* no nothing. */
        }
      });

      return new PurchaseState(UpgradeTier.PREMIUM, purchase.getOrderId());
    }
    else {
      Log.d("Billing", "Application mode is: BASIC.");
      return PurchaseState.BASIC_STATE;
    }
  }


  /**
   * Returns the first purchase that isPremiumPurchase accepts, or null for a null or empty list or
   * when nothing matches.
   */
  private Purchase findPremiumPurchase(List<Purchase> purchases) {
    if (purchases == null) {
      return null;
    }

    for(Purchase p : purchases) {
      if (isPremiumPurchase(p)) {
        return p;
      }
    }

    return null;
  }


  /**
   * Delivers a ready billing client to the callback. A ready client is handed over at once.
   * Otherwise the existing client is restarted, or a new one is built if none exists, and the
   * callback gets either the client or the setup debug message when setup finishes.
   */
  private void connect(final Activity activity, final ResultCallback<BillingClient> callback) {
    Log.d("Billing", "Initializing billing client...");

    if (isConnected()) {
      Log.d("Billing", "   ... reusing existing, connected billing client.");
      callback.onResult(BillingManager.billingClient);
      return;
    }

    // The listener is built on every call but is attached only when a new client is made. Purchase
    // updates therefore start activities from the activity passed on the call that created the
    // client.
    PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
      @Override
      public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d("Billing", "Purchase update received.");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
          for (Purchase purchase : purchases) {
            // Only unacknowledged purchases are sent for acknowledgement. On success the upgrade
            // screen is started with the success flag set.
            if (!purchase.isAcknowledged()) {
              acknowledgePurchase(purchase, new ResultCallback<BillingResult>() {
                @Override
                public void onError(String msg) {
                  Log.e("Billing", "Error when acknowledging purchase " + purchase + ": " + msg);
                }

                @Override
                public void onResult(BillingResult responseCode) {
                  Log.d("Billing", "Sending success notification in Upgrade Activity.");
                  Intent intent = new Intent(activity.getApplicationContext(), UpgradeActivity.class);
                  intent.putExtra("SUCCESSFUL_UPGRADE", true);
                  activity.startActivity(intent);
                }
              });
            }

          }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
          Log.w("Billing", "Purchase canceled by user.");
        } else {
          Log.e("Billing", "Purchase aborted due to errors: " + billingResult.getDebugMessage());
        }
      }
    };

    // A client that exists but is not ready, for example after the service dropped, is kept and
    // only restarted below.
    if (BillingManager.billingClient == null) {
      Log.d("Billing", "   ... creating new billing client...");
      BillingClient.Builder builder = BillingClient.newBuilder(activity);
      builder.setListener(purchaseUpdateListener);
      builder.enablePendingPurchases();
      BillingManager.billingClient = builder.build();
    }

    Log.d("Billing", "   ... starting connection.");
    BillingManager.billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingServiceDisconnected() {
        Log.d("Billing", "Billing service disconnected.");
      }

      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          Log.d("Billing", "   ... connected.");
          callback.onResult(BillingManager.billingClient);
        }
        else {
          Log.d("Billing", "   ... failed: " + billingResult.getDebugMessage());
          callback.onError(billingResult.getDebugMessage());
        }
      }
    });
  }


  /**
   * True only for a non-null purchase whose sku list contains the premium sku and whose state is
   * PURCHASED. A pending purchase does not count.
   */
  private boolean isPremiumPurchase(Purchase purchase) {
    if (purchase == null) {
      return false;
    }

    Collection<String> purchaseSkuList = purchase.getSkus();
    int purchaseState = purchase.getPurchaseState();

    return purchaseSkuList.contains(premiumSku) && Purchase.PurchaseState.PURCHASED == purchaseState;
  }


  /**
   * Ready means a client exists and reports a live connection. A client whose service connection
   * was lost fails this check and is restarted by connect.
   */
  private static boolean isConnected() {
    return billingClient != null && billingClient.isReady();
  }


  /**
   * Queries product details for the premium sku, then opens the Play purchase screen for the
   * matching entry. The callback gets a result when launchBillingFlow answers OK, which means the
   * flow was launched. The purchase outcome arrives later in the listener set up in connect.
   * Exceptions thrown while starting the query become a localized error.
   */
  private void launchPurchaseFlow(final Activity activity, final BillingClient billingClient, final ResultCallback<Void> callback) {
    try {
      Log.d("Billing", "Launching purchase flow for Premium purchase.");

      SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
      paramsBuilder.setSkusList(buildSkuList());
      paramsBuilder.setType(BillingClient.SkuType.INAPP);

      billingClient.querySkuDetailsAsync(paramsBuilder.build(), new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

          SkuDetails premiumSkuDetails = null;

          // The list is null when the query failed.
          if (skuDetailsList != null) {
            // If several entries match the premium sku, the last one is used.
            for (SkuDetails skuDetails: skuDetailsList) {
              if (skuDetails.getSku().equals(premiumSku)) {
                premiumSkuDetails = skuDetails;
              }
            }
          }

          if (premiumSkuDetails != null) {
            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
            flowParamsBuilder.setSkuDetails(premiumSkuDetails);

            BillingFlowParams flowParams = flowParamsBuilder.build();

            BillingResult sucessResult = billingClient.launchBillingFlow(activity, flowParams);
            if (sucessResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
              Log.d("Billing", "Purchase flow finished successfully.");
              callback.onResult(null);
            }
            else {
              callback.onError("Purchase failed with error code: " + sucessResult.getResponseCode() + " and message: " + sucessResult.getDebugMessage());
            }
          }
        }
      });
    } catch (Exception e) {
      callback.onError(activity.getString(R.string.billing_warning_purchase_failed, e.getLocalizedMessage()));
    }
  }


  /**
   * Single-element list, because premium is the only product queried.
   */
  private List<String> buildSkuList() {
    List<String> skuList = new ArrayList<>();
    skuList.add(premiumSku);

    return skuList;
  }


  /**
   * For a purchase in PURCHASED state that is not yet acknowledged, sends the acknowledgement
   * through the shared static client. An OK response goes to onResult and any other code goes to
   * onError with the debug message. Any other purchase, such as a pending or already acknowledged
   * one, calls onResult with null at once.
   */
  void acknowledgePurchase(final Purchase purchase, final ResultCallback<BillingResult> callback) {
    Log.d("Billing", "Check if purchase needs to be acknowledged: " + purchase);

    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
      Log.d("Billing", "Purchase needs to be acknowledged! Sending request.");

      AcknowledgePurchaseParams.Builder acknowledgePurchaseParams =
          AcknowledgePurchaseParams.newBuilder();
      acknowledgePurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
      AcknowledgePurchaseParams acknowledgePurchaseParams1 = acknowledgePurchaseParams.build();
      billingClient.acknowledgePurchase(acknowledgePurchaseParams1, new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d("Billing", "Successfully acknowledged purchase.");
            callback.onResult(billingResult);
          }
          else {
            Log.e("Billing", "Error when acknowledged purchase: " + billingResult.getDebugMessage());
            callback.onError("Unable to acknowledge due to: " + billingResult.getDebugMessage());
          }
        }
      });
    }
    else {
      Log.d("Billing", "Purchase does not need to be acknowledged!");
      callback.onResult(null);
    }
  }



  /**
   * Connects, then reports the purchase state from queryAppMode. A failed connection passes the
   * setup message through unchanged, while a failed query is wrapped in a localized warning.
   */
  public void fetchAppMode(final Activity activity, final ResultCallback<PurchaseState> callback) {
    Log.d("Billing", "Get purchase state.");

    connect(activity, new ErrorIgnoringCallback<BillingClient>() {
      @Override
      public void onResult(BillingClient billingClient) {
        try {
          PurchaseState purchase = queryAppMode(billingClient);
          callback.onResult(purchase);
        } catch (Exception e) {
          callback.onError(activity.getString(R.string.billing_warning_purchased_items_lookup_failed, e.getLocalizedMessage()));
        }
      }
      @Override
      public void onError(String error) {
        callback.onError(error);
      }
    });
  }


  /**
   * Connects, then launches the premium purchase flow, passing either step's error text to the
   * caller. Success here only means the flow was launched; acknowledgement and the success screen
   * come from the purchase listener.
   */
  public void purchasePremium(final UpgradeActivity activity, final ResultCallback<Void> callback) {
    Log.d("Billing", "Purchase Premium mode.");

    connect(activity, new ErrorIgnoringCallback<BillingClient>() {
      @Override
      public void onResult(BillingClient billingClient) {
        launchPurchaseFlow(activity, billingClient, new ErrorIgnoringCallback<Void>() {
          @Override
          public void onResult(Void dummy) {
            callback.onResult(null);
          }
          @Override
          public void onError(String error) {
            callback.onError(error);
          }
        });
      }
      @Override
      public void onError(String error) {
        callback.onError(error);
      }
    });
  }
}
