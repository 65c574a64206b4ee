/*
 * NMPayIAP serves as both the NMPay billing implementation that callers use and the Activity that
 * runs one payment. A caller's instance handles purchase(Activity, itemInfo, transactionId,
 * listener) by packing the app id, transaction id and item JSON into an Intent and starting a new
 * NMPayIAP. That new instance validates the extras in onCreate, initializes with the app id, and
 * immediately requests payment from a ProtocolInformation built out of itemInfo. The outcome comes
 * back through NMPayPurchaseListener and is reported through the static IAP.onPurchase. Successful
 * purchases are persisted through DataManager until consumeItems removes them.
 */
package net.zalvovan.m.billing.raven.impl.kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import net.zalvovan.m.billing.neptune.impl.NMIAPActivity;
import net.zalvovan.m.billing.neptune.listener.OnNMIAPListener;
import net.zalvovan.m.billing.neptune.protocol.ProtocolInformation;
import net.zalvovan.m.billing.neptune.refer.NMIAPPurchase;
import net.zalvovan.m.billing.neptune.refer.NMIAPResult;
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

/**
 * NMPay 용 IAP 구현을 위해 NMIAPActivity 를 구현 .
 */

public class NMPayIAP extends NMIAPActivity implements IIAP {

    private static final String TAG = "NMPayIAP";

    /**
     * Set by initialize, by purchase when still empty (taken from itemInfo), or from the "appid"
     * extra; also passed to initializeIAP and isFlashbackTransaction.
     */
    private String applicationId;
    /**
     * transactionId and itemInfo are filled only in the activity instance, from intent extras;
     * transactionId is sent in the protocol and recorded in the saved purchase.
     */
    private long transactionId;
    private String itemInfo;
    private NMPayPurchaseListener mNMPayPurchaseListener;

    /**
     * Copies all three extras into the fields before checking, so the fields are overwritten even
     * when false is returned; a missing "transactionId" becomes 0. Returns false for a null or
     * empty app id or itemInfo.
     */
    private boolean checkingIntentData(Bundle extra) {

        applicationId = extra.getString("appid");
        transactionId = extra.getLong("transactionId");
        itemInfo = extra.getString("itemInfo");

        if (applicationId == null || applicationId.length() == 0) {

            IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
            return false;

        } else if (itemInfo == null || itemInfo.length() == 0) {

            IAP.logIAP(TAG, "itemInfo is empty. Close this Activity.");
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        IAP.logIAP(TAG, "NMPayIAP onCreate");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        // Both failure paths report PARAMETER_INVALIDATE with a null purchase and close the
        // activity.
        if (extra != null) {
            if (checkingIntentData(extra)) {
                purchase(itemInfo);
            } else {
                // 파라미터 오류.
                IAPResult nmresult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                IAP.onPurchase(nmresult, null);
                finish();
            }
        } else {
            IAPResult nmresult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase(nmresult, null);
            finish();
        }
    }

    /**
     * The itemInfo parameter is the field that checkingIntentData has just filled.
     */
    private void purchase(String itemInfo) {
        mNMPayPurchaseListener = new NMPayPurchaseListener();

        // Unlike the MS flow, initialization takes the app id and has no callback; the payment
        // request follows right after it.
        initializeIAP(applicationId, IAP.getDebuggable());

        try {
            // Parses the NMPay view of the item JSON; a parse error skips the request and reports
            // PARAMETER_INVALIDATE.
            ItemInfomation.NMPay item = new ItemInfomation().new NMPay(itemInfo);

            // -- ProtocolInformation : IAP를 진행하기 위해 사용되는 각 항목의 정보를 저장.
            // protocol - setLocale : 사용자의 Locale 정보 설정 .
            // protocol - setProductId  : 상품 아이디를 설정한다.
            // protocol - setTransactionId  : 트랜젝션 아이디를 설정한다.
            // protocol - setAccountSeq  : 계정 시퀀스 .
            // protocol - setChannelSiteCd  : 채널사이트 코드 .
            // protocol - setChannelSiteId  : 채널 사이트 ID .
            // protocol - setLandscape  : 액티비티의 화면이 가로 모드 인지 아닌지 설정 .
            // protocol - setFlashback  : Flashback 기능 사용 여부 설정.

            ProtocolInformation protocol = new ProtocolInformation(); // 프로토콜 정보

            protocol.setLocale(item.getLocale());
            protocol.setProductId(item.getProductId());
            // The transaction id comes from the intent extra, not from the JSON.
            protocol.setTransactionId(transactionId);
            protocol.setAccountSeq(item.getAccountSeq());
            protocol.setChannelSiteCd(item.getChannelSiteCode());
            protocol.setChannelSiteId(item.getChannelSiteId());
            protocol.setLandscape(item.isLandscape());
            protocol.setFlashback(item.isFlashback());
            // The listener given here receives the outcome in NMPayPurchaseListener.onPurchase.
            purchase(transactionId, protocol, mNMPayPurchaseListener); // 결제요청 .
        } catch (JSONException e) {
            IAPResult nmresult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase(nmresult, null);
        }
    }

    @Override
    public StoreType getStoreType() {
        return StoreType.NMPay;
    }

    @Override
    public void initialize(Context context, String applicationId, OnInitializeListener listener) {

        IAPResult result = null;

        // Null and empty ids both yield PARAMETER_INVALIDATE without storing anything; the
        // listener is called exactly once in every branch.
        if (applicationId == null) {

            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

        } else if (applicationId.length() == 0) {

            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);

        } else {

            this.applicationId = applicationId;

            // Returns PAYMENT_CONTINUE instead of RESPONSE_OK when isFlashbackTransaction reports
            // true for this context and app id.
            if (isFlashbackTransaction(context, applicationId)) {
                result = new IAPResult(IAPResult.IAPResponse.PAYMENT_CONTINUE);
            } else {
                result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
            }
        }

        listener.onInitialize(result);
    }

