/*
 * Callback that receives a SKU list request's result code and list text.
 */
package net.zalvovan.m.billing.raven.network.callback;

/**
 *	SKU List 콜백
 *
 */
public interface OnSkuListCallback {

	public void onSkuList(int resCode, String result);

}
