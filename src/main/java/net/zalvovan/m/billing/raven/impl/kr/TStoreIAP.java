/*
 * Routes purchases and item consumption for the TStore market through the IapPlugin from
 * com.skplanet.dodo. The class serves both as an IIAP object the caller holds and as the Activity
 * that object launches. initialize stores the application id. Either purchase overload validates
 * its arguments, then starts a new TStoreIAP activity carrying the app id, transaction id and
 * product id as the extras "appid", "transactionId" and "pid", because the launched instance
 * shares no fields with the caller's. onCreate reads those extras back, sends the payment request
 * and reports its outcomes through IAP.onPurchase. Successful purchases stay saved in DataManager
 * until consumeItems removes them and sends an item-use command to the market.
 */
package net.zalvovan.m.billing.raven.impl.kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.kr.tstore.CommandBuilder;
import net.zalvovan.m.billing.raven.impl.kr.tstore.ConverterFactory;
import net.zalvovan.m.billing.raven.impl.kr.tstore.ParamsBuilder;
import net.zalvovan.m.billing.raven.impl.kr.tstore.Response;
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
 * TStore 인앱결제 처리
 *
 */
public class TStoreIAP extends Activity implements IIAP {
	private static final String TAG = "TStoreIAP";
	
	/**
	 * Builds the item-use command JSON for makeRequestCommandItemUse; created in the constructor,
	 * so it exists both on the caller's instance and on the launched activity.
	 */
	private CommandBuilder commandBuilder;
	
	/**
	 * Opened separately by purchase() and by consumeItems(), and released with exit() right after
	 * the request call returns.
	 */
	private IapPlugin mPlugin;	
	private String applicationId;
	/**
	 * Zero means absent: both checkingIntentData and the purchase overloads reject 0.
	 */
	private long transactionId;
	private String itemId;
	/**
	 * Id returned by sendPaymentRequest under "req.id"; a missing or empty value is treated as a
	 * failed request.
	 */
	private String mRequestId;
	
	public TStoreIAP() {
		commandBuilder = new CommandBuilder();
	}
	
	/**
	 * Copies the three extras into the fields before validating them, because requestPayment and
	 * makeRequestPayment read the fields afterwards. Returns false at the first missing value: a
	 * bundle without "pid" leaves itemId null and fails. getLong yields 0 for an absent
	 * transactionId, which the zero check catches.
	 */
	private boolean checkingIntentData(Bundle bundle) {
		applicationId = bundle.getString("appid");
		transactionId = bundle.getLong("transactionId");
		itemId = bundle.getString("pid");
		
		if (applicationId == null || applicationId.length() == 0) {
			IAP.logIAP(TAG, "Application Id is empty. Close this Activity.");
			return false;
		}
		
		if (0 == transactionId) {
			IAP.logIAP(TAG, "TransactionId Id is empty. Close this Activity.");
			return false;
		}
		
		if (itemId == null || itemId.length() == 0) {
			IAP.logIAP(TAG, "Product Id is empty. Close this Activity.");
			return false;
		}		
		
		return true;
	}
	
