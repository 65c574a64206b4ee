/*
 * Parses one purchase record from a JSON string and its signature, and exposes it through the
 * Purchase interface. The constructor keeps the raw JSON, a Base64 form of it and the fields it
 * reads. The transaction id, promo flag, and market currency and amount are set later through
 * setters. toJSONString gathers these values into the flat JSON object built from the KEY_
 * constants, and getStoreType always reports StoreType.GooglePlay.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.DeviceManager;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseImpl implements Purchase
{
    String mOrderId;
    String mPackageName;
    String mSku;
    /**
     * Stays 0 until setTransactionId is called. toJSONString writes it as a decimal string, so 42
     * becomes "42".
     */
    long transactionId;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mBase64OriginalJson;
    String mSignature;
    /**
     * Defaults to "N" and changes only through setPromoFlag.
     */
    String promoFlag = "N";
    
    /**
     * Currency and amount stay empty strings until their setters run, so toJSONString writes empty
     * values for them rather than leaving the keys out.
     */
    String mCurrencyCodeOnMarket = "";
    String mAmountMicrosOnMarket = "";
    String mIpaddr = ""; 
    
    private static final String KEY_TRANACTIONID = "transactionId";
    private static final String KEY_STORE_TYPE = "storeType";
    private static final String KEY_APPID = "applicationId";
    private static final String KEY_ITEMID = "itemId";
    private static final String KEY_PRODUCTID = "productId";
    private static final String KEY_TRANACTIONID_ONMARKET = "marketTID";
    private static final String KEY_PURCHASEDATA = "purchaseData";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_RECEIPT = "receiptData";
    private static final String KEY_IP_ADDR = "ipaddr";
    private static final String KEY_CURRENCY_CODE_ONMARKET = "currencyCodeOnMarket";
    private static final String KEY_AMOUNT_MICROS_ONMARKET = "amountMicrosOnMarket";
    private static final String KEY_PROMO_FLAG = "promoFlag";
     
    public PurchaseImpl(String jsonPurchaseInfo, String signature) throws JSONException
    {
        mOriginalJson = jsonPurchaseInfo;
        // Encoding happens before parsing, so a null jsonPurchaseInfo fails here with a
        // NullPointerException; getBytes uses the platform default charset. Malformed JSON then
        // throws JSONException on the next line.
        mBase64OriginalJson = Base64.encode(jsonPurchaseInfo.getBytes());
        JSONObject o = new JSONObject(mOriginalJson);
        // optString, optLong and optInt return "", 0 and 0 for missing keys, so an absent field
        // never throws.
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        
        /* "token" key, falling back to "purchaseToken" */
        mToken = o.optString("token",o.optString("purchaseToken"));
        mSignature = signature;
        
        // The address is read once, when the purchase is parsed, not when it is later serialized.
        mIpaddr = DeviceManager.getLocalIpAddress();
    }

    public String getOrderId() 
	{
        return mOrderId;
    }
    public String getPackageName() 
	{
        return mPackageName;
    }
    public String getSku() 
	{
        return mSku;
    }
    public long getPurchaseTime() 
	{
        return mPurchaseTime;
    }
    public int getPurchaseState()
	{
        return mPurchaseState;
    }
    public String getDeveloperPayload()
	{
        return mDeveloperPayload;
    }
    public String getToken() 
	{
        return mToken;
    }
    public String getOriginalJson() 
	{
        return mOriginalJson;
    }
	
	public void setCurrencyCodeOnMarket(String currencyCodeOnMarket)
	{
		mCurrencyCodeOnMarket = currencyCodeOnMarket;
	}
	
	public void setAmountMicrosOnMarket(String amountMicrosOnMarket)
	{
		mAmountMicrosOnMarket = amountMicrosOnMarket;
	}
	
	public void setPromoFlag(String promoFlag)
	{
	    this.promoFlag = promoFlag;
	}
	
	@Override
	public void setTransactionId(long transactionId)
	{
	    this.transactionId = transactionId;
	}
	    
	@Override
	public String getCurrencyCodeOnMarket()
	{
	    return mCurrencyCodeOnMarket;
	}

	@Override
	public String getAmountMicrosOnMarket()
	{
	    return mAmountMicrosOnMarket;
	}
	
	@Override
	public String getIpaddr()
	{
	    return mIpaddr;
	}
	
	@Override
	public String getStoreType()
	{
	    return StoreType.GooglePlay.getType();
	}
    
	/**
	 * Reuses the packageName field from the purchase JSON.
	 */
	@Override
    public String getApplicationId()
	{
	    return mPackageName;
	}
	
	@Override
	public String toString ()
	{
	    String str = "PurchaseInfo:";
	    str += mOriginalJson;
        return str;
    }
	
	//////////////////////////////////////
	//Implementation of Purchase Methods//
	//////////////////////////////////////
	@Override
	public long getTransactionId()
	{
	    return transactionId;
	}
   
	@Deprecated
	@Override
	public String getItemId()
	{
	    return mSku;
	}
	
	@Override
	public String getProductId()
	{
	    return mSku;
	}
	
	@Override
	public String getPurchaseData()
	{
	    return mBase64OriginalJson;
	}
	
	@Override
	public String getSignature()
	{
	    return mSignature;
	}
	
	/**
	 * Returns the signature, so receipt and signature always hold the same value, as they also do
	 * in toJSONString.
	 */
	@Override
	public String getReceipt()
	{
	    return mSignature;
	}
	
	/**
	 * The market-side transaction id is the orderId from the purchase JSON, or empty if that key
	 * was missing.
	 */
	@Override
	public String getTransactionIdOnMarket()
	{
	    return mOrderId;
	}
	
	@Override
	public String getPromoFlag()
	{
	    return promoFlag;
	}
	
    @Override
    public String toJSONString()
    {
        // A new object is built on each call, and both itemId and productId carry the SKU. If any
        // put throws JSONException, the method returns null rather than partial JSON.
        JSONObject json = new JSONObject ();
        try
        {   
	    json.put(KEY_TRANACTIONID, Long.toString(transactionId));
	    json.put(KEY_ITEMID, mSku);
	    json.put(KEY_PRODUCTID, mSku);
	    json.put(KEY_TRANACTIONID_ONMARKET, mOrderId);
	    json.put(KEY_CURRENCY_CODE_ONMARKET, mCurrencyCodeOnMarket);
            json.put(KEY_AMOUNT_MICROS_ONMARKET, mAmountMicrosOnMarket);
            json.put(KEY_IP_ADDR, mIpaddr);

            json.put(KEY_PURCHASEDATA, mBase64OriginalJson);
            json.put(KEY_SIGNATURE, mSignature);
            json.put(KEY_RECEIPT, mSignature);
            json.put(KEY_PROMO_FLAG, promoFlag);
        } catch (JSONException ex)
        {
            return null;
        }
        return json.toString();
    }
}
