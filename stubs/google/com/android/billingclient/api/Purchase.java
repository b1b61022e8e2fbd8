/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
 * Only the members this app calls. It connects, and answers unpaid: no purchases, and a purchase flow
 * ends cancelled (USER_CANCELED). Only a test's own call (BillingClient.recordPurchaseForTest) records a purchase.
 */
package com.android.billingclient.api;

public class Purchase {
	public @interface PurchaseState {
		int PURCHASED = 1;
	}

	private final String purchaseToken;
	boolean acknowledged = false;

	Purchase(String productId) {
		this.purchaseToken = "token-" + productId;
	}

	/**
	 * Always PURCHASED here; the library can also report PENDING.
	 */
	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}
}
