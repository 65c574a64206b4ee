/*
 * Runs a store purchase through a web page hosted in this Activity, which also serves as the IIAP
 * entry point for the Cayenne store type. The public purchase(Activity, String, long,
 * OnPurchaseListener) checks the item JSON and launches a new instance of this class with appid,
 * transactionId and itemInfo extras. That instance's onCreate builds the WvHelper view, then
 * purchase(long, String) picks URLs and orientation, derives an auth code and encrypted amount,
 * and loads the payment page. HelperListener turns page outcomes into IAPResult values sent
 * through IAP.onPurchase, saves a PurchaseImpl through DataManager on success, and closes the
 * Activity; getRemainTransactions and consumeItems read and remove those saved purchases.
 */
package net.zalvovan.m.billing.raven.impl.tw;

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
import net.zalvovan.m.billing.raven.helper.SimpleCrypto;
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

public class CayenneIAP extends Activity implements IIAP {
    /**
     * Maps short names to endpoint addresses; setOptionalConfiguration takes the Select, Success,
     * Error and Noti entries as defaults that item data may override.
     */
    public static enum CayennePayUri {
        PAY_AUTH("Auth", "http://ctcapi.wasabii.com.tw/PaymentMac.aspx"),
        PAY_VERIFY("Verify", "http://ctcapi.wasabii.com.tw/TransactionSend.aspx"),
        PAY_SELECT("Select", "https://ctc.wasabii.com.tw/PhonePay/Mobile01.aspx"),
        PAY_SUCCESS("Success", "https://ctc.wasabii.com.tw/PhonePay/Mobile04OK.aspx"),
        PAY_ERROR("Error", "https://ctc.wasabii.com.tw/PhonePay/Mobile04Error.aspx"),
        PAY_NOTI("Noti", "http://billing.vendor.example/p/Billing/v1/Service/Notify/cayenne/");

        private String name;
        private String uri;

        private CayennePayUri(String name, String uri) {
            this.name = name;
            this.uri = uri;
        }

        public String getName() {
            return name;
        }

        public String getUri() {
            return uri;
        }

        /**
         * Scans values() in declaration order and returns the first entry whose name matches
         * exactly, so getUri("Select") gives PAY_SELECT's address; an unmatched name returns the
         * literal "UnKnown Error" rather than null.
         */
        static public String getUri(final String name) {
            CayennePayUri[] data = CayennePayUri.values();
            for (int i = 0; i < data.length; ++i) {
                if (data[i].getName().equals(name)) {
                    return data[i].getUri();
                }
            }
            return "UnKnown Error";
        }
    }

    private static final String TAG = "CayenneIAP";

    /**
     * These three are filled from the Intent extras in checkingIntentData on the launched
     * instance, or by initialize and the public JSON purchase on the launching instance; the two
     * instances share them only through the extras.
     */
    private String applicationId;
    private long   transactionId;
    private String itemInfo;

    private WvHelper mHelper;
    private HelperListener mHelperListener;

    private String mBaseUrl;
    private String mSuccUrl;
    private String mErrorUrl;
    private String mNotifyUrl;
    private boolean mLandscape;

    /**
     * Set by getPaymentAuthValue before the page loads and reused later as both a posted field and
     * the first part of the receipt.
     */
    private String mAuthCode;
    /**
     * strMac and itemId are captured from the item data in purchase(long, String) and read back by
     * onPaymentComplete when building the PurchaseImpl.
     */
    private String strMac;
    private String itemId;

    private static final String SECURITYKEY = "CHANGEME";

