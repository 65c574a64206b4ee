/*
 * Turns calls from the Unity side into calls on the static IAP class and reports each outcome back
 * with UnityPlayer.UnitySendMessage, as a JSON string holding at least code and msg. getVersion
 * and createIAP reply at once. initialize, getRemainTransactions, purchase, consumeItems and
 * skuList reply from their listener whenever IAP calls it back. setSkuZone and startupSkuService
 * send no reply. Every method catches its exceptions and only prints them, so a failure before the
 * send means the Unity callback is never invoked.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeIAP extends Activity {
	private final static String TAG = "NativeIAP";

	/**
	 * Field names of each purchase object in the purchases array sent by getRemainTransactions.
	 */
	private final static String  KEY_TRANACTIONID						= "transactionId";
	private final static String  KEY_STORE_TYPE						    = "storeType";
	private final static String  KEY_APPID							    = "applicationId";
	private final static String  KEY_ITEMID							    = "itemId";
	private final static String  KEY_PRODUCTID							= "productId"; 
	private final static String  KEY_TRANACTIONID_ONMARKET				= "marketTID";
	private final static String  KEY_PURCHASEDATA						= "purchaseData";
	private final static String  KEY_SIGNATURE							= "signature";
	private final static String  KEY_RECEIPT							= "receiptData";
	private final static String  KEY_CURRENCY_CODE_ONMARKET         	= "currencyCodeOnMarket";
	private final static String  KEY_AMOUNT_MICROS_ONMARKET         	= "amountMicrosOnMarket";
	private final static String  KEY_IP_ADDR							= "ipaddr";
	private final static String  KEY_PROMO_FLAG							= "promoFlag";
	private final static String  KEY_SKU_SOURCE							= "source";

	/**
	 * Top-level keys of the reply object: code and msg are always set, the others only by the
	 * methods that fill them.
	 */
	private final static String RES_VER = "version";
	private final static String RES_CODE = "code";
	private final static String RES_MSG = "msg";
	private final static String RES_PURCHASE = "purchase";
	private final static String RES_PURCHASES = "purchases";
	private final static String RES_SKULIST = "skulist";
	
	public NativeIAP() {
	}
	
	public void getVersion (String objName, String callBack) {
		try {
			JSONObject resObject = new JSONObject();
			// The reply is always built from RESPONSE_OK; only the version string comes from IAP.
			int code = IAPResult.IAPResponse.RESPONSE_OK.getResponse();
			String msg = IAPResult.IAPResponse.RESPONSE_OK.getMessage();
			String version = IAP.getVersion();

			try {
				resObject.put(RES_CODE, code);
				resObject.put(RES_MSG, msg);
				resObject.put(RES_VER, version);
			} catch (JSONException e) {
				// A put that fails is only printed, and the object as built so far is still sent.
				e.printStackTrace();
			}

			IAP.logIAP(TAG, "Android sendmessage : " + resObject.toString());
			// UnitySendMessage delivers the string to the method named callBack on the Unity
			// object named objName.
			UnityPlayer.UnitySendMessage(objName, callBack, resObject.toString());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setSkuZone (String zone) {
		try {
			IAP.setSkuZone(zone);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void startupSkuService (final Activity currActivity, String storeType, String appId) {
		try {
			// The store name is turned into a StoreType by StoreType.getType before IAP is
			// started.
			StoreType getStore = StoreType.getType(storeType);
			IAP.startupSkuService(currActivity, getStore, appId);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void createIAP (String storeType, boolean sandBox, String objName, String callBack) {
		try {
			JSONObject resObject = new JSONObject();
			int code = IAPResult.IAPResponse.RESPONSE_OK.getResponse();
			String msg = IAPResult.IAPResponse.RESPONSE_OK.getMessage();

			StoreType getStore = StoreType.getType(storeType);
			// When IAP.createIAP returns false, the OK code and message are replaced by those of
			// INITIALIZE_FAIL; the reply is sent in both cases.
			if(!IAP.createIAP(getStore, sandBox)) {
				code = IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
				msg = IAPResult.IAPResponse.INITIALIZE_FAIL.getMessage();
			}

			try {
				resObject.put(RES_CODE, code);
				resObject.put(RES_MSG, msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			IAP.logIAP(TAG, "Android sendmessage : " + resObject.toString());
			UnityPlayer.UnitySendMessage(objName, callBack, resObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * objName and callBack are final so the anonymous listener can use them when IAP calls it
	 * back, which may be after this method has returned.
	 */
	public void initialize(Activity currActivity, String gameCode, final String objName, final String callBack) {
		try {
			OnInitializeListener initializeListener = new OnInitializeListener() {
				@Override
				public void onInitialize(IAPResult result) {
					JSONObject resObject = new JSONObject();					
					int code = result.getResponse();
					String msg = result.getMessage();
					
					try {
						resObject.put(RES_CODE, code);
						resObject.put(RES_MSG, msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resObject.toString());
					UnityPlayer.UnitySendMessage(objName, callBack, resObject.toString());
				}
			};
			
			IAP.initialize(currActivity, gameCode, initializeListener);

		} catch (Exception e) {
			e.printStackTrace();			
		}
		
	}
		
	public void getRemainTransactions(Activity currActivity,	final String objName,  final String callBack) {
		try {
			OnGetRemainTransactionsListener remainTransactionsListener = new OnGetRemainTransactionsListener() {
				@Override
				public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
					JSONObject resObject = new JSONObject();
					JSONArray   vData = new JSONArray();
										
					int code = result.getResponse();
					String msg = result.getMessage();
					
					// The array is filled only on success with a non-null list; otherwise code and
					// msg describe the outcome and purchases is an empty array. Null entries are
					// skipped.
					if(result.isSuccess() && purchases != null) {
						for (int i=0; i<purchases.size(); i++) {
							Purchase purchase = purchases.get(i);
							if(purchase != null) {
								try {
									JSONObject data = new JSONObject();								
									data.put(KEY_TRANACTIONID, purchase.getTransactionId());
									data.put(KEY_STORE_TYPE, purchase.getStoreType());
									data.put(KEY_APPID, purchase.getApplicationId());
									// Both the itemId and productId keys carry getProductId().
									data.put(KEY_ITEMID, purchase.getProductId()); 
									data.put(KEY_PRODUCTID, purchase.getProductId()); 
									data.put(KEY_TRANACTIONID_ONMARKET, purchase.getTransactionIdOnMarket());
									data.put(KEY_CURRENCY_CODE_ONMARKET, purchase.getCurrencyCodeOnMarket());
                                    data.put(KEY_AMOUNT_MICROS_ONMARKET, purchase.getAmountMicrosOnMarket());
									data.put(KEY_IP_ADDR, purchase.getIpaddr());
									// Only the purchase data is Base64-encoded, from its bytes in
									// the platform default charset. If any getter here throws,
									// including on a null purchase data, that purchase is left out
									// and the loop goes on with the next one.
									data.put(KEY_PURCHASEDATA, Base64.encode(purchase.getPurchaseData().getBytes()));
									data.put(KEY_SIGNATURE, purchase.getSignature());
									data.put(KEY_RECEIPT, purchase.getReceipt());
									data.put(KEY_PROMO_FLAG, purchase.getPromoFlag());
									
									vData.put(data);								
								} catch(Exception e)  {									
									e.printStackTrace();
								}
							}					
						}
					}
				
					try {
						resObject.put(RES_CODE, code);
						resObject.put(RES_MSG, msg);
						IAP.logIAP(TAG, "getRemainTransactions : " + vData.toString());
						// putOpt with a non-null array always adds the key, so purchases is
						// present even when it is empty.
						resObject.putOpt(RES_PURCHASES, vData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resObject.toString());
					UnityPlayer.UnitySendMessage(objName, callBack, resObject.toString());
				}
			};
			
			IAP.getRemainTransactions(currActivity, remainTransactionsListener);			
		} catch(Exception e) {
			e.printStackTrace();			
		}
		
	}
	
	public void purchase(Activity currActivity, String productInfo, long transactionId, final String objName, final String callBack) {
		try {
			OnPurchaseListener purchaseListener = new OnPurchaseListener() {
				@Override
				public void onPurchase(IAPResult result, Purchase purchase) {
					JSONObject resObject = new JSONObject();
					
					int code = result.getResponse();
					String msg = result.getMessage();
					
					try {
						resObject.put(RES_CODE, code);
						resObject.put(RES_MSG, msg);
					
						// The purchase is added only on success with a non-null purchase, and it
						// is stored as a JSON string, not a nested object, so the receiver must
						// parse that value a second time.
						if(result.isSuccess() && purchase != null) {
							IAP.logIAP(TAG, "purchase : " + purchase.toJSONString());
							resObject.put(RES_PURCHASE, PurchaseImpl.getJSONObject(purchase).toString());
						} 
					} catch(JSONException e) {  
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resObject.toString());
					UnityPlayer.UnitySendMessage(objName, callBack, resObject.toString());
				}				
			};
			
			IAP.purchase(currActivity, productInfo, transactionId, purchaseListener);
			
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
	}
	
	/**
	 * strPurchases must be a JSON array of purchase objects that PurchaseImpl can read. A parse
	 * failure jumps to the catch before IAP.consumeItems runs, so the listener is never called and
	 * no reply is sent.
	 */
	public void consumeItems(Activity currActivity, String strPurchases, final String objName, final String callBack) {
		try {
			OnConsumeItemsListener consumeListener = new OnConsumeItemsListener() {			
				@Override
				public void onConsumeItems(IAPResult result) {
					JSONObject resObject = new JSONObject();	
                    
                    int code = result.getResponse();
                    String msg = result.getMessage();

                    try {
                        resObject.put(RES_CODE, code);
                        resObject.put(RES_MSG, msg);				
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    IAP.logIAP(TAG, "Android sendmessage : " + resObject.toString());
					UnityPlayer.UnitySendMessage(objName, callBack, resObject.toString());
				}
			};
			
			JSONArray purArray = new JSONArray(strPurchases);

			List<Purchase> purchases = new ArrayList<Purchase>();
			for(int i=0; i<purArray.length(); i++) {
				Purchase purchase = new PurchaseImpl(purArray.getJSONObject(i));
				purchases.add(purchase);					
			}


			IAP.consumeItems(currActivity, purchases, consumeListener);			
		} catch(Exception e) {
			e.printStackTrace();			
		} 
		
	}
	
	/**
	 * productIds is handed to IAP.skuList unchanged. Each sku becomes an object with upper-case
	 * keys: PRODUCT_NO comes from the item id and STORE_PRODUCT_NO from the market id.
	 */
	public void skuList(Activity currActivity, String productIds, final String objName, final String callBack) {
		try {
			OnSkuListener skuListener = new OnSkuListener() {
				@Override
				public void onSkuList(IAPResult result, List<IAPSku> skuList) {
					JSONObject resObject = new JSONObject();
					JSONArray   vData = new JSONArray();
					
					int code = result.getResponse();
					String msg = result.getMessage();

					if(result.isSuccess() && skuList != null) {
						for (int i=0; i<skuList.size(); i++) {
							IAPSku sku = skuList.get(i);
							if(sku != null) {
								try {
									JSONObject data = new JSONObject();								
									data.put("PRODUCT_NO", sku.getItemId());
									data.put("STORE_PRODUCT_NO", sku.getMarketId());
									data.put("AMOUNT", sku.getAmount());
									data.put("CURRENCY_CD", sku.getCurrencyCd());
									data.put("CURRENCY_SYMBOL", sku.getCurrencySymbol());
									data.put("DISP_AMOUNT", sku.getDispAmount());
									data.put("PRODUCT_NAME", sku.getDispName());
									data.put("PRODUCT_NOTE", sku.getDispNote());									
									data.put("IMG_URL", sku.getImgUrl());
									data.put("DISCOUNT_RATE", sku.getDsntRate());

									JSONArray rewards = new JSONArray();
									List<IAPSku.Reward> rewardList = sku.getRewards();
									// Each reward is added through its own getJSONObject. If
									// getRewards returns null the loop throws, and that sku is
									// dropped from skulist while the others are kept.
									for (IAPSku.Reward reward : rewardList) {
										rewards.put(reward.getJSONObject());
									}
									data.put("REWARD_ITEM", rewards);

									vData.put(data);								
								} catch(Exception e)  {									
									e.printStackTrace();
								}
							}
						}							
					}
					
					try {
						resObject.put(RES_CODE, code);
						resObject.put(RES_MSG, msg);
						IAP.logIAP(TAG, "skuList : " + vData.toString());
						// As with purchases, skulist is always present and is empty when the call
						// failed.
						resObject.putOpt(RES_SKULIST, vData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					IAP.logIAP(TAG, "Android sendmessage : " + resObject.toString());
					UnityPlayer.UnitySendMessage(objName, callBack, resObject.toString());
				}
			};
			IAP.skuList(currActivity, productIds, skuListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
