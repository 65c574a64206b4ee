package net.zalvovan.m.billing.raven.network.callback;

/**
 * 검증 요청 콜백
 *
 */
public interface OnVerifyCallback {

	/**
	 * 검증 요청 콜백
	 * @param resCode 결과코드
	 * @param responseData 응답 데이터 (JSON)
	 */
	public void onVerify(int resCode, String responseData);

}
