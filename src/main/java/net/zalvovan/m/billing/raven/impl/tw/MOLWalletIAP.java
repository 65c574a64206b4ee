/*
 * Runs a wallet payment flow as an Android Activity behind the IIAP store interface. The
 * four-argument purchase with item JSON validates its input and starts this class as a new
 * Activity, passing the application id, transaction id and item JSON as extras. onCreate checks
 * those extras again and calls purchase(String), which pays through MOLPayment.walletPay. On
 * success, paymentQuery confirms the payment and saves a Purchase through DataManager. Reported
 * outcomes go through the static IAP.onPurchase and are followed by closing the Activity; saved
 * purchases are read back by getRemainTransactions and removed by consumeItems.
 */
package net.zalvovan.m.billing.raven.impl.tw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mol.payment.MOLPayment;
import com.mol.payment.PaymentListener;

import java.util.List;
import java.util.Set;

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
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;
import org.json.JSONObject;

public class MOLWalletIAP extends Activity implements IIAP {

	private static final String TAG = "MOLWalletIAP";

	/**
	 * These fields carry one purchase's state from onCreate through the payment and query
	 * callbacks. They are filled from the launching intent and the item JSON, because
	 * startActivity makes the system create a fresh instance rather than reuse the one initialize
	 * ran on.
	 */
	private String accessToken;
	private String applicationId;
	private String itemId;
	private long transactionId;
	private int amount;
	private String itemInfo;

	/**
	 * Copies the three extras into fields and accepts them only if all are present. A missing
	 * transactionId reads as 0 from getLong and is rejected, so 0 never works as a transaction id.
	 */
	private boolean checkingIntentData(Bundle bundle) {

		applicationId = bundle.getString("appid");
		transactionId = bundle.getLong("transactionId");
		itemInfo = bundle.getString("itemInfo");

		if(applicationId == null || applicationId.length() == 0) {
			IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
			return false;
		} else if(0 == transactionId){
			IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
			return false;
		} else if(itemInfo == null || itemInfo.length() == 0){
			IAP.logIAP(TAG, "ProductInfo is empty. Close this Activity.");
			return false;
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IAP.logIAP(TAG, "MOLWalletIAP onCreate");

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		IAPResult iapResult;

		// A missing extras bundle and failed checks both report PARAMETER_INVALIDATE with no
		// purchase, then leave through onBackPressed, which closes the Activity.
		if(bundle != null) {

			if(checkingIntentData(bundle)) {
				purchase(itemInfo);
			} else {
				iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
				IAP.onPurchase(iapResult, null);
				onBackPressed();
			}

		} else {
			iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(iapResult, null);
			onBackPressed();
		}
	}

	/**
	 * Parses the item JSON, then starts the wallet payment. Only the result A10000 from walletPay
	 * moves on to paymentQuery; any other result is reported as MARKET_ERROR, with the result code
	 * and the resultInfo text joined by " : ".
	 */
	private void purchase(String itemInfo) {

		ItemInfomation.MOLWallet model = null;
		try {
			model = (new ItemInfomation()).new MOLWallet(itemInfo);
		} catch (JSONException e) {
			IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
			IAP.onPurchase(iapResult, null);
			finish();
			return;
		}

		accessToken = model.getAccessToken();
		itemId = model.getProductId();
		// The amount string must be a whole number; for example, "150" gives 150. It is kept so
		// paymentQuery can compare it with the amount the query returns.
		amount = Integer.parseInt(model.getAmount());

		MOLPayment molPayment = new MOLPayment(this, accessToken, applicationId);

		Bundle inputData = new Bundle();
		// The transaction id is sent as a string (12345 becomes "12345"), and paymentQuery sends
		// and checks it again.
		inputData.putString("referenceId", Long.toString(transactionId));
		inputData.putInt("amount", amount);
		inputData.putString("currencyCode", model.getCurrencyCode());
		inputData.putString("description", itemId);
		inputData.putString("customerId", model.getUserNo());

		try {
			molPayment.walletPay(this, inputData, new PaymentListener() {
				@Override
				public void onBack(int requestCode, Bundle resultData) {

					IAP.logIAP(TAG, "pay response : " + resultData.toString());

					String result = resultData.getString("result");
					IAPResult iapResult = null;

					if(result.equalsIgnoreCase("A10000")) {
						paymentQuery();
					} else {
						iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result + " : " + resultData.getString("resultInfo"));
						IAP.onPurchase(iapResult, null);
						finish();
					}
				}
			});
		} catch(Exception e) {
			IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
			IAP.onPurchase(iapResult, null);
			finish();
		}
	}

