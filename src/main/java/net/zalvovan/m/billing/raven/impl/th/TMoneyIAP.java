/*
 * TMoneyIAP is both the TrueMoney store implementation called by the billing layer and the
 * Activity that hosts the web payment page. The public purchase validates its input and starts a
 * new instance of this same class as an Activity. That instance reads the intent extras in
 * onCreate, builds a web view with a JavaScript bridge and sends the order fields to the payment
 * page. The outcome arrives through HelperListener's URL callbacks or PaymentBridge's
 * closePaymentBrowser; each path reports through the static IAP.onPurchase and closes the screen.
 * Successful purchases stay stored in DataManager until consumeItems removes them.
 */
package net.zalvovan.m.billing.raven.impl.th;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.helper.WvHelperListener;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.model.ItemInfomation;
import net.zalvovan.m.billing.raven.model.ItemInfomation.TMoney;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;
import org.json.JSONObject;

public class TMoneyIAP extends Activity implements IIAP
{	
	
	/**
	 * Maps a page name to a path on the payment host; the full URL is built on demand by the
	 * static getUri.
	 */
	public enum TMoneyPayUri {
		PAY_SELECT("Select", "/Payment/TrueMoney/Main.aspx"),
		PAY_SUCCESS("Success", "/Payment/Success.aspx"),
		PAY_ERROR("Error", null);
		
		private String name;
		private String uri;
		
		TMoneyPayUri(String _name, String _uri) {
			name = _name;
			uri = _uri;
		}
		
		public String getName() { return name; }
		public String getUri() { return uri; }		
		/**
		 * Chooses the alpha host when IAP.getDebuggable is true, then scans values() for a
		 * matching name. For example, "Success" gives the chosen host followed by
		 * "/Payment/Success.aspx"; a name with no match returns the literal "UnKnown Error".
		 */
		public static String getUri(String _name) {
			String baseUri = "http://mbill.billing.example";
			if(IAP.getDebuggable()) {
				baseUri = "http://alpha-mbill.billing.example";
			}
			
			TMoneyPayUri[] values = values();
			for (int i = 0; i < values.length; i++) {
			    if (values[i].getName().equals(_name)) {
			        return baseUri+ values[i].getUri();
			    }
			}
			
			return "UnKnown Error";
		}
	}
	
	private static final String TAG = "TMoneyIAP";
	
	/**
	 * In the Activity instance, transactionId, applicationId and itemInfo are filled from the
	 * intent extras by checkingIntentData and later checked against the completion result.
	 */
	private long transactionId;
	private String applicationId;
	/**
	 * Set from the TMoney product id in the private purchase; onPaymentComplete compares it
	 * case-insensitively with the returned productId.
	 */
	private String itemId;
	private String itemInfo;
	
	private WvHelper mHelper;
	private PaymentBridge mBridge;
	private HelperListener mHelperListener;
	/**
	 * The three page URLs start from the TMoneyPayUri defaults and are replaced by any non-empty
	 * values carried in the item info.
	 */
	private String mBaseUrl;		
	private String mNotifyUrl;
	private String mSuccUrl;
	private String mErrorUrl;
	
	/**
	 * Set in setOptionalConfiguration and applied again in onResume so the chosen orientation
	 * holds after the Activity returns to the front.
	 */
	private boolean mLandscape;
	
	@Override
	public StoreType getStoreType() { return StoreType.TrueMoney; }
	@Override
	public void initialize(Context context, String applicationId, OnInitializeListener listener) {
		IAPResult iapResult = null;
		
		if(null == applicationId) {
			iapResult = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);	
		} else if(0 == applicationId.length()) {
			iapResult = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else {
			this.applicationId = applicationId;
			iapResult = new IAPResult(IAPResponse.RESPONSE_OK);
		}
		
		listener.onInitialize(iapResult);
	}
	
