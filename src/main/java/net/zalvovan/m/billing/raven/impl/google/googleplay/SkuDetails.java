package net.zalvovan.m.billing.raven.impl.google.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One SKU's details as Play sends them in DETAILS_LIST. The micros amount is kept as the text of
 * the JSON value, so callers get it as a String.
 */
public class SkuDetails
{
    String mSku;
    String mPrice;
    String mPriceCurrencyCode;
    String mPriceAmountMicros;
    String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mPriceAmountMicros = o.optString("price_amount_micros");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getPriceCurrencyCode()
    {
        return mPriceCurrencyCode;
    }

    public String getPriceAmountMicros()
    {
        return mPriceAmountMicros;
    }

    @Override
    public String toString()
    {
        return "SkuDetails:" + mJson;
    }
}
