package net.zalvovan.m.billing.raven.refer;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 결제가 완료된 트랜잭션에 대해서 소모처리를 요청하기 위한
 * 클래스입니다.
 * 
 *
 */
public class ConsumeData {
	/**
	 * Filled only by parseResponse. getConsumeData hands out this same list, so later changes to
	 * it show up in what the caller holds.
	 */
	private List<Purchase> mPurchases = null;
	private boolean isPurchase = true;
	/**
	 * Stays -1 when the response is null or empty or has no "resCode". It becomes -999 when the
	 * response cannot be parsed.
	 */
	private int result = -1;
	
	/**
	 * One entry of the response's "results" array. A missing "transactionId" gives 0 and a missing
	 * "result" gives -1.
	 */
	public class Result {
		public long transactionId;
		public int result;
		
		public Result(long transactionId, int result) {
			this.transactionId = transactionId;
			this.result = result;
		}
	}
	
	/**
	 * @deprecated 이 메소드는 사용하지 않습니다. 대신 ConsumeData(boolean isPurchase, String response)를 사용하십시오.
	 * ConsumeData를 생성하는 메소드이며 RemainData의 strResp 값과 구매내역 목록을 인자로 받습니다.
	 * 누락된 결제 정보가 있는지 알려주기 위해서 List<Purchase>를 전달해야 합니다.
	 * 
	 * @param purchases 누락된 결제내역 목록
	 * @param isPurchase 결제 트랜잭션 여부
	 * @param response 결제 성공 데이터
	 */
	@Deprecated
	public ConsumeData(List<Purchase> purchases, boolean isPurchase, String response) {
		mPurchases = new ArrayList<Purchase>();
		this.isPurchase = isPurchase;
		// This overload removes every matched entry from the caller's purchases list, so the
		// caller's list changes.
		parseResponse(purchases, response);
	}
	
	/**
	 * ConsumeData를 생성하는 메소드이며 서버 응답 문자열을 인자로 받습니다.
	 * 응답에 포함된 트랜잭션ID로 소모할 결제내역 목록을 구성합니다.
	 *
	 * @param isPurchase 결제 트랜잭션 여부
	 * @param response 결제 성공 데이터
	 */
	public ConsumeData(boolean isPurchase, String response) {
		mPurchases = new ArrayList<Purchase>();
		this.isPurchase = isPurchase;
		parseResponse(response);
	}
	
	/**
	 * 서버에서 넘어온 결과값(resCode)을 반환합니다.
	 * 응답 분석 중 오류가 발생하면 -999를 반환합니다.
	 * @return 응답값
	 */
	public int getResult() {
		return result;
	}

	/**
	 * 소모 요청할 결제내역 목록을 반환합니다.
	 * @return 결제내역 목록
	 */
	public List<Purchase> getConsumeData() {
		return mPurchases;
	}
	
