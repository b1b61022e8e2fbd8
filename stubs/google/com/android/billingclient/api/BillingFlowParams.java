/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
 * Only the members this app calls. It connects, and answers unpaid: no purchases, and a purchase flow
 * ends cancelled (USER_CANCELED). Only a test's own call (BillingClient.recordPurchaseForTest) records a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
	private BillingFlowParams() {
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * The list is ignored here; the library passes it to the flow.
		 */
		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}

	public static class ProductDetailsParams {
		private ProductDetailsParams() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			public Builder setProductDetails(ProductDetails productDetails) {
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams();
			}
		}
	}
}
