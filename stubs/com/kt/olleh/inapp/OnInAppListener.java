// Stand-in for the olleh market in-app SDK's listener (outside code that can't be had): the
// callbacks through which KTInAppActivity answers.
package com.kt.olleh.inapp;

import com.kt.olleh.inapp.net.Response;

public interface OnInAppListener {
	void OnResultPurchase(String transactionIdOnMarket, String applicationId, String itemId);

	void OnResultAPI(String api, Response data);

	void OnError(String errorcode, String error);

	void OnResultOLDAPI(String api, String data);

	void OnResultFileURL(String strBundle, String strURL);
}