    /**
     * Bundle.getLong returns 0 when the key is absent, so a missing transactionId is caught by the
     * zero check; a null or empty appid or itemInfo is rejected too.
     */
    private boolean checkingIntentData(Bundle data) {
        applicationId = data.getString("appid");
        transactionId = data.getLong("transactionId");
        itemInfo = data.getString("itemInfo");

        if (null == applicationId || 0 == applicationId.length()) {
            IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
            return false;
        } else if (0 == transactionId) {
            IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
            return false;
        } else if (null == itemInfo || 0 == itemInfo.length()) {
            IAP.logIAP(TAG, "itemInfo is empty. Close this Activity.");
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        IAP.logIAP(TAG, "Cayenne onCreate");
        super.onCreate(bundle);

        prepareActivty();

        IAPResult result = null;

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            if (checkingIntentData(extras)) {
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
     * The root layout starts empty; the helper's own view is attached later, in
     * HelperListener.onInitialize, once the helper reports that it is ready.
     */
    private void prepareActivty() {
        mHelper = new WvHelper(this);
        mHelperListener = new HelperListener();
        mHelper.init(this, mHelperListener, true);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
    }

    private void setPortraitView() {
        OrientationEventListener orientationEventListener = new OrientationEventListener(this){
            @Override
            public void onOrientationChanged(int orientation) {
                
            }
        };
        orientationEventListener.enable();
    }

    /**
     * Each URL starts at its enum default and is replaced only by a non-null, non-empty argument,
     * so an empty baseUrl keeps PAY_SELECT's address while a given succUrl wins; orientation is
     * requested only on API 9 (GINGERBREAD) and later.
     */
    private void setOptionalConfiguration(
        String baseUrl, 
        String succUrl, 
        String errorUrl, 
        String notifyUrl, 
        boolean isLandscape
    ) {
        mBaseUrl = CayennePayUri.getUri(CayennePayUri.PAY_SELECT.getName());
        mSuccUrl = CayennePayUri.getUri(CayennePayUri.PAY_SUCCESS.getName());
        mErrorUrl = CayennePayUri.getUri(CayennePayUri.PAY_ERROR.getName());
        mNotifyUrl = CayennePayUri.getUri(CayennePayUri.PAY_NOTI.getName());

        // Activity working orientation, default is portrait
        IAP.logIAP(TAG, "mLandscape = " + mLandscape);
        mLandscape = isLandscape;
        if (mLandscape) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                );
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation( 
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                );
            }
        }

        // Setting payment url if comes by parameter
        if (baseUrl != null && baseUrl.length() > 0){
            mBaseUrl = baseUrl;
        }

        if (succUrl != null && succUrl.length() > 0){
            mSuccUrl = succUrl;
        }

        if (errorUrl != null && errorUrl.length() > 0){
            mErrorUrl = errorUrl;
        }

        if (notifyUrl != null && notifyUrl.length() > 0){
            mNotifyUrl = notifyUrl;
        }

        // Hands the chosen error and success addresses to the helper, with null as the first
        // argument; the notify address is kept in a field but not passed here.
        mHelper.setUrl(null, mErrorUrl, mSuccUrl);
    }

    /**
     * Runs on the launched instance: parse the item data, configure URLs and orientation, build
     * the encrypted amount and auth code, then post the three form fields to the selection page; a
     * JSON parse failure reports PARAMETER_INVALIDATE and returns before any page loads.
     */
    private void purchase(long transactionId, String itemInfo) {
        this.setPortraitView();

        ItemInfomation.Cayenne cayenne = null;
        try {
            cayenne = new ItemInfomation().new Cayenne(itemInfo);
        } catch (JSONException e) {
              IAPResult result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
              IAP.onPurchase(result, null);

              return;
        }

        setOptionalConfiguration(
            cayenne.getBaseUrl(), 
            cayenne.getSuccUrl(),
            cayenne.getErrorUrl(), 
            cayenne.getNotifyUrl(), 
            cayenne.isLandscape()
        );

        // encryptText yields an empty string on any exception, so the length check below also
        // catches a failed encryption.
        String strCashPoint = encryptText(cayenne.getAmount());

        // The product package name comes from manifest meta-data under this key and must be
        // non-empty for the purchase to go ahead.
        String packageName = net.zalvovan.m.billing.raven.helper.Utility.getMetaData(
            this, 
            "net.zalvovan.m.billing.raven.tw.cayenne.product"
        );

        // Because && short-circuits, getPaymentAuthValue runs only after the cheaper checks pass,
        // and it sets mAuthCode as a side effect, so it has to stay last in this condition.
        if (!( null != packageName && 0 < packageName.length() && 
             0 < strCashPoint.length() && 
             getPaymentAuthValue(applicationId, packageName, transactionId)
           )) {

             IAPResult result = new IAPResult(IAPResponse.EXCEPTION_OCCURE);
             IAP.onPurchase(result, null);

             onBackPressed();
             return;
        }
        

        // The token and auth code are masked as "****" in logs; the amount is logged only in its
        // encrypted form.
        IAP.logIAP(TAG, "GO StrMac : " + (cayenne.getAccessToken() != null ? "****" : null));
        IAP.logIAP(TAG, "GO AuthCode : " + (mAuthCode != null ? "****" : null));
        IAP.logIAP(TAG, "GO CashPoint : " + strCashPoint);
        this.itemId = cayenne.getProductId();
        this.strMac = cayenne.getAccessToken();

        // These keys are the form fields handed to purchaseWithGetData along with the selection
        // page address.
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("StrMac",   this.strMac);
        postData.put("AuthCode", mAuthCode);
        postData.put("CashPoint", strCashPoint);

        mHelper.purchaseWithGetData(mBaseUrl, postData);
    }

