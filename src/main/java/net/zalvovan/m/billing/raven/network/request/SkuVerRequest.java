/*
 * Fetches a SKU version string for a game code and passes it to an OnSkuVerCallback. setParameters
 * stores "gameCode" in a map that send posts. The reply must have a network code of 0, a
 * RESULTCODE of "0" and a LASTUPDATE value, which becomes the version. Any other outcome,
 * including a nonzero server code, reaches the callback as -999 with null. The server's own code
 * is not passed on, unlike in the SKU list request.
 */
package net.zalvovan.m.billing.raven.network.request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.network.callback.OnSkuVerCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	SKU 버전 요청 
 *
 */
public class SkuVerRequest {

	/** 콜백 */
	private OnSkuVerCallback callback = null;
	
	/** 결과 시 */
	private int resCode = -1;
	private String version = "";

	/** 요청 URL */
	private String url;
	/** 요청 데이터 */
	private Map<String, String> content;
	
	/**
	 * 생성자
	 * @param callback 콜백
	 */
	public SkuVerRequest(String url, OnSkuVerCallback callback) {
		this.url = url;
		this.callback = callback;
	}
	
	/**
	 * 인자 설정
	 * @param gameCd 게임코드
	 */
	public void setParameters(String gameCd) {
		content = new HashMap<String, String>();
		content.put("gameCode", gameCd);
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
			
			// RESULTCODE is read as text and converted, so "0" gives 0; a missing key throws
			// JSONException and leads to the -999 path.
			resCode = Integer.parseInt(jsonObj.getString("RESULTCODE"));
			if(resCode != 0) {
				return false;
			}
			
			version = jsonObj.getString("LASTUPDATE");
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * 요청 전송
	 * @param threadPool 쓰레드 풀
	 * @return	처리 여부
	 */
	public boolean send(ThreadPoolExecutor threadPool) {
		if(callback == null) {
			return false;
		}
		
		NetworkCallback networkCallback = new NetworkCallback() {
			@Override
			public void onReceive(int errorCode, String responseData) {
				resCode = errorCode;
				if(errorCode == 0 && parseResult(responseData)) {
					requestFinished();
				}else {
					// The failure path passes -999 and null instead of resCode and the version
					// field, so the "" default never reaches the callback.
					callback.onVersion(-999, null);
				}
			}
		};
		
		NetworkEnvironment environment = new NetworkEnvironment(url, "POST");
		NetworkThread thread = new NetworkThread(environment, threadPool, networkCallback);

		thread.start(content);
		return true;
	}
	
	/**
	 * 요청 완료
	 */
	protected void requestFinished() {
		callback.onVersion(resCode, version);
	}

}
