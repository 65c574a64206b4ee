/*
 * Runs a WebView-based carrier payment flow and also serves as the IIAP store implementation for
 * StoreType.True. The public purchase method checks the item JSON and launches a new instance of
 * this Activity, passing the app id, transaction id and item JSON as Intent extras. The new
 * instance builds a WvHelper in onCreate, reads the extras, and posts a form to the payment page.
 * HelperListener then parses the page's final URL, reports the outcome through IAP.onPurchase and
 * closes the screen. Successful purchases are stored through DataManager, where
 * getRemainTransactions reads them back and consumeItems removes them.
 */
package net.zalvovan.m.billing.raven.impl.th;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.DeviceInfo;
import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.helper.WvHelper;
import net.zalvovan.m.billing.raven.helper.WvHelperListener;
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

/**
 * The instance that callers use through IIAP is not the one that shows the payment page, so its
 * fields are never shared with it; only the Intent extras carry data across.
 */
public class TrueIAP extends Activity implements IIAP{

	private static final String TAG = "TrueIAP";
	private WvHelper mHelper;
	private String mDeviceId;
	/**
	 * Product id from the parsed item JSON, set in purchase(long, String) and read again when the
	 * payment completes.
	 */
	private String itemId;
	/**
	 * Orientation requested by the item JSON, applied in setOptionalConfiguration and reapplied in
	 * onResume.
	 */
	private boolean mLandscape;
	/**
	 * Page that receives the purchase form; the error and success URLs go to the helper, which
	 * reports when navigation reaches them.
	 */
	private String mBaseUrl;
	private String mErrorUrl;
	private String mSuccUrl;
	
	/**
	 * Value of the "code" query parameter that marks a successful payment; it is compared without
	 * regard to case.
	 */
	private static final String TDP_CODE_SUCC = "200";
	private HelperListener mHelperListener;
	private String applicationId;
	private long transactionId;
	/**
	 * Raw item JSON from the extras, parsed once for the form and again on completion to build the
	 * signature.
	 */
	private String itemInfo;
	
	/**
	 * Copies the three extras into fields and returns false at the first one that is missing.
	 * Bundle.getLong returns 0 for an absent key, so a transaction id of 0 counts as missing.
	 */
	private boolean checkingIntentData(Bundle bundle){
		applicationId = bundle.getString("appid");
		transactionId = bundle.getLong("transactionId");
		itemInfo = bundle.getString("itemInfo");
		
		if(null == applicationId || 0 == applicationId.length()){
			IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
			return false;
		}
		else if(0 == transactionId){
			IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
			return false;
		}
		else if(null == itemInfo || 0 == itemInfo.length()){
			IAP.logIAP(TAG, "itemInfo is empty. Close this Activity.");
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		IAP.logIAP(TAG, "TrueIAP onCreate");
		super.onCreate(savedInstanceState);
		
		// The helper and the content layout are created before the extras are read, so mHelper
		// already exists when purchase posts the form.
		prepareActivty();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if(null != bundle){
			if(checkingIntentData(bundle)){
				// Activity 체크 정상
				purchase(transactionId, itemInfo);
				
			} else{
				// Missing or invalid extras are reported as PARAMETER_INVALIDATE with no purchase,
				// and the screen closes without loading any page.
				IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
				IAP.onPurchase(result, null);
				onBackPressed();
			}
		} else{
			IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			onBackPressed();
		}
	}
	
	private void prepareActivty() {
		mHelper = new WvHelper(this);
		mHelperListener = new HelperListener();
		
		// Registers the listener; its onInitialize callback is what adds the helper view to the
		// screen.
		mHelper.init(this,mHelperListener, true);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		setContentView(layout);
	}
	
	
	private void setPortraitView(){
		OrientationEventListener myOrientationEventListener  =  new OrientationEventListener(this){
			  @Override
			  public void onOrientationChanged(int orientation) {
			  }		  
		};
		myOrientationEventListener.enable(); 	
	}
	
	/**
	 * Starts from the TruePayUri defaults and replaces each URL only when the item JSON gives a
	 * non-empty value. On API 9 and later it requests sensor landscape or sensor portrait.
	 */
	private void setOptionalConfiguration(String baseUrl, String succUrl, String errorUrl, String notifyUrl, boolean isLandscape ){

		//Default 값
		mBaseUrl = TruePayUri.getUri(TruePayUri.PAY_SELECT.getName());
		mSuccUrl = TruePayUri.getUri(TruePayUri.PAY_SUCCESS.getName());
		mErrorUrl = TruePayUri.getUri(TruePayUri.PAY_ERROR.getName());
		
		IAP.logIAP(TAG, "mLandscape = " + mLandscape);
		
    	mLandscape = isLandscape;
		if(mLandscape){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
		}else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
		}
		
		if(baseUrl != null && baseUrl.length() > 0)mBaseUrl = baseUrl;
		if(succUrl != null && succUrl.length() > 0)mSuccUrl = succUrl;
		if(errorUrl != null && errorUrl.length() > 0)mErrorUrl = errorUrl;
		
		// The first argument is null because the base URL is passed later, to
		// purchaseWithPostData.
		mHelper.setUrl(null, mErrorUrl, mSuccUrl);
	}