	@Override
	public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
		IAPResult iapResult = new IAPResult(IAPResponse.RESPONSE_OK);		
		List<Purchase> list = DataManager.loadTransactions(context);
		listener.onGetRemainTransactions(iapResult, list);
	}
	
	@Override
	public void purchase(Activity activity, long transactionId, String gmProductId, OnPurchaseListener listener) {
		IAPResult result = new IAPResult(IAPResponse.NO_SUPPORTED_API);
		IAP.onPurchase(result, null);
	}

	@Override
	public void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener) {
		
		IAPResult result = null;
		ItemInfomation itemInfomation = null;
		
		try {
			itemInfomation = new ItemInfomation(itemInfo);
			applicationId = itemInfomation.getApplicationId();
		} catch (JSONException e) {
			e.printStackTrace();
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			return;
		}

		// The checks run in this order: a zero transaction id, an empty application id, then empty
		// item info. The first one that fails decides the result.
		if(0 == transactionId) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else if(null == applicationId || 0 == applicationId.length()) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else {
			
			if(null == itemInfo || 0 == itemInfo.length()) {
				result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			}
		}
		
		if(null != result) {
			IAP.onPurchase(result, null);
		} else {
			
			// The keys "appid", "transactionId" and "itemInfo" must match those read in
			// checkingIntentData, or the launched Activity rejects the request.
			Intent i = new Intent(activity, TMoneyIAP.class);
			i.putExtra("appid", applicationId);
			i.putExtra("transactionId", transactionId);
			i.putExtra("itemInfo", itemInfo);
			activity.startActivity(i);
		}
	}	
	
	@Override
	public void consumeItems(Context context, List<Purchase> purchases,	OnConsumeItemsListener listener) {
		
		DataManager.removeTransactions(context, purchases);
		IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);		
		listener.onConsumeItems(result);
	}
	
	/**
	 * Copies the extras into fields and reports whether all three are usable. A missing
	 * transactionId extra reads as 0 and is rejected like an explicit 0.
	 */
	private boolean checkingIntentData(Bundle bundle) {
		applicationId = bundle.getString("appid");
		transactionId = bundle.getLong("transactionId");
		itemInfo = bundle.getString("itemInfo");
		
		if(null == applicationId || 0 == applicationId.length()) {
			IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
			return false;
		}
		
		if(0L == transactionId) {
			IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
			return false;
		}
		
		if(null == itemInfo || 0 == itemInfo.length()) {
			IAP.logIAP(TAG, "itemInfo is empty. Close this Activity.");
			return false;			
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		IAP.logIAP(TAG, "TMoney onCreate");
		
		super.onCreate(savedInstanceState);
		prepareActivty();
		Bundle bundle = getIntent().getExtras();
		IAPResult result;
		
		if(null != bundle) {			
				
			if(checkingIntentData(bundle)) {
				purchase(transactionId, itemInfo);
			} else {
				result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
				IAP.onPurchase(result, null);
				onBackPressed();
			}
			
		} else {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			onBackPressed();
		}
	}
	
	/**
	 * Builds the web helper and exposes PaymentBridge to page script under the name "RAVEN". The
	 * content view starts as an empty LinearLayout, and the web view is added later by
	 * HelperListener.onInitialize.
	 */
	private void prepareActivty() {
		mHelper = new WvHelper(this);
		mBridge = new PaymentBridge(this);
	
		mHelperListener = new HelperListener();
		mHelper.init(this, mHelperListener, false);
		mHelper.enableJavascriptInterface(mBridge, "RAVEN");
		LinearLayout linearLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams linearLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		linearLayout.setLayoutParams(linearLayoutParam);
		setContentView(linearLayout);
	}
	
	/**
	 * Enables an orientation listener with an empty callback; the orientation itself is requested
	 * in setOptionalConfiguration.
	 */
	private void setPortraitView() {
		OrientationEventListener orientationEventListener = new OrientationEventListener(this) {
		    public void onOrientationChanged(int orientation) {
		    }
		};
		orientationEventListener.enable();
	}
	
	/**
	 * The enum URLs are set first, then each non-null, non-empty argument replaces its default.
	 * Only the error and success URLs are passed to the helper.
	 */
	private void setOptionalConfiguration(String baseUrl, String succUrl, String errorUrl, String notifyUrl, boolean lanscape) {
		
		mBaseUrl = TMoneyPayUri.getUri(TMoneyPayUri.PAY_SELECT.getName());
		mSuccUrl = TMoneyPayUri.getUri(TMoneyPayUri.PAY_SUCCESS.getName());
		mErrorUrl = TMoneyPayUri.getUri(TMoneyPayUri.PAY_ERROR.getName());

		IAP.logIAP(TAG, "mLandscape = " + mLandscape);
		mLandscape = lanscape;
		if(mLandscape) {
			// The sensor orientation constants exist only from API level 9, so older devices keep
			// their current orientation.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		
		if(null != baseUrl) {
			if(0 < baseUrl.length()) {mBaseUrl = baseUrl;}
		}
		
		if(null != succUrl) {
			if(0 < succUrl.length()) {mSuccUrl = succUrl;}
		}
		
		if(null != errorUrl) {
			if(0 < errorUrl.length()) {mErrorUrl = errorUrl;}
		}
		
		if(null != notifyUrl) {
			if(0 < notifyUrl.length()) {mNotifyUrl = notifyUrl;}
		}
		
		mHelper.setUrl(null, mErrorUrl, mSuccUrl);
	}	
	
	/**
	 * Parses the TMoney details and applies the URL and orientation settings before checking the
	 * product id. An empty product id reports EXCEPTION_OCCURE and closes the screen.
	 */
	private void purchase(long transactionId, String itemInfo) {		
		
		setPortraitView();
		
		IAPResult result = null;
		TMoney tMoney = null;
		
		try {
			tMoney = (new ItemInfomation()).new TMoney(itemInfo);
		} catch (JSONException e) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			return;
		}
		
		itemId = tMoney.getProductId();
		setOptionalConfiguration(tMoney.getBaseUrl(), tMoney.getSuccUrl(), tMoney.getErrorUrl(), null, tMoney.isLandscape());
		
		if(null == itemId || 0 == itemId.length()) {
			
			result = new IAPResult(IAPResponse.EXCEPTION_OCCURE);
			IAP.onPurchase(result, null);
			onBackPressed();
			
		} else {
						
			IAP.logIAP(TAG, "GO CP_ORDER_NO : " + transactionId);
			IAP.logIAP(TAG, "GO USER_NO : " + tMoney.getUserNo());
			IAP.logIAP(TAG, "GO CP_CD : " + applicationId);
			IAP.logIAP(TAG, "GO PG_PAY_METHOD_CD : " + tMoney.getMethod());
			IAP.logIAP(TAG, "GO ITEM_NO : " + tMoney.getProductId());
			
			// Five order fields go to mBaseUrl; for example, a transaction id of 1234 is sent as
			// CP_ORDER_NO "1234".
			HashMap<String, String> postData = new HashMap<String, String>();
			postData.put("CP_ORDER_NO", Long.toString(transactionId));
			postData.put("USER_NO", tMoney.getUserNo());
			postData.put("CP_CD", applicationId);
			postData.put("PG_PAY_METHOD_CD", tMoney.getMethod());
			postData.put("ITEM_NO", tMoney.getProductId());
			mHelper.purchaseWithGetData(mBaseUrl, postData);
		}
	}	
	
	@Override
	protected void onResume() {
		
		if(mLandscape) {
			
			if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			}
			
		} else {
			
			if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			}
		}
		
		super.onResume();
	}

	@Override
	protected void finalize() throws Throwable {
		IAP.logIAP(TAG, "TMoneyIAP finalize");
		super.finalize();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			IAP.logIAP(TAG, "Back Key Event");
			IAPResult result = new IAPResult(IAPResponse.PURCHASE_CANCELD);
			IAP.onPurchase(result, null);
			onBackPressed();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	private class HelperListener implements WvHelperListener
	{
		@Override
		public void onInitialize(WvHelperResponse res, String url)
		{
			IAP.logIAP(TAG, "Payment init " + res.getResponse() + "|" + res.getMessage());
			addContentView(mHelper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}

		@Override
		public void onPaymentError(WvHelperResponse res, String url)
		{
			IAP.logIAP(TAG, "Payment Error " + res.getResponse() + "|" + res.getMessage());
			mHelper.dispose();
			
			IAPResult result = null;
			
			if(WvHelperResponse.PAYMENT_CANCEL == res) {
				result = new IAPResult(IAPResult.IAPResponse.PURCHASE_CANCELD);
			} else {
				result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
			}
			
			IAP.onPurchase(result, null);
			TMoneyIAP.this.onBackPressed();
		}

		@Override
		public void onPaymentComplete(WvHelperResponse res, String url)
		{	
			IAP.logIAP(TAG, "Payment Complete " + res.getResponse() + "|" + res.getMessage());
			mHelper.dispose();
			
			String jsonStr = "";
			
			// the URL-encoded JSON result follows the first '='
			int start = url.indexOf('=') + 1;			
			String encodeStr = url.substring(start, url.length());
					
			IAP.logIAP(TAG, "Payment encoding : " + encodeStr);
			
			try {				
				jsonStr = URLDecoder.decode(encodeStr, "utf-8");
			} catch (Exception e) {
				IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
				IAP.onPurchase(result, null);
				TMoneyIAP.this.onBackPressed();
				return;
			}
				
			try {
				JSONObject jsonObj = new JSONObject(jsonStr);				
				// A missing transactionId makes optString return "", so parseLong throws. The
				// catch below then reports EXCEPTION_OCCURE.
				long transactionId = Long.parseLong(jsonObj.optString("transactionId"));				
				String productId = jsonObj.optString("productId");				

				// The returned transaction and product must match this order. Any mismatch is
				// reported as MARKET_ERROR and no purchase is recorded.
				if(TMoneyIAP.this.transactionId != transactionId ||
					!TMoneyIAP.this.itemId.equalsIgnoreCase(productId)) {
					IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
					IAP.onPurchase(result, null);
					TMoneyIAP.this.onBackPressed();
					return;
				}
				
				// Rebuilds the TMoney details from the original item info and adds the amount
				// returned by the page before they are stored in the purchase.
				TMoney itemInfomation = (new ItemInfomation()).new TMoney(TMoneyIAP.this.itemInfo);
				itemInfomation.setAmount(jsonObj.optString("amount"));
				
				//Setting Purchase
				PurchaseImpl purchase = new PurchaseImpl(TMoneyIAP.this.getStoreType().getType(),
										TMoneyIAP.this.applicationId,
										TMoneyIAP.this.transactionId,
										TMoneyIAP.this.itemId,
										jsonObj.optString("transactionIdOnMarket"),
										itemInfomation.toJSONString(),
										"");
				
				// The purchase is saved before the caller is told, so it is already stored for
				// getRemainTransactions when the callback runs.
				IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
				TMoneyIAP.this.saveTransaction(purchase);
				IAP.onPurchase(result, purchase);
				TMoneyIAP.this.onBackPressed();
				
			} catch (Exception e) {
				IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
				IAP.onPurchase(result, null);
				TMoneyIAP.this.onBackPressed();
			}
		}

		@Override
		public void onPaymentFinish(WvHelperResponse res, String url)
		{					
			IAP.logIAP(TAG, "Payment Finished " + res.getResponse() + "|" + res.getMessage());
		}
	}

	/**
	 * Receives calls from page script as "RAVEN". Those calls do not arrive on the main thread, so
	 * work is posted to the Handler created with the bridge in prepareActivty during onCreate.
	 */
	public class PaymentBridge
	{
		private Context mContext;
		private final Handler handler = new Handler();

		PaymentBridge(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void closePaymentBrowser(final String errcode, final String errorMsg)
		{
			handler.post(new Runnable() {
				public void run()
				{	
					IAP.logIAP(TAG, "closePaymentBrowser : " + errcode + " | " + errorMsg);
					IAPResult iapResult = null;
					try {
						// A numeric errcode is passed through with its message, and a non-numeric
						// one becomes MARKET_ERROR. The Activity is then closed with finish.
						iapResult = new IAPResult(Integer.parseInt(errcode), errorMsg);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
					}
					
					IAP.onPurchase(iapResult, null);
					finish();
				}
			});
		}
	};
	
	/**
	 * Uses the application context so the stored record does not keep this Activity referenced.
	 */
	private void saveTransaction(Purchase purchase) {
		Context context = getApplicationContext();		
		DataManager.saveTransaction(context, purchase);
	}	
}
