/*
 * Builds the JSON request body for a SKU list query: the constructors fix the store and game
 * codes, the setters fill in optional filters, and toJSONString serialises the current state.
 * Every field starts non-null, an empty string means "not set", and only gameCode, source and
 * kindType are always written.
 */
package net.zalvovan.m.billing.raven.refer;

import net.zalvovan.m.billing.raven.sku.SkuConsts;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuData
{
    /**
     * An empty string means absent: toJSONString checks length() before writing storeCd, userKey,
     * groupCode, nationCd and languageCd.
     */
    private String storeType = "";
    private String gameCode = "";
    private String userKey = "";
    private String groupCode = "";
    private String nationCode = "";
    private String languageCode = "";
    /**
     * Unless overridden, kindType is "D" and source is "store", so both keys are sent even when no
     * setter is called.
     */
    private String kindType = SkuConsts.KIND_TYPE_DEFAULT;
    private String source = SkuConsts.SKU_SOURCE_STORE;
    private int expireHour = 0;

    @Deprecated
    public SkuData (String gameCode) {
        this.gameCode = gameCode;
    }

    public SkuData (String storeType, String gameCode) {
        this.storeType = storeType;
        this.gameCode = gameCode;
    }

    /**
     * Stores the enum's code string, so GooglePlay becomes "googleplay" in storeCd.
     */
    public void setStoreType(StoreType storeType)
    {
        this.storeType = storeType.getType();
    }

    public void setStoreType(String storeType)
    {
        this.storeType = storeType;
    }

    public void setUserKey(String userKey)
    {
        this.userKey = userKey;
    }

    public void setGroupCode(String groupCode)
    {
        this.groupCode = groupCode;
    }

    public void setKindType(String kindType)
    {
        this.kindType = kindType;
    }

    public void setNationCode(String nationCode)
    {
        this.nationCode = nationCode;
    }

    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;
    }

    /**
     * Sets the data source.
     * @param source "zalvovan" or "store" (default is store)
     */
    public void setSource(String source)
    {
        this.source = source;
    }

    /**
     * Sets the expire hour parameter; only sent when greater than 0. (default is 0)
     * @param expireHour
     */
    public void setExpireHour(int expireHour)
    {
        this.expireHour = expireHour;
    }

    /**
     * Example: new SkuData("googleplay", "G1") with no setters yields an object holding gameCode
     * "G1", source "store", kindType "D" and storeCd "googleplay", and expireHour 0 is omitted.
     * Returns null if a put throws JSONException.
     */
    public String toJSONString()
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("gameCode", gameCode);
            obj.put("source", source);
            obj.put("kindType", kindType);
            if (storeType.length() > 0) {
                obj.put("storeCd", storeType);
            }
            if (userKey.length() > 0) {
                obj.put("userKey", userKey);
            }
            if (groupCode.length() > 0) {
                obj.put("groupCode", groupCode);
            }
            if (nationCode.length() > 0) {
                obj.put("nationCd", nationCode);
            }
            if (languageCode.length() > 0) {
                obj.put("languageCd", languageCode);
            }
            if (expireHour > 0) {
                obj.put("expireHour", expireHour);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return obj.toString();
    }
}
