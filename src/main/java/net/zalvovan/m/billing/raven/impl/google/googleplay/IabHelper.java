/*
 * Drives Google Play in-app billing v3 for managed items through the bound IInAppBillingService.
 * startSetup has to succeed first: it binds the service, checks isBillingSupported and sets
 * mSetupDone. Every other operation tests that flag through checkSetupDone and otherwise answers
 * IABHELPER_NOT_SETUP. A purchase leaves through launchPurchaseFlow and returns through
 * handleActivityResult, and the two share mRequestCode and mPurchaseListener. Inventory,
 * SKU-detail and consume calls each run on a new thread and share mService, and every listener,
 * including immediate failures, is called through mHandler on the main thread.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, version 3, for managed items (type "inapp").
 * Service calls of the query and consume methods run on a background thread; every result reaches
 * its listener on the main thread.
 */
public class IabHelper
{
    // Play billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // the helper's own codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_NOT_SETUP = -1008;

    /**
     * This is passed as the apiVersion argument of every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * startSetup limits this bind action to the Play Store package with setPackage, so only that
     * package's service can be resolved and bound.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    /**
     * These are keys of the Bundles the service returns and of the extras of the purchase result
     * Intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * getPurchases sets this when more pages remain, and queryPurchases sends it back to fetch the
     * next page.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    /**
     * This is the key under which querySkuDetails puts the requested SKUs.
     */
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * The application context is preferred, so an Activity passed in is not kept. It supplies the
     * package name for service calls.
     */
    private final Context mContext;
    /**
     * Tied to the main looper, so listener callbacks run on the UI thread whichever thread posts
     * them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Both fields are volatile because the service connection callbacks write them on the main
     * thread while runInBackground threads read them.
     */
    private volatile IInAppBillingService mService;
    private volatile boolean mSetupDone = false;

