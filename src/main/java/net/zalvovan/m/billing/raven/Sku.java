/*
 * Read-only view of one sellable product: its ids, price and currency, display texts, discount
 * rate, image address and reward list.
 */
package net.zalvovan.m.billing.raven;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

public interface Sku {
	
	String getProductId();
	String getItemId();
	String getMarketId();
	String getAmount(); 
	String getCurrencyCd(); 
	String getCurrencySymbol();
	String getDispAmount();
	String getDispName();
	String getDispNote();
	String getDsntRate();
	String getImgUrl();
	List<IAPSku.Reward> getRewards();
}