	/**
	 * Parses the item JSON, applies its URLs and orientation, collects the device id, and posts
	 * the purchase form. A parse failure reports PARAMETER_INVALIDATE and returns without posting
	 * anything.
	 */
	private void purchase(long purchaseId, String itemInfo) {
		
		setPortraitView();
		  
		ItemInfomation.True iteminfo = null;
		try {
			// True is an inner class, so it has to be created through an ItemInfomation instance.
			iteminfo = new ItemInfomation().new True(itemInfo);
		} catch (JSONException e) {
			IAPResult res = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(res, null);
			return;
		}
		
		setOptionalConfiguration(iteminfo.getBaseUrl(), iteminfo.getSuccUrl(), iteminfo.getErrorUrl(), iteminfo.getNotifyUrl(), iteminfo.isLandscape());
		
		DeviceInfo deviceInfo = DeviceManager.getDeviceInfo(this);
		mDeviceId = deviceInfo.getDeviceUDID();
		itemId = iteminfo.getProductId();
		
		IAP.logIAP(TAG, "GO AppID : " + applicationId);
	    IAP.logIAP(TAG, "GO DeviceID : " + mDeviceId);
	    IAP.logIAP(TAG, "GO MobileAccountID : " + iteminfo.getUserId());
	    IAP.logIAP(TAG, "GO Price : " + iteminfo.getAmount());
	    IAP.logIAP(TAG, "GO Order_ID : " + Long.toString(purchaseId)); 

	    // Form fields for the payment page. Order_ID is the numeric transaction id written in
	    // decimal, for example 1234 becomes "1234".
	    HashMap<String, String> postData = new HashMap<String, String>();
	    postData.put("AppID", applicationId);
	    postData.put("EncryptSecret", iteminfo.getAccessToken());
	    postData.put("DeviceID", mDeviceId);
	    postData.put("MobileAccountID", iteminfo.getUserId());
	    postData.put("Price", iteminfo.getAmount());
	    postData.put("Order_ID", Long.toString(purchaseId));
		
		mHelper.purchaseWithPostData(mBaseUrl, postData);
	}
	

