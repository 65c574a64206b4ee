/*
 * Registers a purchase of one market item with the game server and reports the server's code, a
 * transaction ID and the raw reply to an OnInitializeCallback. setParameters builds the JSON body
 * under "purchaseReq" from the user's fields and the item ID, and send posts it and waits for the
 * network callback. parseResult fills resCode, response and transactionId, and requestFinished
 * hands them on. A missing or unparsable reply becomes code -999 with null data.
 */
package net.zalvovan.m.billing.raven.network.request;

import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.network.callback.OnInitializeCallback;
import net.zalvovan.m.billing.raven.network.data.User;
import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	등록 요청 
 *
 */
public class InitializeRequest extends GameServerRequest {

	/** 등록 콜백 */
	private OnInitializeCallback callback = null;
	/** 트렌젝션ID */
	private long transactionId;
	
	/**
	 * 생성사
	 * @param callback 등록 콜백
	 */
	public InitializeRequest(String url, OnInitializeCallback callback) {
		this.url = url;
		this.callback = callback;
	}
	
	/**
	 * 인자 설정
	 * @param user 사용자 정보
	 * @param marketItemId SKU 아이템 ID
	 */
	public void setParameters(User user, String marketItemId) {
		// Calling this again overwrites the previous body; send posts whichever body was set last.
		content = makePurchaseContent(user, marketItemId);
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
			if(!jsonObj.has("resCode")) {
				return false;
			}
			
			resCode = jsonObj.getInt("resCode");
			
			// A nonzero code returns early, before the transaction ID is read, so the callback
			// gets the server code with transactionId still at its previous value (0 on a fresh
			// request) and response not set.
			if(resCode != 0) {
				return true;
			}
			
			// The reply is stored before the transaction ID check, so it stays in response even if
			// the check below fails.
			response = jsonData;
			
			// A success code without a transaction ID is treated as a failure and reported as
			// -999.
			if(!jsonObj.has("transactionId")) {
				return false;
			}
			
			transactionId = jsonObj.getLong("transactionId");
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 등록 요청 데이터 생성
	 * @param user 사용자 정보
	 * @param marketItemId SKU 아이템 ID
	 * @return 등록 요청 데이터
	 */
	protected String makePurchaseContent(User user, String marketItemId) {
		JSONObject obj = new JSONObject();
		try {
			JSONObject purchaseReq = new JSONObject();
			purchaseReq.put("token",user.token);
			purchaseReq.put("accountSeq", user.accountSeq);
			// billingAccount is sent here, unlike in the consume body, so it should be set on the
			// User before setParameters.
			purchaseReq.put("billingAccount", user.billingAccount);
			purchaseReq.put("userPhoneNumber", user.userPhoneNumber);
			purchaseReq.put("marketItemId",marketItemId);
			obj.put("purchaseReq",purchaseReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj.toString();
	}
	
	/**
	 * 등록 요청 전송
	 */
	@Override
	public boolean send(ThreadPoolExecutor threadPool) {		
		if(callback == null) {
			return false;
		}
		
		NetworkCallback networkCallback = new NetworkCallback() {
			@Override
			public void onReceive(int errorCode, String responseData) {
				if(parseResult(responseData)) {
					requestFinished();
				}else {					
					// The failure path still passes the current transactionId field, which is 0
					// unless an earlier parse set it.
					callback.onInitialize(-999, transactionId, null);
				}
			}
		};
		
		NetworkEnvironment environment = new NetworkEnvironment(url, "POST");
		NetworkThread thread = new NetworkThread(environment, threadPool, networkCallback);
		
		IAP.logIAP("RegistRequest", "content: " + content);
		
		thread.start(content);
		return true;
	}

	/**
	 * 등록 완료
	 */
	@Override
	protected void requestFinished() {
		callback.onInitialize(resCode, transactionId, response);
	}

}
