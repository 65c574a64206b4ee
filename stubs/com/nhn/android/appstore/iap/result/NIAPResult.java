// Stand-in for the N store's in-app payment SDK (outside code that can't be had): the answer that
// reaches an NIAPActivity callback, the store's JSON text plus an extra value.
package com.nhn.android.appstore.iap.result;

public class NIAPResult {

	private final String result;
	private final String extraValue;

	public NIAPResult(String result, String extraValue) {
		this.result = result;
		this.extraValue = extraValue;
	}

	public String getResult() {
		return result;
	}

	public String getExtraValue() {
		return extraValue;
	}
}
