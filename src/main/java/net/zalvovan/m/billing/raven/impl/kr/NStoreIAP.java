/*
 * Runs in-app purchases against the NStore app store through its NIAPActivity base, and the class
 * is used in two roles. As an IIAP object it validates arguments and checks that the store app is
 * installed and current. It then starts a new instance of itself as an activity, passing the app
 * id, transaction id and product id as extras, and reports results through the static
 * IAP.onPurchase. The launched activity reads those extras in onCreate, initializes the store SDK,
 * looks up the product's price and requests payment. On completion it saves the purchase through
 * DataManager before reporting it, and getRemainTransactions returns saved purchases until
 * consumeItems removes them.
 */
package net.zalvovan.m.billing.raven.impl.kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstorePackageChecker;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.model.ItemInfomation;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NStore IAP Class
 */
public class NStoreIAP extends NIAPActivity implements IIAP {
    private static final String TAG = "NStore";

    /**
     * On the IIAP instance this is set by initialize and copied into the launch intent; on the
     * launched activity it is read back from the "appid" extra.
     */
    private String applicationId;
    /**
     * The caller's transaction id; the value 0 is treated as missing by every check in this class.
     */
    private long transactionId;
    private String itemId;

    /**
     * Taken from the product-info response and passed to requestPayment; on a fresh activity it
     * stays 0 if no valid entry matches itemId.
     */
    private int sellPrice;
    /**
     * Read from metadata in purchase() and handed, together with the app id, to the SDK's
     * two-argument initialize.
     */
    private String iapKey;

