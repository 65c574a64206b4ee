/*
 * Loads the item (SKU) list for one game and store, either from the local cache kept by
 * CacheManager or from the server through Network, and hands it to an OnSkuListener. querySkuList
 * checks the JSON request and fills in device nation and language. It then picks the source and
 * lets checkCacheSkuList answer from cache; otherwise a version request (mVerCallback) or a list
 * request (mListCallback) follows. Cached lists are keyed by store code and tagged with a version
 * string ending in an MD5 of the sorted request values, so a list built from other parameters is
 * rejected. For the store source, mInnerSkuListener adds Google Play prices in batches before
 * calling the caller's listener.
 */
package net.zalvovan.m.billing.raven.sku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.zalvovan.m.billing.raven.helper.DeviceInfo;
import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;
import net.zalvovan.m.billing.raven.impl.google.googleplay.IabHelper;
import net.zalvovan.m.billing.raven.impl.google.googleplay.IabResult;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Inventory;
import net.zalvovan.m.billing.raven.impl.google.googleplay.SkuDetails;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSkuVerCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuManager {
	private static final String TAG = "SkuManager";
	/**
	 * Most market ids sent in one Google Play details query; e.g. 45 items go out as batches of
	 * 20, 20 and 5.
	 */
	private static final int SKU_REQ_MAX_SIZE = 20;
	
	/**
	 * GooglePlay adds store prices to the server list before the caller sees it; Zalvovan hands
	 * the server or cache list over as is.
	 */
	public static enum Source{
		GooglePlay,
		Zalvovan,
	};
	
	/**
	 * Static, so the context from the most recently built SkuManager is used by every instance.
	 */
	private static Context mContext = null;
	/**
	 * Static and set by SkuUpdateService after a good refresh; while true, a normal query serves
	 * any cache with a version, skipping both the fragment and the age check.
	 */
	private static boolean isSkuService = false;
	private Network mNetwork = null;
	private IabHelper mHelper = null;
	/**
	 * Receives the raw list; for the store source it is mInnerSkuListener, and mGoogleSkulistener
	 * holds the caller's listener.
	 */
	private OnSkuListener mSkulistener;
	private OnSkuListener mGoogleSkulistener;
	private SkuEnvironment mEnvironment = null;
	
	private Source mSource = null;
	/**
	 * mSkuList is the server or cache list, mTmpList the queue of items still to be priced,
	 * mStoreSkuList the priced items gathered so far.
	 */
	private List<IAPSku> mSkuList = null;
	private List<IAPSku> mTmpList = null;
	private List<IAPSku> mStoreSkuList = null;
	/**
	 * mVersion is the raw server version; mVersionString is the cached tag in the form
	 * VERSION_hash.
	 */
	private String mVersion = null;
	private String mVersionString = null;
	private String mGameCode = "";
	private String mStoreCode = "";
	private String mNationCode = "";
	private String mLangCode = "";
	private String mSkuInfo = "";
	/**
	 * Either "D" or "S"; only "D" lists are saved to or read from the cache.
	 */
	private String mKindType = "D";
	/**
	 * Cache age in hours after which a normal query goes back to the server; with 0 and no service
	 * refresh, a normal query never answers from cache.
	 */
	private int mExpireHour = 0;
	private boolean mUseVersion = false;
		
	/**
	 * Affects all instances, since the flag is static.
	 */
	public static void setSkuService(boolean skuservice) {
		isSkuService = skuservice;
	}
	
	/**
	 * Each instance gets its own Network, IabHelper, list and SkuEnvironment, while the context
	 * goes into the shared static field.
	 */
	public SkuManager(Context context) {
		mContext = context;
		
		if(mNetwork == null) {
			mNetwork = new Network(mContext);
		}
		
		if(mHelper == null) {
			mHelper = new IabHelper(context);
		}
		
		if(mSkuList == null) {
			mSkuList = new ArrayList<IAPSku>();
		}
		
		if(mEnvironment == null) {
			mEnvironment = new SkuEnvironment(mContext);
		}
	}
	
	/**
	 * Used only when useVer is set. A new version, or no cached tag, leads to a full list request;
	 * an equal one serves the cache and resets its timestamp, so the expiry window starts again.
	 */
	private OnSkuVerCallback mVerCallback = new OnSkuVerCallback() {
		@Override
		public void onVersion(int errorCode, String result) {
			IAPResult nmresult = null;
			IAP.logIAP(TAG, "mVerCallback Result : "+errorCode);
			
			if(errorCode == 0) {
				IAP.logIAP(TAG, mStoreCode+" version cehck > "+mVersionString+" vs "+generateVersionString(result));
				// Example: cached "V3_h" and server "v3" give "V3_h" for the same request values,
				// so the cache is used.
				if(mVersionString == null || (!mVersionString.equalsIgnoreCase(generateVersionString(result)))) {
					mVersion = result;
					mNetwork.sendSkuList(mEnvironment.getSkuListUrl(), mSkuInfo, mListCallback);
				} else {
					mSkuList = CacheManager.loadSkuList(mContext, mStoreCode);
					nmresult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
					mSkulistener.onSkuList(nmresult, mSkuList);
					CacheManager.updateTimestamp(mContext, mStoreCode);
				}
			} else {
				// On a version error the cache is served if there is one; otherwise the list is
				// fetched anyway.
				if(CacheManager.isSkuList(mContext, mStoreCode)) {
					mSkuList = CacheManager.loadSkuList(mContext, mStoreCode);
					nmresult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
					mSkulistener.onSkuList(nmresult, mSkuList);
				} else {
					mNetwork.sendSkuList(mEnvironment.getSkuListUrl(), mSkuInfo, mListCallback);
				}
			}
		}
	};
	
	/**
	 * Replaces mSkuList with the parsed JSON array and always calls mSkulistener once.
	 */
	private OnSkuListCallback mListCallback = new OnSkuListCallback() {
		@Override
		public void onSkuList(int errorCode, String result) {
			IAPResult nmresult = null;
			IAP.logIAP(TAG, "mListCallback Result : "+errorCode);
			
			if(errorCode == 0) {
				nmresult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
				mSkuList.clear();				
				try {
					JSONArray list = new JSONArray(result);
					for(int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);
						IAPSku sku = new IAPSku(obj);
						mSkuList.add(sku);
					}
					// Without useVer the tag becomes "STATICVERSION_hash", so only the request
					// values tell cached lists apart.
					if(!mUseVersion || mVersion == null) {
						mVersion = "STATICVERSION";
					}
					// Empty lists and "S" lists are never saved.
					if(mSkuList.size() > 0 && mKindType.equalsIgnoreCase("D")) {
						CacheManager.saveSkuList(mContext, mStoreCode, generateVersionString(mVersion), result);
					}
				} catch (JSONException e) {
					// The listener still gets the items parsed before the failing element.
					nmresult = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR);
				}
			} else {
				// A server error falls back to the cache for "D" lists; otherwise the error
				// carries the server's code.
				if(mKindType.equalsIgnoreCase("D") && CacheManager.isSkuList(mContext, mStoreCode)) {
					mSkuList.clear();
					mSkuList = CacheManager.loadSkuList(mContext, mStoreCode);
					nmresult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
				} else {
					nmresult = new IAPResult(errorCode, "Server Error");
				}
			}
			mSkulistener.onSkuList(nmresult, mSkuList);
		}
	};
	
	/**
	 * Handles one batch. It walks all of mSkuList and prices only the items this batch's inventory
	 * has details for; items without details are left out.
	 */
	private IabHelper.OnSkuDetailsFinishedListener mSkuDetailsFinishedListener = new IabHelper.OnSkuDetailsFinishedListener() {
		@Override
		public void onSkuDetailsFinished(IabResult result, Inventory inv) {
			IAPResult iapResult = new IAPResult(result.getResponse(), result.getMessage());
			if(result.isSuccess()) {
				for(IAPSku sku : mSkuList) {
					if(inv.hasDetails(sku.getMarketId())) {
						SkuDetails detail = inv.getSkuDetails(sku.getMarketId());
						String price = detail.getPrice();
						
						// The price is split at the index from Utility.indexOfDigit; e.g. with
						// index 1, "$1.99" gives symbol "$" and amount "1.99".
						int index = Utility.indexOfDigit(price);
						sku.setCurrencyCd(detail.getPriceCurrencyCode());
						sku.setCurrencySymbol(price.substring(0, index));
						sku.setAmount(price.substring(index, price.length()));
						sku.setDispAmount(price);
						mStoreSkuList.add(sku);
					}
				}
			} else {
				IAP.logIAP(TAG, "google skudetail fail : "+result.getResponse()+"/"+result.getMessage());
				// On failure the whole list goes out without prices and the remaining batches are
				// dropped.
				mStoreSkuList.addAll(mSkuList);
				mTmpList.clear();
			}
			
			// The caller hears only after the last batch, with that batch's result.
			if(!mTmpList.isEmpty()) {
				requestGoogleSku();
			} else {
				mGoogleSkulistener.onSkuList(iapResult, mStoreSkuList);
			}
		}
	};
	
	/**
	 * Resets both work lists on each success so a new query does not mix with a previous one,
	 * queues every item and starts the first batch.
	 */
	private OnSkuListener mInnerSkuListener = new OnSkuListener() {
		@Override
		public void onSkuList(IAPResult result, List<IAPSku> skuList) {
			if(result.isSuccess()) {
				if(mStoreSkuList == null) {
					mStoreSkuList = new ArrayList<IAPSku>();
				} else {
					mStoreSkuList.clear();
				}
				
				if(mTmpList == null) {
					mTmpList = new ArrayList<IAPSku>();
				} else {
					mTmpList.clear();
				}
				// Copies mSkuList, which is the list every caller in this class passes as skuList.
				mTmpList.addAll(mSkuList);
				
				requestGoogleSku();
			} else {
				mGoogleSkulistener.onSkuList(result, null);
			}
		}
	};
	
	/**
	 * Takes up to SKU_REQ_MAX_SIZE ids from the front of the queue. Google Play billing setup runs
	 * on first use, before any query.
	 */
	private void requestGoogleSku() {
		int index = 0;
		List<String> skus = new ArrayList<String>();
		while(index < SKU_REQ_MAX_SIZE && !mTmpList.isEmpty()) {
			IAPSku sku = mTmpList.remove(0);
			skus.add(sku.getMarketId());
			index++;
		}
		
		if(skus.size() > 0) {
			if (!mHelper.checkSetupDone()) {
				mHelper.startSetup(mContext, new IabHelper.OnIabSetupFinishedListener() {
					@Override
					public void onIabSetupFinished(IabResult result) {
						IAP.logIAP(TAG, "Setup finished.");
						
						if (!result.isSuccess()) {
							IAP.logIAP(TAG, "Problem setting up in-app billing: ("+result.getResponse()+") " + result.getMessage());
							// A setup failure is still reported as OK, with the server list left
							// unpriced.
							IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
							mGoogleSkulistener.onSkuList(iapResult, mSkuList);
							return;
						}

						mHelper.querySkuDetailsAsync(mContext, skus, mSkuDetailsFinishedListener);
					}
				});
			} else {
				mHelper.querySkuDetailsAsync(mContext, skus, mSkuDetailsFinishedListener);
			}
		}
	}
	
	/**
	 * Example: "v3" becomes "V3_" followed by the hash of the request values.
	 */
	private String generateVersionString(String version) {
		String fragmentString = generateFragmentString(mSkuInfo);
		return version.toUpperCase()+"_"+fragmentString;
	}
	
	/**
	 * Hashes the lower-cased request values after sorting, without their keys, so key order and
	 * letter case do not change the result. On a parse error, whatever values were gathered are
	 * hashed.
	 */
	private String generateFragmentString(String jsonString) {
		ArrayList<String> values = new ArrayList<String>();
		StringBuffer sBuffer = new StringBuffer();
	
		try {
			JSONObject obj = new JSONObject(jsonString);
			Iterator keys = obj.keys();
			while(keys.hasNext()) {
				values.add(obj.optString((String) keys.next()).toLowerCase());
			}
			
			Collections.sort(values);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for(String value : values) {
			sBuffer.append(value);
		}
		
		return Utility.generateMD5Encoding(sBuffer.toString());
	}
	
	/**
	 * Returns true only when it has already answered mSkulistener from cache; false means the
	 * caller must go to the network.
	 */
	private boolean checkCacheSkuList(boolean fromService) {
		if(CacheManager.loadInformation(mContext, mStoreCode)) {
			mVersionString = CacheManager.getVersion(mContext, mStoreCode);
			
			if (mVersionString == null || mVersionString.length() <= 0) {
				return false;
			}

			// the cached version must have been built from the same request parameters
			if (fromService || !isSkuService) {
				try{
					// The part after the first "_" is the request hash; a tag without "_" throws
					// and counts as a miss.
					String[] fragments = mVersionString.split("_");
					String fragmentString = generateFragmentString(mSkuInfo);
					IAP.logIAP(TAG, mStoreCode+" cache version : "+mVersionString);
					IAP.logIAP(TAG, mStoreCode+" fragments : "+fragments[1]+" vs "+fragmentString);
					if (fragments[1] == null || (!fragments[1].equalsIgnoreCase(fragmentString))) {
						return false;
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
					return false;
				}
			}

			// Service queries never answer from cache, and neither does a normal query with
			// expireHour 0 and no service refresh.
			if (!fromService && (isSkuService || mExpireHour != 0)) {
				IAP.logIAP(TAG, "fromService : "+ fromService+", getSkuService : "+isSkuService+", expireHour : "+mExpireHour);
				boolean useCache = true;
				if (!isSkuService) {
					Date curDate = new Date();
					long curTimestamp = curDate.getTime();
					long timestamp = CacheManager.getTimestamp(mContext, mStoreCode);
					Date prevDate = new Date(timestamp);
					long diffTimestamp = curTimestamp - timestamp;
					// Integer division truncates: 23h59m gives 23, so with expireHour 24 the cache
					// is still used, while 25h is past the limit.
					int diffHour = (int) (diffTimestamp / DateUtils.HOUR_IN_MILLIS);
					IAP.logIAP(TAG, "date check : " + curDate + " - " + prevDate);
					IAP.logIAP(TAG, "timestamp check : " + curTimestamp + " - " + timestamp + " = " + diffTimestamp + " > " + diffHour);
					if (diffHour >= mExpireHour) {
						useCache = false;
					}
				}

				if (useCache) {
					IAP.logIAP(TAG, "use cachec list");
					mSkuList = CacheManager.loadSkuList(mContext, mStoreCode);
					IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
					mSkulistener.onSkuList(result, mSkuList);
					return true;
				}
			}
		} else {
			// A null tag makes mVerCallback treat any server version as new.
			mVersionString = null;
			IAP.logIAP(TAG, mStoreCode+" not cached.");
		}
		
		return false;
	}
	
	/**
	 * Fills nationCd and languageCd from the device locale when they are missing or empty, and
	 * keeps the values in fields.
	 */
	private String defaultDeviceInfo(String info) throws JSONException {
		DeviceInfo dInfo = DeviceManager.getDeviceLocaleInfo(mContext);
		JSONObject obj = new JSONObject(info);
		
		if(!obj.has("nationCd")) {
			mNationCode = dInfo.getDeviceContry();
			obj.put("nationCd", mNationCode);
		} else {
			mNationCode = obj.optString("nationCd");
			if(mNationCode.length() <= 0) {
				mNationCode = dInfo.getDeviceContry();
				obj.remove("nationCd");
				obj.put("nationCd", mNationCode);
			}
		}
		
		if(!obj.has("languageCd")) {
			mLangCode = dInfo.getCultureCode();
			obj.put("languageCd", mLangCode);
		} else {
			mLangCode = obj.optString("languageCd");
			if(mLangCode.length() <= 0) {
				mLangCode = dInfo.getCultureCode();
				obj.remove("languageCd");
				obj.put("languageCd", mLangCode);
			}
		}
		
		return obj.toString();
	}
	
	/**
	 * Checks and completes the request. gameCode must be non-empty, and storeCd comes from the
	 * request or IAP.getStoreType. kindType defaults to "D", and "S" needs a groupCode. Fields set
	 * before a failed check keep their new values.
	 */
	private boolean checkDefaultSkuInfo(String skuInfo) {
		if(skuInfo != null && skuInfo.length() > 0) {
			try {
				JSONObject obj = new JSONObject(skuInfo);
				
				if(!obj.has("gameCode")) {
					return false;
				}
				mGameCode = obj.optString("gameCode");
				if(mGameCode.length() <= 0) {
					return false;
				}
				
				if(!obj.has("storeCd")) {
					mStoreCode = IAP.getStoreType();
					if (mStoreCode == null || mStoreCode.length() <= 0) {
						return false;
					}
					obj.put("storeCd", mStoreCode);
				} else {
					mStoreCode = obj.optString("storeCd");
					if(mStoreCode.length() <= 0) {
						return false;
					}
				}
				
				if(obj.has("expireHour")) {
					mExpireHour = obj.optInt("expireHour");
				}
				
				if(obj.has("useVer")) {
					mUseVersion = obj.optBoolean("useVer");
				}
				
				if(obj.has("kindType")) {
					mKindType = obj.optString("kindType");
					if(!mKindType.equalsIgnoreCase("D") && !mKindType.equalsIgnoreCase("S")) {
						IAP.logIAP(TAG, "invalid kind type");
						return false;
					}
					
					if(mKindType.equalsIgnoreCase("S") && !obj.has("groupCode")) {
						IAP.logIAP(TAG, "invalid group code");
						return false;
					}
				} else {
					mKindType = "D";
					obj.put("kindType", mKindType);
				}
				
				if(obj.has("source")) {
					String source = obj.optString("source");
					// The source is Google Play only when it is "store" and the store code matches
					// the Google Play store type. Any other value means Zalvovan.
					if(source.equalsIgnoreCase("store") && 
							mStoreCode.equalsIgnoreCase( new GooglePlayIAP().getStoreType().getType() ) ) {
						mSource = Source.GooglePlay;
					} else {
						mSource = Source.Zalvovan;
					}
				} else {
					mSource = Source.Zalvovan;
				}
				
				// The completed request is both the network body and the input to the hash, so the
				// locale defaults become part of the cache key.
				mSkuInfo = defaultDeviceInfo(obj.toString());
				IAP.logIAP(TAG, "mSkuInfo : "+mSkuInfo);
				return true;
			} catch (JSONException e) {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks the environment and request, routes the listener by source, then tries the cache
	 * before the network.
	 */
	public void querySkuList(boolean fromService, String skuInfo, OnSkuListener listener) {
		if(mEnvironment.isError()) {
			listener.onSkuList(
					new IAPResult(
							IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
							"Sku environment value is unknown"),
					null);
			return;
		}

		if(!checkDefaultSkuInfo(skuInfo)) {
			listener.onSkuList(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
			return;
		}
		
		// for the store source the list goes through the inner listener to add Google Play prices
		if(mSource == Source.GooglePlay) {
			mGoogleSkulistener = listener;
			mSkulistener = mInnerSkuListener;
		} else if(mSource == Source.Zalvovan) {
			mSkulistener = listener;
		}
		
		// "S" lists always go to the network; "D" lists only do when the cache has not already
		// answered.
		if( mKindType.equalsIgnoreCase("S") || (!checkCacheSkuList(fromService)) ) {
			if(mUseVersion) {
				mNetwork.sendSkuVersion(mEnvironment.getVersionUrl(), mGameCode, mVerCallback);
			} else {
				mNetwork.sendSkuList(mEnvironment.getSkuListUrl(), mSkuInfo, mListCallback);
			}
		}
	}

	/**
	 * Starts SkuUpdateService with the store type and game code it needs to begin refreshing.
	 */
	public void serviceSkuList(Activity activity, String storeType, String gameCode){
		Intent intent = new Intent(activity, SkuUpdateService.class);
		intent.putExtra("storeType", storeType);
		intent.putExtra("gameCode", gameCode);
		activity.startService(intent);
	}
}