	@Override
	protected void onResume() {
		// Requests the stored orientation again before the Activity resumes. The value compared is
		// plain LANDSCAPE or PORTRAIT, while the value set is the sensor variant.
		if(mLandscape && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}else if(!mLandscape && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		
		super.onResume();
	}
	
	@Override
	protected void finalize() throws Throwable {
		IAP.logIAP(TAG, "CayenneIAP finalize");
		super.finalize();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key counts as a user cancellation: it reports PURCHASE_CANCELD with no purchase
		// and closes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			IAP.logIAP(TAG, "Back Key Event");
			
			IAPResult res = new IAPResult(IAPResult.IAPResponse.PURCHASE_CANCELD);
			IAP.onPurchase(res, null);
			onBackPressed();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Receives the helper's page events and turns the final URL into a single IAP.onPurchase
	 * report, followed by closing the screen.
	 */
	private class HelperListener implements WvHelperListener {

		@Override
		public void onInitialize(WvHelperResponse response, String url) {
			IAP.logIAP(TAG, "Payment init " + response.getResponse() + "|" + response.getMessage());
			 addContentView(mHelper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}

		@Override
		public void onPaymentError(WvHelperResponse response, String url) {
			IAP.logIAP(TAG, "Payment Error " + response.getResponse() + "|" + response.getMessage());
			// The helper is disposed before the result is reported and the screen closes.
			mHelper.dispose();
			
			IAPResult res;
			if ( response == WvHelperListener.WvHelperResponse.PAYMENT_CANCEL )
			{
				res = new IAPResult(IAPResult.IAPResponse.PURCHASE_CANCELD);
			} else {
				String respMsg = "market error.";
			    String startChar = "=";
			    // The message is the text after the first '=' and before the '&' that comes before
			    // "backURL". For example, in "x?m=a%20b&backURL=y", '=' is at index 3 and
			    // "backURL" at 10, so substring(4, 9) gives "a%20b", which decodes to "a b".
			    int startIndex = url.indexOf(startChar);
			    int endIndex = url.indexOf("backURL");
			    if(startIndex > 0) {
			    	// no backURL: take the rest of the url
			    	if(endIndex < 0)
			    	{
			    		// Setting endIndex to length + 1 makes endIndex - 1 equal to the length,
			    		// so the substring runs to the end of the URL.
			    		endIndex = url.length() + 1;
			    	}
					
					String resp = url.substring(startIndex+1, endIndex-1);
					try {
						respMsg = URLDecoder.decode(resp, "utf-8");
					} catch(Exception e) {
					
					}
			    }
				// If no '=' is found after index 0, or decoding fails, the message stays "market
				// error.".
				res = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), respMsg);
			}
			
			IAP.onPurchase(res, null);
			onBackPressed();
		}

		@Override
		public void onPaymentComplete(WvHelperResponse response, String url) {
			IAP.logIAP(TAG, "Payment Complete " + response.getResponse() + "|" + response.getMessage());
			mHelper.dispose();
			
			IAPResult res = null;
			PurchaseImpl purchase = null;
			String code = null;
			
			// Reads the status between "code=" and "&description=". For example,
			// "r?code=500&description=Fail&reference=9" gives code "500" and the message "Fail".
			String startChar = "code=";
		    String endChar = "&description=";
		    int startIndex = url.indexOf(startChar);	
		    int endIndex = url.indexOf(endChar);
		    if(startIndex > 0) {
		    	code = url.substring(startIndex + startChar.length(), endIndex);
		    	// MARKET_ERROR is the default once a code is found; it is replaced below when the
		    	// code matches TDP_CODE_SUCC or when a description can be decoded.
		    	res = new IAPResult(IAPResponse.MARKET_ERROR);
		    }    

			if(res != null) {
				if(code.equalsIgnoreCase(TDP_CODE_SUCC)) {
					res = new IAPResult(IAPResponse.RESPONSE_OK);
					
					String strTid = String.valueOf(transactionId);
					
					ItemInfomation.True iteminfo = null;
					try {
						iteminfo = new ItemInfomation().new True(itemInfo);
					} catch (JSONException e) {
						res = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
						IAP.onPurchase(res, null);
						onBackPressed();
					}
					
					// MD5 of the app id, access token, user id, amount and product id, joined with
					// no separators.
					String signature = Utility.generateMD5Encoding(applicationId + iteminfo.getAccessToken() + iteminfo.getUserId() + iteminfo.getAmount() + itemId);
					
					// The transaction id is used both as a number and, as strTid, as a string. The
					// record is saved so that getRemainTransactions can return it until
					// consumeItems removes it.
					purchase = new PurchaseImpl(getStoreType().getType(), applicationId, transactionId, itemId, strTid, itemInfo, signature);
					// Transaction 정보를 저장합니다.
			    	saveTransaction(purchase);
				} else {
					String respMsg = "";
				    String endChar2 = "&reference=";
				    int endIndex2 = url.indexOf(endChar2);
				    if(endIndex2 > 0) 
				    {	
				    	try {
				    		// The description text lies between "&description=" and "&reference=";
				    		// if decoding throws, the message stays empty.
				    		respMsg = URLDecoder.decode(url.substring(endIndex + endChar.length(), endIndex2), "utf-8");
				    	} catch (Exception e) {
				    		// Do nothing.
				    	}
						res = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), respMsg);
				    }
				}
			}
			
			// If "code=" was not found after index 0, res is still null here and the purchase is
			// null.
			IAP.onPurchase(res, purchase);
			onBackPressed();
		}

