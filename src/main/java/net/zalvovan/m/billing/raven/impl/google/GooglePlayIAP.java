/*
 * Runs Google Play in-app billing through a shared IabHelper and reports every outcome through the
 * static IAP callbacks. One object serves two roles: as the IIAP facade it initializes billing,
 * queries owned items, validates purchase requests and consumes items; as a launched Activity it
 * runs one purchase flow. A purchase crosses both roles: purchase(...) packs "appid",
 * "transactionId" and "pid" into an Intent; onCreate checks them and starts the flow with the
 * transaction id as payload; onActivityResult hands the result to the helper, which calls
 * mPurchaseFinishedListener. That listener stores and reports the purchase, then closes the
 * Activity. Stored transactions are later matched by transaction id when items are consumed.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64DecoderException;
import net.zalvovan.m.billing.raven.impl.google.googleplay.IabHelper;
import net.zalvovan.m.billing.raven.impl.google.googleplay.IabResult;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Inventory;
import net.zalvovan.m.billing.raven.impl.google.googleplay.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.SkuDetails;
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
 * The instance that calls startActivity and the instance the system creates from the Intent are
 * different objects, so anything both must see is kept static or passed as Intent extras.
 */
public class GooglePlayIAP extends Activity implements IIAP {
    private static final String TAG = "GooglePlayIAP";

    // IabHelper
    private static IabHelper mHelper = null;
    /**
     * Set on every getHelper call to the most recent context. The DataManager helpers below use it
     * first and fall back to getApplicationContext() only while it is null.
     */
    private static Context mContext = null;

    // Google play activity request code
    private static final int RC_REQUEST = 10001; // arbitrary code. request code for the purchase flow

    // application id
    private String applicationId;

    /**
     * Filled from the Intent extras in checkingIntentData. It is sent as the developer payload
     * string and stamped onto the purchase that comes back.
     */
    private long transactionId;
    private String itemId;

