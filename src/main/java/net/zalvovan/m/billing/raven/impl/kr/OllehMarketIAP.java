/*
 * Runs in-app purchases against the olleh market through KTInAppActivity, and the class is used in
 * two roles. As an IIAP object it validates arguments and starts a new instance of itself as an
 * activity, passing the app id, transaction id and product id as extras. The launched activity
 * checks those extras in onCreate, registers an OllehMarketListener with init and calls the SDK
 * purchase. The listener saves a completed purchase through DataManager, reports results through
 * the static IAP.onPurchase and closes the activity on every callback. getRemainTransactions
 * returns saved purchases until consumeItems removes them.
 */
package net.zalvovan.m.billing.raven.impl.kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.kt.olleh.inapp.KTInAppActivity;
import com.kt.olleh.inapp.OnInAppListener;
import com.kt.olleh.inapp.net.Response;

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
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;

/**
 * OllehMarket IAP Class
 */
public class OllehMarketIAP extends KTInAppActivity implements IIAP {
    private String applicationId;
    private long transactionId;
    private String itemId;

    private OllehMarketListener ollehMarketListener;

    /**
     * Receives the SDK callbacks; every one ends by closing the activity, but only
     * OnResultPurchase and OnError report a result.
     */
    private class OllehMarketListener implements OnInAppListener {
        @Override
        public void OnResultPurchase(String transactionIdOnMarket, String applicationId, String itemId) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
            PurchaseImpl transaction = new PurchaseImpl(getStoreType().getType(), applicationId, transactionId, itemId, transactionIdOnMarket);
            // Saved before reporting, so the purchase stays listed until consumeItems removes it.
            saveTransaction(transaction);
            IAP.onPurchase(result, transaction);

            onBackPressed();
        }

        @Override
        public void OnResultAPI(String api, Response data) {
            onBackPressed();
        }

        @Override
        public void OnError(String errorcode, String error) {
            // The message joins code and text, so "E01" and "fail" give "E01 : fail".
            IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), new StringBuffer().append(errorcode).append(" : ").append(error).toString());
            IAP.onPurchase(result, null);

            onBackPressed();
        }

        @Override
        public void OnResultOLDAPI(String api, String data) {
            onBackPressed();
        }

        @Override
        public void OnResultFileURL(String strBundle, String strURL) {
            onBackPressed();
        }
    }


    /**
     * Intent Data 확인
     */
    private boolean checkingIntentData(Bundle extras) {
        applicationId = extras.getString("appid");
        // getLong returns 0 for an absent extra, so a missing transaction id fails the zero check
        // below.
        transactionId = extras.getLong("transactionId");
        itemId = extras.getString("pid");

        if(applicationId == null || applicationId.length() == 0) {
            IAP.logIAP("KTInAppActivity", "Application Id is empty. Close this Activity.");
            return false;
        }

        if(0L == transactionId) {
            IAP.logIAP("KTInAppActivity", "TransactionId Id is empty. Close this Activity.");
            return false;
        }

        if(itemId == null || itemId.length() == 0) {
            IAP.logIAP("KTInAppActivity", "Product Id is empty. Close this Activity.");
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IAP.logIAP("KTInAppActivity", "OllehMarketIAP onCreate");
        super.onCreate(savedInstanceState);

        // Missing extras and failed checks both report PARAMETER_INVALIDATE and close the activity
        // without contacting the market.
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
     * Registers the listener with init before the SDK purchase call, whose results arrive in
     * OllehMarketListener.
     */
    private void purchase() {
        ollehMarketListener = new OllehMarketListener();
        init(ollehMarketListener);
        purchase(applicationId, itemId);
    }

    @Override
    public StoreType getStoreType() {
        return StoreType.OllehMarket;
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
            result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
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
        }

        if(itemId == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if(itemId.length() == 0) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if(result != null) {
            IAP.onPurchase(result, null);
        } else {
            Intent intent = new Intent(parent, OllehMarketIAP.class);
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

        if(0L == transactionId) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if(itemId == null || itemId.length() == 0) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if(result != null) {
            IAP.onPurchase(result, null);
        } else {
            Intent intent = new Intent(parent, OllehMarketIAP.class);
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

    /**
     * Uses the application context so that saving does not depend on this activity.
     */
    private void saveTransaction(Purchase purchase) {
        Context parent = getApplicationContext();
        DataManager.saveTransaction(parent, purchase);
    }
}
