package net.zalvovan.m.billing.raven.network.callback;

/**
 * 소진 요청 콜백
 *
 */
public interface OnConsumeCallback {

	/**
	 * @param resCode 결과코드
	 * @param response 응답 데이터 (JSON)
	 */
	public void onConsume(int resCode, String response);

}
