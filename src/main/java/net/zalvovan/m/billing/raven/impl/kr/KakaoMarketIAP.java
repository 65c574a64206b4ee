/*
 * Runs an in-app purchase through the Kakao payment API; this class is both the store adapter and
 * the Activity that hosts the payment screen. The public purchase call starts a fresh instance of
 * this Activity and passes the application id, transaction id and item info as Intent extras.
 * onCreate checks those extras, the private purchase method launches the Kakao payment activity,
 * and onActivityResult saves a successful purchase through DataManager. Every purchase outcome is
 * reported through the static IAP.onPurchase, not through the listener argument. Saved
 * transactions stay in DataManager until consumeItems removes them.
 */
package net.zalvovan.m.billing.raven.impl.kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.kakao.api.Kakao;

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
 * 카카오 마켓계정 결제 연동.
 *
 */
public class KakaoMarketIAP extends Activity implements IIAP
{
    // for debug
    private static final String TAG = "KakaoMarketIAP";
    
    // Code
    private static final int PAYMENT_REQUEST_CODE = 2001;
    private static final int PAYMENT_RESULT_CODE_SUCC = 86;
    private static final int PAYMENT_RESULT_CODE_FAIL = 87;
    
    // Members
    private static Kakao mKakao = null;
    /**
     * In the Activity instance, these fields are filled from the Intent extras by
     * checkingIntentData. In the adapter instance, only applicationId is set, by initialize or
     * purchase.
     */
    private long transactionId;
    private String itemId;
    private String applicationId;   
    private String userNo;
    private String itemInfo;
    
    // Constructor
    public KakaoMarketIAP() {}
        
    @Override
    public StoreType getStoreType()
    {
        return StoreType.KakaoMarket;
    }
    
    /**
     * initialize 
     * @param context
     * @param applicationId
     * @param onInitializeListener
     * @return void
     */
    @Override
    public void initialize(Context context, String applicationId, OnInitializeListener listener)
    {
        // A null id and an empty id give the same PARAMETER_INVALIDATE result and leave any stored
        // id unchanged. In every case the listener is called before this method returns.
        IAPResult result = null;
        if (applicationId == null) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if (applicationId.length() == 0) {
            result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else {
            this.applicationId = applicationId;
            result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        }
        
        listener.onInitialize(result);
    }
    
    /**
     * purchase 
     * @param activity
     * @param itemInfo
     * @param transactionId
     * @param listener
     * @return void
     */
    @Override
    public void purchase(Activity activity, String itemInfo, long transactionId, OnPurchaseListener listener)
    {
        // The Intent targets this same class, so the payment runs in a new Activity instance that
        // sees only the values put in the extras below.
        Intent kakao = new Intent(activity, KakaoMarketIAP.class);
        
        IAPResult result = null;
        // If initialize supplied no id, it is taken from the item info JSON and kept for later
        // calls. A parse failure reports PARAMETER_INVALIDATE and returns before anything is
        // started.
        if (applicationId == null || applicationId.length() <= 0) { 
            ItemInfomation itemInfoIns = null;
            try {
                itemInfoIns = new ItemInfomation(itemInfo);
            } catch (JSONException e) {
                e.printStackTrace();
                result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                IAP.onPurchase(result, null);
                return;
            }
            applicationId = itemInfoIns.getApplicationId();
        }
        
        kakao.putExtra("appid", applicationId);
        kakao.putExtra("transactionId", transactionId);
        kakao.putExtra("itemInfo", itemInfo);
        
        activity.startActivity(kakao);
    }
    
    /**
     * @deprecated
     * @param activity
     * @param transactionId
     * @param itemId
     * @param listener
     * @return void
     */
    @Override
    public void purchase(Activity activity, long transactionId, String itemId, OnPurchaseListener listener)
    {
        // This overload never starts a payment; it always reports NO_SUPPORTED_API with no
        // purchase.
        IAPResult result = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);
        IAP.onPurchase(result, null);
    }
    
    /**
     * getRemainTransactions 
     * @param context
     * @param listener
     * @return void
     */
    @Override
    public void getRemainTransactions(Context context, OnGetRemainTransactionsListener listener)
    {
        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        // Returns the transactions saved by saveTransaction and not yet removed by consumeItems;
        // the result is always RESPONSE_OK.
        List<Purchase> purchaseList = DataManager.loadTransactions(context);
        listener.onGetRemainTransactions(result, purchaseList);        
    } 
    
    /**
     * consumeItems 
     * @param context
     * @param purchaseList
     * @param listener
     * @return void
     */
    @Override
    public void consumeItems(Context context, List<Purchase> purchaseList, OnConsumeItemsListener listener)
    {
        // Removes the given purchases from local storage, then reports RESPONSE_OK without
        // checking anything.
        DataManager.removeTransactions(context, purchaseList);
        
        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        listener.onConsumeItems(result);
    }
    
