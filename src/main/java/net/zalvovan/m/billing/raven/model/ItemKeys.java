/*
 * Collects the JSON key names that ItemInfomation and its nested classes use both to parse item
 * strings and to write them back, so the two directions stay in step.
 */
package net.zalvovan.m.billing.raven.model;

public class ItemKeys {
    public static final String APP_ID = "applicationId";
    public static final String APP_NAME = "applicationName";
    public static final String APP_KEY = "applicationKey";
    
    public static final String USER_NAME = "userName";
    public static final String USER_ID = "userId";

    public static final String PRODUCT_ID = "productId";
    public static final String PRODUCT_NAME = "productName";
    public static final String AMOUNT = "amount";
    public static final String ACCESS_TOKEN = "accessToken";

    public static final String URL_INFO = "urlInfo";
    public static final String NOTIFY_URL = "notifyUrl";
    public static final String SUCC_URL = "succUrl";
    public static final String ERROR_URL = "errorUrl";
    public static final String BASE_URL = "baseUrl";
    public static final String INIT_URL = "initUrl";

    /**
     * The constant name differs from the key text; JSON lookups match "isLandscape" exactly.
     */
    public static final String IS_SCREEN_ORIENTATION_LANDSCAPE = "isLandscape";
    public static final String DEVICE_ID = "deviceId";
    public static final String CHNL_SITE_CD = "channelSiteCode";
    /**
     * Keys are case-sensitive, so this ends in uppercase "ID" while channelSiteCode ends in
     * "Code"; input using "channelSiteId" would not match.
     */
    public static final String CHNL_SITE_ID = "channelSiteID";
    public static final String ACCOUNT_SEQ = "accountSeq";

    public static final String LOCALE = "locale";

    public static final String IS_FLASHBACK = "isFlashback";

    /**
     * These keys start with an uppercase letter, unlike most above, and lookups must match that
     * case.
     */
    public static final String PLATFORM_CD = "PlatformCD";
    public static final String PLATFORM_ID = "PlatformID";

    public static final String STORE_CD = "StoreCD";
    /**
     * MSPay writes its one nation value under both this key and CountryCD.
     */
    public static final String NATION_CD = "Nation";
    public static final String STATE_CD = "StateCD";
    public static final String COUNTRY_CD = "CountryCD";
    public static final String LANG_CD = "Language";

    public static final String GAME_CD = "gameCode";

    public static final String CURRENCY_CD = "currencyCode";

}
