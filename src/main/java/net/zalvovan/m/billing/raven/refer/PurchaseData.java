package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 상품 구매 요청(Server2Server)을 하기 위해서 필요한 데이터를 포함하고 있는 클래스입니다.
 * 
 *
 */
public class PurchaseData {
	private String applicationId = "";
    private String applicationKey = "";
    private String productId = "";
    private String accessToken = "";
    private String platformId = "";
    private String platformCode = "";
    private String accountSeq = "";
    /**
     * Sent as "KR" unless setCountryCode is called.
     */
    private String countryCode = "KR";
    private String urlInfo = "";
    private long transactionId = 0;
    private int amount = 0;
    private int result = -1;
	
	/**
     * 상품 구매의 응답으로부터 받은 Response String을 분석하는 함수입니다.
     * 
     * @param userId user id
     * @param platformCode plaform code
     * @param response 요청 응답 결과값
     */
    public PurchaseData(String userId, String platformCode, String response) {
    	// platformCode must not be null. Known names map case-insensitively to two-letter codes,
    	// and any other value is sent unchanged.
    	if (platformCode.equalsIgnoreCase("kakao"))
    		platformCode = "KK";
    	else if (platformCode.equalsIgnoreCase("zalvovan"))
    		platformCode = "NM";
    	else if (platformCode.equalsIgnoreCase("facebook"))
    		platformCode = "FB";
    	else if (platformCode.equalsIgnoreCase("band"))
    		platformCode = "BA";
    	else if (platformCode.equalsIgnoreCase("afreeca"))
    		platformCode = "AF";
    	
    	this.platformId = userId;
    	// userId fills both platformId and accountSeq. setAccountSeq can override only the latter.
    	this.accountSeq = userId;
    	this.platformCode = platformCode;
		parseResponse(response);
    }
    
    /**
	 * 서버에서 넘어온 결과값(resCode)을 반환합니다.
	 * 응답이 없으면 -1, 분석 중 오류가 발생하면 -999를 반환합니다.
	 * @return 응답값
	 */
    public int getResult() {
		return result;
	}
    
    /**
     * Application ID를 반환합니다.
     * 
     * @return Application ID
     */
    public String getApplicationId() {
    	return applicationId;
    }
    
    /**
     * 트랜잭션 ID를 반환합니다.
     */
    public long getTransactionId() {
		return transactionId;
	}
    
    /**
     * 발급된 Application ID를 설정하기 위한 메소드입니다.
     * 
     * @param applicationId application id
     */
    public void setApplicationId(String applicationId) {
    	this.applicationId = applicationId;
    }

    /**
     * 확인된 TransactionID를 설정하기 위한 메소드입니다.
     * 
     * @param transactionId transaction id
     */
    public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}
    
    /**
     * 상품 구매를 요청한 계정의 번호를 설정하기 위한 메소드입니다.
     * 
     * @param accountSeq account sequence
     */
    public void setAccountSeq(String accountSeq) {
    	this.accountSeq = accountSeq;
    }
    
    /**
     * 국가코드를 설정하기 위한 메소드입니다.
     * 
     * @param countryCode country code
     */
    public void setCountryCode(String countryCode) {
    	this.countryCode = countryCode;
    }
    
    /**
     * Platform 토큰을 설정하기 위한 메소드입니다.
     * 
     * @param accessToken access token
     */
    public void setAccessToken(String accessToken) {
    	this.accessToken = accessToken;
    }
    
    /**
     * JSONString을 출력하는 메소드입니다.
     * 내부 데이터를 이용하여 Server2Server용 요청 데이터를 생성합니다.
     * Server2Server용 구매 요청 시 초기화된 인스턴스 스토어 타입별 {@link IIAP#purchase(Activity, String, long, OnPurchaseListener)} 함수의 args로 활용합니다.
     * 
     * @return JSON 문자열
     */
    public String toJSONString() {
    	// Returns null unless parsing produced resCode 0.
    	if (result != IAPResult.IAPResponse.RESPONSE_OK.getResponse()) return null;
    	JSONObject obj = new JSONObject();
    	try {
			obj.put("applicationId", applicationId);
			obj.put("productId", productId);
			obj.put("accountSeq", accountSeq);
			obj.put("userId", platformId);
			obj.put("amount", amount);
			obj.put("applicationKey", applicationKey);
			obj.put("accessToken", accessToken);
			obj.put("PlatformCD", platformCode);
			obj.put("PlatformID", platformId);
			obj.put("CountryCD", countryCode);
			obj.put("urlInfo", urlInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    	return obj.toString();
    }
    
    /**
     * 상품 구매의 응답으로부터 받은 Response String을 분석하는 함수입니다.
     * 
     * @param response 요청 응답 결과값
     */
    private void parseResponse(String response) {
    	if (response == null || response.length() == 0) {
    		result = -1;
    		return;
    	}
    	
    	try {
    		JSONObject jsonObj = new JSONObject(response);
    		// A missing "resCode" throws here and gives -999. ConsumeData gives -1 in the same
    		// case.
    		result = jsonObj.getInt("resCode");
    		// On a non-OK code every other field keeps its default, so transactionId stays 0.
    		if (result != IAPResult.IAPResponse.RESPONSE_OK.getResponse()) return;
    		
    		if (jsonObj.has("transactionId"))
    			transactionId = Long.parseLong(jsonObj.getString("transactionId"));
    		if (jsonObj.has("applicationId"))
    			applicationId = jsonObj.getString("applicationId");
    		if (jsonObj.has("productId"))
    			productId = jsonObj.getString("productId");
    		if (jsonObj.has("amount"))
    			amount = jsonObj.optInt("amount");
    		if (jsonObj.has("applicationKey"))
    			applicationKey = jsonObj.getString("applicationKey");
    		if (jsonObj.has("urlInfo"))
    			urlInfo = jsonObj.getString("urlInfo");
    		if (jsonObj.has("Etc01")) {
    			JSONObject etcObj = jsonObj.getJSONObject("Etc01");
    			// "strMac" takes precedence over "token".
    			if (etcObj.has("strMac"))
    				accessToken = etcObj.getString("strMac");
    			else if (etcObj.has("token"))
    				accessToken = etcObj.getString("token");
    			// Read after the top-level "amount", so when present it overrides that value.
    			if (etcObj.has("amount"))
    				amount = Integer.parseInt(etcObj.optString("amount"));
        	}
    		
    	} catch (JSONException e) {
    		e.printStackTrace();
    		// Fields read before the failure keep their parsed values.
    		result = -999;
    	}
    }
}
