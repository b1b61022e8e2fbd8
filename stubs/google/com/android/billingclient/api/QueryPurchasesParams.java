/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
 * Only the members this app calls. It connects, and answers unpaid: no purchases, and a purchase flow
 * ends cancelled (USER_CANCELED). Only a test's own call (BillingClient.recordPurchaseForTest) records a purchase.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {
	private QueryPurchasesParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Drops the type, which the library keeps.
		 */
		public Builder setProductType(String productType) {
			return this;
		}

		public QueryPurchasesParams build() {
			return new QueryPurchasesParams();
		}
	}
}
