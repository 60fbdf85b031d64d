/*
 * Wraps Play Billing for the single in-app product "remove_ads": it connects a BillingClient,
 * caches that product's SkuDetails, launches the purchase flow, and verifies, acknowledges and
 * publishes purchases. The constructor builds the client and starts connecting; a successful setup
 * queries product details, which are stored by onSkuDetailsResponse, and existing purchases. Query
 * results and live updates from onPurchasesUpdated both go through handlePurchases, which keeps
 * only signature-verified purchases, acknowledges new ones and posts the list to AndroidApp's
 * purchases LiveData. A shared instance sits in a static volatile field and is created lazily by
 * Companion.getInstance.
 */
package com.example.forbis.pdfscanner.billing;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.example.forbis.pdfscanner.AndroidApp;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class BillingManager implements BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener {
	/**
	 * The product ids sent in the details query; one entry.
	 */
	private static final List<String> skuList;
	public final static Companion companion = new Companion();

	static {
		skuList = CollectionsKt.listOf("remove_ads");
	}

	/**
	 * Not final because initBillingClient, called from the constructor, assigns it.
	 */
	private BillingClient billingClient;
	private final HashMap<String, SkuDetails> skuDetailsMap;
	private final List<String> purchaseTokens;

	public BillingManager() {
		initBillingClient();
		skuDetailsMap = new HashMap<>();
		purchaseTokens = new ArrayList<>();
	}

	/**
	 * volatile, so an instance stored by one thread is seen by threads calling getInstance.
	 */
	private static volatile BillingManager instance;

	public static BillingManager getInstance() {
		return instance;
	}

	public static void setInstance(BillingManager instance) {
		BillingManager.instance = instance;
	}

	/**
	 * When the client is ready and the "remove_ads" details have arrived, this opens the Play
	 * purchase screen and the outcome comes to onPurchasesUpdated. When the client is ready but
	 * the details have not arrived yet, nothing happens. When it is not ready, it only reconnects
	 * and this call launches nothing.
	 */
	public void launchPurchaseFlow(AppCompatActivity activity) {
		final BillingClient client = billingClient;
		if(client.isReady()) {
			final SkuDetails skuDetails = skuDetailsMap.get("remove_ads");
			if(skuDetails != null) {
				// build the parameters for the purchase
				final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
				builder.setSkuDetails(skuDetails);
				BillingFlowParams params = builder.build();

				// launch the purchase flow
				billingClient.launchBillingFlow(activity, params);
			}
		} else {
			billingClient.startConnection(this);
		}
	}

	/**
	 * True only when the purchase includes "remove_ads" and its state is PURCHASED; a pending
	 * purchase returns false.
	 */
	public boolean hasRemoveAds(Purchase purchase) {
		return purchase.getSkus().contains("remove_ads")
				&& purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
	}

	@Override
	public void onPurchasesUpdated(@NotNull BillingResult result , List<Purchase> list) {
		// A null list means there is nothing to process; any response code other than OK or
		// ITEM_ALREADY_OWNED is ignored.
		if(list == null) return;

		final int responseCode = result.getResponseCode();
		switch (responseCode) {
			case BillingResponseCode.OK:
			// ITEM_ALREADY_OWNED is handled like OK, so the owned purchases are verified and
			// published again.
			case BillingResponseCode.ITEM_ALREADY_OWNED: {
				handlePurchases(list);
				break;
			}
		}
	}

	@Override
	public void onBillingSetupFinished(@NotNull BillingResult result) {
		// On failure, purchases.postValue receives null rather than a list.
		if(result.getResponseCode() == BillingResponseCode.OK) {
			// Both queries are asynchronous, and their replies may arrive in either order.
			querySkuDetails();
			queryPurchases();
		} else {
			AndroidApp.getInstance().purchases.postValue(null);
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
	}

	@Override
	public void onSkuDetailsResponse(@NotNull BillingResult result, List<SkuDetails> list) {
		// On an error the debug message is logged and any details already cached are kept.
		if(result.getResponseCode() != BillingResponseCode.OK) {
			Log.e("BillingManager", result.getDebugMessage());
			return;
		}

		if(list == null || list.isEmpty()) {
			Log.i("BillingManager", "Not SKUs found");
		} else {
			for(SkuDetails details : list) {
				// Keyed by SKU id, so the "remove_ads" lookup in launchPurchaseFlow succeeds once
				// this reply has arrived; a later reply for the same id replaces the entry.
				skuDetailsMap.put(details.getSku(), details);
			}
		}
	}

	private void acknowledgePurchase(Purchase purchase) {
		// Tokens are remembered in memory for the life of this manager, so a purchase seen both by
		// queryPurchases and by onPurchasesUpdated is acknowledged once.
		if(purchaseTokens.contains(purchase.getPurchaseToken())) return;

		purchaseTokens.add(purchase.getPurchaseToken());

		final AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
		builder.setPurchaseToken(purchase.getPurchaseToken());

		final AcknowledgePurchaseParams params = builder.build();

		// the acknowledgement result is not checked
		billingClient.acknowledgePurchase(params, billingResult -> {
		});
	}

	private void initBillingClient() {
		final BillingClient.Builder builder = BillingClient.newBuilder(AndroidApp.getInstance());
		// The billing library requires pending purchases to be enabled before the client is built.
		builder.enablePendingPurchases();
		// With this object as the listener, purchase updates arrive in onPurchasesUpdated.
		builder.setListener(this);

		billingClient = builder.build();

		// A newly built client is not ready, so this starts the connection, whose result arrives
		// in onBillingSetupFinished.
		if (!billingClient.isReady()) {
			billingClient.startConnection(this);
		}
	}

	private void handlePurchases(List<? extends Purchase> list) {
		final List<Purchase> validPurchases = new ArrayList<>();
		for(Purchase purchase: list) {
			// The original JSON is checked against its signature; purchases that fail are logged
			// and left out of the published list.
			if(PurchaseVerifier.INSTANCE.verifyPurchase(
					purchase.getOriginalJson(),
					purchase.getSignature()
			)) {
				// Only purchases not yet acknowledged are sent, and acknowledgePurchase also skips
				// tokens it has seen before.
				if(!purchase.isAcknowledged()) acknowledgePurchase(purchase);
				validPurchases.add(purchase);
			} else {
				Log.i("BillingManager", "Got purchase: " + purchase + " but signature is bad");
			}
		}

		// Even an empty list is posted, so observers learn that there are no valid purchases;
		// postValue hands the value to the main thread, so this can run from any billing callback
		// thread.
		AndroidApp.getInstance().purchases.postValue(validPurchases);
	}

	private void queryPurchases() {
		// The purchases list from the reply goes straight to handlePurchases.
		billingClient.queryPurchasesAsync(/*type*/BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
			handlePurchases(purchases);
		});
	}

	/**
	 * Details are requested for skuList as in-app products, and this object receives the reply in
	 * onSkuDetailsResponse.
	 */
	private void querySkuDetails() {
		final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setType(BillingClient.SkuType.INAPP);
		builder.setSkusList(skuList);

		final SkuDetailsParams skuParams = builder.build();

		billingClient.querySkuDetailsAsync(skuParams, this);
	}

	/**
	 * Gives callers a lazy getter for the shared instance.
	 */
	public static final class Companion {
		private Companion() {}

		public final BillingManager getInstance() {
			BillingManager instance = BillingManager.getInstance();
			// When no instance is stored, a new one is built and stored while holding the lock on
			// this Companion object.
			if (instance == null) {
				synchronized(this) {
					instance = new BillingManager();
					BillingManager.setInstance(instance);
				}
			}
			return instance;
		}
	}
}
