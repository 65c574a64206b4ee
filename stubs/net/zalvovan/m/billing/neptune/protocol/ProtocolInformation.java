// Stand-in for the maker's NMPay payment module (outside code that can't be had): the details of
// one payment request.
package net.zalvovan.m.billing.neptune.protocol;

public class ProtocolInformation {

	private String locale;
	private String productId;
	private long transactionId;
	private String accountSeq;
	private String channelSiteCd;
	private String channelSiteId;
	private boolean landscape;
	private boolean flashback;

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductId() {
		return productId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public long getTransactionId() {
		return transactionId;
	}

	public void setAccountSeq(String accountSeq) {
		this.accountSeq = accountSeq;
	}

	public String getAccountSeq() {
		return accountSeq;
	}

	public void setChannelSiteCd(String channelSiteCd) {
		this.channelSiteCd = channelSiteCd;
	}

	public void setChannelSiteId(String channelSiteId) {
		this.channelSiteId = channelSiteId;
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