    /**
     * Copies the three launch extras into fields and accepts them only if the app id and product
     * id are non-empty and the transaction id is non-zero. getLong returns 0 when the extra is
     * absent, so a missing transaction id fails here too.
     */
    private boolean checkingIntentData(Bundle extras) {
        applicationId = extras.getString("appid");
        transactionId = extras.getLong("transactionId");
        itemId = extras.getString("pid");

        if(applicationId == null || applicationId.length() == 0) {
            IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
            return false;
        }

        if(0L == transactionId) {
            IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
            return false;
        }

        if(itemId == null || itemId.length() == 0) {
            IAP.logIAP(TAG, "Product Id is empty. Close this Activity.");
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IAP.logIAP(TAG, "NStoreIAP onCreate");
        super.onCreate(savedInstanceState);

        // A missing extras bundle and a failed check both report PARAMETER_INVALIDATE and close
        // the activity without contacting the store.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(checkingIntentData(extras)) {
                purchase();
            } else {
                IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                IAP.onPurchase(result, null);
                onBackPressed();
            }
        } else {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase(result, null);
            onBackPressed();
        }
    }

    /**
     * Starts the SDK flow: it initializes with the app id and key, then asks for info on the
     * single product; the reply arrives in onReceivedProductInfos.
     */
    private void purchase() {
        iapKey = Utility.getMetaData(this, "net.zalvovan.m.billing.raven.kr.nstore.iapkey");
        initialize(applicationId, iapKey);
        ArrayList<String> products = new ArrayList<String>();
        products.add(itemId);
        requestProductInfos(products);
    }

    @Override
    public void onReceivedProductInfos(NIAPResult niapResult) {
        try {
            // Scans the "valid" array for the entry whose productCode equals itemId and keeps its
            // sellPrice; a parse error is only printed.
            JSONObject result = new JSONObject(niapResult.getResult());
            JSONArray jsonArray = result.getJSONArray("valid");
            int length = jsonArray.length();
            for(int i=0; i<length; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String productCode = jsonObj.getString("productCode");
                if(productCode.equals(itemId)) {
                    sellPrice = jsonObj.getInt("sellPrice");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Payment is requested even when the lookup failed, using whatever sellPrice holds; the
        // transaction id is sent as its decimal string, so 1234 becomes "1234".
        requestPayment(itemId, sellPrice, transactionId+"");
    }

    @Override
    public void onReceivedPaymentSeq(NIAPResult niapResult) {
    }

    @Override
    public void onReceivedReceipt(NIAPResult niapResult) {
        // 영수증 얻었을때
        onBackPressed();
    }

    @Override
    public void onReceivedLicenses(NIAPResult niapResult) {
        // 라이센스 얻었을때
        onBackPressed();
    }

    /**
     * Saves through the application context so the stored record does not depend on this activity.
     */
    private void saveTransaction(Purchase purchase) {
        Context parent = getApplicationContext();
        DataManager.saveTransaction(parent, purchase);
    }

    @Override
    public void onPaymentCompleted(NIAPResult niapResult) {
        try {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);

            // The signature comes from the extra-value JSON, while the product code and the market
            // transaction id (paymentSeq) come from the "receipt" object; the full result string
            // is stored with them.
            JSONObject extraValue = new JSONObject(niapResult.getExtraValue());
            String sign = extraValue.getString("signature");

            JSONObject transactionInfo = new JSONObject(niapResult.getResult());
            transactionInfo = transactionInfo.getJSONObject("receipt");
            String productCode = transactionInfo.getString("productCode");
            String transactionIdOnMarket = transactionInfo.getString("paymentSeq");

            PurchaseImpl transaction = new PurchaseImpl(
                    getStoreType().getType(),
                    applicationId,
                    transactionId,
                    productCode,
                    transactionIdOnMarket,
                    niapResult.getResult(),
                    sign);

            // Saved before reporting, so the purchase stays in getRemainTransactions until
            // consumeItems removes it.
            saveTransaction(transaction);

            IAP.onPurchase(result, transaction);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        onBackPressed();
    }

    @Override
    public void onPaymentCanceled(NIAPResult niapResult) {
        IAPResult result = new IAPResult(IAPResult.IAPResponse.PURCHASE_CANCELD);
        IAP.onPurchase(result, null);

        onBackPressed();
    }

    @Override
    public void onError(NIAPResult niapResult) {
        // The raw SDK result string becomes the message of a MARKET_ERROR result.
        IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), niapResult.getResult());
        IAP.onPurchase(result, null);

        onBackPressed();
    }

    @Override
    public StoreType getStoreType() {
        return StoreType.NStore;
    }

    @Override
    public void initialize(Context parent, String applicationId, OnInitializeListener listener) {
        IAPResult result = null;
        if(applicationId == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if(applicationId.length() == 0) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else {
            this.applicationId = applicationId;

            boolean installed = AppstorePackageChecker.isAppStoreInstalled(parent);
            boolean needsUpdate = AppstorePackageChecker.needAppstoreUpdate(parent);

            if(!installed) {
                result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "AppStore Not Installed");
            } else if(needsUpdate) {
                result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "Need Appstore Update");
            } else {
                result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
            }
        }

        listener.onInitialize(result);
    }

    @Override
    public void getRemainTransactions(Context parent, OnGetRemainTransactionsListener listener) {
        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        List<Purchase> remainList = DataManager.loadTransactions(parent);
        listener.onGetRemainTransactions(result, remainList);
    }

    @Override
    public void purchase(Activity parent, long transactionId, String itemId, OnPurchaseListener listener) {
        IAPResult result = null;
        if(0L == transactionId) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if(itemId == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if(itemId.length() == 0) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else {
            boolean installed = AppstorePackageChecker.isAppStoreInstalled(parent);
            boolean needsUpdate = AppstorePackageChecker.needAppstoreUpdate(parent);

            if(!installed) {
                result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "AppStore Not Installed");
            } else if(needsUpdate) {
                result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "Need Appstore Update");
            }
        }

        if(result != null) {
            IAP.onPurchase(result, null);
        } else {
            Intent intent = new Intent(parent, NStoreIAP.class);
            intent.putExtra("appid", applicationId);
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("pid", itemId);
            parent.startActivity(intent);
        }
    }

    @Override
    public void purchase(Activity parent, String infomation, long transactionId, OnPurchaseListener listener) {
        IAPResult result = null;
        ItemInfomation itemInfomation = null;

        try {
            itemInfomation = new ItemInfomation(infomation);
        } catch(JSONException e) {
            e.printStackTrace();
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase(result, null);
            return;
        }

        if(applicationId == null || applicationId.length() <= 0) {
            applicationId = itemInfomation.getApplicationId();
        }

        String itemId = itemInfomation.getProductId();

        // This result can still be replaced below: if the store app is installed and current it
        // stays PARAMETER_INVALIDATE, but a store problem overwrites it with INITIALIZE_FAIL.
        if(0L == transactionId) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if(applicationId == null || applicationId.length() <= 0) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if(itemId == null || itemId.length() == 0) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else {
            boolean installed = AppstorePackageChecker.isAppStoreInstalled(parent);
            boolean needsUpdate = AppstorePackageChecker.needAppstoreUpdate(parent);

            if(!installed) {
                result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "AppStore Not Installed");
            } else if(needsUpdate) {
                result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "Need Appstore Update");
            }
        }

        if(result != null) {
            IAP.onPurchase(result, null);
        } else {
            Intent intent = new Intent(parent, NStoreIAP.class);
            intent.putExtra("appid", applicationId);
            intent.putExtra("transactionId", transactionId);
            intent.putExtra("pid", itemId);
            parent.startActivity(intent);
        }
    }

    @Override
    public void consumeItems(Context parent, List<Purchase> consumeItems, OnConsumeItemsListener listener) {
        DataManager.removeTransactions(parent, consumeItems);
        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        listener.onConsumeItems(result);
    }
}