    /**
     * Handles a batch consume. Outcomes are paired by position, so results.get(i) is taken to
     * belong to purchases.get(i).
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<PurchaseImpl> purchases, List<IabResult> results) {
            IAP.logIAP(TAG, "OnConsumeMultiFinishedListener: End consumption flow.");
            boolean bOK = true;
            StringBuffer msg = new StringBuffer();
            int cnt = 0;
            int resultIdx = 0;
            // Failed messages are joined with " ,". Failures "A" and "B" around one success give
            // "A ,B" and a MARKET_ERROR, and only the successful item is removed from storage.
            for (IabResult result : results) {
                if (result.isFailure()) {
                    bOK = false;
                    if (cnt > 0) {
                        msg.append(" ,");
                    }
                    msg.append(result.getMessage());
                    ++cnt;
                } else {
                    // Each successful consume drops its stored record at once, even when later
                    // items fail.
                    removeTransaction(purchases.get(resultIdx));
                }
                resultIdx++;
            }
            // A single failure makes the whole batch report MARKET_ERROR. The records already
            // removed stay removed.
            if (bOK) {
                IAPResult ir = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                IAP.onConsumeItems(ir);
            } else {
                IAPResult ir = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                        msg.toString());
                IAP.onConsumeItems(ir);
            }
        }
    };
    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Handles a single consume. Only a success removes the stored record, so a failed item can
        // still be found by its transaction id later.
        public void onConsumeFinished(PurchaseImpl purchase, IabResult result) {
            IAP.logIAP(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                removeTransaction(purchase);
                IAPResult ir = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                IAP.onConsumeItems(ir);
            } else {
                IAPResult ir = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                        result.getMessage());
                IAP.onConsumeItems(ir);
            }
        }
    };
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Turns the owned purchases into Purchase objects and saves any not yet stored. It reports
        // the list, or null when nothing is owned or the query failed.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            IAP.logIAP(TAG, "Query inventory finished.");

            // A failed query keeps the helper's own response code and message rather than mapping
            // them to an IAPResponse.
            if (result.isFailure()) {
                IAP.logIAP(TAG, "Failed to query inventory: " + result);

                IAPResult ir = new IAPResult(result.getResponse(), result.getMessage());
                IAP.onGetRemainTransactions(ir, null);

                return;
            }

            // The purchase data list and the signature list are read by the same index, so entry
            // idx of each belongs to the same purchase.
            int cnt = inventory.getPurchasesListSize();
            if (cnt > 0) {
                List<Purchase> purchase_list = new ArrayList<Purchase>();
                for (int idx = 0; idx < cnt; ++idx) {
                    String jsonPurchase = inventory.getPurchasesDataList().get(idx);
                    String signature = inventory.getSignatureList().get(idx);
                    try {
                        PurchaseImpl purchase = new PurchaseImpl(jsonPurchase, signature);
                        String productId = purchase.getProductId();
                        // The developer payload carries the transaction id that purchase() sent as
                        // strTid. An empty or missing payload leaves tid at 0.
                        String strTid = purchase.getDeveloperPayload();
                        long tid = 0;
                        if (strTid != null && strTid.length() > 0) {
                            tid = Long.parseLong(strTid);
                        }
                        String orderId = purchase.getOrderId();
                        // An entry with no order id is flagged "S". If it also carried no
                        // transaction id, it keeps the id it was stored under by an earlier query,
                        // or gets a freshly generated one, so it is never stored or reported under 0.
                        if (orderId == null || orderId.length() <= 0) {
                            purchase.setPromoFlag("S");
                            if (tid == 0) {
                                tid = Utility.generateTransactionId();
                                // Search the stored transactions; when several share the same
                                // purchase data, the last match wins.
                                List<Purchase> saved = DataManager.loadTransactions(mContext != null ? mContext : getApplicationContext());
                                for (int i = 0; saved != null && i < saved.size(); ++i) {
                                    if (purchase.getPurchaseData().equals(saved.get(i).getPurchaseData())) {
                                        tid = saved.get(i).getTransactionId();
                                    }
                                }
                            }
                        }
                        // Every purchase gets its id here, whether it came from the payload, an
                        // earlier stored record or a new one.
                        purchase.setTransactionId(tid);

                        // Market price fields are filled only when the inventory holds SKU details
                        // for this product. Otherwise they stay unset.
                        SkuDetails sku = inventory.getSkuDetails(productId);
                        if(sku != null) {
                            purchase.setCurrencyCodeOnMarket(sku.getPriceCurrencyCode());
                            purchase.setAmountMicrosOnMarket(sku.getPriceAmountMicros());
                        }

                        purchase_list.add(purchase);

                        // Saving only unseen ids keeps repeated queries from storing the same
                        // purchase twice.
                        if (!haveTransaction(tid)) {
                            saveTransaction(purchase);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                IAPResult ir = new IAPResult(result.getResponse(), result.getMessage());
                IAP.onGetRemainTransactions(ir, purchase_list);
            } else {
                // No owned purchases gives a null list, not an empty one, together with the
                // query's own result.
                IAPResult ir = new IAPResult(result.getResponse(), result.getMessage());
                IAP.onGetRemainTransactions(ir, null);
            }
        }
    };
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Runs on the launched Activity after the helper handles the purchase result. Both
        // branches close the Activity once the result has been reported.
        public void onIabPurchaseFinished(IabResult result, PurchaseImpl purchase) {
            IAP.logIAP(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                IAP.logIAP(TAG, "Purchase fail.");
                IAPResult ir = new IAPResult(result.getResponse(), result.getMessage());
                IAP.onPurchase(ir, null);

                onBackPressed();
                return;
            }

            IAP.logIAP(TAG, "Purchase successful.");

            IAPResult ir = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);

            // transactionId here is the one read from this Activity's Intent extras.
            purchase.setTransactionId(transactionId);
            String orderId = purchase.getOrderId();
            // A purchase with no order id is flagged "A", unlike the "S" set for such entries in
            // the inventory query.
            if (orderId == null || orderId.length() <= 0) {
                purchase.setPromoFlag("A");
            }
            // Saving before calling IAP.onPurchase means the record already exists when the caller
            // reacts, for example by consuming it.
            saveTransaction(purchase);

            IAP.onPurchase(ir, purchase);

            onBackPressed();
        }
    };

    /**
     * This helper and the three below swallow NullPointerException. A failed save or remove is
     * only logged, a failed lookup gives null, and a failed check gives false.
     */
    private void saveTransaction(Purchase purchase) {
        Context context = mContext != null ? mContext : getApplicationContext();
        try {
            DataManager.saveTransaction(context, purchase);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void removeTransaction(Purchase purchase) {
        Context context = mContext != null ? mContext : getApplicationContext();
        try {
            DataManager.removeTransaction(context, purchase);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when no record matches and when the lookup threw, and consume treats
     * either case as EXCEPTION_OCCURE.
     */
    private Purchase findTransaction(long transactionId) {
        Context context = mContext != null ? mContext : getApplicationContext();
        try {
            return DataManager.findTransaction(context, transactionId);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A false result here makes the inventory listener save the purchase again.
     */
    private boolean haveTransaction(long transactionId) {
        Context context = mContext != null ? mContext : getApplicationContext();
        try {
            return DataManager.haveTransaction(context, transactionId);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The helper is created once, with the first context given, and later calls reuse it. Only
     * mContext is replaced.
     */
    private IabHelper getHelper(Context context) {
        mContext = context;
        if (mHelper == null) {
            mHelper = new IabHelper(context);
        }
        return mHelper;
    }

    /**
     * Bundle.getLong returns 0 for a missing key, so an absent transaction id fails the zero check
     * below just like an explicit 0.
     */
    private boolean checkingIntentData(Bundle extras) {
        // load application id
        this.applicationId = extras.getString("appid");

        // transaction id
        this.transactionId = extras.getLong("transactionId");

        // All three values are read before any check, so the fields stay set even when the method
        // returns false.
        this.itemId = extras.getString("pid");

        if (this.applicationId == null || this.applicationId.length() == 0) {
            IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
            return false;
        }

        // Checks run in order (application id, then transaction id, then product id), and the
        // first failure is the one logged.
        if (0 == this.transactionId) {
            IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
            return false;
        }

        if (this.itemId == null || this.itemId.length() == 0) {
            IAP.logIAP(TAG, "Product Id is empty. Close this Activity.");
            return false;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        IAP.logIAP(TAG, "GooglePlayIAP onCreate");

        // The empty RelativeLayout gives the Activity a blank screen while the billing flow runs.
        super.onCreate(savedInstanceState);

        RelativeLayout barLayout = new RelativeLayout(this);
        setContentView(barLayout);

        // get data
        Bundle extras = getIntent().getExtras();
        // Missing or invalid extras both report PARAMETER_INVALIDATE and close the Activity
        // without contacting Google Play.
        if (null != extras) {
            if (checkingIntentData(extras)) {
                purchase();
            } else {
                IAPResult ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                IAP.onPurchase(ir, null);

                // close activity
                onBackPressed();
            }
        } else {
            IAPResult ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase(ir, null);

            // close activity
            onBackPressed();
        }
    }

    /**
     * Runs the purchase for this Activity, setting up the helper first if that has not been done.
     */
    private void purchase() {
        Context context = getApplicationContext();
        final IabHelper helper = getHelper(context);
        // The transaction id goes out as the developer payload string, and the inventory query
        // later parses it back with Long.parseLong.
        final String strTid = String.valueOf(transactionId);
        IAP.logIAP(TAG, "start purchase - tid : " + strTid + " , itemId : " + itemId);

        // purchase
        if (!helper.checkSetupDone()) {
            // When setup fails, NO_SUPPORTED_GOOGLEPLAY is reported as a purchase result and the
            // Activity closes.
            helper.startSetup(context, new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    IAP.logIAP(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        IAP.logIAP(TAG, "Problem setting up in-app billing: ("
                                + result.getResponse() + ") " + result.getMessage());
                        IAPResult ir = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_GOOGLEPLAY);
                        IAP.onPurchase(ir, null);

                        // close activity
                        onBackPressed();
                        return;
                    }

                    // Purchase
                    helper.launchPurchaseFlow(GooglePlayIAP.this, itemId, RC_REQUEST, strTid, mPurchaseFinishedListener);
                }
            });
        } else {
            // The Activity itself is passed so that the purchase result comes back to
            // onActivityResult below.
            helper.launchPurchaseFlow(GooglePlayIAP.this, itemId, RC_REQUEST, strTid, mPurchaseFinishedListener);
        }
    }

    /**
     * Calls getHelper again, so if the static helper is gone a new one is created here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IAP.logIAP(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        Context context = getApplicationContext();
        IabHelper helper = getHelper(context);
        // When the helper handles the result, closing is left to mPurchaseFinishedListener. Here
        // the Activity closes only when the helper did not handle it.
        if (!helper.handleActivityResult(context, requestCode, resultCode, data)) {
            // not handled by the billing helper, so close this activity
            onBackPressed();
        }
    }

    @Override
    public StoreType getStoreType() {
        return StoreType.GooglePlay;
    }

    /**
     * The only method here that reports through the caller's listener instead of the static IAP
     * callbacks.
     */
    @Override
    public void initialize(Context context, String applicationId,
                           final OnInitializeListener listener) {
        IAP.logIAP(TAG, "initialize call");
        if (null == applicationId) {
            IAPResult ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            listener.onInitialize(ir);
            return;
        }

        if (0 == applicationId.length()) {
            IAPResult ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            listener.onInitialize(ir);
            return;
        }

        // Stored on this facade instance and later sent as the "appid" extra. If it was never set,
        // the launched Activity rejects the request with PARAMETER_INVALIDATE.
        this.applicationId = applicationId;

        // When the helper is already set up, success is reported at once without contacting Google
        // Play.
        IabHelper helper = getHelper(context);
        if (!helper.checkSetupDone()) {
            helper.startSetup(context, new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    IAP.logIAP(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        IAP.logIAP(TAG, "Problem setting up in-app billing: ("
                                + result.getResponse() + ") " + result.getMessage());
                        IAPResult ir = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_GOOGLEPLAY);
                        listener.onInitialize(ir);
                        return;
                    }

                    IAPResult ir = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    listener.onInitialize(ir);
                }
            });
        } else {
            IAPResult ir = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
            listener.onInitialize(ir);
        }
    }

    /**
     * Every result, including setup failure, is delivered through IAP.onGetRemainTransactions.
     */
    @Override
    public void getRemainTransactions(Context context,
                                      final OnGetRemainTransactionsListener listener) {
        final IabHelper helper = getHelper(context);
        final Context final_context = context;
        if (!helper.checkSetupDone()) {
            helper.startSetup(context, new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    IAP.logIAP(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        IAP.logIAP(TAG, "Problem setting up in-app billing: ("
                                + result.getResponse() + ") " + result.getMessage());
                        IAPResult ir = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_GOOGLEPLAY);
                        IAP.onGetRemainTransactions(ir, null);
                        return;
                    }

                    // final_context exists only so the anonymous setup listener can capture the
                    // context.
                    helper.queryInventoryAsync(final_context, mGotInventoryListener);
                }
            });
        } else {
            helper.queryInventoryAsync(final_context, mGotInventoryListener);
        }
    }

