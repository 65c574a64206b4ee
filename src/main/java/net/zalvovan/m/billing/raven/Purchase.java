/*
 * Getters for one purchase record; setTransactionId is its only setter, and toJSONString gives the
 * record as JSON text.
 */
package net.zalvovan.m.billing.raven;

public interface Purchase {
	
	long getTransactionId();
	void setTransactionId(long value);
	
	String getStoreType();
	String getApplicationId();
	String getItemId();
	String getProductId();
	
	String getTransactionIdOnMarket();
	String getPurchaseData();
	String getSignature();
	String getReceipt();
	
	String getCurrencyCodeOnMarket();
	String getAmountMicrosOnMarket();
	String getIpaddr();
	String getPromoFlag();
	
	String toJSONString();
	
	
}