    /**
     * checkingIntentData 
     * @param bundle
     * @return false / true
     * @return boolean
     */
    private boolean checkingIntentData(Bundle bundle)
    {
        // Bundle.getString returns null and getLong returns 0 for a missing extra, so a missing
        // transactionId fails the 0L check below just as an explicit 0 does.
        applicationId = bundle.getString("appid");
        transactionId = bundle.getLong("transactionId");
        itemInfo = bundle.getString("itemInfo");
        if (applicationId == null || applicationId.length() == 0) {
            IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
            return false;
        }
        
        if (0L == transactionId) {
            IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
            return false;
        }
        
        if (itemInfo == null || itemInfo.length() == 0) {
            IAP.logIAP(TAG, "itemInfo is empty. Close this Activity.");
            return false;
        }
        
        return true;
    }
    
    /**
     * onCreate 
     * @param savedInstanceState Bundle (void)
     * @return void
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        IAP.logIAP(TAG, "KakaoMarketIAP onCreate");    //디버깅
        
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Missing extras and failed checks both report PARAMETER_INVALIDATE and close this
        // Activity through onBackPressed.
        Bundle b = intent.getExtras();
        if ( b != null ) {
            if (checkingIntentData(b)) {
                purchase(itemInfo);
            } else {
                IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                IAP.onPurchase (result, null);
                onBackPressed();
            }
        } else {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase (result, null);
            onBackPressed();
        }
    }
    
    /**
     * Returns the cached Kakao instance, creating it on first use.
     * @param context
     * @param clientId
     * @param clientSecret
     * @return Kakao, or null if creation failed
     */
    private Kakao getKakao(Context context, String clientId, String clientSecret) {
        // mKakao is static, so every instance of this Activity shares one Kakao object. The client
        // id and secret that first create it are kept, whatever later calls pass in.
        if (mKakao != null) {
            return  mKakao;
        }
        
        try {
            String CLIENT_REDIRECT_URI = "kakao" + clientId + "://exec";
            Log.i(TAG, "clientId : " + clientId + " , " + CLIENT_REDIRECT_URI);
            mKakao = new Kakao(context, clientId, clientSecret, CLIENT_REDIRECT_URI);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed creation leaves mKakao null, so the next call tries again.
            return null;        
        }
        return mKakao;
    }
    
    /**
     * purchase
     * @param   itemInfo    : ItemInfomation 
     * @return  void
     */
    private void purchase(String itemInfo) {
        try {
            // KakaoMarket is an inner class, so an outer ItemInfomation instance is needed to
            // create it.
            ItemInfomation.KakaoMarket kakaoMarketInfo = new ItemInfomation().new KakaoMarket(itemInfo);
            // itemId is kept so onActivityResult can build the purchase.
            itemId = kakaoMarketInfo.getProductId();
            userNo = kakaoMarketInfo.getUserNo();
            
            Kakao kakao = getKakao(this, this.applicationId, kakaoMarketInfo.getApplicationKey());
            
            if (kakao != null) {
                            
                kakao.startPaymentActivity(this,
                        this.applicationId,                         //applicationId 
                        kakaoMarketInfo.getApplicationKey(),        //applicationkey
                        kakaoMarketInfo.getAccessToken(),           //access_token             
                        kakaoMarketInfo.getProductId(),             //itemId
                        Long.toString(transactionId),               //transactionID
                        kakaoMarketInfo.getUserNo());               //userNo
            } else {
               // A null Kakao instance and any non-JSON exception both map to MARKET_ERROR. A
               // JSONException from parsing the item info maps to PARAMETER_INVALIDATE.
               IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
              IAP.onPurchase(result, null);
            }
        } catch (JSONException e) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase (result, null);
        } catch (Exception e) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
            IAP.onPurchase (result, null);
        } 
    }
    
    /**
     * onActivityResult 
     * @param    requestCode        int
     * @param    resultCode        int
     * @param    data            Intent (void)
     * @return    void
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        IAP.logIAP(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");
        
        // Only PAYMENT_REQUEST_CODE is handled; any other request code is ignored and leaves the
        // Activity open.
        switch (requestCode) {
        case PAYMENT_REQUEST_CODE:
            // Any result code other than PAYMENT_RESULT_CODE_SUCC, including
            // PAYMENT_RESULT_CODE_FAIL, is reported as PURCHASE_CANCELD.
            if (resultCode == PAYMENT_RESULT_CODE_SUCC) {
                 // data must be non-null on success, because the order token is read from it. The
                 // token fills both of the last two PurchaseImpl arguments, and the transaction id
                 // is passed both as a long and as its decimal string.
                 String orderToken = data.getStringExtra("order_token");
                 PurchaseImpl purchase = new PurchaseImpl(getStoreType().getType(), applicationId, transactionId, itemId
                            , Long.toString(transactionId), itemInfo, orderToken, orderToken);
                    // The purchase is saved before it is reported, so it is already in DataManager
                    // when the IAP.onPurchase callback runs and getRemainTransactions can return
                    // it.
                    saveTransaction(purchase);
                    
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    IAP.onPurchase(result, purchase);
            } else {
                IAPResult result = new IAPResult(IAPResult.IAPResponse.PURCHASE_CANCELD);
                IAP.onPurchase(result, null);
            }
            // Closes this Activity after either outcome.
            onBackPressed();
            break;
        }
    }    
    
    /**
     * saveTransaction
     * @param   Purchase
     * @return  void
     */
    private void saveTransaction(Purchase purchase) {
        // Uses the application context rather than this Activity, which closes right after saving.
        Context context = getApplicationContext();
        DataManager.saveTransaction(context, purchase);
    }
    
}