    /**
     * Checks only the transaction id and product id. The application id is checked later, inside
     * the launched Activity.
     */
    @Override
    public void purchase(Activity activity,
                         long transactionId, String productId,
                         OnPurchaseListener listener) {
        IAPResult ir = null;

        // Each failing check overwrites ir with the same PARAMETER_INVALIDATE, so the number of
        // failures does not matter.
        if (0 == transactionId) {
            ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if (null == productId) {
            ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if (0 == productId.length()) {
            ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if (ir != null) {
            IAP.onPurchase(ir, null);
        } else {
            // A new GooglePlayIAP instance is started. It sees this request only through these
            // three extras.
            Intent i = new Intent(activity, GooglePlayIAP.class);
            i.putExtra("appid", this.applicationId);
            i.putExtra("transactionId", transactionId);
            i.putExtra("pid", productId);
            activity.startActivity(i);
        }
    }

    /**
     * productInfo is JSON for ItemInfomation. JSON that cannot be parsed is reported as
     * PARAMETER_INVALIDATE before any other check.
     */
    @Override
    public void purchase(Activity activity, String productInfo,
                         long transactionId, OnPurchaseListener listener) {
        // itemInfomation
        ItemInfomation item = null;
        try {
            item = new ItemInfomation(productInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            IAPResult ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            IAP.onPurchase(ir, null);
            return;
        }

        IAPResult ir = null;

        // An application id set earlier by initialize wins over the one in productInfo.
        if (null == this.applicationId || this.applicationId.length() <= 0) {
            this.applicationId = item.getApplicationId();
        }
        String productId = item.getProductId();

        // Unlike the other overload, this one also rejects a missing application id before
        // starting the Activity.
        if (0 == transactionId) {
            ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if (null == this.applicationId) {
            ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if (0 == this.applicationId.length()) {
            ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if (null == productId) {
            ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        } else if (0 == productId.length()) {
            ir = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
        }

        if (ir != null) {
            IAP.onPurchase(ir, null);
        } else {
            Intent i = new Intent(activity, GooglePlayIAP.class);
            i.putExtra("appid", this.applicationId);
            i.putExtra("transactionId", transactionId);
            i.putExtra("pid", productId);
            activity.startActivity(i);
        }
    }

    /**
     * Ensures the helper is set up and then passes the list to consume. Setup failure reports
     * NO_SUPPORTED_GOOGLEPLAY through IAP.onConsumeItems.
     */
    @Override
    public void consumeItems(final Context context, final List<Purchase> purchaseItems,
                             final OnConsumeItemsListener listener) {
        final IabHelper helper = getHelper(context);
        if (!helper.checkSetupDone()) {
            helper.startSetup(context, new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    IAP.logIAP(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        IAP.logIAP(TAG, "Problem setting up in-app billing: ("
                                + result.getResponse() + ") " + result.getMessage());
                        IAPResult ir = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_GOOGLEPLAY);
                        IAP.onConsumeItems(ir);
                        return;
                    }

                    consume(context, purchaseItems, listener);
                }
            });
        } else {
            consume(context, purchaseItems, listener);
        }
    }

    /**
     * Rebuilds each item from the stored record that has the same transaction id, not from the
     * caller's object. The caller's purchase data is used only when the stored data fails to
     * Base64-decode.
     */
    private void consume(Context context, List<Purchase> purchaseItems,
                         OnConsumeItemsListener listener) {
        IabHelper helper = getHelper(context);
        // An empty list reports RESPONSE_OK at once without calling the helper.
        if (purchaseItems.size() <= 0) {
            IAPResult ir = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
            IAP.onConsumeItems(ir);
            return;
        }

        // Two or more items are sent as one batch to mConsumeMultiFinishedListener. A single item
        // goes to mConsumeFinishedListener.
        if (1 < purchaseItems.size()) {
            List<PurchaseImpl> list = new ArrayList<PurchaseImpl>();
            for (Purchase purchaseItem : purchaseItems) {
                long tid = purchaseItem.getTransactionId();
                // One item with no stored record aborts the whole batch before anything is
                // consumed.
                Purchase p = findTransaction(tid);
                if (p == null) {
                    IAPResult ir = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                    IAP.onConsumeItems(ir);
                    return;
                }
                // The stored signature is kept even when the decoded data is replaced by the
                // caller's data.
                String json = p.getPurchaseData();
                String signature = p.getSignature();
                PurchaseImpl purchase = null;

                // stored purchase data is Base64 encoded; fall back to the caller's data
                try {
                    // new String(byte[]) decodes with the platform default charset, which is UTF-8
                    // on Android.
                    byte[] data_bytes = Base64.decode(json);
                    json = new String(data_bytes);
                } catch (Base64DecoderException e) {
                    e.printStackTrace();
                    json = purchaseItem.getPurchaseData();
                }
                // A JSON error on any item also aborts the batch with EXCEPTION_OCCURE, so no item
                // in it is consumed.
                try {
                    purchase = new PurchaseImpl(json, signature);
                    purchase.setTransactionId(tid);
                    list.add(purchase);
                } catch (JSONException e) {
                    e.printStackTrace();
                    IAPResult ir = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                    IAP.onConsumeItems(ir);
                    return;
                }
            }

            // Every item parsed, and the outcome arrives in mConsumeMultiFinishedListener.
            helper.consumeAsync(context, list, mConsumeMultiFinishedListener);
        } else {
            // Same lookup, decode and fallback as in the batch branch, applied to the one item.
            long tid = purchaseItems.get(0).getTransactionId();
            Purchase p = findTransaction(tid);
            if (p == null) {
                IAPResult ir = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                IAP.onConsumeItems(ir);
                return;
            }
            String json = p.getPurchaseData();
            String signature = p.getSignature();

            PurchaseImpl purchase = null;

            try {
                byte[] data_bytes = Base64.decode(json);
                json = new String(data_bytes);
            } catch (Base64DecoderException e) {
                e.printStackTrace();
                json = purchaseItems.get(0).getPurchaseData();
            }
            try {
                purchase = new PurchaseImpl(json, signature);
                purchase.setTransactionId(tid);
                // Consumption starts only after the purchase has been parsed. A JSONException
                // reports EXCEPTION_OCCURE without calling the helper.
                helper.consumeAsync(context, purchase, mConsumeFinishedListener);
            } catch (JSONException e) {
                e.printStackTrace();
                IAPResult ir = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                IAP.onConsumeItems(ir);
            }
        }
    }

}
