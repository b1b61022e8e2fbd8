/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
 * Only the members this app calls. It connects, and answers unpaid: no purchases, and a purchase flow
 * ends cancelled (USER_CANCELED). Only a test's own call (BillingClient.recordPurchaseForTest) records a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Answers on the main thread, as the library does. */
public class BillingClient {
	public @interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
	}

	public @interface ProductType {
		String INAPP = "inapp";
	}

	/** Purchases recorded by tests only; empty means unpaid. */
	private static final List<Purchase> purchases = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/**
	 * The context is ignored here, unlike the library, which binds to Play through it.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/** For tests only: the store then holds one bought, unacknowledged in-app product. */
	public static void recordPurchaseForTest(String productId) {
		purchases.add(new Purchase(productId));
	}

	/** For tests only: back to unpaid. */
	public static void clearPurchasesForTest() {
		purchases.clear();
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	/**
	 * Does nothing here, so this client keeps answering after it is ended.
	 */
	public void endConnection() {
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
		final List<Purchase> list = new ArrayList<>(purchases);
		handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
		final List<ProductDetails> list = new ArrayList<>();
		for (int i = 0; i < params.getProductList().size(); i++) {
			list.add(new ProductDetails());
		}
		handler.post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list));
	}

	/** The flow opens (OK); the user then leaves it without paying. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
		return new BillingResult(BillingResponseCode.OK);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
		for (Purchase p : purchases) {
			if (p.getPurchaseToken().equals(params.getPurchaseToken())) {
				p.acknowledged = true;
			}
		}
		handler.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
	}
}
