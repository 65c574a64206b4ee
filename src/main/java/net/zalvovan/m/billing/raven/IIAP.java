package net.zalvovan.m.billing.raven;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.StoreType;

/**
 * One billing backend per store. Results come back through the listeners, not as return values.
 */
public interface IIAP {
	
	StoreType getStoreType();
	
	void initialize(Context context, String applicationId, OnInitializeListener onInitializeListener);
	
	void getRemainTransactions(Context context, OnGetRemainTransactionsListener onGetRemainTransactionsListener);
	
	void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener onConsumeItemsListener);
	
	/**
	 * The two purchase overloads differ in their arguments. This one takes a transaction id and a
	 * product id; the other takes the item info and a transaction id.
	 */
	void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener onPurchaseListener);
	
	void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener onPurchaseListener);
}
