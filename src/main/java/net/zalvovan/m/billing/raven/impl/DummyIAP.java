/*
 * Simulates a store purchase flow without any real store. The object the caller uses through IIAP
 * checks the parameters and, when they pass, starts a new DummyIAP Activity. It hands appid,
 * transactionId and pid over as Intent extras, because the new instance does not share the
 * caller's fields. That Activity's onCreate reads the extras back, builds a PurchaseImpl, stores
 * it through DataManager and reports it with IAP.onPurchase before finishing.
 * getRemainTransactions and consumeItems read from and remove from the same DataManager store.
 */
package net.zalvovan.m.billing.raven.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.model.ItemInfomation;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;

/**
 * Serves two roles: the IIAP implementation that callers hold, and the Activity that its purchase
 * methods launch.
 */
public class DummyIAP extends Activity implements IIAP {
	private static final String TAG = "DummyIAP";
	
	private String applicationId;	// 어플리케이션 ID
	/**
	 * Bundle.getLong returns 0 when the key is absent, so 0 is treated as a missing ID.
	 */
	private long transactionId;		// 트랜젝션 ID
	private String itemId;			// 아이템 ID
	
	/**
	 * 파라미터 값 확인
	 * @param bundle - 번들
	 * @return true:정상, false:에러
	 */
	private boolean checkingIntentData(Bundle bundle) {
		applicationId = bundle.getString("appid");
		transactionId = bundle.getLong("transactionId");
		itemId = bundle.getString("pid");
		
		// All three checks must pass. The first one that fails is logged and the rest are skipped.
		if((applicationId == null) || (applicationId.length() == 0)) {
			IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
			return false;
		}
		
		if(0 == transactionId) {
			IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
			return false;
		}
		
		if((itemId == null) || (itemId.length() == 0)) {
			IAP.logIAP(TAG, "Product Id is empty. Close this Activity.");
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		IAP.logIAP(TAG, "DummyIAP onCreate");
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();				// 전달된 파라미터 가져오기 
		if(bundle != null) {
			if(checkingIntentData(bundle)) {
				purchase();											// 파라미터가 모두 있을 경우 구매
			}
			else {
				IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);		// IAP 결과 - 파라미터 에러 (에러인 경우 구매 데이터는 null값이다.) 
	    		IAP.onPurchase(result, null);
	    		// Both failure paths report a null purchase first and then close the screen.
	    		this.onBackPressed();
			}
		}
		else {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);		// IAP 결과 - 파라미터 에러 (에러인 경우 구매 데이터는 null값이다.) 
    		IAP.onPurchase(result, null);
    		this.onBackPressed();
		}
	}
	
	/**
	 * 구매 처리
	 */
	private void purchase() {
		// The local transaction ID doubles as the market transaction ID, so 1234 becomes "1234".
		String strTid = String.valueOf(transactionId);
		String purchaseData = "";
		String signature = "eyJzaWduYXR1cmUiID0gIkFnaU51T0w3aGxCRHBDRGxTSEZJMzFWZTBwbmtpZEJaMkJOUVVRS1ZNTVBWcEEvWHJPZWdydkRnU0c0Ri9KWmNZcXhtczR6TjZOQkVla0c2dUpia2h4ODA1aWpnQkxiKy9aby85aUFrMHdzSlVJcHBjemZSZ3hvOUFvTDN2NjVRVFRjK3B3YzJERVN4RUNDeTVWejlDVEJJd0FEcm5sVUtjNW03Y0tkWGNGdDFBQUFEVnpDQ0ExTXdnZ0k3b0FNQ0FRSUNDR1VVa1UzWldBUzFNQTBHQ1NxR1NJYjNEUUVCQlFVQU1IOHhDekFKQmdOVkJBWVRBbFZUTVJNd0VRWURWUVFLREFwQmNIQnNaU0JKYm1NdU1TWXdKQVlEVlFRTERCMUJjSEJzWlNCRFpYSjBhV1pwWTJGMGFXOXVJRUYxZEdodmNtbDBlVEV6TURFR0ExVUVBd3dxUVhCd2JHVWdhVlIxYm1WeklGTjBiM0psSUVObGNuUnBabWxqWVhScGIyNGdRWFYwYUc5eWFYUjVNQjRYRFRBNU1EWXhOVEl5TURVMU5sb1hEVEUwTURZeE5ESXlNRFUxTmxvd1pERWpNQ0VHQTFVRUF3d2FVSFZ5WTJoaGMyVlNaV05sYVhC";
		
		IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);										// IAP 결과 기본값 - 성공
		// The seven-argument constructor also copies signature into receipt, while purchaseData
		// stays empty.
		PurchaseImpl impl = new PurchaseImpl(getStoreType().getType(), applicationId, transactionId, itemId, strTid, purchaseData, signature);
		
		// Saved before the result is reported, so getRemainTransactions returns this record until
		// consumeItems removes it.
		saveTransaction(impl);
		
		IAP.onPurchase(result, impl);																	// 최종 IAPResult 리스너로 넘겨줌
		
		this.finish();
	}
	
	/**
	 * 구매한 정보 보관
	 * @param purchase - 구매 데이터
	 */
	private void saveTransaction(Purchase purchase) {
		Context context = getApplicationContext();				// 컨텍스트 가져오기
		DataManager.saveTransaction(context, purchase);			// 구매한 transaction과 purchaseData, signature 저장
	}
	
	@Override
	public StoreType getStoreType() {
		return StoreType.Dummy;
	}

	@Override
	public void initialize(Context context, String applicationId, OnInitializeListener initializeListener) {
		IAPResult result = null;
		
		// Null and empty IDs are both rejected, and the listener is called synchronously in every
		// case.
		if(applicationId == null) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		}
		else if(applicationId.length() ==0) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		}
		else {
			// Kept on this instance only. purchase passes it to the launched Activity as the appid
			// extra.
			this.applicationId = applicationId;
			result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		}
		
		initializeListener.onInitialize(result);
	}
	
	@Override
	public void getRemainTransactions(Context context, OnGetRemainTransactionsListener getRemainTransactionsListener) {
		// RESPONSE_OK is reported whether or not any saved purchases are found.
		IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		
		List<Purchase> purchase = DataManager.loadTransactions(context);
		
		getRemainTransactionsListener.onGetRemainTransactions(result, purchase);
	}

	@Override
	public void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener purchaseListener) {
		IAPResult result = null;
		// Each failing check assigns the same PARAMETER_INVALIDATE code, so later checks only
		// overwrite it. A null result means all checks passed.
		if(0 == transactionId) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		}
		
		if(productId == null) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		}
		else if(productId.length() == 0) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		}
		
		if(result != null) {
			IAP.onPurchase(result, null);
		}
		else {
			// If initialize was never called on this instance, appid is null here. The launched
			// Activity then fails its own check and reports PARAMETER_INVALIDATE.
			Intent intent = new Intent(activity, DummyIAP.class);
			intent.putExtra("appid", applicationId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("pid", productId);
			activity.startActivity(intent);
		}
	}

	@Override
	public void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener purchaseListener) {
		IAPResult result = null;
		String productId;
		ItemInfomation objItemInfomation = null;
		
		// itemInfo must parse as JSON. Otherwise the failure is reported and no Activity is
		// started.
		try {
			objItemInfomation = new ItemInfomation(itemInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			return;
		}
		
		// 초기화를 통해 appId가 설정된 경우 해당 값을 사용하지만 초기화를 통해 appId가 설정되지 않은 경우 전달받은 객체 데이터를 통해 appId를 사용한다.
		if(applicationId == null || applicationId.length() <= 0) {									// 기존에 설정된 어플리케이션 ID 값이 없을 때
			applicationId = objItemInfomation.getApplicationId();									// 전달된 객체 생성후 어플리케이션 ID를 가져온다.
		}
		// The product ID always comes from itemInfo, unlike the application ID.
		productId = objItemInfomation.getProductId();
		
		if(0 == transactionId) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		}
		
		if(productId == null || productId.length() == 0) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		}
		
		if(result != null) {
			IAP.onPurchase(result, null);
		}
		else {
			Intent intent = new Intent(activity, DummyIAP.class);
			intent.putExtra("appid", applicationId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("pid", productId);
			activity.startActivity(intent);
		}
	}

	@Override
	public void consumeItems(Context context, List<Purchase> transactions, OnConsumeItemsListener consumeItemsListener) {
		// Removes the given records from the store and then always reports RESPONSE_OK.
		DataManager.removeTransactions(context, transactions);
		
		IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		consumeItemsListener.onConsumeItems(result);
	}
}
