/*
 * Holds one purchase record and converts it to and from JSON. The constructors differ only in
 * which fields they fill, and the rest keep their empty-string defaults, with promoFlag starting
 * as "N". Each field-based constructor records the device's local IP through DeviceManager. The
 * JSONObject constructor instead takes ipaddr from the JSON when present. toJSONString and
 * getJSONObject write the same keys, except that only getJSONObject includes storeType and
 * applicationId. A record rebuilt from toJSONString output therefore has those two empty.
 */
package net.zalvovan.m.billing.raven.impl;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseImpl implements Purchase {
	/**
	 * These key constants are shared by the reader and both writers, so renaming one changes the
	 * stored JSON format.
	 */
	private static final String KEY_TRANACTIONID = "transactionId";
	private static final String KEY_STORE_TYPE = "storeType";
	private static final String KEY_APPID = "applicationId";
	/**
	 * Older name for the product ID. Both keys are written with the same value, and reading
	 * prefers productId.
	 */
	private static final String KEY_ITEMID = "itemId"; //@Deprecated
	private static final String KEY_PRODUCTID = "productId";
	private static final String KEY_TRANACTIONID_ONMARKET = "marketTID";
	private static final String KEY_PURCHASEDATA = "purchaseData";
	private static final String KEY_SIGNATURE = "signature";
	private static final String KEY_RECEIPT = "receiptData";
	private static final String KEY_IP_ADDR = "ipaddr";
	private static final String KEY_CURRENCY_CODE_ONMARKET = "currencyCodeOnMarket";
	private static final String KEY_AMOUNT_MICROS_ONMARKET = "amountMicrosOnMarket";
	private static final String KEY_PROMO_FLAG = "promoFlag";

	long transactionId = 0L;
	String promoFlag = "N";	// 프로모션 여부 ('Y'/'N')
	String storeType = "";			// 스토어 TYPE
	String applicationId = "";		// 어플리케이션 ID
	String productId = "";     		// ProductID
	String transactionIdOnMarket = "";	// 마켓트랜젝션ID
	String ipaddr = "";			// IP
	String purchaseData = "";		// 구매데이타
	String receipt = "";			// 영수증 (구매 확인을 위함)
	String signature = "";			// 시그니처
	String currencyCodeOnMarket = "";	// 스토어에서 결제된 통화코드
	String amountMicrosOnMarket = "";	// 스토어에서 결제된 재화금액
	
	/**
	 * All fields keep their defaults, including an empty ipaddr.
	 */
	public PurchaseImpl() {}
	
	public PurchaseImpl(String storeType, String applicationId, long transactionId, String productId, String transactionIdOnMarket) {
		this.transactionId = transactionId;
		this.storeType = storeType;
		this.applicationId = applicationId;
		this.productId = productId;
		this.transactionIdOnMarket = transactionIdOnMarket;
		
		// The IP is taken when the object is built, not when it is serialized.
		ipaddr = DeviceManager.getLocalIpAddress(); 
	}
	
	public PurchaseImpl(String storeType, String applicationId, long transactionId, String productId, String transactionIdOnMarket, String purchaseData, String signature) {
		this.transactionId = transactionId;
		this.storeType = storeType;
		this.applicationId = applicationId;
		this.productId = productId;
		this.transactionIdOnMarket = transactionIdOnMarket;
		this.signature = signature;
		// No separate receipt is given here, so the signature is stored as the receipt too.
		this.receipt = signature;
		this.purchaseData = purchaseData;
		
		ipaddr = DeviceManager.getLocalIpAddress();
	}
	
	public PurchaseImpl(String storeType, String applicationId, long transactionId, String productId, String transactionIdOnMarket,
			String purchaseData, String receipt, String signature) {
		this.transactionId = transactionId;
		this.storeType = storeType;
		this.applicationId = applicationId;
		this.productId = productId;
		this.transactionIdOnMarket = transactionIdOnMarket;
		this.signature = signature;
		this.receipt = receipt;
		this.purchaseData = purchaseData;
		
		ipaddr = DeviceManager.getLocalIpAddress();
	}
	
	public PurchaseImpl(String storeType, String applicationId, long transactionId, String productId, String transactionIdOnMarket,
			String purchaseData, String receipt, String signature, String currencyCodeOnMarket, String amountMicrosOnMarket) {
		this.transactionId = transactionId;
		this.storeType = storeType;
		this.applicationId = applicationId;
		this.productId = productId;
		this.transactionIdOnMarket = transactionIdOnMarket;
		this.signature = signature;
		this.receipt = receipt;
		this.purchaseData = purchaseData;
		this.currencyCodeOnMarket = currencyCodeOnMarket;
		this.amountMicrosOnMarket = amountMicrosOnMarket;
		
		ipaddr = DeviceManager.getLocalIpAddress();
	}
	
	public PurchaseImpl(JSONObject obj) {
		try {
			// Stored as a string and parsed back to a long. A missing key throws JSONException,
			// which leaves every field at its default.
			transactionId = Long.parseLong(obj.getString(KEY_TRANACTIONID));
			
			if(obj.has(KEY_STORE_TYPE)) {
				storeType = obj.getString(KEY_STORE_TYPE);
			}
			
			if(obj.has(KEY_APPID)) {
				applicationId = obj.getString(KEY_APPID);
			}
			
			// Falls back to the older itemId key, so records written under either name load the
			// same product ID.
			if(obj.has(KEY_PRODUCTID)) {
				productId = obj.getString(KEY_PRODUCTID);
			}
			else if(obj.has(KEY_ITEMID)) {
				productId = obj.getString(KEY_ITEMID);
			}
			
			if(obj.has(KEY_CURRENCY_CODE_ONMARKET)) {
				currencyCodeOnMarket = obj.getString(KEY_CURRENCY_CODE_ONMARKET);
			}
			
			if(obj.has(KEY_AMOUNT_MICROS_ONMARKET)) {
				amountMicrosOnMarket = obj.getString(KEY_AMOUNT_MICROS_ONMARKET);
			}
			
			if(obj.has(KEY_IP_ADDR)) {
				ipaddr = obj.getString(KEY_IP_ADDR);
			}
			
			if(obj.has(KEY_PROMO_FLAG)) {
				promoFlag = obj.getString(KEY_PROMO_FLAG);
			}
			
			// Required key: getString throws if marketTID is absent. The catch below then leaves
			// signature, receipt and purchaseData at "" even if they are present, while the fields
			// set above keep their values.
			transactionIdOnMarket = obj.getString(KEY_TRANACTIONID_ONMARKET);
			// optString yields an empty string for a missing key, so these three never fail.
			this.signature = obj.optString(KEY_SIGNATURE);
			this.receipt = obj.optString(KEY_RECEIPT);
			this.purchaseData = obj.optString(KEY_PURCHASEDATA);
		} catch (JSONException e) {
		}
	}
	
	@Override
	public long getTransactionId() {
		return this.transactionId;
	}
	
	/**
	 * The only setter here. Other fields are set through the constructors.
	 */
	@Override
	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}
	
	@Override
	public String getStoreType() {
		return storeType;
	}
	
	@Override
	public String getApplicationId() {
		return applicationId;
	}
	
	/**
	 * Kept for the older API, and returns the same value as getProductId.
	 */
	@Override
	@Deprecated
	public String getItemId() {
		return this.productId;
	}
	
	@Override
	public String getProductId() {
		return productId;
	}
	
	@Override
	public String getTransactionIdOnMarket() {
		return transactionIdOnMarket;
	}
	
	@Override
	public String getPurchaseData() {
		return purchaseData;
	}
	
	@Override
	public String getSignature() {
		return signature;
	}
	
	@Override
	public String getReceipt() {
		return receipt;
	}
	
	@Override
	public String getCurrencyCodeOnMarket() {
		return currencyCodeOnMarket;
	}
	
	@Override
	public String getAmountMicrosOnMarket() {
		return amountMicrosOnMarket;
	}
	
	@Override
	public String getIpaddr() {
		return this.ipaddr;
	}
	
	@Override
	public String getPromoFlag() {
		return this.promoFlag;
	}
	
	@Override
	public String toJSONString() {
		JSONObject obj = new JSONObject();

		try {
			// transactionId is written as a string, matching how the JSONObject constructor parses
			// it back.
			obj.put(KEY_TRANACTIONID, Long.toString(transactionId));
			obj.put(KEY_ITEMID, this.productId);
			obj.put(KEY_PRODUCTID, this.productId);
			obj.put(KEY_TRANACTIONID_ONMARKET, this.transactionIdOnMarket);
			obj.put(KEY_CURRENCY_CODE_ONMARKET, this.currencyCodeOnMarket);
			obj.put(KEY_AMOUNT_MICROS_ONMARKET, this.amountMicrosOnMarket);
			obj.put(KEY_IP_ADDR, this.ipaddr);
			obj.put(KEY_PURCHASEDATA, this.purchaseData);
			obj.put(KEY_SIGNATURE, this.signature);
			obj.put(KEY_RECEIPT, this.receipt);
			obj.put(KEY_PROMO_FLAG, this.promoFlag);
		} catch (JSONException e) {
			// Returns null instead of throwing when a value cannot be put.
			return null;
		}

		return obj.toString();
	}
	
	/**
	 * JSONObject 가져오기
	 * @param purchase - 구매데이터
	 * @return JSONObject - JSON 객체
	 * @throws JSONException
	 */
	public static JSONObject getJSONObject(Purchase purchase) throws JSONException {
		// Works on any Purchase through its getters and, unlike toJSONString, lets JSONException
		// reach the caller.
		JSONObject obj = new JSONObject();
		
		obj.put(KEY_TRANACTIONID, Long.toString(purchase.getTransactionId()));
		obj.put(KEY_STORE_TYPE, purchase.getStoreType());
		obj.put(KEY_APPID, purchase.getApplicationId());
		// Writes the same product ID under both keys, so readers using either name find it.
		obj.put(KEY_ITEMID, purchase.getProductId());
		obj.put(KEY_PRODUCTID, purchase.getProductId());
		obj.put(KEY_TRANACTIONID_ONMARKET, purchase.getTransactionIdOnMarket());
		obj.put(KEY_CURRENCY_CODE_ONMARKET, purchase.getCurrencyCodeOnMarket());
		obj.put(KEY_AMOUNT_MICROS_ONMARKET, purchase.getAmountMicrosOnMarket());
		obj.put(KEY_IP_ADDR, purchase.getIpaddr());
		obj.put(KEY_PURCHASEDATA, purchase.getPurchaseData());
		obj.put(KEY_SIGNATURE, purchase.getSignature());
		obj.put(KEY_RECEIPT, purchase.getReceipt());
		obj.put(KEY_PROMO_FLAG, purchase.getPromoFlag());
		
		return obj;
	}
}
