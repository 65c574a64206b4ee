/*
 * Runs a web-based payment flow as an Activity and also acts as the IIAP entry point that checks
 * input and launches that Activity. The public purchase call parses the item info and starts a new
 * instance with appid, transactionId and itemInfo extras. onCreate re-checks them, builds a
 * WvHelper web view with a "RAVEN" JavaScript bridge, and loads the select page with the access
 * token. HelperListener callbacks decide the outcome: completion saves the purchase through
 * DataManager, cancel or back reports cancellation, and other errors pull the page HTML back
 * through PaymentBridge to extract a message. Results go to IAP.onPurchase, usually followed by
 * onBackPressed to close.
 */
package net.zalvovan.m.billing.raven.impl.tw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.ViewGroup.LayoutParams;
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
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;

public class FetIAP extends Activity implements IIAP {
	private static final String TAG = "FetIAP";
	private String itemId;
	private String applicationId;
	private String itemInfo;
	/**
	 * Zero is treated as "no transaction" by every validity check in this class.
	 */
	private long transactionId;
	private WvHelper mHelper;
	private HelperListener mHelperListener;
	private PaymentBridge mBridge;
	private String mBaseUrl;
	private String mInitUrl;
	private String mSuccUrl;
	private String mErrorUrl;
	/**
	 * Access token taken from the item info; it is sent as the GET parameter and stored in the
	 * saved purchase record.
	 */
	private String mToken;
	private boolean mLandscape; // false means portrait
	
	
	/**
	 * Maps each step name to its default endpoint; PAY_NOTI carries no URI, so looking it up
	 * yields null.
	 */
	public enum FetPayUri {
		PAY_INIT("Init", "https://login.fetnet.net/IDConvert/game.billing.example/api/FETTradeStart.asp"), PAY_SELECT("Select", "https://member.billing.example/MPay/CrossTradeStart"), PAY_SUCCESS("Success", "https://member.billing.example/MPay/FETDone"), PAY_ERROR("Error", "https://member.billing.example/MPay/FETFail"), PAY_NOTI(
				"Noti", null);

		private String name;
		private String uri;

		FetPayUri(String name, String uri) {
			this.name = name;
			this.uri = uri;
		}

		public String getName() {
			return this.name;
		}

		public String getUri() {
			return this.uri;
		}

		/**
		 * Linear search by name; an unmatched name returns the literal "UnKnown Error" instead of
		 * null, so callers get a non-URL string rather than an exception.
		 */
		public static String getUri(String name) {
			FetPayUri[] types = values();
			for (int i = 0; i < types.length; i++) {
				if (types[i].getName().equals(name)) {
					return types[i].getUri();
				}
			}
			return "UnKnown Error";
		}
	};
	