	/**
	 * Uses the plugin's "development" mode when IAP.getDebuggable() is true and "release"
	 * otherwise. After sending the payment, it exits the plugin and leaves the activity with
	 * onBackPressed; the purchase result is reported only from requestPayment and its callback.
	 */
	private void purchase() {
		String mode = "release";
		if (IAP.getDebuggable()) {
			mode = "development";
		}
		
		mPlugin = IapPlugin.getPlugin(this, mode);
		requestPayment();		
		mPlugin.exit();
		onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		IAP.logIAP(TAG, "TStoreIAP onCreate");
		
		super.onCreate(savedInstanceState);
		
		// A missing extras bundle and an invalid one both report PARAMETER_INVALIDATE with no
		// purchase, then close the activity.
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			if (checkingIntentData(bundle)) {
				purchase();
			} else {
				IAPResult result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
				IAP.onPurchase(result, null);
				onBackPressed();
			}
		} else {
			IAPResult result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			onBackPressed();
		}
		
	}
	
	@Override
	public StoreType getStoreType() {
		return StoreType.TStore;
	}


	/**
	 * Only stores the id, nothing is contacted. A null or empty id reports PARAMETER_INVALIDATE
	 * and leaves any earlier applicationId in place.
	 */
	@Override
	public void initialize(Context context, String applicationId, OnInitializeListener listener) {
		IAPResult result = null;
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
		IAPResult result = new IAPResult(IAPResponse.RESPONSE_OK);
		// The market is not queried; the list holds whatever saveTransaction stored and
		// consumeItems has not yet removed.
		List<Purchase> purchaseList = DataManager.loadTransactions(context);
		listener.onGetRemainTransactions(result, purchaseList);
	}


	@Override
	public void consumeItems(Context context, List<Purchase> items, OnConsumeItemsListener listener) {
		// A null or empty list reports NO_DATA without opening the plugin.
		if (items != null && items.size() > 0) {
			String mode = "release";
			if (IAP.getDebuggable()) {
				mode = "development";
			}
			mPlugin = IapPlugin.getPlugin(context, mode);
			
			StringBuffer productIdList = new StringBuffer();
			// Joins ids with commas, e.g. "gem100", "gem200" becomes "gem100,gem200".
			// makeRequestCommandItemUse splits this string back apart. An item that holds only its
			// transaction id, as ConsumeData builds them, takes the stored purchase's product id.
			for (int i = 0 ; i < items.size() ; ++i) {
				Purchase item = items.get(i);
				Purchase stored = DataManager.findTransaction(context, item.getTransactionId());
				String productId = stored != null ? stored.getProductId() : item.getProductId();
				if (i == 0) {
					productIdList.append(productId);
				} else {
					productIdList.append(",");
					productIdList.append(productId);
				}
				
			}

			// Records are removed before the command is sent, so they no longer appear in
			// getRemainTransactions even if the market then reports an error to the listener.
			DataManager.removeTransactions(context, items);

			String command = makeRequestCommandItemUse(productIdList.toString());
			requestCommandConsumeItems(command, listener);
			mPlugin.exit();
		} else {
			IAPResult result = new IAPResult(IAPResponse.NO_DATA);
			listener.onConsumeItems(result);
		}
	}


	@Override
	public void purchase(Activity activity, long transactionId, String productId, OnPurchaseListener listener) {
		IAPResult result = null;
		
		// Either check can make result non-null. For example, transactionId 5 with productId ""
		// reports PARAMETER_INVALIDATE and starts nothing.
		if (0 == transactionId) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}
		if (productId == null) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else if (productId.length() == 0) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}
		
		if (result != null) {
			IAP.onPurchase(result, null);
		} else {
			// The launched activity gets its inputs only from these extras; if initialize never
			// set applicationId, checkingIntentData fails there and reports PARAMETER_INVALIDATE.
			Intent intent = new Intent(activity, TStoreIAP.class);
			intent.putExtra("appid", applicationId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("pid", productId);		
			activity.startActivity(intent);
		}
	}

	@Override
	public void purchase(Activity activity, String productInfo, long transactionId, OnPurchaseListener listener) {
		IAPResult result = null;
		ItemInfomation item = null;
		try {
			// If productInfo fails to parse, PARAMETER_INVALIDATE is reported and the method
			// returns before any other check.
			item = new ItemInfomation(productInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
			IAP.onPurchase(result, null);
			return;
		}
		
		// The id from initialize takes precedence; the JSON's application id is used only when
		// none was set, and it stays in the field for later calls.
		if (applicationId == null || applicationId.length() <= 0) {
			applicationId = item.getApplicationId();
		}
		
		String productId = item.getProductId();
		
		if (0 == transactionId) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		} else if (productId == null || productId.length() == 0) {
			result = new IAPResult(IAPResponse.PARAMETER_INVALIDATE);
		}

		if (result != null) {
			IAP.onPurchase(result, null);
		} else {
			Intent intent = new Intent(activity, TStoreIAP.class);
			intent.putExtra("appid", applicationId);
			intent.putExtra("transactionId", transactionId);
			intent.putExtra("pid", productId);		
			activity.startActivity(intent);
		}
	}
	
	
	/** 아이템 구매내역을 저장한다. */
	private void saveTransaction(Purchase purchase) {
		Context context = getApplicationContext();		
		DataManager.saveTransaction(context, purchase);
	}		


    /** 인앱결제 서비스를 구매실행한다. */
    private boolean requestPayment() {
    	String cmd = makeRequestPayment();
        // Each failure below is reported as MARKET_ERROR with a different content text: "request
        // failure" when the returned Bundle is null or lacks "req.id", "Unusual error" for an
        // absent or empty packet, and "invalid response data" when the body does not convert.
        Bundle request = mPlugin.sendPaymentRequest(cmd, new IapPlugin.RequestCallback() {
            public void onResponse(IapResponse packet) {
                if (packet != null && packet.getContentLength() > 0) {
                    Response response = ConverterFactory.getConverter().fromJson(packet.getContentToString());
                    
                    if (response == null) {
                    	int error = IAPResponse.MARKET_ERROR.getResponse();
                    	String content = "onResponse() invalid response data";
                    	IAPResult result = new IAPResult(error, content);
                    	IAP.onPurchase(result, null);
                    } else {
                    	// "0000" is the success code, and only then is a purchase built, saved and
                    	// reported. Any other code passes the market's message on as MARKET_ERROR.
                    	if (response.result.code.equals("0000")) {
                    		IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    		String transactionIdOnMarket = String.valueOf(response.result.txid);
                    		// The market's txid becomes the market transaction id, the product
                    		// object is kept in its string form and the receipt is stored; the app
                    		// id, transaction id and item id come from the intent fields.
                    		PurchaseImpl purchase = new PurchaseImpl(getStoreType().getType(), applicationId, transactionId, itemId, transactionIdOnMarket, response.result.product.toString(), response.result.receipt);
                    		saveTransaction(purchase);
                    		IAP.onPurchase(result, purchase);
                    	} else {
                    		int error = IAPResponse.MARKET_ERROR.getResponse();
                    		String content = response.result.message;
                    		IAPResult result = new IAPResult(error, content);
                    		IAP.onPurchase(result, null);
                    	}
                    }
                } else {
                	int error = IAPResponse.MARKET_ERROR.getResponse();
            		String content = "Unusual error";                	
                	IAPResult result = new IAPResult(error, content);
                	IAP.onPurchase(result, null);
                }
            }

            // Joins the three values as "reqid : code : msg", for example "r1 : E01 : fail", and
            // reports it as MARKET_ERROR.
            public void onError(String reqid, String code, String msg) {
            	StringBuffer errString = new StringBuffer();
            	errString.append(reqid);
            	errString.append(" : ");
            	errString.append(code);
            	errString.append(" : ");
            	errString.append(msg);

            	int error = IAPResponse.MARKET_ERROR.getResponse();
            	String content = errString.toString();
            	IAPResult result = new IAPResult(error, content);
            	IAP.onPurchase(result, null);
            }
        });

        if (request == null) {
        	int error = IAPResponse.MARKET_ERROR.getResponse();
    		String content = "request failure";                	
        	IAPResult result = new IAPResult(error, content);
        	IAP.onPurchase(result, null);
        	return false;
        }

        mRequestId = request.getString("req.id");
        if (mRequestId == null || mRequestId.length() == 0) {
        	int error = IAPResponse.MARKET_ERROR.getResponse();
    		String content = "request failure";                	
        	IAPResult result = new IAPResult(error, content);
        	IAP.onPurchase(result, null);        	
            return false;
        }
        return true;
    }    

    private String makeRequestPayment() {
        ParamsBuilder builder = new ParamsBuilder();
        // The app id is trimmed and upper-cased with the default locale, so " ab12 " becomes
        // "AB12". product_name and bpinfo are sent empty, and tid is the transaction id as decimal
        // text.
        builder.put("appid", applicationId.trim().toUpperCase(Locale.getDefault()));
        builder.put("product_id", itemId.trim());
        builder.put("product_name", "");
        builder.put("tid", transactionId + "");
        builder.put("bpinfo", "");
        return builder.build();
    }    

	private String makeRequestCommandItemUse(String productIdList) {
		String[] productIds = null;
		if (productIdList.length() > 0) {
			// Splitting on runs of commas skips empty entries between ids, so "a,,b" gives ["a",
			// "b"]. An empty list leaves productIds null when it is passed to commandBuilder.
			Pattern pattern = Pattern.compile("[,]+");			
			productIds = pattern.split(productIdList);
		}
		
		return commandBuilder.itemUse(applicationId, productIds);
	}
	
    private boolean requestCommandConsumeItems(String json, OnConsumeItemsListener listener) {
        // Mirrors requestPayment, but every outcome goes to the given listener instead of
        // IAP.onPurchase, and a success carries the market's message with RESPONSE_OK.
        Bundle request = mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback() {
            public void onResponse(IapResponse packet) {
            	IAPResult result;
                // An absent or empty packet, or a code other than "0000", is reported as MARKET_ERROR.
                if (packet == null || packet.getContentLength() == 0) {
                	int error = IAPResponse.MARKET_ERROR.getResponse();
            		String content = "Unusual error";                	
                	result = new IAPResult(error, content);
                	listener.onConsumeItems(result);
                	return;
                }
                
                Response response = ConverterFactory.getConverter().fromJson(packet.getContentToString());
                
                if (response.result.code.equals("0000")) {
                	result = new IAPResult(IAPResponse.RESPONSE_OK.getResponse(), response.result.message);
                } else {
                	result = new IAPResult(IAPResponse.MARKET_ERROR.getResponse(), response.result.message);
                }
                
                listener.onConsumeItems(result);
            }

            public void onError(String reqid, String code, String msg) {
            	StringBuffer errString = new StringBuffer();
            	errString.append(reqid);
            	errString.append(" : ");
            	errString.append(code);
            	errString.append(" : ");
            	errString.append(msg);

            	int error = IAPResponse.MARKET_ERROR.getResponse();
            	String content = errString.toString();
            	IAPResult result = new IAPResult(error, content);
            	listener.onConsumeItems(result);
            }
        });

        if (request == null) {
        	int error = IAPResponse.MARKET_ERROR.getResponse();
    		String content = "request failure";                	
        	IAPResult result = new IAPResult(error, content);
        	listener.onConsumeItems(result);
        	return false;
        }

        String reqId = request.getString("req.id");
        if (reqId == null || reqId.length() == 0) {
        	int error = IAPResponse.MARKET_ERROR.getResponse();
    		String content = "request failure";                	
        	IAPResult result = new IAPResult(error, content);
        	listener.onConsumeItems(result);
            return false;
        }
        return true;
    }    
}