    // the purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * launchPurchaseFlow sets this just before starting the buy intent, and handleActivityResult
     * clears it. Only one flow is tracked, so a second launch before the result replaces the
     * stored listener and request code.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, PurchaseImpl info);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnSkuDetailsFinishedListener
    {
        void onSkuDetailsFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(PurchaseImpl purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<PurchaseImpl> purchases, List<IabResult> results);
    }

    public IabHelper(Context context)
    {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * True once the service is bound and has confirmed in-app billing v3.
     */
    public boolean checkSetupDone()
    {
        // Both are required because mService is set in onServiceConnected before the v3 check has
        // passed, and onServiceDisconnected clears both.
        return mSetupDone && mService != null;
    }

    /**
     * Binds the billing service and checks in-app support. A device with no service to bind, or a
     * service that does not support v3 "inapp", gives a failure result.
     */
    public void startSetup(Context context, final OnIabSetupFinishedListener listener)
    {
        // When already bound and checked, success is posted again without binding a second
        // connection.
        if (checkSetupDone())
        {
            postSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            return;
        }
        final String packageName = mContext.getPackageName();
        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // An empty list means no Play billing service can be bound. The listener gets
        // BILLING_UNAVAILABLE (3) and no bind is attempted.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services == null || services.isEmpty())
        {
            postSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        ServiceConnection conn = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Stub.asInterface gives null for a null binder, which is handled just below.
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null)
                {
                    postSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try
                {
                    // A non-zero answer becomes the result's code, so the listener sees Play's own
                    // reason rather than a helper code.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK)
                    {
                        postSetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e)
                {
                    postSetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // This is set only after the v3 check passes, so checkSetupDone stays false on
                // every failure path above.
                mSetupDone = true;
                postSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Later calls fail with IABHELPER_NOT_SETUP until setup succeeds again.
                mService = null;
                mSetupDone = false;
            }
        };
        // When bindService returns false, onServiceConnected will not run, so this is the only
        // place the failure can be reported.
        if (!context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE))
        {
            postSetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Asks Play for a buy intent with developerPayload and starts it for requestCode. The outcome
     * arrives through handleActivityResult, or at once if Play refuses the buy intent.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, String developerPayload,
            OnIabPurchaseFinishedListener listener)
    {
        // If setup is not done, the listener gets IABHELPER_NOT_SETUP (-1008) with no purchase,
        // and no flow is stored.
        if (!checkSetupDone())
        {
            postPurchase(listener, notSetUp("launchPurchaseFlow"), null);
            return;
        }
        try
        {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, developerPayload);
            // A bundle without RESPONSE_CODE counts as OK here; see getResponseCode.
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                postPurchase(listener, new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent == null)
            {
                postPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for " + sku), null);
                return;
            }
            // These are stored before the intent starts so the activity result can be matched to
            // this flow. If sending fails, the listener is cleared again in the catch below.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The empty fill-in Intent and the zero flags leave the intent sender as Play built
            // it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e)
        {
            mPurchaseListener = null;
            postPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e)
        {
            // getBuyIntent throws before anything is stored, so there is no pending listener to
            // clear.
            postPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Turns the purchase flow's activity result into its listener's outcome. Returns false, and
     * does nothing, for a request code other than the pending flow's.
     */
    public boolean handleActivityResult(Context context, int requestCode, int resultCode, Intent data)
    {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Returns false when the code does not match or no flow is pending. mRequestCode starts at
        // 0, so code 0 with nothing launched is also declined.
        if (requestCode != mRequestCode || listener == null)
            return false;
        // The listener is cleared before any outcome is posted, so the same result delivered twice
        // is handled only once.
        mPurchaseListener = null;

        if (data == null)
        {
            postPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // Null extras give IABHELPER_BAD_RESPONSE (-1002), and a missing RESPONSE_CODE reads as OK
        // (0).
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Example: resultCode RESULT_OK with RESPONSE_CODE 7 skips this branch and the next
        // reports code 7. RESULT_CANCELED reports USER_CANCELED (1) whatever the extras hold.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
        {
            // Success still needs both strings; the signature is kept in the purchase alongside
            // the data.
            if (purchaseData == null || signature == null)
            {
                postPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try
            {
                // PurchaseImpl parses the JSON, and malformed data falls to the JSONException
                // branch with no purchase.
                PurchaseImpl purchase = new PurchaseImpl(purchaseData, signature);
                postPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e)
            {
                postPurchase(listener, new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK)
        {
            postPurchase(listener, new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED)
        {
            postPurchase(listener, new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        } else
        {
            postPurchase(listener, new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Fills an Inventory with the owned purchases and the SKU details of their SKUs.
     */
    public void queryInventoryAsync(Context context, final QueryInventoryFinishedListener listener)
    {
        runInBackground(new Runnable()
        {
            public void run()
            {
                final Inventory inv = new Inventory();
                // Owned purchases are read first, and SKU details are fetched only if that
                // succeeded, for the SKUs getAllOwnedSkus returns. When that list is empty,
                // querySkuDetails returns OK without a service call. On failure the listener still
                // gets inv, which may hold entries read before the error.
                IabResult result = checkSetupDone() ? queryPurchases(inv) : notSetUp("queryInventory");
                if (result.isSuccess())
                    result = querySkuDetails(inv, inv.getAllOwnedSkus());
                final IabResult r = result;
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onQueryInventoryFinished(r, inv);
                    }
                });
            }
        });
    }

    /**
     * Fills an Inventory with the details Play has for the given SKUs; SKUs it does not know are
     * left out.
     */
    public void querySkuDetailsAsync(Context context, final List<String> skus, final OnSkuDetailsFinishedListener listener)
    {
        runInBackground(new Runnable()
        {
            public void run()
            {
                final Inventory inv = new Inventory();
                // The SKU list is read on the background thread, so the caller must not change it
                // until the listener fires.
                final IabResult r = checkSetupDone() ? querySkuDetails(inv, skus) : notSetUp("querySkuDetails");
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onSkuDetailsFinished(r, inv);
                    }
                });
            }
        });
    }

    public void consumeAsync(Context context, final PurchaseImpl purchase, final OnConsumeFinishedListener listener)
    {
        runInBackground(new Runnable()
        {
            public void run()
            {
                // consume checks setup and the token itself, so every failure arrives as an
                // IabResult rather than an exception.
                final IabResult r = consume(purchase);
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, r);
                    }
                });
            }
        });
    }

    /**
     * Consumes the purchases one by one; results[i] belongs to purchases[i].
     */
    public void consumeAsync(Context context, final List<PurchaseImpl> purchases,
            final OnConsumeMultiFinishedListener listener)
    {
        runInBackground(new Runnable()
        {
            public void run()
            {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed in order on one thread, so results.get(i) matches
                // purchases.get(i). An empty list posts an empty results list.
                for (PurchaseImpl purchase : purchases)
                    results.add(consume(purchase));
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        listener.onConsumeMultiFinished(purchases, results);
                    }
                });
            }
        });
    }

    private IabResult consume(PurchaseImpl purchase)
    {
        // This is checked for each purchase because the service can disconnect between items of a
        // multi-consume.
        if (!checkSetupDone())
            return notSetUp("consume");
        String sku = purchase.getSku();
        String token = purchase.getToken();
        // A null or empty token fails as IABHELPER_MISSING_TOKEN (-1007) before any service call.
        if (token == null || token.length() == 0)
            return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
        try
        {
            // Any non-zero response is returned as the result's code, with the SKU in the message.
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response == BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Successful consume of sku " + sku);
            return new IabResult(response, "Error consuming sku " + sku);
        } catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + sku);
        }
    }

    /**
     * Reads every page of owned "inapp" purchases into inv, following the continuation token.
     */
    private IabResult queryPurchases(Inventory inv)
    {
        String continueToken = null;
        try
        {
            do
            {
                // The first request passes a null token, and each later request passes the token
                // from the previous page.
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
                        continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK)
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // The item list key must exist and the two lists must pair up index by index.
                // Otherwise the whole query fails as BAD_RESPONSE, keeping whatever earlier pages
                // added to inv.
                if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || dataList == null || signatureList == null
                        || dataList.size() != signatureList.size())
                    return new IabResult(IABHELPER_BAD_RESPONSE,
                            "Bundle returned from getPurchases() doesn't contain required fields.");
                for (int i = 0; i < dataList.size(); i++)
                {
                    // If PurchaseImpl throws JSONException, this entry's raw data and signature
                    // are not added and the query ends as BAD_RESPONSE.
                    inv.addPurchase(new PurchaseImpl(dataList.get(i), signatureList.get(i)));
                    inv.addPurchaseData(dataList.get(i));
                    inv.addSignatureData(signatureList.get(i));
                }
                // A null or empty token ends the loop after this page.
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continueToken != null && continueToken.length() > 0);
        } catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e)
        {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inv, List<String> skus)
    {
        // With nothing to ask, this returns success without a service call and leaves inv
        // unchanged.
        if (skus == null || skus.isEmpty())
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No SKUs to query.");
        Bundle query = new Bundle();
        // putStringArrayList takes an ArrayList, so the caller's list is copied.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        try
        {
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            // The response code is checked before the list, so a failed call reports Play's code
            // rather than BAD_RESPONSE.
            if (response != BILLING_RESPONSE_RESULT_OK)
                return new IabResult(response, "Error querying SKU details.");
            if (list == null)
                return new IabResult(IABHELPER_BAD_RESPONSE, "getSkuDetails() returned a bundle with no details list.");
            // A malformed entry stops the loop with BAD_RESPONSE, leaving earlier entries in inv.
            for (String json : list)
                inv.addSkuDetails(new SkuDetails(json));
        } catch (RemoteException e)
        {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying SKU details.");
        } catch (JSONException e)
        {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing SKU details.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "SKU details query successful.");
    }

    /**
     * A missing RESPONSE_CODE means OK; the service may send it as an int or a long.
     */
    private static int getResponseCode(Bundle b)
    {
        // Examples: a null bundle gives -1002, a bundle without the key gives 0, a Long 7 gives 7
        // through intValue, and a String value gives -1002.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null)
            return b == null ? IABHELPER_BAD_RESPONSE : BILLING_RESPONSE_RESULT_OK;
        if (o instanceof Number)
            return ((Number) o).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private static IabResult notSetUp(String operation)
    {
        // The operation name goes into the message only; the code is always -1008.
        return new IabResult(IABHELPER_NOT_SETUP, "IAB helper is not set up. Can't perform operation: " + operation);
    }

    private static void runInBackground(Runnable work)
    {
        // Each call gets a new thread, so concurrent calls can use mService at the same time.
        new Thread(work, "IabHelper").start();
    }

    private void postSetup(final OnIabSetupFinishedListener listener, final IabResult result)
    {
        // The callback is posted even when already on the main thread, so the listener runs only
        // after the calling method has returned.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                listener.onIabSetupFinished(result);
            }
        });
    }

    private void postPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result,
            final PurchaseImpl purchase)
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                // The purchase is null on every failure path; only a parsed success carries one.
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }
}
