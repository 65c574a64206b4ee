/*
 * Builds a JSON consume request from a user and a set of transaction IDs, posts it to the given
 * URL, and reports the outcome to an OnConsumeCallback. setParameters must run before send,
 * because send posts whatever the inherited content field holds. When a reply arrives, parseResult
 * stores the server's resCode and keeps the raw reply only when that code is 0; requestFinished
 * then passes both to the callback. A null reply, unparsable JSON or a reply without resCode is
 * reported as -999 with null data.
 */
package net.zalvovan.m.billing.raven.network.request;

import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.network.callback.OnConsumeCallback;
import net.zalvovan.m.billing.raven.network.data.User;
import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	소진 요청 
 */
public class ConsumeRequest extends GameServerRequest {

	/** 소진 콜백 */
	private OnConsumeCallback callback = null;
	
	/**
	 * 생성자
	 * @param callback 소진 콜백
	 */
	public ConsumeRequest(String url, OnConsumeCallback callback) {
		this.url = url;
		this.callback = callback;
	}
	
	/**
	 * 인자 설정
	 * @param user				사용자 정보
	 * @param transactionIds	거래번호 목록 (트렌젝션ID)
	 */
	public void setParameters(User user, long[] transactionIds) {
		// Each call replaces the content built by any earlier call.
		content = makePurchaseContent(user, transactionIds);
	}
	
	/**
	 * 응답 데이터를 파싱한다.
	 * @param jsonData 서버 응답 데이터 (JSON)
	 * @return 파싱 여부
	 */
	protected boolean parseResult(String jsonData) {
		if(jsonData == null) {
			return false;
		}
		
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			// A reply without resCode counts as a parse failure, which send reports as -999.
			if(!jsonObj.has("resCode")) {
				return false;
			}
			
			resCode = jsonObj.getInt("resCode");
			// A nonzero code still returns true so the caller sees the server's code, but response
			// is not set, so a fresh request reports, for example, onConsume(3, null).
			if(resCode == 0) {
				response = jsonData;
			}
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * 소진 요청 데이터 생성
	 * @param user				사용자 정보
	 * @param transactionIds	거래번호 목록 (트렌젝션ID)
	 * @return	소진 요청 데이터
	 */
	protected String makePurchaseContent(User user, long[] transactionIds) {
		JSONObject obj = new JSONObject();
		try {
			JSONObject purchaseReq = new JSONObject();
			purchaseReq.put("token",user.token);
			purchaseReq.put("accountSeq", user.accountSeq);
			purchaseReq.put("userPhoneNumber", user.userPhoneNumber);
			JSONArray array = new JSONArray();
			// Each ID gets its own object, so {5, 7} becomes
			// [{"transactionId":5},{"transactionId":7}]; an empty array gives an empty list.
			for (int i = 0; i < transactionIds.length; i++) {
				JSONObject tidObj = new JSONObject();
				tidObj.put("transactionId",transactionIds[i]);
				array.put(tidObj);
			}
			purchaseReq.put("transactionIds", array);
			obj.put("purchasesReq",purchaseReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj.toString();
	}
	
	/**
	 * 소진 요청 전송
	 */
	@Override
	public boolean send(ThreadPoolExecutor threadPool) {		
		// Without a callback there would be no way to deliver the result, so nothing is sent.
		if(callback == null) {
			return false;
		}
		
		NetworkCallback networkCallback = new NetworkCallback() {
			@Override
			public void onReceive(int errorCode, String responseData) {
				// The network errorCode is not checked here; only the reply body decides success.
				if(parseResult(responseData)) {
					requestFinished();
				}else {
					callback.onConsume(-999, null);
				}
			}
		};
		
		NetworkEnvironment environment = new NetworkEnvironment(url, "POST");
		NetworkThread thread = new NetworkThread(environment, threadPool, networkCallback);
		
		IAP.logIAP("ConsumeRequest", "content: " + content);	
		
		thread.start(content);
		// True only means the request was handed to the network thread; the result arrives later
		// through the callback.
		return true;
	}

	/**
	 * 소진 완료
	 */
	@Override
	protected void requestFinished() {
		callback.onConsume(resCode, response);		
	}

}