	/**
	 * Fields are assigned before validation, so they hold whatever the extras contained even when
	 * this returns false; getLong yields 0 for a missing transactionId, which then fails the zero
	 * check.
	 */
	private boolean checkingIntentData(Bundle bundle) {
		applicationId = bundle.getString("appid");
		transactionId = bundle.getLong("transactionId");
		itemInfo = bundle.getString("itemInfo");

		if (applicationId == null || applicationId.length() == 0) {
			IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
			return false;
		}
		if (0 == transactionId) {
			IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
			return false;
		}
		if (itemInfo == null || itemInfo.length() == 0) {
			IAP.logIAP(TAG, "itemInfo is empty. Close this Activity.");
			return false;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		IAP.logIAP(TAG, "FetIAP onCreate");
		super.onCreate(savedInstanceState);
		prepareActivty();
		IAPResult result;
		// A missing bundle and bad extras are handled the same way: report PARAMETER_INVALIDATE
		// and close at once.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (checkingIntentData(bundle)) {
				purchase(transactionId, itemInfo);
			} else {
				result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
				IAP.onPurchase(result, null);
				onBackPressed();
			}
		} else {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			onBackPressed();
		}
	}
	
	
	/**
	 * The web view is created here but not shown; onInitialize adds it once the helper reports
	 * ready, and page script reaches PaymentBridge as window.RAVEN.
	 */
	private void prepareActivty() {
		mHelper = new WvHelper(this);
		mBridge = new PaymentBridge(this);
		mHelperListener = new HelperListener();
		mHelper.init(this, mHelperListener, true);
		mHelper.enableJavascriptInterface(mBridge, "RAVEN");
		LinearLayout layout = new LinearLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		this.setContentView(layout);
	}
	
	private void setPortraitView() {
		OrientationEventListener ol = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {
			}
		};
		ol.enable();
	}
	
	
	
	/**
	 * Defaults come from FetPayUri, then any non-empty value from the item info overrides the
	 * matching URL; null or "" keeps the default.
	 */
	private void setOptionalConfiguration(String initUrl,String baseUrl,String succUrl,String errorUrl,boolean landscape) {
		mBaseUrl = FetPayUri.getUri(FetPayUri.PAY_SELECT.getName());
		mInitUrl = FetPayUri.getUri(FetPayUri.PAY_INIT.getName());
		mSuccUrl = FetPayUri.getUri(FetPayUri.PAY_SUCCESS.getName());
		mErrorUrl = FetPayUri.getUri(FetPayUri.PAY_ERROR.getName());
		IAP.logIAP(TAG, "mLandscape = "+mLandscape);
		mLandscape = landscape;
		if(mLandscape) {
			// The sensor orientation constants need API 9, so older devices keep their default
			// orientation.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		
		if(baseUrl != null && baseUrl.length() > 0) {
			mBaseUrl = baseUrl;
		}
		if(initUrl != null && initUrl.length() > 0) {
			mInitUrl = initUrl;
		}
		if(succUrl != null && succUrl.length() > 0) {
			mSuccUrl = succUrl;
		}
		if(errorUrl != null && errorUrl.length() > 0) {
			mErrorUrl = errorUrl;
		}
		// Only the init, error and success URLs go to the helper; the base URL is the first page
		// loaded in purchase.
		mHelper.setUrl(mInitUrl, mErrorUrl, mSuccUrl);
		
	}
	
	/**
	 * Configuration must be applied before purchaseWithGetData so the helper already holds its
	 * URLs when the first page loads; on unparsable item info it reports invalid parameters and
	 * returns without loading anything.
	 */
	private void purchase(long transactionId, String itemInfo) {
		setPortraitView();
		ItemInfomation.FET fetItemInfo = null;
		try {
			fetItemInfo = (new ItemInfomation()).new FET(itemInfo);
		}catch (JSONException e) {
			IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE );
			IAP.onPurchase(result, null) ;
			return;
		}
		setOptionalConfiguration(fetItemInfo.getInitUrl(),fetItemInfo.getBaseUrl(),fetItemInfo.getSuccUrl(),fetItemInfo.getErrorUrl(),fetItemInfo.isLandscape());
		// For go FET payment
		IAP.logIAP(TAG, "GO token : <hidden>");
		itemId = fetItemInfo.getProductId();
		mToken = fetItemInfo.getAccessToken();
		HashMap<String, String> data = new HashMap<String, String>();
		// For example, a token "abc" is sent to mBaseUrl as the GET parameter token=abc.
		data.put("token", fetItemInfo.getAccessToken());
		mHelper.purchaseWithGetData(mBaseUrl, data);
	}

	/**
	 * Because setOptionalConfiguration requests the sensor variants, the requested value differs
	 * from plain LANDSCAPE or PORTRAIT, so the request is reissued on each resume to hold the
	 * chosen orientation.
	 */
	@Override
	protected void onResume() {
		if((mLandscape)&&(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}else if((!mLandscape)&&(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		super.onResume();
	}

	@Override
	protected void finalize() throws Throwable {
		IAP.logIAP(TAG, "FetIAP finalize");
		super.finalize();
	}

	/**
	 * Back is consumed here and reported as PURCHASE_CANCELD before the Activity closes, so the
	 * caller always hears of a user exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			IAP.logIAP(TAG, "Back Key Event");
			IAPResult result = new IAPResult(IAPResult.IAPResponse.PURCHASE_CANCELD);
			IAP.onPurchase(result, null);
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class HelperListener implements WvHelperListener {
		public HelperListener() {
		}

		/**
		 * Attaching the view only now keeps the screen empty until the helper is ready; it fills
		 * the screen over the empty layout.
		 */
		@Override
		public void onInitialize(WvHelperResponse code, String url) {
			IAP.logIAP(TAG, "Payment init " + code.getResponse() + "|" + code.getMessage());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addContentView(mHelper, params);
		}

		@Override
		public void onPaymentError(WvHelperResponse code, String url) {
			IAP.logIAP(TAG, "Payment Error : " + url + " | " + code.getResponse() + "|" + code.getMessage());
			if (code == WvHelperResponse.PAYMENT_CANCEL) {
				mHelper.dispose();
				IAPResult result = new IAPResult(IAPResult.IAPResponse.PURCHASE_CANCELD);
				IAP.onPurchase(result, null);
				onBackPressed();
			} else {
				IAP.logIAP(TAG, "go shoHTML()");
				mHelper.execJavaScript("window.RAVEN.showHTML", "<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>");
			}

		}

		@Override
		public void onPaymentComplete(WvHelperResponse code, String url) {
			IAP.logIAP(TAG, "Payment Complete " + code.getResponse() + "|" + code.getMessage());
			mHelper.dispose();
			IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
			PurchaseImpl purchase = new PurchaseImpl(getStoreType().getType(), applicationId, transactionId, itemId, mToken, itemInfo, mToken);
			saveTransaction(purchase);
			IAP.onPurchase(result, purchase);
			onBackPressed();
		}

		@Override
		public void onPaymentFinish(WvHelperResponse code, String url) {
			IAP.logIAP(TAG, "Payment Finished : " + url + " | " + code.getResponse() + "|" + code.getMessage());
		}
	}

	private void saveTransaction(Purchase purchase) {
		Context c = this.getApplicationContext();
		DataManager.saveTransaction(c, purchase);
	}

	/**
	 * Exposed to page script; its methods are called on a JavaScript thread rather than the UI
	 * thread.
	 */
	public class PaymentBridge {
		Context mContext;
		/**
		 * Created during onCreate on the main thread, so posted work runs on the UI thread where
		 * views may be touched.
		 */
		private final Handler handler = new Handler();

		PaymentBridge(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showHTML(final String html) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Log.d(TAG, "html content is " + html);
					htmlResponse(html);
				}
			});
		}
	}

	/**
	 * Takes the text between <body> and </body> as the error message if it holds no tags,
	 * URL-decoding it as UTF-8. Example: "<head>..</head><body>Card%20declined</body>" gives "Card
	 * declined". A tag inside the body, a missing marker, or <body> at index 0 keeps the default
	 * MARKET_ERROR message.
	 */
	public void htmlResponse(String html) {
		mHelper.dispose();
		String errorMsg = IAPResult.IAPResponse.MARKET_ERROR.getMessage();
		int front = html.indexOf("<body>");
		int back = html.indexOf("</body>");
		String msg;
		if (front > 0 && back > 0) {
			msg = html.substring(front + "<body>".length(), back);
			if (!msg.contains("<")) {
				try {
					// A decoding failure is swallowed and leaves the default message in place.
					errorMsg = URLDecoder.decode(msg, "utf-8");
				} catch (Exception e) {
				}
			}
		}
		IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), errorMsg);
		IAP.onPurchase(result, null);
		onBackPressed();
	}

	@Override
	public StoreType getStoreType() {
		return StoreType.FET;
	}

	@Override
	public void initialize(Context context, String appId, OnInitializeListener listener) {
		IAPResult result = null;
		if(appId == null) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		} else if(appId.length() == 0) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		} else {
			applicationId = appId;
			result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		}
		listener.onInitialize(result);
	}

	@Override
	public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
		IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		List<Purchase> purchases = DataManager.loadTransactions(context);
		listener.onGetRemainTransactions(result, purchases);
	}

	@Override
	public void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener listener) {
		IAPResult result = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);
		IAP.onPurchase(result, null);
	}

	@Override
	public void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener) {
		IAPResult result = null;
		ItemInfomation info = null;
		try {
			info = new ItemInfomation(itemInfo);
			applicationId = info.getApplicationId();
		} catch(JSONException e) {
			e.printStackTrace();
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			return;
		}
		if(0 == transactionId) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		} else if(applicationId == null || applicationId.length() == 0) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		} else if(itemInfo == null || itemInfo.length() == 0) {
			result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		}
		if(result != null) {
			IAP.onPurchase(result, null);
		} else {
			// Fields set on this instance do not reach the launched Activity, which is a new
			// instance and relies only on these extras.
			Intent intent = new Intent(activity, FetIAP.class);
			intent.putExtra("appid", applicationId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("itemInfo", itemInfo);
			activity.startActivity(intent);
		}
	} 

	@Override
	public void consumeItems(Context context, List<Purchase> consumes, OnConsumeItemsListener listener) {
		DataManager.removeTransactions(context, consumes);
		IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
		listener.onConsumeItems(result);
	}
}
