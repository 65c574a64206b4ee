package net.zalvovan.m.billing.raven.network.callback;

/**
 *	SKU 버전 콜백
 *
 */
public interface OnSkuVerCallback {

	/**
	 * @param resCode 결과코드
	 * @param version 서버의 LASTUPDATE 값, 실패하면 null
	 */
	public void onVersion(int resCode, String version);

}
