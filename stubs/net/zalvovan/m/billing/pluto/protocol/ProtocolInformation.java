// Stand-in for the maker's MSPay payment module (outside code that can't be had): the details of
// one payment request.
package net.zalvovan.m.billing.pluto.protocol;

public class ProtocolInformation {

	private String productId;
	private String storeCd;
	private String platformCd;
	private String platformId;
	private String nation;
	private String language;
	private String stateCd;
	private boolean landscape;
	private boolean flashback;

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setStoreCd(String storeCd) {
		this.storeCd = storeCd;
	}

	public String getStoreCd() {
		return storeCd;
	}

	public void setPlatformCd(String platformCd) {
		this.platformCd = platformCd;
	}

	public String getPlatformCd() {
		return platformCd;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setNation(String nation) {
		this.nation = nation;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setStateCd(String stateCd) {
		this.stateCd = stateCd;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public void setFlashback(boolean flashback) {
		this.flashback = flashback;
	}

	public boolean isFlashback() {
		return flashback;
	}
}
