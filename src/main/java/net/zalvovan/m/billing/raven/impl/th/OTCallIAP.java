/*
 * Runs a web payment page inside an Activity and also serves as the IIAP entry point that launches
 * it. The public purchase call checks its input and starts this activity with appid, transactionId
 * and itemInfo extras. onCreate builds the web view and validates those extras, then the private
 * purchase sets URLs and orientation and loads the payment page with the order fields. Outcomes
 * come back through HelperListener callbacks or the page's JavaScript bridge and are reported
 * through IAP.onPurchase before the activity closes. Successful purchases are stored with
 * DataManager, listed by getRemainTransactions and deleted by consumeItems.
 */
package net.zalvovan.m.billing.raven.impl.th;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.ViewGroup;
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
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;
import org.json.JSONObject;

public class OTCallIAP extends Activity implements IIAP {

    private static final String TAG = "OTCallIAP";

    private HelperListener mHelperListener;
    private WvHelper mHelper;
    private PaymentBridge mBridge;

    private String applicationId;
    private long transactionId;
    private String itemInfo;
    private String itemId;
    private String mBaseUrl;
    private String mSuccUrl;
    private String mErrorUrl;
    private String mNotifyUrl;

    private boolean mLandscape = false;

    public enum OTCallPayUri {

        PAY_SELECT("Select", "/Payment/12Call/Main.aspx"),
        PAY_SUCCESS("Success", "/Payment/Success.aspx"),
        PAY_ERROR("Error", null);
        private String name;
        private String uri;

        private OTCallPayUri(String name, String uri) {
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
         * Prefixes the matching path with the host chosen by IAP.getDebuggable; an unknown name
         * yields the text UnKnown Error instead of a URL, so the result is never null.
         */
        public static String getUri(final String name) {
            String base = "http://pay.example";
            if (IAP.getDebuggable()) {
                base = "http://alpha-pay.example";
            }

            for (OTCallPayUri value : OTCallPayUri.values()) {
                if (value.getName().equals(name)) {
                    return base + value.getUri();
                }
            }
            return "UnKnown Error";
        }
    }

    /**
     * Receives the web view helper's callbacks; the error and complete callbacks each dispose the
     * helper, report one IAPResult through IAP.onPurchase and then close the activity.
     */
    private class HelperListener implements WvHelperListener {

        /**
         * Adds the payment web view once it is initialized.
         */
        public void onInitialize(WvHelperResponse helperResponse, String url) {
            IAP.logIAP(TAG, "Payment init " + helperResponse.getResponse() + "|" + helperResponse.getMessage());

            // The content view set in prepareActivty is an empty layout, so the payment page
            // becomes visible only once this callback adds the helper view.
            addContentView(OTCallIAP.this.mHelper,
                    new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.FILL_PARENT));
        }

        /**
         * Reports the error and closes the view.
         */
        public void onPaymentError(WvHelperResponse helperResponse, String url) {
            IAP.logIAP(TAG, "Payment Error " + helperResponse.getResponse() + "|" + helperResponse.getMessage());
            mHelper.dispose();

            IAPResult result;
            // A user cancel maps to PURCHASE_CANCELD; every other helper error is reported as
            // MARKET_ERROR.
            if (helperResponse == WvHelperResponse.PAYMENT_CANCEL) {
                result = new IAPResult(IAPResponse.PURCHASE_CANCELD);
            } else {
                result = new IAPResult(IAPResponse.MARKET_ERROR);
            }

            IAP.onPurchase(result, null);
            OTCallIAP.this.onBackPressed();
        }

