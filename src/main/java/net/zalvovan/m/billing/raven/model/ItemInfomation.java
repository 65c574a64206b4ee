/*
 * Holds billing item details as plain Java objects that are built from a JSON string and written
 * back to one. The outer class carries an application id and a product id, and each nested class
 * carries the fields that one payment channel reads, with a constructor that parses the string and
 * a toJSONString method that writes fields back out. All key names come from ItemKeys, so parsing
 * and writing agree on spelling and case. The nested classes are inner, not static, so creating
 * one needs an enclosing instance, as in outer.new MSPay(json), though none of them reads the
 * outer fields.
 */
package net.zalvovan.m.billing.raven.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfomation {
    // default information
    private String applicationId = "";
    private String productId = "";

    /**
     * Leaves both ids as empty strings until the setters are called, so toJSONString on a fresh
     * instance writes two empty values.
     */
    public ItemInfomation() {}

    /**
     * new JSONObject throws JSONException on text that is not a JSON object, so a malformed string
     * fails here before any field is set; a missing key keeps the empty-string default.
     */
    public ItemInfomation(String infoString) throws JSONException {
        JSONObject json = new JSONObject(infoString);

        if (json.has(ItemKeys.APP_ID)) {
            setApplicationId(json.optString(ItemKeys.APP_ID));
        }

        if (json.has(ItemKeys.PRODUCT_ID)) {
            setProductId(json.optString(ItemKeys.PRODUCT_ID));
        }
    }

    /**
     * Always writes both keys, even when empty, so the result parses back through the string
     * constructor to the same two values.
     */
    public String toJSONString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ItemKeys.APP_ID, applicationId);
        json.put(ItemKeys.PRODUCT_ID, productId);

        return json.toString();
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * Reads product and platform fields on every parse and the locale-type fields only when their
     * keys are present, so absent keys keep the field defaults.
     */
    public class MSPay {
        private String productId;

        /**
         * No default here; after construction these hold an empty string rather than null when the
         * key is absent, because optString returns an empty string for a missing key.
         */
        private String platformCode;
        private String platformId;

        /**
         * Backs both the nation and the country accessors, so the two names always read and write
         * the same value.
         */
        private String nationCode = "";
        private String languageCode = "";
        private String stateCode = "";

        private boolean isLandscape = false;
        private boolean isFlashback = false;

        public MSPay(String infoString) throws JSONException {
            JSONObject json = new JSONObject(infoString);

            // optString returns an empty string for a missing key, so a string without productId
            // still builds an object.
            setProductId(json.optString(ItemKeys.PRODUCT_ID));

            setPlatformCode(json.optString(ItemKeys.PLATFORM_CD));
            setPlatformId(json.optString(ItemKeys.PLATFORM_ID));

            if (json.has(ItemKeys.LANG_CD)) {
                setLanguageCode(json.optString(ItemKeys.LANG_CD));
            }

            // CountryCD takes precedence over the older Nation key
            if (json.has(ItemKeys.COUNTRY_CD)) {
                // For input with Nation "KR" and CountryCD "US", only this branch runs and
                // nationCode becomes "US"; Nation is read only when CountryCD is absent.
                setCountryCode(json.optString(ItemKeys.COUNTRY_CD));
            } else if (json.has(ItemKeys.NATION_CD)) {
                setNationCode(json.optString(ItemKeys.NATION_CD));
            }

            if (json.has(ItemKeys.STATE_CD)) {
                setStateCode(json.optString(ItemKeys.STATE_CD));
            }

            // optBoolean yields false when the value cannot be read as a boolean, so a present but
            // unreadable flag sets landscape to false.
            if (json.has(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE)) {
                setLandscape(json.optBoolean(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE));
            }

            if (json.has(ItemKeys.IS_FLASHBACK)) {
                setFlashback(json.optBoolean(ItemKeys.IS_FLASHBACK));
            }
        }

        /**
         * Writes nationCode under both Nation and CountryCD, so a consumer reading either key sees
         * the same value; with nationCode "US" the output holds "Nation":"US" and
         * "CountryCD":"US".
         */
        public String toJSONString() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ItemKeys.PRODUCT_ID, productId);
            json.put(ItemKeys.PLATFORM_CD, platformCode);
            json.put(ItemKeys.PLATFORM_ID, platformId);
            json.put(ItemKeys.NATION_CD, nationCode);
            json.put(ItemKeys.COUNTRY_CD, nationCode);
            json.put(ItemKeys.LANG_CD, languageCode);
            json.put(ItemKeys.STATE_CD, stateCode);
            json.put(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE, isLandscape);
            json.put(ItemKeys.IS_FLASHBACK, isFlashback);

            return json.toString();
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getPlatformCode() {
            return this.platformCode;
        }

        public void setPlatformCode(String platformCode) {
            this.platformCode = platformCode;
        }

        public String getPlatformId() {
            return this.platformId;
        }

        public void setPlatformId(String platformId) {
            this.platformId = platformId;
        }

        public String getLanguageCode() {
            return this.languageCode;
        }

        public void setLanguageCode(String languageCode) {
            this.languageCode = languageCode;
        }

        public String getStateCode() {
            return this.stateCode;
        }

        public void setStateCode(String stateCode) {
            this.stateCode = stateCode;
        }

        public String getNationCode() {
            return this.nationCode;
        }

        public void setNationCode(String nationCode) {
            this.nationCode = nationCode;
        }

        /**
         * Same field as getNationCode; setting a country code replaces any nation code.
         */
        public String getCountryCode() {
            return this.nationCode;
        }

        public void setCountryCode(String countryCode) {
            this.nationCode = countryCode;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }

        public boolean isFlashback() {
            return isFlashback;
        }

        public void setFlashback(boolean isFlashback) {
            this.isFlashback = isFlashback;
        }
    }

    /**
     * Maps the PlatformID key onto userNo, so the user number arrives and leaves under the
     * platform id name.
     */
    public class KakaoMarket {
        /**
         * The empty default is overwritten by the constructor in every case, since optString
         * supplies an empty string when the key is absent.
         */
        private String applicationKey = "";

        private String userNo = "";

        private String productId;
        private String accessToken;

        public KakaoMarket(String infoString) throws JSONException {
            JSONObject json = new JSONObject(infoString);
            setUserNo(json.optString(ItemKeys.PLATFORM_ID));
            setApplicationKey(json.optString(ItemKeys.APP_KEY));
            setProductId(json.optString(ItemKeys.PRODUCT_ID));
            setAccessToken(json.optString(ItemKeys.ACCESS_TOKEN));
        }

        /**
         * Writes userNo back under PlatformID, mirroring the constructor, so output parsed by this
         * class yields the same four values.
         */
        public String toJSONString() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ItemKeys.PLATFORM_ID, userNo);
            json.put(ItemKeys.APP_KEY, applicationKey);
            json.put(ItemKeys.PRODUCT_ID, productId);
            json.put(ItemKeys.ACCESS_TOKEN, accessToken);

            return json.toString();
        }

        public String getUserNo() {
            return userNo;
        }

        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }

        public String getApplicationKey() {
            return applicationKey;
        }

        public void setApplicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    /**
     * Reads the user number from accountSeq and keeps a currency default that applies only when
     * currencyCode is absent from the input.
     */
    public class MOLWallet {
        private String userNo;

        /**
         * The constructor always calls setAmount with optString, so after parsing a string without
         * amount this holds an empty string, not "0"; the "0" stays only if the field is never
         * set.
         */
        private String amount = "0";
        /**
         * Kept only when the parsed JSON has no currencyCode key; an explicit empty value replaces
         * it.
         */
        private String currencyCode = "TWD";

        private String productId;
        private String accessToken;

        public MOLWallet(String infoString) throws JSONException {
            JSONObject json = new JSONObject(infoString);
            setUserNo(json.optString(ItemKeys.ACCOUNT_SEQ));
            setAmount(json.optString(ItemKeys.AMOUNT));
            setProductId(json.optString(ItemKeys.PRODUCT_ID));
            setAccessToken(json.optString(ItemKeys.ACCESS_TOKEN));

            if (json.has(ItemKeys.CURRENCY_CD)) {
                setCurrencyCode(json.optString(ItemKeys.CURRENCY_CD));
            }
        }

        /**
         * Writes all five fields, including the currency code, so a default "TWD" appears in the
         * output even when the input had none.
         */
        public String toJSONString() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ItemKeys.ACCOUNT_SEQ, userNo);
            json.put(ItemKeys.AMOUNT, amount);
            json.put(ItemKeys.CURRENCY_CD, currencyCode);
            json.put(ItemKeys.PRODUCT_ID, productId);
            json.put(ItemKeys.ACCESS_TOKEN, accessToken);

            return json.toString();
        }

        public String getUserNo() {
            return userNo;
        }

        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }

    /**
     * Carries the redirect URLs and token for one channel; landscape defaults to true here, unlike
     * MSPay, so input without isLandscape yields landscape.
     */
    public class FET {
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String initUrl;

        private String productId;
        private String accessToken;

        private boolean isLandscape = true;

        /**
         * Every URL field is set on each parse, getting an empty string for any missing key, while
         * landscape changes only when its key is present.
         */
        public FET(String infoString) throws JSONException {
            JSONObject json = new JSONObject(infoString);
            setSuccUrl(json.optString(ItemKeys.SUCC_URL));
            setErrorUrl(json.optString(ItemKeys.ERROR_URL));
            setBaseUrl(json.optString(ItemKeys.BASE_URL));
            setInitUrl(json.optString(ItemKeys.INIT_URL));
            setProductId(json.optString(ItemKeys.PRODUCT_ID));
            setAccessToken(json.optString(ItemKeys.ACCESS_TOKEN));

            if (json.has(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE)) {
                setLandscape(json.optBoolean(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE));
            }
        }

        /**
         * Writes every field, including the landscape flag, so the output parses back to the same
         * values.
         */
        public String toJSONString() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ItemKeys.SUCC_URL, succUrl);
            json.put(ItemKeys.ERROR_URL, errorUrl);
            json.put(ItemKeys.BASE_URL, baseUrl);
            json.put(ItemKeys.INIT_URL, initUrl);
            json.put(ItemKeys.PRODUCT_ID, productId);
            json.put(ItemKeys.ACCESS_TOKEN, accessToken);
            json.put(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE, isLandscape);

            return json.toString();
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getInitUrl() {
            return initUrl;
        }

        public void setInitUrl(String initUrl) {
            this.initUrl = initUrl;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
    }

    /**
     * Holds URLs, amount, product and user number for a channel whose payment method code is fixed
     * and has no setter.
     */
    public class OTCall {
        private String userNo;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String amount;
        private String productId;
        /**
         * Fixed per class and never read from or written to JSON; getMethod is the only way out.
         */
        private String method = "12CL";

        private boolean isLandscape = true;

        public OTCall(String infoString) throws JSONException {
            JSONObject json = new JSONObject(infoString);
            setSuccUrl(json.optString(ItemKeys.SUCC_URL));
            setErrorUrl(json.optString(ItemKeys.ERROR_URL));
            setBaseUrl(json.optString(ItemKeys.BASE_URL));
            setAmount(json.optString(ItemKeys.AMOUNT));
            setProductId(json.optString(ItemKeys.PRODUCT_ID));
            // The user number is read from accountSeq, the same key MOLWallet uses.
            setUserNo(json.optString(ItemKeys.ACCOUNT_SEQ));

            if (json.has(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE)) {
                setLandscape(json.optBoolean(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE));
            }
        }

        /**
         * Writes only amount, productId and accountSeq; the URLs, method and landscape flag are
         * left out, so parsing this output gives empty URLs and the default landscape true.
         */
        public String toJSONString() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ItemKeys.AMOUNT, amount);
            json.put(ItemKeys.PRODUCT_ID, productId);
            json.put(ItemKeys.ACCOUNT_SEQ, userNo);

            return json.toString();
        }

        public String getUserNo() {
            return this.userNo;
        }

        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getMethod() {
            return method;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
    }

    /**
     * Same layout as OTCall with a different fixed method code; landscape also defaults to true.
     */
    public class TMoney {
        private String userNo;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String amount;
        private String productId;
        /**
         * Fixed per class and never read from or written to JSON; getMethod is the only way out.
         */
        private String method = "TRMN";

        private boolean isLandscape = true;

        public TMoney(String infoString) throws JSONException {
            JSONObject json = new JSONObject(infoString);
            setSuccUrl(json.optString(ItemKeys.SUCC_URL));
            setErrorUrl(json.optString(ItemKeys.ERROR_URL));
            setBaseUrl(json.optString(ItemKeys.BASE_URL));
            setAmount(json.optString(ItemKeys.AMOUNT));
            setProductId(json.optString(ItemKeys.PRODUCT_ID));
            setUserNo(json.optString(ItemKeys.ACCOUNT_SEQ));

            if (json.has(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE)) {
                setLandscape(json.optBoolean(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE));
            }
        }

        /**
         * Writes only amount, productId and accountSeq, so the URLs and landscape flag are not
         * carried by this string.
         */
        public String toJSONString() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ItemKeys.AMOUNT, amount);
            json.put(ItemKeys.PRODUCT_ID, productId);
            json.put(ItemKeys.ACCOUNT_SEQ, userNo);

            return json.toString();
        }

        public String getUserNo() {
            return userNo;
        }

        public void setUserNo(String userNo) {
            this.userNo = userNo;
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getMethod() {
            return method;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
    }

    /**
     * Accepts two naming schemes for the same data: platform keys and channel site keys share
     * channelSiteCode and channelSiteId, and CountryCD and locale share locale.
     */
    public class NMPay {
        private String accountSeq;
        private String productId;

        /**
         * Backs both the channel site code and the platform code accessors, and channelSiteId
         * likewise backs both id accessors.
         */
        private String channelSiteCode;
        private String channelSiteId;

        /**
         * Backs both getLocale and getCountryCode, so setting either replaces the other.
         */
        private String locale;

        private boolean isLandscape = false;

        private boolean isFlashback = false;

        public NMPay(String infoString) throws JSONException {
            JSONObject json = new JSONObject(infoString);

            setAccountSeq(json.optString(ItemKeys.ACCOUNT_SEQ));
            setProductId(json.optString(ItemKeys.PRODUCT_ID));

            // Platform keys take precedence over the channel site keys
            if (json.has(ItemKeys.PLATFORM_CD)) {
                // With PlatformCD "A" and channelSiteCode "B" in the input, the field becomes "A"
                // and the channel site key is ignored.
                setPlatformCode(json.optString(ItemKeys.PLATFORM_CD));
            } else {
                // Runs whenever PlatformCD is absent; if channelSiteCode is also absent the field
                // becomes an empty string, not null.
                setChannelSiteCode(json.optString(ItemKeys.CHNL_SITE_CD));
            }

            if (json.has(ItemKeys.PLATFORM_ID)) {
                setPlatformId(json.optString(ItemKeys.PLATFORM_ID));
            } else {
                setChannelSiteId(json.optString(ItemKeys.CHNL_SITE_ID));
            }

            // CountryCD wins over locale in the same way; without either key the field ends up as
            // an empty string.
            if (json.has(ItemKeys.COUNTRY_CD)) {
                setCountryCode(json.optString(ItemKeys.COUNTRY_CD));
            } else {
                setLocale(json.optString(ItemKeys.LOCALE));
            }

            if (json.has(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE)) {
                setLandscape(json.optBoolean(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE));
            }
            
            if (json.has(ItemKeys.IS_FLASHBACK)) {
                setFlashback(json.optBoolean(ItemKeys.IS_FLASHBACK));
            }
        }

        /**
         * Writes each shared value under both of its key names, so with channelSiteCode "A" the
         * output carries "PlatformCD":"A" and "channelSiteCode":"A", and readers of either scheme
         * find it.
         */
        public String toJSONString() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ItemKeys.ACCOUNT_SEQ, accountSeq);
            json.put(ItemKeys.PRODUCT_ID, productId);
            json.put(ItemKeys.PLATFORM_CD, channelSiteCode);
            json.put(ItemKeys.PLATFORM_ID, channelSiteId);
            json.put(ItemKeys.CHNL_SITE_CD, channelSiteCode);
            json.put(ItemKeys.CHNL_SITE_ID, channelSiteId);
            json.put(ItemKeys.COUNTRY_CD, locale);
            json.put(ItemKeys.LOCALE, locale);
            json.put(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE, isLandscape);
            json.put(ItemKeys.IS_FLASHBACK, isFlashback);

            return json.toString();
        }

        public String getAccountSeq() {
            return accountSeq;
        }

        public void setAccountSeq(String accountSeq) {
            this.accountSeq = accountSeq;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getChannelSiteCode() {
            return channelSiteCode;
        }

        public void setChannelSiteCode(String channelSiteCode) {
            this.channelSiteCode = channelSiteCode;
        }

        /**
         * Same field as getChannelSiteCode; the platform name is an alias.
         */
        public String getPlatformCode() {
            return this.channelSiteCode;
        }

        public void setPlatformCode(String platformCode) {
            this.channelSiteCode = platformCode;
        }

        public String getChannelSiteId() {
            return channelSiteId;
        }

        public void setChannelSiteId(String channelSiteId) {
            this.channelSiteId = channelSiteId;
        }

        /**
         * Same field as getChannelSiteId; the platform name is an alias.
         */
        public String getPlatformId() {
            return this.channelSiteId;
        }

        public void setPlatformId(String platformId) {
            this.channelSiteId = platformId;
        }

        public String getLocale() {
            return locale;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }

        /**
         * Same field as getLocale; the country code name is an alias.
         */
        public String getCountryCode() {
            return this.locale;
        }

        public void setCountryCode(String countryCode) {
            this.locale = countryCode;
        }

        public boolean isLandscape() {
            return this.isLandscape;
        }

        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }

        public boolean isFlashback() {
            return this.isFlashback;
        }

        public void setFlashback(boolean isFlashback) {
            this.isFlashback = isFlashback;
        }
    }
    
    /**
     * Adds a notify URL and amount to the URL set FET uses; landscape defaults to true.
     */
    public class Cayenne {
        private String notifyUrl;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String amount;
        private String productId;
        private String accessToken;
        private boolean isLandscape = true;

        /**
         * All string fields are set on each parse, with an empty string for any missing key; only
         * landscape keeps its default when absent.
         */
        public Cayenne(String infoString) throws JSONException {
            JSONObject json = new JSONObject(infoString);
            setNotifyUrl(json.optString(ItemKeys.NOTIFY_URL));
            setSuccUrl(json.optString(ItemKeys.SUCC_URL));
            setErrorUrl(json.optString(ItemKeys.ERROR_URL));
            setBaseUrl(json.optString(ItemKeys.BASE_URL));
            setAmount(json.optString(ItemKeys.AMOUNT));
            setProductId(json.optString(ItemKeys.PRODUCT_ID));
            setAccessToken(json.optString(ItemKeys.ACCESS_TOKEN));

            if (json.has(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE)) {
                setLandscape(json.optBoolean(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE));
            }
        }

        /**
         * Writes every field, so the output parses back through this constructor to the same
         * values.
         */
        public String toJSONString() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ItemKeys.NOTIFY_URL, notifyUrl);
            json.put(ItemKeys.SUCC_URL, succUrl);
            json.put(ItemKeys.ERROR_URL, errorUrl);
            json.put(ItemKeys.BASE_URL, baseUrl);
            json.put(ItemKeys.AMOUNT, amount);
            json.put(ItemKeys.PRODUCT_ID, productId);
            json.put(ItemKeys.ACCESS_TOKEN, accessToken);
            json.put(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE, isLandscape);

            return json.toString();
        }
        
        public String getNotifyUrl() {
            return notifyUrl;
        }

        public void setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
    }

    /**
     * Like Cayenne but also carries a user id read from the userId key, and landscape defaults to
     * false.
     */
    public class True {
        private String notifyUrl;
        private String succUrl;
        private String errorUrl;
        private String baseUrl;
        private String userId;
        private String amount;
        private String productId;
        private String accessToken;
        private boolean isLandscape = false;

        /**
         * String fields are always assigned, with an empty string for a missing key; landscape
         * changes only when its key is present.
         */
        public True(String infoString) throws JSONException {
            JSONObject json = new JSONObject(infoString);
            setNotifyUrl(json.optString(ItemKeys.NOTIFY_URL));
            setSuccUrl(json.optString(ItemKeys.SUCC_URL));
            setErrorUrl(json.optString(ItemKeys.ERROR_URL));
            setBaseUrl(json.optString(ItemKeys.BASE_URL));
            setUserId(json.optString(ItemKeys.USER_ID));
            setProductId(json.optString(ItemKeys.PRODUCT_ID));
            setAmount(json.optString(ItemKeys.AMOUNT));
            setAccessToken(json.optString(ItemKeys.ACCESS_TOKEN));

            if (json.has(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE)) {
                setLandscape(json.optBoolean(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE));
            }
        }

        /**
         * Writes every field, including userId and the landscape flag, so the output round-trips
         * through the constructor.
         */
        public String toJSONString() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(ItemKeys.NOTIFY_URL, notifyUrl);
            json.put(ItemKeys.SUCC_URL, succUrl);
            json.put(ItemKeys.ERROR_URL, errorUrl);
            json.put(ItemKeys.BASE_URL, baseUrl);
            json.put(ItemKeys.USER_ID, userId);
            json.put(ItemKeys.AMOUNT, amount);
            json.put(ItemKeys.PRODUCT_ID, productId);
            json.put(ItemKeys.ACCESS_TOKEN, accessToken);
            json.put(ItemKeys.IS_SCREEN_ORIENTATION_LANDSCAPE, isLandscape);

            return json.toString();
        }

        public String getNotifyUrl() {
            return notifyUrl;
        }

        public void setNotifyUrl(String notifyUrl) {
            this.notifyUrl = notifyUrl;
        }

        public String getSuccUrl() {
            return succUrl;
        }

        public void setSuccUrl(String succUrl) {
            this.succUrl = succUrl;
        }

        public String getErrorUrl() {
            return errorUrl;
        }

        public void setErrorUrl(String errorUrl) {
            this.errorUrl = errorUrl;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        public void setLandscape(boolean isLandscape) {
            this.isLandscape = isLandscape;
        }
    }

}
