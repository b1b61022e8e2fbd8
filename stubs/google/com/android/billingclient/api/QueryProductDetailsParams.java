/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here serves.
 * Only the members this app calls. It connects, and answers unpaid: no purchases, and a purchase flow
 * ends cancelled (USER_CANCELED). Only a test's own call (BillingClient.recordPurchaseForTest) records a purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
	private final List<Product> productList;

	private QueryProductDetailsParams(List<Product> productList) {
		this.productList = productList;
	}

	List<Product> getProductList() {
		return productList;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private List<Product> productList;

		public Builder setProductList(List<Product> productList) {
			this.productList = productList;
			return this;
		}

		public QueryProductDetailsParams build() {
			return new QueryProductDetailsParams(productList);
		}
	}

	public static class Product {
		private Product() {
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			/**
			 * Both setters drop their argument; the library's Product keeps id and type.
			 */
			public Builder setProductId(String productId) {
				return this;
			}

			public Builder setProductType(String productType) {
				return this;
			}

			public Product build() {
				return new Product();
			}
		}
	}
}