		@Override
		public void onPaymentFinish(WvHelperResponse response, String url) {
			IAP.logIAP(TAG, "Payment Finished " + response.getResponse() + "|" + response.getMessage());
		}
	}
	
	/**
	 * The application context is used, so storage does not depend on this short-lived Activity.
	 */
	private void saveTransaction(Purchase purchase) {
		Context context = getApplicationContext();
		DataManager.saveTransaction(context, purchase);
	}

	@Override
	public StoreType getStoreType() {
		return StoreType.True;
	}
	
	@Override
	public void initialize(Context context, String applicationId, OnInitializeListener listener) {
		IAPResult result = null;

		if (applicationId == null) {
			// applicationId가 null인 경우
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else if (applicationId.length() == 0) {
			// applicationId의 길이가 0인 경우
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
		// Always reports RESPONSE_OK, together with whatever transactions are currently saved.
		List<Purchase> purchaseList = DataManager.loadTransactions(context);

		listener.onGetRemainTransactions(result, purchaseList);
	}

	@Override
	public void purchase(Activity activity, long purchaseId, String productId, final OnPurchaseListener listener) {

		// Purchasing by product id is not offered. NO_SUPPORTED_API goes through IAP.onPurchase,
		// and the listener is not called.
		IAPResult result = new IAPResult(IAPResponse.NO_SUPPORTED_API);
		IAP.onPurchase(result, null);	
	}

	@Override
	public void purchase(Activity activity,
			String itemInfo, long transactionId,
			OnPurchaseListener listener) {

		// The app id comes from the top-level item JSON. Every result, including errors, goes
		// through IAP.onPurchase rather than the listener.
		IAPResult result = null;
		
		ItemInfomation itemInfomation = null;
		try {
			itemInfomation = new ItemInfomation(itemInfo);
			this.applicationId = itemInfomation.getApplicationId();
		} catch (JSONException e) {
			e.printStackTrace();
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			return;
		}
		
		if(0 == transactionId){
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}
		else if(null == applicationId || 0 == applicationId.length()){
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}
		else if(null == itemInfo || 0 == itemInfo.length()){
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}
		
		if(null != result){
			IAP.onPurchase(result, null);
		}
		else{
			// Starts a new instance of this Activity; the extras are the only way the app id,
			// transaction id and item JSON reach it.
			Intent intent = new Intent(activity, TrueIAP.class);
			intent.putExtra("appid", applicationId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("itemInfo", itemInfo);
			activity.startActivity(intent);
		}
	}

	@Override
	public void consumeItems(Context context, List<Purchase> purchaseList, OnConsumeItemsListener listener) {
		// Deletes the given purchases from storage and then reports RESPONSE_OK.
		DataManager.removeTransactions(context, purchaseList);

		IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
		listener.onConsumeItems(result);
	}
	
	/*
	 * URLs of Thailand IAP
	 */
	public enum TruePayUri {
		
		PAY_SELECT("Select", "http://smart.gg.in.th/MobileCharging/ProfileAuthen.aspx"), 
		PAY_SUCCESS("Success", "http://smart.gg.in.th/TDCM_Moblie_Charging/Recieved_from_TDCM.aspx"), 
		PAY_ERROR("Error", "http://maoc.truelife.com/ccgw_wap/instruction.php"),
		;
		
		TruePayUri(String name, String uri) {
			this.name = name;
			this.uri = uri;
		}

		private String name;
		private String uri;
		
		public String getName() {
			return name;
		}

		public String getUri() {
			return uri;
		}
		
		/**
		 * Looks up a URI by display name, such as "Select" for PAY_SELECT. When no name matches it
		 * returns the text "UnKnown Error".
		 */
		public static String getUri(String name) {
			for (TruePayUri uri : TruePayUri.values()) {
				if (uri.getName().equals(name)) {
					return uri.getUri();
				}
			}
			
			return "UnKnown Error";
		}
	}
	
}
