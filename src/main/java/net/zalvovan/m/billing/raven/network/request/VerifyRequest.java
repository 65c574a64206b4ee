package net.zalvovan.m.billing.raven.network.request;

import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.network.callback.OnVerifyCallback;
import net.zalvovan.m.billing.raven.network.data.User;
import net.zalvovan.m.billing.raven.refer.IAP;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 검증 요청 
 *
 */
public class VerifyRequest extends GameServerRequest {

	/** 검증 콜백 */
	private OnVerifyCallback callback = null;
	
	/**
	 * 생성자
	 * @param callback 검증 콜백
	 */
	public VerifyRequest(String url, OnVerifyCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	/**
	 * 인자 설정
	 * @param user					사용자 정보
	 * @param storeType				스토어 타입
	 * @param applicationId			어플리케이션 ID
	 * @param purchases				영수증 목록
	 */
	public void setParameters(User user, String storeType, String applicationId, String purchases) {
		// content is built here and send() posts the last value set, so this must run before
		// send().
		content = makePurchaseContent(user, storeType, applicationId, purchases);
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
			// Only a success keeps the raw body. For a nonzero code the callback gets that code
			// with a null response.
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
	 * 검증 요청 데이터 생성
	 * @param user					사용자 정보
	 * @param storeType				스토어 타입
	 * @param applicationId			어플리케이션 ID
	 * @param purchases				영수증 목록
	 * @return 검증 요청 데이터
	 */
	protected String makePurchaseContent(User user, String storeType, String applicationId, String purchases) {
		
		JSONObject obj = new JSONObject();
		try {
			JSONObject purchaseReq = new JSONObject();
			purchaseReq.put("token",user.token);
			purchaseReq.put("applicationId", applicationId);
			purchaseReq.put("storeType", storeType);
			purchaseReq.put("accountSeq", user.accountSeq);
			purchaseReq.put("userPhoneNumber", user.userPhoneNumber);
			purchaseReq.put("purchases", purchases);
			obj.put("purchaseReq",purchaseReq);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj.toString();
    }
	
	/**
	 * 검증 요청 전송
	 */
	@Override
	public boolean send(ThreadPoolExecutor threadPool) {		
		// With no callback nothing is sent and false is returned.
		if(callback == null) {
			return false;
		}
		
		NetworkCallback networkCallback = new NetworkCallback() {
			@Override
			public void onReceive(int errorCode, String responseData) {
				// errorCode is not checked. A null body or one without resCode is reported as
				// -999.
				if(parseResult(responseData)) {
					requestFinished();
				}else {
					callback.onVerify(-999, null);
				}
			}
		};
		
		NetworkEnvironment environment = new NetworkEnvironment(url, "POST");
		NetworkThread thread = new NetworkThread(environment, threadPool, networkCallback);
		
		IAP.logIAP("ConfirmRequest", "content: " + content);
		
		thread.start(content);
		return true;
	}

	/**
	 * 검증 완료
	 */
	@Override
	protected void requestFinished() {
		callback.onVerify(resCode, response);
	}

}
