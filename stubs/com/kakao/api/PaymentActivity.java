// Stand-in for the Kakao SDK (outside code that can't be had): the payment screen that Kakao starts
// for a result. A request without item, app key or access token fails with result code 87; any other
// goes to `answer`, whose default is the user cancelling (RESULT_CANCELED, nothing paid). A test may
// put its own answer there.
package com.kakao.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	public static final int RESULT_FAIL = 87;

	/** What the user does on the payment screen: fills the reply and gives the result code. */
	public interface Answer {
		int answer(Bundle request, Intent reply);
	}

	public static final Answer CANCEL = new Answer() {
		@Override
		public int answer(Bundle request, Intent reply) {
			reply.putExtra("message", "payment of " + request.getString("item_id") + " canceled by user " + request.getString("user_no"));
			return RESULT_CANCELED;
		}
	};

	public static Answer answer = CANCEL;

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle request = getIntent().getExtras();
		Intent reply = new Intent();
		int code;
		if (request == null || empty(request.getString("item_id")) || empty(request.getString("app_key"))
				|| empty(request.getString("access_token"))) {
			reply.putExtra("message", "item, app key and access token are required");
			code = RESULT_FAIL;
		} else {
			code = answer.answer(request, reply);
		}
		setResult(code, reply);
		finish();
	}
}
