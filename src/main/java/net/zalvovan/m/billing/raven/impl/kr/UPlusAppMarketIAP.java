/*
 * Handles purchases for the U+ App Market through LguIAPLib. The class serves both as the IIAP
 * object the caller holds and, as an LguIAPLib subclass, as the activity it starts. The purchase
 * overloads validate their input and launch a new UPlusAppMarketIAP with the "appid",
 * "transactionId" and "pid" extras; onCreate reads them back, initializes the library with an
 * inner listener and opens the purchase dialog. The listener turns library events into
 * IAP.onPurchase reports, saving a completed purchase with DataManager first. consumeItems only
 * removes saved records locally.
 */
package net.zalvovan.m.billing.raven.impl.kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.feelingk.lguiab.LguIAPLib;
import com.feelingk.lguiab.util.DeviceUtil;
import com.feelingk.lguiab.vo.IAPLibSetting;
import com.feelingk.lguiab.vo.ProductItemInfo;
import com.feelingk.lguiab.vo.UseItemInfo;

import java.util.List;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.model.ItemInfomation;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * U+앱마켓 인앱결제 처리
 *
 */
public class UPlusAppMarketIAP extends LguIAPLib implements IIAP {
	private static final String TAG = "UPlusAppMarketIAP";
	
	private String applicationId;
	private long transactionId;
	private String itemId;
	
	/**
	 * Created anew by each purchase() and handed to the library settings, so its callbacks reach
	 * this activity's fields.
	 */
	private UPlusAppMarketListener uPlusAppMarketlistener;
	