    @Override
    public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener) {

        // Always reports RESPONSE_OK with the purchases DataManager still holds.
        IAPResult nmresult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        List<Purchase> purchases = DataManager.loadTransactions(context);
        listener.onGetRemainTransactions(nmresult, purchases);
    }

    @Override
    public void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener listener) {

        // Product-id purchases are reported as NO_SUPPORTED_API through IAP.onPurchase, not
        // through the given listener.
        IAPResult nmresult = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);
        IAP.onPurchase(nmresult, null);

    }

    @Override
    public void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener) {

        // Runs on the caller's instance and only launches a separate NMPayIAP activity, which
        // performs the payment.
        Intent intent = new Intent(activity, NMPayIAP.class);

        // When initialize was never called, the app id is parsed out of itemInfo and cached; a
        // JSON error reports PARAMETER_INVALIDATE and returns without starting an activity.
        if (applicationId == null || applicationId.length() <= 0) {
            // applicationId 가 없으므로 itemInfo로 부터 appid 를 추출하여 사용한다.

            ItemInfomation itemInfomation = null;
            try {
                itemInfomation = new ItemInfomation(itemInfo);
            } catch (JSONException e) {
                e.printStackTrace();

                IAPResult nmresult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                IAP.onPurchase(nmresult, null);
                return;
            }

            applicationId = itemInfomation.getApplicationId();
        }

        // These keys must match the ones read back in checkingIntentData.
        intent.putExtra("appid", applicationId);
        intent.putExtra("transactionId", transactionId);
        intent.putExtra("itemInfo", itemInfo);

        activity.startActivity(intent);
    }

    private void saveTransaction(Purchase purchase) {

        // Uses the application context because this activity finishes right after the save.
        Context context = getApplicationContext();
        DataManager.saveTransaction(context, purchase);
    }

    @Override
    public void consumeItems(Context context, List<Purchase> items, OnConsumeItemsListener listener) {

        // Removes the given purchases, then always reports RESPONSE_OK.
        DataManager.removeTransactions(context, items);
        IAPResult nmresult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        listener.onConsumeItems(nmresult);
    }

    private class NMPayPurchaseListener implements OnNMIAPListener {

        @Override
        public void onPurchase(NMIAPResult nmIapResult, NMIAPPurchase purchase) {

            IAPResult iapResult;
            PurchaseImpl iapPurchase = null;

            // Compares numeric response codes; any code other than RESPONSE_OK is treated as a
            // failure.
            if (nmIapResult.getResponse() == NMIAPResult.NMIAPResponse.RESPONSE_OK.getResponse()) {

                // Stays "" if serializing the purchase throws, and the purchase is still saved
                // with that empty JSON.
                String originalJson = "";

                iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);

                try {
                    JSONObject jsonObject = NMIAPPurchase.getJSONObject(purchase);
                    originalJson = jsonObject.toString();
                } catch (JSONException ignored) {
                }

                iapPurchase = new PurchaseImpl(
                        getStoreType().getType(),
                        applicationId,
                        transactionId,
                        purchase.getProductId(),
                        purchase.getTransactionIdOnMarket(),
                        originalJson,
                        purchase.getSignature());

                // Saved before it is reported, so getRemainTransactions can return it until
                // consumeItems removes it.
                saveTransaction(iapPurchase);

            } else {
                // Keeps the store's message but uses the MARKET_ERROR code; no purchase is passed
                // on.
                iapResult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), nmIapResult.getMessage());
            }

            IAP.onPurchase(iapResult, iapPurchase);

            // Closes the activity after both a successful and a failed payment result.
            NMPayIAP.this.finish();
        }
    }
}
