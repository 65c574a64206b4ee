/*
 * Holds the fixed header values and the field names used by the billing network layer, so that
 * every request and parsed response spells each key the same way. NetworkThread adds the two
 * HEADER_ values to each request it starts. Because of the form content type, bodies passed to
 * NetworkConnector must already be form-encoded. The class holds no state and needs no call order.
 * Sku-list response keys are upper case while purchase keys are camel case, so each key must keep
 * its exact case.
 */
package net.zalvovan.m.billing.raven.network;

/**
 * IAP Network Parameter Definition's
 * 
 *
 */
public class IAPConsts {
	
	/**
	 * HTTP Header Parameter (Accept)
	 */
	public static final String HEADER_ACCEPT				= "*/*";
	
	/**
	 * HTTP Header Parameter (Content Type)
	 */
	public static final String HEADER_CONTENT_TYPE			= "application/x-www-form-urlencoded";
	
	/**
	 * HTTP Request Parameter
	 */
	public static final String PARAM_REQ_GAME_CD 			= "gameCode";
	public static final String PARAM_REQ_LIST				= "param";
	
	/**
	 * HTTP Response Parameter
	 */
	public static final String PARAM_RES_RESULT 			= "RESULTCODE";
	public static final String PARAM_RES_MSG 				= "RESULTMESSAGE";
	public static final String PARAM_RES_VER 				= "LASTUPDATE";
	public static final String PARAM_RES_DATA 				= "DATA";
	/**
	 * Only the string value is sent or matched, so the constant's spelling can change freely but
	 * the value must stay TOTALROWS.
	 */
	public static final String PARAM_RES_TOT_LOWS 			= "TOTALROWS";
	
	/**
	 * Sku List's Elements
	 */
	public static final String PARAM_RES_PRODUCT_NO 		= "PRODUCT_NO";
	/**
	 * The value is STORE_PRODUCT_NO, which is a separate key from PRODUCT_NO above, not another
	 * name for it.
	 */
	public static final String PARAM_RES_MARKET_PRODUCT_NO = "STORE_PRODUCT_NO";
	public static final String PARAM_RES_PRODUCT_NAME 		= "PRODUCT_NAME";
	public static final String PARAM_RES_PRODUCT_NOTE 		= "PRODUCT_NOTE";
	public static final String PARAM_RES_POINT_UNIT_CD 	= "POINT_UNIT_CD";
	public static final String PARAM_RES_POINT 			= "POINT";
	public static final String PARAM_RES_AMT 				= "AMOUNT";
	public static final String PARAM_RES_DISP_AMT 			= "DISP_AMOUNT";
	public static final String PARAM_RES_CURNCY_UNIT_CD 	= "CURRENCY_CD";
	public static final String PARAM_RES_CURNCY_SYMB 		= "CURRENCY_SYMBOL";
	public static final String PARAM_RES_IMG_URL 			= "IMG_URL";
	public static final String PARAM_RES_DSNT_RATE 		= "DISCOUNT_RATE";
	public static final String PARAM_RES_REWARD_ITEM 		= "REWARD_ITEM";
	/**
	 * ITEMID and ITEMNAME have no underscore, unlike the other sku keys, so they must be matched
	 * exactly as written.
	 */
	public static final String PARAM_RES_REWARD_ITEM_ID 	= "ITEMID";
	public static final String PARAM_RES_REWARD_ITEM_NAME 	= "ITEMNAME";
	public static final String PARAM_RES_APP_NO 			= "APP_NO";
	public static final String PARAM_RES_BINDING_PRODUCT_NO= "BINDING_PRODUCT_NO";
	public static final String PARAM_RES_STORE_CD 			= "STORE_CD";
	public static final String PARAM_RES_LANG_CD 			= "LANGUAGE_CD";

	/**
	 * Purchase Process Response Parameter
	 */
	public static final String PARAM_RSCODE				= "resCode";
	
	/**
	 * Singular key; transactionIds below is a different field.
	 */
	public static final String PARAM_TRANSACTIONID 		= "transactionId";
	
	public static final String PARAM_PURCHASES 			= "purchases";
	
	public static final String PARAM_RESULTS 				= "results";
	
	
	/**
	 * Purchase Process Request Parameter
	 */
	public static final String PARAM_BILL_VERIFY_RESULT = "billVerifyResult";
	
	public static final String PARAM_STORE_TYPE = "storeType";
	
	public static final String PARAM_TOKEN = "token";

	public static final String PARAM_ACCOUNTSEQ = "accountSeq";
	
	public static final String PARAM_RECEIVER_ACCOUNTSEQ = "targetAccountSeq";
	
	/** 게임 계정 */
	public static final String PARAM_BILLING_ACCOUNT = "billingAccount";
	
	/** 요청자 사용자 전화번호 */
	public static final String PARAM_USER_PHONE_NUMBER = "userPhoneNumber";
	
	public static final String PARAM_MARKET_ITEMID = "marketItemId";
	
	public static final String PARAM_SIGNED_DATA = "signedData";
	
	public static final String PARAM_PURCHASE_DATA = "purchaseData";
	
	/** Verification - Signature 검증 정보 */
	public static final String PARAM_SIGNATURE = "signature";
	
	/** Verification - 선물 상품 여부 */
	public static final String PARAM_ISPRESENT = "isPresent";
	
	/**
	 * Purchase Process Response Parameter
	 */
	public static final String PARAM_SUCCESS				= "success";
	
	/**
	 * "result" and "results" above differ by one letter and are distinct keys.
	 */
	public static final String PARAM_RESULT				= "result";
	
	//Verification - Signature 재검증 정보
	public static final String PARAM_NONCE= "nonce";
	
	//Verification - applicationId
	public static final String PARAM_APPLICATION_ID = "applicationId";
	
	//Verification - applicationKey
	public static final String PARAM_APPLICATION_KEY = "applicationKey";
	
	//Verification - notifyUrl
	public static final String PARAM_NOTIFY_URL = "notifyUrl";
	
	//Verification - applicationName
	public static final String PARAM_APPLICATION_NAME = "applicationName";
	
	//Verification - 적용환율
	public static final String PARAM_RATE = "rate";
	
	//Transaction - errorCode
	public static final String PARAM_ERROR_CODE = "errorCode";
	
	/**
	 * The value is spelled correctly even though the constant's name is not, so callers must use
	 * the name as it stands.
	 */
	public static final String PARAM_TRAMSACTIONIDS = "transactionIds";
	
	
	/**
	 * Purchase Process Purchase Content Key
	 */
	public static final String PURCHASE_CONTENT_KEY		= "purchaseReq";
	
	/**
	 * "purchasesReq" and "purchaseReq" differ only by one letter; choosing the wrong one gives a
	 * different key.
	 */
	public static final String PURCHASES_CONTENT_KEY		= "purchasesReq";

}
