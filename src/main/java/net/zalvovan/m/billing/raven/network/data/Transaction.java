package net.zalvovan.m.billing.raven.network.data;

/**
 * 거래 정보
 *
 */
public class Transaction {
	/** 선물 여부 */
	public boolean isPresent;
	/** SKU ID */
	public String itemId;
	/** 수령자 서비스계정번호 */
	public long receiverAccountSeq;
	
	/**
	 * 생성자
	 * @param itemId		SKU ID
	 * @param accountSeq	수령자 서비스계정번호
	 */
	public Transaction(String itemId, long accountSeq) {
		this.itemId = itemId;
		this.receiverAccountSeq = accountSeq;
		// Any nonzero receiver, negative ones included, marks a gift. 0 means there is no
		// receiver, so it is not a gift.
		if(accountSeq == 0) {
			this.isPresent = false;
		} else {
			this.isPresent = true;
		}
	}
	
	/**
	 * 문자열 반환
	 */
	@Override
	public String toString() {
		StringBuffer sbString= new StringBuffer();
		sbString.append("isPresent: ");
		sbString.append(isPresent ? "true" : "false");
		sbString.append(" itemId: ");
		sbString.append(itemId);
		sbString.append(" receiverAccountSeq: ");
		sbString.append(receiverAccountSeq);
		return sbString.toString();
	}
}
