/*
 * Asks a server for SKU list data by posting a single "param" entry and hands the list text to an
 * OnSkuListCallback. It does not extend GameServerRequest and sends a map rather than a JSON
 * string. Call setParameters before send. On reply, resCode first takes the network error code.
 * Only when that is 0 is the body parsed, and the callback gets either the list or the code with
 * null.
 */
package net.zalvovan.m.billing.raven.network.request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.zalvovan.m.billing.raven.network.NetworkCallback;
import net.zalvovan.m.billing.raven.network.NetworkEnvironment;
import net.zalvovan.m.billing.raven.network.NetworkThread;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *	SKU List 요청 
 *
 */
public class SkuListRequest {

	/** 콜백 */
	private OnSkuListCallback callback = null;
	
	/** 결과 시 */
	private int resCode = -1;
	private String result = null;
	
	/** 요청 URL */
	private String url;
	/** 요청 데이터 */
	private Map<String, String> content;
	
	/**
	 * 생성자
	 * @param callback 콜백
	 */
	public SkuListRequest(String url, OnSkuListCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	/**
	 * 인자 설정
	 * @param skuInfo SKU 정보
	 */
	public void setParameters(String skuInfo) {
		content = new HashMap<String, String>();
		content.put("param", skuInfo);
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
		
		System.out.println("list response data : " + jsonData );
				
		try {
			JSONObject jsonObj = new JSONObject(jsonData);
			
			if(jsonObj == null || !jsonObj.has("RESULTCODE") || !jsonObj.has("DATA")) {
				// -999 marks a reply that lacks either key, so it can be told apart from a
				// server-sent nonzero RESULTCODE.
				resCode = -999;
				return false;
			}
						
			resCode = jsonObj.optInt("RESULTCODE");
			if(resCode != 0) {
				// A nonzero server code is kept in resCode and passed to the callback unchanged
				// with null data.
				return false;
			}
			
			// DATA holds JSON array text that is parsed and serialized again, e.g.
			// "[{\"id\":\"a\"}]" yields [{"id":"a"}]; text that is not an array throws and gives
			// -999.
			JSONArray list = new JSONArray(jsonObj.getString("DATA"));
			result = list.toString();
			
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			resCode = -999;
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
				// Storing the network code first means a transport failure reaches the callback as
				// that code.
				resCode = errorCode;
				if(errorCode == 0 && parseResult(responseData)) {
					requestFinished();
				}else {
					callback.onSkuList(resCode, null);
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
		callback.onSkuList(resCode, result);
	}

}