        /**
         * Parses the result from the success url, saves the purchase and closes the view.
         */
        public void onPaymentComplete(WvHelperResponse helperResponse, String url) {
            IAP.logIAP(TAG, "Payment Complete " + helperResponse.getResponse() + "|" + helperResponse.getMessage());
            mHelper.dispose();

            // Takes everything after the first '=': a URL ending in ?r=abc gives abc. With no '='
            // at all, indexOf returns -1, so the whole URL is used.
            String respData = url.substring(url.indexOf('=') + 1, url.length());
            IAP.logIAP(TAG, "Payment encoding : " + respData);

            String decoded = "";
            try {
                decoded = URLDecoder.decode(respData, "utf-8");
            } catch (Exception e) {
                IAPResult result = new IAPResult(IAPResponse.EXCEPTION_OCCURE);

                IAP.onPurchase(result, null);
                OTCallIAP.this.onBackPressed();
                return;
            }

            try {
                String pid = null;
                long tid = 0;
                JSONObject obj = new JSONObject(decoded);

                // optString returns an empty string for a missing key, and Long.parseLong then
                // throws; the outer catch reports that as EXCEPTION_OCCURE.
                tid = Long.parseLong(obj.optString("transactionId"));
                pid = obj.optString("productId");

                // Accepts the result only if its transaction id equals the one this activity was
                // started with and its product id matches ignoring case; otherwise nothing is
                // saved and MARKET_ERROR is reported.
                if (OTCallIAP.this.transactionId != tid || !OTCallIAP.this.itemId.equalsIgnoreCase(pid)) {
                    IAPResult result = new IAPResult(IAPResponse.MARKET_ERROR);

                    IAP.onPurchase(result, null);
                    OTCallIAP.this.onBackPressed();
                    return;
                }

                // Rebuilds the item details from the original itemInfo JSON and overwrites the
                // amount with the one returned by the page, so the stored record carries that
                // amount.
                ItemInfomation.OTCall info = new ItemInfomation().new OTCall(OTCallIAP.this.itemInfo);
                info.setAmount(obj.optString("amount"));

                PurchaseImpl marketPurchase = new PurchaseImpl(
                        OTCallIAP.this.getStoreType().getType(),
                        OTCallIAP.this.applicationId,
                        OTCallIAP.this.transactionId,
                        OTCallIAP.this.itemId,
                        obj.optString("transactionIdOnMarket"),
                        info.toJSONString(),
                        "");

                IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);

                // Saving comes before the success callback, so the purchase is already in
                // DataManager when callers react; it stays listed by getRemainTransactions until
                // consumeItems removes it.
                OTCallIAP.this.saveTransaction(marketPurchase);

                IAP.onPurchase(result, marketPurchase);
                OTCallIAP.this.onBackPressed();
            } catch (Exception e) {
                IAPResult result = new IAPResult(IAPResponse.EXCEPTION_OCCURE);

                IAP.onPurchase(result, null);
                OTCallIAP.this.onBackPressed();
            }
        }

