package net.zalvovan.m.billing.raven.network.callback;

/**
 * 구매 등록 요청 콜백
 *
 */
public interface OnInitializeCallback {

	/**
	 * @param resCode 결과코드
	 * @param transactionId 트랜잭션 아이디
	 * @param response 응답 데이터 (JSON)
	 */
	public void onInitialize(int resCode, long transactionId, String response);

}