	/**
	 * RemainData의 strResp 값으로부터 받은 Response String을 분석하는 함수입니다.
	 * Purchase 중 일치하는 트랜잭션ID를 모아서 ConsumeData를 생성합니다.
	 * @param purchases 이전 결제가 누락되었던 트랜잭션 목록
	 * @param response 요청 응답 결과값
	 */
	private void parseResponse(List<Purchase> purchases, String response) {
		try {
			result = getResultCode(response);
			if (result == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
				List<Result> results = getResultData(response);
				// A non-purchase transaction takes every returned id whatever its per-entry
				// result. A purchase transaction takes only ids whose result is 0 or 2.
				if (results.size() > 0) {
					for (Result res : results) {
						// resp == 0 : success
						// resp == 2 : regist success
						if (res.result == IAPResult.IAPResponse.RESPONSE_OK.getResponse()
								|| res.result == 2
								|| (!isPurchase)) {
							// 이전 Purchase 데이터와 trID를 비교하여 List<Purchase>를 생성한다.
							for (int i = 0; i < purchases.size(); i++) {
								// Each response entry claims at most one purchase. The matched
								// purchase is then removed, so a repeated id can only match
								// another purchase with the same id.
								if (purchases.get(i).getTransactionId() == res.transactionId) {
									mPurchases.add(purchases.get(i));
									purchases.remove(i);
									// The break is required because remove(i) shifts the list, and
									// going on with i would skip the next element.
									break;
								}
							}
						}
					}
				}
			} else if (result != IAPResult.IAPResponse.RESPONSE_OK.getResponse()
					&& (!isPurchase)) {
				/*
				 *	결제 트랜잭션이 아니면 서버 응답이 실패여도
				 *	Consume을 요청할 수 있도록 결제 트랜잭션 정보를 모두 넘긴다.
				 */
				while (purchases.size() > 0) {
					mPurchases.add(purchases.get(0));
					purchases.remove(0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Only getResultCode throws here, and it runs before anything is added, so a result of
			// -999 always comes with an empty list.
			result = -999;
		}
	}
	
	/**
	 * RemainData의 strResp 값으로부터 받은 Response String을 분석하는 함수입니다.
	 * @param response 요청 응답 결과값
	 */
	private void parseResponse(String response) {
		try {
			result = getResultCode(response);
			if (result == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
				List<Result> results = getResultData(response);
				if (results.size() > 0) {
					for (Result res : results) {
						// resp == 0 : success
						// resp == 2 : regist success
						if (res.result == IAPResult.IAPResponse.RESPONSE_OK.getResponse()
								|| res.result == 2
								|| (!isPurchase)) {
							// Consume만 하기 때문에 트랜잭션ID만으로 PurchaseImpl를 생성한다.
							PurchaseImpl purchase = new PurchaseImpl();
							purchase.setTransactionId(res.transactionId);
							mPurchases.add(purchase);
						}
					}
				}
			} else if (result != IAPResult.IAPResponse.RESPONSE_OK.getResponse()
					&& (!isPurchase)) {
				/*
				 *	결제 트랜잭션이 아니면 서버 응답이 실패여도
				 *	Consume을 요청할 수 있도록 결제 트랜잭션 정보를 넘긴다.
				 */
				List<Result> results = getResultData(response);
				if (results.size() > 0) {
					for (Result res : results) {
						// Consume만 하기 때문에 트랜잭션ID만으로 PurchaseImpl를 생성한다.
						PurchaseImpl purchase = new PurchaseImpl();
						purchase.setTransactionId(res.transactionId);
						mPurchases.add(purchase);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = -999;
		}
	}
	
	/**
	 * 응답의 results 목록 중 transactionId와 result만을 처리합니다.
	 * @param response 요청 응답 결과값
	 * @return 결과 목록
	 */
	private List<Result> getResultData(String response) {
        List<Result> results = new ArrayList<Result>();
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONArray resultsObj = jsonObj.getJSONArray("results");
            for (int i = 0; i < resultsObj.length(); i++) {
                JSONObject obj = resultsObj.getJSONObject(i);

                long transactionId = 0;
                int rtcd = -1;

                if (obj.has("transactionId")) {
                    // The id is read as a JSON string and parsed to a long.
                    transactionId = Long.parseLong(obj.getString("transactionId"));
                }

                if (obj.has("result")) {
                    rtcd = obj.getInt("result");
                }

                results.add(new Result(transactionId, rtcd));
            }
            return results;
        } catch (JSONException e) {
            e.printStackTrace();
            // Sets the field, not the loop's local. A response with resCode 0 but no "results"
            // array ends with result -999 and an empty list.
            result = -999;
        }
        return results;
    }
	
	/**
	 * 응답의 최상위 결과값(resCode)을 구합니다.
	 * @param response 요청 응답 결과값
	 * @return 응답값
	 * @throws JSONException
	 */
    private int getResultCode(String response) throws JSONException {
        int resultCode = -1;
        
        // A null or empty response skips parsing and yields -1.
        if (response != null && response.length() > 0) {
            JSONObject jsonObj = new JSONObject(response);
            
            if (jsonObj.has("resCode")) {
                resultCode = jsonObj.getInt("resCode");
            }
        }
        
        return resultCode;
    }
}
