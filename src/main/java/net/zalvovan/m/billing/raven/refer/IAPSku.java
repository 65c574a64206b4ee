/*
 * IAPSku holds the display data for one sellable item, filled in one of three ways: from a JSON
 * object with upper-case keys, copied from another Sku, or set field by field through the setters.
 * The JSON constructor reads each known key only when it is present, turns the REWARD_ITEM array
 * into Reward objects, and then derives the display amount from the symbol and amount.
 */
package net.zalvovan.m.billing.raven.refer;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Sku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 유저가 선택할 수 있는 게임의 아이템 정보를 정의한 클래스입니다.
 * 
 *
 */
public class IAPSku implements Sku {
	/**
	 * Every string field starts as an empty string, so a key missing from the JSON leaves ""
	 * rather than null.
	 */
	private String itemId = "";
	private String marketId = "";
	private String amount = "";
	private String currencyCd = "";
	private String currencySymbol = "";
	private String dispAmount = "";
	private String dispName = "";
	private String dispNote = "";
	private String dsntRate = "";
	private String imgUrl = "";
	/**
	 * The copy constructor assigns the source's getRewards() result directly, so when the source
	 * is an IAPSku both objects share this one list.
	 */
	private List<Reward> rewards = new ArrayList<Reward>();
	
	public class Reward {
		private String itemId = "";
		private String itemName = "";
		
		public Reward(String itemId, String itemName) {
			this.itemId = itemId;
			this.itemName = itemName;
		}
		
		public String getItemId() {
			return itemId;
		}
		
		public String getItemName() {
			return itemName;
		}
		
		/**
		 * Writes the same ITEMID and ITEMNAME keys that getRewardData reads, so a reward can be
		 * rebuilt from its own output. If a put fails, the stack trace is printed and the object
		 * is returned with whatever was already written.
		 */
		public JSONObject getJSONObject() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("ITEMID", itemId);
				obj.put("ITEMNAME", itemName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}
	}
	
	public IAPSku() {}
	
	/**
	 * 생성자로 JSONObject를 받아서 클래스를 구성할 수 있습니다.
	 */
	public IAPSku(JSONObject obj) throws JSONException {
		// The has() checks keep the empty default for absent keys; optString returns a present
		// value in string form even when it is numeric.
		if (obj.has("PRODUCT_NO")) itemId = obj.optString("PRODUCT_NO");
		if (obj.has("STORE_PRODUCT_NO")) marketId = obj.optString("STORE_PRODUCT_NO");
		if (obj.has("PRODUCT_NAME")) dispName = obj.optString("PRODUCT_NAME");
		if (obj.has("PRODUCT_NOTE")) dispNote = obj.optString("PRODUCT_NOTE");
		if (obj.has("AMOUNT")) amount = obj.optString("AMOUNT");
		if (obj.has("CURRENCY_CD")) currencyCd = obj.optString("CURRENCY_CD");
		if (obj.has("CURRENCY_SYMBOL")) currencySymbol = obj.optString("CURRENCY_SYMBOL");
		if (obj.has("DISCOUNT_RATE")) dsntRate = obj.optString("DISCOUNT_RATE");
		if (obj.has("IMG_URL")) imgUrl = obj.optString("IMG_URL");
		// If REWARD_ITEM is not an array, optJSONArray returns null and getRewardData adds
		// nothing.
		if (obj.has("REWARD_ITEM")) getRewardData(obj.optJSONArray("REWARD_ITEM"));
		// dispAmount is computed once, after both inputs are read: symbol "$" and amount "1.99"
		// give "$1.99". With no symbol it is just the amount. setAmount and setCurrencySymbol do
		// not recompute it, so setDispAmount must be called as well.
		dispAmount = currencySymbol + amount;
	}
	
	/**
	 * 복사 생성자를 지원
	 */
	public IAPSku(Sku sku) {
		itemId = sku.getItemId();
		marketId = sku.getMarketId();
		amount = sku.getAmount();
		currencyCd = sku.getCurrencyCd();
		currencySymbol = sku.getCurrencySymbol();
		dispAmount = sku.getDispAmount();
		dispName = sku.getDispName();
		dispNote = sku.getDispNote();
		dsntRate = sku.getDsntRate();
		imgUrl = sku.getImgUrl();
		rewards = sku.getRewards();
	}
	
	/**
	 * @deprecated
	 * 해당 함수는 사용하지 않습니다. getItemId() 를 사용하십시오.
	 */
	@Deprecated
	@Override
	public String getProductId() {
		return itemId;
	}
	
	@Override
	public String getItemId() {
		return itemId;
	}
	
	@Override
	public String getMarketId() {
		return marketId;
	}
	
	@Override
	public String getAmount() {
		return amount;
	}
	
	@Override
	public String getCurrencyCd() {
		return currencyCd;
	}
	
	@Override
	public String getCurrencySymbol() {
		return currencySymbol;
	}

	@Override
	public String getDispName() {
		return dispName;
	}
	
	@Override
	public String getDispNote() {
		return dispNote;
	}
	
	@Override
	public String getDsntRate() {
		return dsntRate;
	}
	
	@Override
	public String getImgUrl() {
		return imgUrl;
	}
	
	@Override
	public List<Reward> getRewards() {
		return rewards;
	}
	
	@Override
	public String getDispAmount() {
		return dispAmount;
	}
	
	/*
	 * JSON Array, Reward에 대하여 별도로 구성합니다.
	 * @param data
	 */
	private void getRewardData(JSONArray data) {
		if (data == null) return;
		
		// A non-object element throws inside the loop, is logged, and is skipped, so the remaining
		// rewards are still added. A missing ITEMID or ITEMNAME becomes "".
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject obj = data.getJSONObject(i);
				Reward reward = new Reward(obj.optString("ITEMID"), obj.optString("ITEMNAME"));
				rewards.add(reward);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	
	public void setMarketId(String marketId) {
		this.marketId = marketId;
	}
	
	public void setDispName(String dispName) {
		this.dispName = dispName;
	}
	
	public void setDispNote(String dispNote) {
		this.dispNote = dispNote;
	}
	
	public void setCurrencyCd(String currencyCd) {
		this.currencyCd = currencyCd;
	}
	
	public void setCurrencySymbol(String currencySymbol) {
		this.currencySymbol = currencySymbol;
	}
	
	public void setAmount(String amount) {
		this.amount = amount;
	}
	
	public void setDispAmount(String dispAmount) {
		this.dispAmount = dispAmount;
	}
	
	public void setDsntRate(String dsntRate) {
		this.dsntRate = dsntRate;
	}
	
	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
}