        /**
         * Logs that the payment process has finished.
         */
        public void onPaymentFinish(WvHelperResponse helperResponse, String url) {
            IAP.logIAP(TAG, "Payment Finished " + helperResponse.getResponse() + "|" + helperResponse.getMessage());
        }
    }

    /**
     * Exposed to the page's JavaScript under the name RAVEN. WebView calls such methods on a
     * background thread, so the work is posted to a Handler created on the main thread during
     * onCreate.
     */
    public class PaymentBridge {

        @SuppressWarnings("unused")
        private Context mContext;
        private final Handler handler;

        PaymentBridge(Context c) {
            handler = new Handler();
            mContext = c;
        }

        @JavascriptInterface
        public void closePaymentBrowser(final String errcode, final String errorMsg) {
            handler.post(new Runnable() {
                public void run() {
                    IAP.logIAP(TAG, "closePaymentBrowser : " + errcode + " | " + errorMsg);
                    
                    IAPResult result;
                    try {
                    	// errcode must be a decimal integer; a value such as abc falls back to
                    	// MARKET_ERROR instead of passing the page's code and message on.
                    	result = new IAPResult(Integer.parseInt(errcode), errorMsg);
                    } catch (NumberFormatException e) {
                    	e.printStackTrace();
                    	result = new IAPResult(IAPResponse.MARKET_ERROR);
                    }
                    
                    IAP.onPurchase(result, null);
                    OTCallIAP.this.finish();
                }
            });
        }
    }

    /**
     * Builds the helper, bridge and listener and registers the bridge before any page loads. It
     * must run before setOptionalConfiguration, which calls mHelper.setUrl; the helper view itself
     * is added later by onInitialize.
     */
    private void prepareActivty() {
        mHelper = new WvHelper(this);
        mBridge = new PaymentBridge(this);
        mHelperListener = new HelperListener();

        mHelper.init(this, mHelperListener, false);

        this.mHelper.enableJavascriptInterface(mBridge, "RAVEN");

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        setContentView(linearLayout);
    }

    private void setPortraitView() {
        // The listener's callback does nothing; the actual orientation is requested in
        // setOptionalConfiguration and onResume.
        OrientationEventListener mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
            }
        };
        mOrientationListener.enable();
    }

    private void setOptionalConfiguration(String baseUrl, String succUrl, String errorUrl, String notifyUrl,
            boolean landscape) {
        // Starts from the enum defaults and lets any non-null, non-empty argument override them;
        // for example, an empty succUrl keeps the default success page.
        mBaseUrl = OTCallPayUri.getUri(OTCallPayUri.PAY_SELECT.getName());
        mSuccUrl = OTCallPayUri.getUri(OTCallPayUri.PAY_SUCCESS.getName());
        mErrorUrl = OTCallPayUri.getUri(OTCallPayUri.PAY_ERROR.getName());

        IAP.logIAP(TAG, "mLandscape = " + mLandscape);
        mLandscape = landscape;

        if (mLandscape) {
            // The sensor orientation constants exist from API 9, so older releases request no
            // orientation here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        if ((baseUrl != null) && (baseUrl.length() > 0)) {
            this.mBaseUrl = baseUrl;
        }

        if ((succUrl != null) && (succUrl.length() > 0)) {
            this.mSuccUrl = succUrl;
        }

        if ((errorUrl != null) && (errorUrl.length() > 0)) {
            this.mErrorUrl = errorUrl;
        }

        if ((notifyUrl != null) && (notifyUrl.length() > 0)) {
            this.mNotifyUrl = notifyUrl;
        }

        // The error and success URLs go to the helper, with null as its first argument; mBaseUrl
        // is the page that purchase later opens.
        this.mHelper.setUrl(null, this.mErrorUrl, this.mSuccUrl);
    }

    /**
     * Called from onCreate after the extras are checked, so applicationId, transactionId and
     * itemInfo are already set from the intent.
     */
    private void purchase(long transactionId, String itemInfo) {
        this.setPortraitView();

        ItemInfomation.OTCall info = null;
        try {
            info = new ItemInfomation().new OTCall(itemInfo);
        } catch (JSONException e) {
            IAPResult result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase(result, null);
            return;
        }
        // itemId is kept so that onPaymentComplete can compare it with the product id the page
        // returns.
        this.itemId = info.getProductId();

        this.setOptionalConfiguration(
                info.getBaseUrl(),
                info.getSuccUrl(),
                info.getErrorUrl(),
                null,
                info.isLandscape());

        // A missing or empty product id aborts with EXCEPTION_OCCURE. Otherwise the order is sent
        // as five named fields; for example, transactionId 1001 becomes CP_ORDER_NO 1001 and
        // applicationId becomes CP_CD.
        if ((this.itemId != null) && (this.itemId.length() > 0)) {
            IAP.logIAP(TAG, "GO CP_ORDER_NO : " + transactionId);
            IAP.logIAP(TAG, "GO USER_NO : " + info.getUserNo());
            IAP.logIAP(TAG, "GO CP_CD : " + this.applicationId);
            IAP.logIAP(TAG, "GO PG_PAY_METHOD_CD : " + info.getMethod());
            IAP.logIAP(TAG, "GO ITEM_NO : " + info.getProductId());

            HashMap<String, String> postData = new HashMap<String, String>();
            postData.put("CP_ORDER_NO", Long.toString(transactionId));
            postData.put("USER_NO", info.getUserNo());
            postData.put("CP_CD", this.applicationId);
            postData.put("PG_PAY_METHOD_CD", info.getMethod());
            postData.put("ITEM_NO", info.getProductId());

            this.mHelper.purchaseWithGetData(this.mBaseUrl, postData);

        } else {
            IAPResult result = new IAPResult(IAPResponse.EXCEPTION_OCCURE);

            IAP.onPurchase(result, null);
            OTCallIAP.this.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        IAP.logIAP(TAG, "OTCall onCreate");
        super.onCreate(bundle);

        // The web view is prepared before the extras are checked; a missing bundle or any failed
        // check reports PARAMETER_INVALIDATE and closes without loading a page.
        prepareActivty();

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (this.checkingIntentData(extra)) {
                this.purchase(this.transactionId, this.itemInfo);
            } else {
                IAPResult result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);

                IAP.onPurchase(result, null);
                this.onBackPressed();
            }
        } else {
            IAPResult result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);

            IAP.onPurchase(result, null);
            this.onBackPressed();
        }
    }

    /**
     * Restores the requested orientation (landscape or portrait) on resume.
     */
    @Override
    protected void onResume() {

        // Compares against the plain LANDSCAPE and PORTRAIT constants, so after a sensor variant
        // has been requested the test still holds, and the sensor orientation is requested again
        // on each resume.
        if (mLandscape && (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else if (!mLandscape && (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        super.onResume();
    }

    @Override
    protected void finalize() throws Throwable {
        IAP.logIAP(TAG, "OTCallIAP finalize");
        super.finalize();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back reports a cancellation before closing, and returning true consumes the event; other
        // keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                IAP.logIAP(TAG, "Back Key Event");

                IAPResult result = new IAPResult(IAPResponse.PURCHASE_CANCELD);
                IAP.onPurchase(result, null);
                OTCallIAP.this.onBackPressed();
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Reads the intent extras and checks that they are all present.
     */
    private boolean checkingIntentData(Bundle extra) {
        this.applicationId = extra.getString("appid");
        // getLong returns 0 for a missing key, so the zero check below also catches an absent
        // transactionId; 0 is never accepted as an id.
        this.transactionId = extra.getLong("transactionId");
        this.itemInfo = extra.getString("itemInfo");

        if ((this.applicationId == null) || (this.applicationId.length() == 0)) {
            IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
            return false;
        }

        if (0 == this.transactionId) {
            IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
            return false;
        }

        if ((this.itemInfo == null) || (this.itemInfo.length() == 0)) {
            IAP.logIAP(TAG, "itemInfo is empty. Close this Activity.");
            return false;
        }

        return true;
    }

    private void saveTransaction(Purchase purchase) {
        Context context = this.getApplicationContext();
        DataManager.saveTransaction(context, purchase);
    }

	@Override
	public StoreType getStoreType() {
		// Used in onPaymentComplete as the store type written into each saved purchase.
		return StoreType.OneTwoCall;
	}

	@Override
	public void initialize(Context context, String applicationId, OnInitializeListener listener) {
		// The listener is called synchronously: with PARAMETER_INVALIDATE for a null or empty id,
		// otherwise with RESPONSE_OK. The id stored here belongs to this object; the activity
		// started by purchase is a separate instance that reads its id from the appid extra.
		final IAPResult result;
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
		// Always reports RESPONSE_OK together with whatever list DataManager loads for this
		// context.
		IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
		List<Purchase> list = DataManager.loadTransactions(context);
		listener.onGetRemainTransactions(result, list);
	}

	@Override
	public void purchase(Activity activity, long transactionId, String itemId, OnPurchaseListener listener) {
		// Purchasing by item id alone is not offered; the caller receives NO_SUPPORTED_API through
		// IAP.onPurchase.
		IAPResult result = new IAPResult(IAPResponse.NO_SUPPORTED_API);
		IAP.onPurchase(result, null);
	}

	@Override
	public void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener) {
		// applicationId is taken from the itemInfo JSON; unparsable JSON reports
		// PARAMETER_INVALIDATE immediately.
		IAPResult result = null;
        ItemInfomation info;
        
        try {
			info = new ItemInfomation(itemInfo);
			this.applicationId = info.getApplicationId();
		} catch (JSONException e) {
			e.printStackTrace();
			
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			return;
		}

        // The checks run in order (transaction id, application id, itemInfo), and the first
        // failure sets result; a null result means all of them passed.
        if (0 == transactionId) {
            result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
	    } else if ((this.applicationId == null) || (this.applicationId.length() == 0)) {
        	result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
	    } else if ((itemInfo == null) || (itemInfo.length() == 0)) {
	    	result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
	    }
        
        if (result != null) {
            IAP.onPurchase(result, null);
        } else {
	        // The extra keys must match those read by checkingIntentData in the new activity.
	        Intent intent = new Intent(activity, OTCallIAP.class);
	        intent.putExtra("appid", applicationId);
	        intent.putExtra("transactionId", transactionId);
	        intent.putExtra("itemInfo", itemInfo);
	        activity.startActivity(intent);
        }
	}

	@Override
	public void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener listener) {
		// Deletes the given purchases from DataManager's store, then reports RESPONSE_OK to the
		// listener.
		DataManager.removeTransactions(context, purchases);
		IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
		listener.onConsumeItems(result);
	}
}
