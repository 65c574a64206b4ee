/*
 * Holds the request parameter names for SKU queries, most of them the same strings SkuData writes
 * into its request JSON. It also holds the allowed values for kindType and source.
 */
package net.zalvovan.m.billing.raven.sku;

public class SkuConsts
{
    public static final String PARAM_GAME_CD = "gameCode";
    public static final String PARAM_USER_KEY = "userKey";
    public static final String PARAM_STORE_CD = "storeCd";
    public static final String PARAM_KIND_TYPE = "kindType";
    public static final String PARAM_NATION_CD = "nationCd";
    public static final String PARAM_LANG_CD = "languageCd";
    public static final String PARAM_EXPIRE_HOUR = "expireHour";
    public static final String PARAM_SKU_SOURCE = "source";
    public static final String PARAM_USE_VERSION = "useVer";
    public static final String PARAM_GROUP_CD = "groupCode";

    /**
     * SkuData starts with "D" and "store" as its kindType and source.
     */
    public static final String KIND_TYPE_DEFAULT = "D";
    public static final String KIND_TYPE_PRIVATE = "S";

    public static final String SKU_SOURCE_ZALVOVAN = "zalvovan";
    public static final String SKU_SOURCE_STORE = "store";
}