    @Override
    protected void onResume() {
        // Activity working orientation, default is portrait
        if (mLandscape) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    );
                }
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    );
                }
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            IAP.logIAP(TAG, "Back Key Event");

            IAPResult result = new IAPResult(IAPResponse.PURCHASE_CANCELD);
            IAP.onPurchase(result, null);

            onBackPressed();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives the helper's callbacks; error and complete each dispose the helper, report once
     * through IAP.onPurchase and close the Activity, while finish only logs.
     */
    private class HelperListener implements WvHelperListener {
        @Override
        public void onInitialize(WvHelperResponse result, String url) {
            IAP.logIAP(TAG, "Payment init " +
                                    result.getResponse() + "|" + result.getMessage());

            // Attaches the helper view full-screen on top of the empty root set in prepareActivty.
            addContentView(mHelper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onPaymentError(WvHelperResponse result, String url) {
            IAP.logIAP(TAG, "Payment Error " +
                                    result.getResponse() + "|" + result.getMessage());
            mHelper.dispose();

            IAPResult iapResult;
            // A cancel from the page maps to PURCHASE_CANCELD; any other error becomes
            // MARKET_ERROR with a message taken from the URL where possible.
            if (result == WvHelperResponse.PAYMENT_CANCEL) {
                iapResult = new IAPResult(IAPResponse.PURCHASE_CANCELD);
            } else {
                String msg = IAPResponse.MARKET_ERROR.getMessage();

                // The text after the first '=' is URL-decoded as the message, so
                // ".../Mobile04Error.aspx?msg=Card%20declined" yields "Card declined"; with no '='
                // or a decode failure, MARKET_ERROR's default message stays.
                int index = url.indexOf("=");
                if (index > 0) {
                    try {
                        msg = URLDecoder.decode(url.substring(index + 1, url.length()), "utf-8");
                    } catch (Exception e) {}
                }

                iapResult = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), msg);
            }

            IAP.onPurchase(iapResult, null);
            onBackPressed();
        }

        @Override
        public void onPaymentComplete(WvHelperResponse result, String url) {
            IAP.logIAP(TAG, "Payment Complete " +
                                    result.getResponse() + "|" + result.getMessage());
            mHelper.dispose();

            IAPResult iapResult = new IAPResult(IAPResponse.RESPONSE_OK);

            // The receipt is "authCode|transactionId|strMac" and the signature is its MD5, so
            // transactionId 1234 gives a receipt containing "|1234|"; the same decimal string also
            // fills the order id slot of the PurchaseImpl.
            String strTransactionId = String.valueOf(transactionId);
            String strReceipt = mAuthCode + "|" + strTransactionId + "|" + strMac;
            String strSignaturs = net.zalvovan.m.billing.raven.helper.Utility.generateMD5Encoding(strReceipt);

            PurchaseImpl purchaseImpl = new PurchaseImpl(
                getStoreType().getType(),
                applicationId,
                transactionId,
                itemId,
                strTransactionId,
                itemInfo,
                strReceipt,
                strSignaturs);

            // Saving before the callback keeps the purchase in DataManager's store, where
            // getRemainTransactions can return it until consumeItems removes it.
            saveTransaction(purchaseImpl);

            IAP.onPurchase(iapResult, purchaseImpl);
            onBackPressed();
        }

        @Override
        public void onPaymentFinish(WvHelperResponse result, String url) {
            IAP.logIAP(TAG, "Payment Finished " +
                                    result.getResponse() + "|" + result.getMessage());
        }
    }

    /**
     * DES-encrypts with SECURITYKEY and returns an empty string instead of throwing, which
     * purchase treats as a failure.
     */
    public String encryptText(String strSource) {
        String strCryptText = "";
        try {
            strCryptText = SimpleCrypto.DESEncrypt(SECURITYKEY, strSource);
        } catch (Exception e) {}

        return strCryptText;
    }

    private boolean getPaymentAuthValue(
        String applicationId,
        String packageName,
        long transactionId
    ) {
        // Concatenates with no separators, so applicationId "app1", package "pkg" and transaction
        // 42 hash the string "app1pkg42"; the MD5 result is stored in mAuthCode for later use.
        String text = applicationId + packageName + Long.toString(transactionId);
        mAuthCode = net.zalvovan.m.billing.raven.helper.Utility.generateMD5Encoding(text);

        if (null == mAuthCode || 0 == mAuthCode.length()) {
            IAP.logIAP(TAG, "Auth code is empty. Close this Activity.");

            return false;
        }

        IAP.logIAP(TAG, "Auth value : ****");

        return true;
    }

    /**
     * Uses the application context so the saved data is not tied to this Activity, which closes
     * right after saving.
     */
    private void saveTransaction(Purchase purchase) {
        Context context = this.getApplicationContext();
        DataManager.saveTransaction(context, purchase);
    }

    @Override
    public StoreType getStoreType() {
        return StoreType.Cayenne;
    }

    @Override
    public void initialize(
        Context context,
        String applicationId,
        OnInitializeListener listener
    ) {
        // do/while(false) lets each failed check break out to the single listener call; a null or
        // empty id gives PARAMETER_INVALIDATE, otherwise the id is stored on this instance and
        // RESPONSE_OK is sent.
        IAPResult result = null;

        do {
            if (null == applicationId) {
                result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
                break;
            }

            if (0 == applicationId.length()) {
              result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
              break;
            }

            this.applicationId = applicationId;
            result = new IAPResult(IAPResponse.RESPONSE_OK);
        } while (false);

        listener.onInitialize(result);
    }

    @Override
    public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {
        // Always reports RESPONSE_OK together with whatever list DataManager loads.
        IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
        List<Purchase> list = DataManager.loadTransactions(context);
        listener.onGetRemainTransactions(result, list);
    }

    @Override
    public void purchase(
        Activity activity,
        long transactionId,
        String itemId,
        OnPurchaseListener listener
    ) {
        // This item-id overload is not supported here: it reports NO_SUPPORTED_API through
        // IAP.onPurchase and starts nothing.
        IAPResult result = new IAPResult(IAPResponse.NO_SUPPORTED_API);
        IAP.onPurchase(result, null);
    }

    @Override
    public void purchase(
        Activity activity,
        String json,
        long transactionId,
        OnPurchaseListener listener
    ) {
        // The applicationId parsed from the JSON replaces any value set by initialize; parse
        // errors report at once, and any later failed check leaves result non-null so the report
        // below fires and no Activity starts.
        IAPResult result = null;

        do {
            ItemInfomation info = null;
            try {
                info = new ItemInfomation(json);
                applicationId = info.getApplicationId();
            } catch (JSONException e) {
                e.printStackTrace();
                result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
                IAP.onPurchase(result, null);

                return;
            }

            if (0 == transactionId) {
                result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
                break;
            }

            if (null == applicationId) {
                result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
                break;
            }

            if (0 == applicationId.length()) {
                result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
                break;
            }

            if (null == json) {
                result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
                break;
            }

            if (0 == json.length()) {
              result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
              break;
            }
        } while (false);

        if (null != result) {
            IAP.onPurchase(result, null);
            return;
        }

        // The new instance gets everything it needs through these extras, which checkingIntentData
        // re-validates in onCreate.
        final Intent intent = new Intent(activity, CayenneIAP.class);
        intent.putExtra("appid", applicationId);
        intent.putExtra("transactionId", transactionId);
        intent.putExtra("itemInfo", json);
        activity.startActivity(intent);
    }

    @Override
    public void consumeItems(
        Context context,
        List<Purchase> list,
        OnConsumeItemsListener listener
    ) {
        // Removes the given purchases from storage first and then always reports RESPONSE_OK to
        // the listener.
        DataManager.removeTransactions(context, list);

        IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);

        listener.onConsumeItems(result);
    }
}