	/**
	 * Fills the fields that the listener's completion handler reads later; getLong gives 0 for a
	 * missing transactionId, which fails the zero check.
	 */
	private boolean checkingIntentData(Bundle bundle) {
		applicationId = bundle.getString("appid");
		transactionId = bundle.getLong("transactionId");
		itemId = bundle.getString("pid");
		
		if (applicationId == null || applicationId.length() == 0) {
			IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
			return false;
		}
		
		if (0 == transactionId) {
			IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
			return false;
		}
		
		if (itemId == null || itemId.length() == 0) {
			IAP.logIAP(TAG, "Product Id is empty. Close this Activity.");
			return false;
		}		
		
		return true;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		IAP.logIAP(TAG, "UPlusAppMarketIAP onCreate");
		
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (checkingIntentData(bundle)) {
				purchase();
			} else {
				IAPResult result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
				IAP.onPurchase(result, null);
				onBackPressed();
			}
		} else {
			IAPResult result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			onBackPressed();
		}
		
	}
	
	/**
	 * The library is initialized with LguIAPLibInit using the same settings object that
	 * lguIABpopPurchaseDlg receives when it opens the dialog for itemId.
	 */
	private void purchase() {
		uPlusAppMarketlistener = new UPlusAppMarketListener();
		
		// LGU+ APP MARKET 클라이언트 초기화
		IAPLibSetting iapSetting = new IAPLibSetting(this, applicationId, null, "0", true, uPlusAppMarketlistener);
		LguIAPLibInit(iapSetting);
		
		// 구매요청
	    lguIABpopPurchaseDlg(this, applicationId, itemId, null, null, iapSetting);		
	}
	
	@Override
	public StoreType getStoreType() {
		return StoreType.UPlusAppMarket;
	}

	/**
	 * Stores a non-empty id and reports RESPONSE_OK; a null or empty id reports
	 * PARAMETER_INVALIDATE and keeps any earlier value.
	 */
	@Override
	public void initialize(Context context, String applicationId, OnInitializeListener listener) {
		IAPResult result = null;
		if (applicationId == null) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else if (applicationId.length() == 0) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else {
			this.applicationId = applicationId;
			result = new IAPResult(IAPResponse.RESPONSE_OK);
		}
		listener.onInitialize(result);
	}
	
	@Override
	public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
		IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
		List<Purchase> purchaseList = DataManager.loadTransactions(context);
		listener.onGetRemainTransactions(result, purchaseList);
	}

	@Override
	public void consumeItems(Context context, List<Purchase> items, OnConsumeItemsListener listener) {
		// No market call is made: removing the saved records is the whole consumption, so the
		// listener gets RESPONSE_OK whenever removeTransactions returns.
		DataManager.removeTransactions(context, items);
		
		IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
		listener.onConsumeItems(result);
	}

	@Override
	public void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener listener) {
		IAPResult result = null;
		// A zero transaction id or a null or empty product id reports PARAMETER_INVALIDATE;
		// otherwise applicationId from initialize travels to the new activity in the extras.
		if (0 == transactionId) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}
		if (productId == null) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else if (productId.length() == 0) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}
		
		if (result != null) {
			IAP.onPurchase(result, null);
		} else {
			Intent intent = new Intent(activity, UPlusAppMarketIAP.class);
			intent.putExtra("appid", applicationId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("pid", productId);		
			activity.startActivity(intent);
		}
	}
	
	@Override
	public void purchase(Activity activity, String productInfo, long transactionId, OnPurchaseListener listener) {
		IAPResult result = null;
		ItemInfomation item = null;
		try {
			item = new ItemInfomation(productInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			return;
		}
		
		// The id from initialize wins; the productInfo JSON supplies it only when none was set.
		if (applicationId == null || applicationId.length() <= 0) {
			applicationId = item.getApplicationId();
		}
		
		String productId = item.getProductId();
		
		if (0 == transactionId) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else if (productId == null || productId.length() == 0) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}

		if (result != null) {
			IAP.onPurchase(result, null);
		} else {
			Intent intent = new Intent(activity, UPlusAppMarketIAP.class);
			intent.putExtra("appid", applicationId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("pid", productId);
			activity.startActivity(intent);
		}
	}

	
	/** 아이템 구매내역을 저장한다. */
	private void saveTransaction(Purchase purchase) {
		Context context = getApplicationContext();		
		DataManager.saveTransaction(context, purchase);
	}		
	
	
	
	/** 인앱결제 서비스 리스너 */
	private class UPlusAppMarketListener implements LguIAPLib.OnClientListener {
		/**
		 * 구매 Activity에서 아이템 구매성공 후 응답 이벤트 처리 핸들러
		 */
		public void lguIABonItemPurchaseComplete(String uKey, String txId) {
			// The record keeps the device MDN in a JSON object as its purchase data, txId as the
			// market transaction id and uKey as the receipt, with null values replaced by empty
			// strings.
			IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
			
			final JSONObject jsonObjPurchaseData = new JSONObject(); 
			// A JSONException here is ignored, which leaves the purchase data as "{}".
			try {
				jsonObjPurchaseData.put("MDN", DeviceUtil.getMDN(UPlusAppMarketIAP.this));
			} catch (JSONException e) {}			
	
			PurchaseImpl purchase = new PurchaseImpl(getStoreType().getType(), applicationId, transactionId, itemId, txId == null ? "" : txId, jsonObjPurchaseData.toString(), uKey == null ? "" : uKey);
			// Saving comes before the report, so the purchase is already returned by
			// getRemainTransactions when the caller is notified.
			saveTransaction(purchase);			
			
			
			IAP.onPurchase(result, purchase);
			
			onBackPressed();
		}

		@Override
		public boolean lguIABonItemQueryComplete() { return true; } 

		/**
		 * 에러가 발생하면 호출.
		 */
		@Override
		public void lguIABonError(int lastMothodCode, int dataRetrunCode) {
			// The two library codes are joined as "method : return", so 3 and 12 give "3 : 12".
			int error = IAPResponse.MARKET_ERROR.getResponse();
			StringBuffer errString = new StringBuffer();
			errString.append(lastMothodCode);
			errString.append(" : ");
			errString.append(dataRetrunCode);
			String content = errString.toString();
			IAPResult result = new IAPResult(error, content);
			IAP.onPurchase(result, null);
			
			onBackPressed();
		}

		@Override
		public void lguIABonDlgClick() {
			// A dialog click and a dialog cancel both report PURCHASE_CANCELD and close the
			// activity.
			IAPResult result = new IAPResult(IAPResponse.PURCHASE_CANCELD);
			IAP.onPurchase(result, null);
			
			onBackPressed();
		}

		@Override
		public void lguIABonDlgPurchaseCancel() {
			IAPResult result = new IAPResult(IAPResponse.PURCHASE_CANCELD);
			IAP.onPurchase(result, null);
			
			onBackPressed();
		}

		@Override
		public void lguIABonBuyVerifyComplete(String arg0, String arg1) {
		}
		
		/**
		 * These query events close the activity without calling IAP.onPurchase.
		 */
		@Override
		public void lguIABonItemAuthInfo(ProductItemInfo arg0) {
			onBackPressed();
		}

		@Override
		public void lguIABonItemUseQuery(UseItemInfo arg0) {
			onBackPressed();
		}
		
		@Override
		public void lguIABonWholeQuery(List<ProductItemInfo> arg0) {
			onBackPressed();
		}
	}
	
}