	/**
	 * Queries the payment under the same referenceId. The purchase counts only if the returned
	 * referenceId parses to transactionId, the returned amount equals the paid amount and
	 * paymentId is non-empty. For example, referenceId "12345", amount 150 and paymentId "P1"
	 * against transactionId 12345 and amount 150 give RESPONSE_OK, while a returned amount of 100
	 * gives PARAMETER_INVALIDATE.
	 */
	private void paymentQuery() {

		MOLPayment molPayment = new MOLPayment(this, accessToken, applicationId);

		Bundle inputData = new Bundle();
		inputData.putString("referenceId", Long.toString(transactionId));

		try {
			molPayment.paymentQuery(this, inputData, new PaymentListener() {
				@Override
				public void onBack(int requestCode, Bundle resultData) {

					IAP.logIAP(TAG, "query response : " + resultData.toString());

					String result = resultData.getString("result");
					String paymentId = "";
					String referenceId = "";
					int resAmount = 0;

					IAPResult iapResult = null;
					Purchase purchase = null;

					if(result.equalsIgnoreCase("A10000")) {

						paymentId = resultData.getString("paymentId");
						referenceId = resultData.getString("referenceId");
						resAmount = resultData.getInt("amount");

						if(Long.parseLong(referenceId) == transactionId && amount == resAmount && paymentId != null && paymentId.length() > 0) {
							iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
							purchase = new PurchaseImpl(MOLWalletIAP.this.getStoreType().getType(), applicationId, transactionId, itemId, paymentId, makePurchaseData(resultData), "");
							// The confirmed purchase is stored before it is reported, so it stays
							// in DataManager for getRemainTransactions until consumeItems removes
							// it.
							saveTransaction(purchase);
						} else {
							iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
						}

					} else {
						iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result + " : " + resultData.getString("resultInfo"));
					}

					// purchase is still null for every result other than RESPONSE_OK.
					IAP.onPurchase(iapResult, purchase);
					finish();
				}
			}, false);
		} catch(Exception e) { 
			IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
			IAP.onPurchase(iapResult, null);
			finish();
		}
	}

	/**
	 * Copies every key of the query result bundle into a JSON field, so the whole response becomes
	 * the purchase data. A key whose value JSONObject rejects is skipped.
	 */
	private String makePurchaseData(Bundle bundle) {
		JSONObject jo = new JSONObject();

		Set<String> keys = bundle.keySet();

		for(String key : keys) {
			try {
				jo.put(key, bundle.get(key));
			} catch (JSONException e) {}
		}
		IAP.logIAP(TAG, "pay json : " + jo.toString());
		
		return jo.toString();
	}

	@Override
	public StoreType getStoreType() {
		return StoreType.MOLWallet;
	}

	/**
	 * Records the application id only when it is non-empty. Test mode is switched on whenever IAP
	 * reports debuggable, whatever the id check gave.
	 */
	@Override
	public void initialize(Context context, String applicationId, OnInitializeListener onInitializeListener) {

		IAPResult iapResult = null;

		if(applicationId == null) {
			iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		} else if (applicationId.length() == 0) {
			iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		} else {
			this.applicationId = applicationId;
			iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		}

		if(IAP.getDebuggable()) {
			MOLPayment.setTestMode(true);
		}

		onInitializeListener.onInitialize(iapResult);
	}

	/**
	 * Always reports RESPONSE_OK together with whatever transactions DataManager currently holds
	 * for this context.
	 */
	@Override
	public void getRemainTransactions(Context context, OnGetRemainTransactionsListener onGetRemainTransactionsListener) {
		IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		List<Purchase> transactionList = DataManager.loadTransactions(context);
		onGetRemainTransactionsListener.onGetRemainTransactions(iapResult, transactionList);
	}

	/**
	 * Removes the given purchases from DataManager storage, then always reports RESPONSE_OK.
	 */
	@Override
	public void consumeItems(Context context, List<Purchase> purchaseList, OnConsumeItemsListener onConsumeItemsListener) {
		DataManager.removeTransactions(context, purchaseList);
		IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		onConsumeItemsListener.onConsumeItems(iapResult);
	}

	/**
	 * Purchase by product id alone is not supported; the call reports NO_SUPPORTED_API through
	 * IAP.onPurchase.
	 */
	@Override
	public void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener onPurchaseListener) {
		IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);
		IAP.onPurchase(iapResult, null);
	}

	/**
	 * Reads the application id from the item JSON. A zero transaction id or an empty application
	 * id gives PARAMETER_INVALIDATE; otherwise this class is started as a new Activity, with the
	 * values as extras that onCreate checks again.
	 */
	@Override
	public void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener onPurchaseListener) {

		IAPResult iapResult = null;
		ItemInfomation itemInfomation = null;
		try {
			itemInfomation = new ItemInfomation(itemInfo);
			applicationId = itemInfomation.getApplicationId();
		} catch (JSONException e) {
			e.printStackTrace();
			iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(iapResult, null);
			return;
		}

		if(0 == transactionId) {
			iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		} else if(applicationId == null || applicationId.length() == 0) {
			iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		} else if(itemInfo == null || itemInfo.length() == 0) {
			iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		}

		if(iapResult != null) {
			IAP.onPurchase(iapResult, null);
		} else {
			Intent intent = new Intent(activity, MOLWalletIAP.class);
			intent.putExtra("appid", applicationId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("itemInfo", itemInfo);
			activity.startActivity(intent);
		}
	}

	private void saveTransaction(Purchase purchase) {
		Context context = getApplicationContext();
		DataManager.saveTransaction(context, purchase);
	}
}
