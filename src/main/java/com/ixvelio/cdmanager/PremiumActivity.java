/*
 * Sells the one-time no-ads item through Play Billing and records ownership in a preference flag.
 * onCreate shows the stored status and connects. On a good connection, past purchases are checked
 * and product details fetched, which is what enables the buy button. Purchases from the history
 * query and from onPurchasesUpdated both go through handlePurchase: it sets the flag, acknowledges
 * unacknowledged items and refreshes the screen. setVisibleStatus runs after each step that can
 * change the flag or productDetails.
 */
package com.ixvelio.cdmanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * PremiumActivity
 *
 * クラス概要  :　プレミアムサービス（広告非表示のアプリ内課金）アクティビティクラス
 * 購入済みなら ini_value_kakin_no_adv に 1 を保存する（MainActivity.setKakinBuy と同じ）。
 * MainActivity は onResume でこの値を読み、広告を消す。
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener {
	private BillingClient billingClient;
	private ProductDetails productDetails;		// 広告非表示の商品情報（取得できるまで購入不可）
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle(R.string.premium_title);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// リスナー登録
		int[] ids = {
				R.id.btn_premium_buy,
				R.id.btn_premium_close,
		};
		for (int id : ids) {
			findViewById(id).setOnClickListener(new ButtonClickListener());
		}
		// Runs before connecting, so the buy button starts disabled because productDetails is
		// still null.
		setVisibleStatus();
		// 課金サービスへ接続
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// If setup fails, nothing is queried, and the screen keeps the stored status with
				// buying disabled.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					getKakinHistory();
					getProductDetails();
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the billing connection opened in onCreate when the screen is destroyed.
		if (billingClient != null) {
			billingClient.endConnection();
		}
	}

	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_premium_buy:
					// 購入
					startPurchase();
					break;
				case R.id.btn_premium_close:
					// クローズ
					finish();
					break;
			}
		}
	}

	// 課金履歴の確認
	private void getKakinHistory() {
		billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
				(billingResult, list) -> {
					// Every owned item takes the same path as a fresh purchase.
					for (Purchase purchase : list) {
						handlePurchase(purchase);
					}
				});
	}

	// 広告非表示の商品情報の取得
	private void getProductDetails() {
		QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
				.setProductId(getResources().getString(R.string.premium_product_id))
				.setProductType(BillingClient.ProductType.INAPP)
				.build();
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
				.setProductList(Collections.singletonList(product))
				.build();
		billingClient.queryProductDetailsAsync(params, (billingResult, list) -> {
			// An empty list leaves productDetails null, so the buy button stays disabled.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !list.isEmpty()) {
				productDetails = list.get(0);
				setVisibleStatus();
			}
		});
	}

	// 購入画面の表示（結果は onPurchasesUpdated）
	private void startPurchase() {
		// productDetails is non-null here because setVisibleStatus enables the button only after
		// it is set.
		BillingFlowParams.ProductDetailsParams detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(productDetails)
				.build();
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(detailsParams))
				.build();
		BillingResult result = billingClient.launchBillingFlow(this, flowParams);
		// Only a failure to open the purchase screen is reported here; the outcome arrives in
		// onPurchasesUpdated.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Toast.makeText(this, R.string.premium_msg_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
		int responseCode = billingResult.getResponseCode();
		if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
			for (Purchase purchase : list) {
				handlePurchase(purchase);
			}
			// The toast shows only if some item really reached the purchased state; pending items
			// leave the flag unset.
			if (isKakinBuy()) {
				Toast.makeText(this, R.string.premium_msg_purchased, Toast.LENGTH_SHORT).show();
			}
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			Toast.makeText(this, R.string.premium_msg_cancel, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.premium_msg_error, Toast.LENGTH_SHORT).show();
		}
	}

	// 購入済みの記録（Google Play では3日以内に承認しないと返金される）
	private void handlePurchase(Purchase purchase) {
		// Pending and other states are ignored until they arrive as purchased.
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			return;
		}
		setKakinBuy();
		if (!purchase.isAcknowledged()) {
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();
			// The acknowledge result is not checked, and the flag has already been set above.
			billingClient.acknowledgePurchase(params, billingResult -> {});
		}
		setVisibleStatus();
	}

	private void setKakinBuy() {
		// -1 means never stored. Only values of 0 or below are overwritten, so an existing
		// positive flag is left alone.
		int flg = sp.getInt("ini_value_kakin_no_adv", -1);
		if (flg <= 0) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("ini_value_kakin_no_adv", 1);
			editor.apply();
		}
	}

	private boolean isKakinBuy() {
		return sp.getInt("ini_value_kakin_no_adv", -1) > 0;
	}

	// 購入状態と購入ボタンの表示
	private void setVisibleStatus() {
		boolean isBuy = isKakinBuy();
		TextView txtStatus = findViewById(R.id.txt_premium_status);
		txtStatus.setText(isBuy ? R.string.premium_status_purchased : R.string.premium_status_not_purchased);
		Button btnBuy = findViewById(R.id.btn_premium_buy);
		// Buying needs both no prior purchase and loaded product details.
		btnBuy.setEnabled(!isBuy && productDetails != null);
	}
}
