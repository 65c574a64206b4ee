package net.zalvovan.m.billing.raven.refer;

import net.zalvovan.m.billing.raven.Result;

/**
 * 
 * 결제 요청, 소모 요청, 상품 요청에 대한 응답 객체입니다.
 * ResultCode, ResultMessage을 유지하기 때문에 아래의 기본 메소드를 지원합니다.
 * 
 *
 */
public class IAPResult implements Result {
	/**
	 * Codes run 0 to 9, then 0x10 (16) and 0x11 (17). Codes 10 to 15 are undefined, so
	 * getMessage(10) gives "UnKnown Error".
	 */
	public enum IAPResponse {
		RESPONSE_OK(0, "Success"),
		INITIALIZE_FAIL(1, "Initialize fail. Check your parameter if they are null."),
		PARAMETER_INVALIDATE(2, "Invailid intent data on API request activity. Check your parameter."),
		MARKET_ERROR(3, "Market error occurred."),
		NO_SUPPORTED_API(4, "This API is not supported in this market."),
		PURCHASE_CANCELD(5, "Purchase is canceled."),
		EXCEPTION_OCCURE(6, "Exception occurred."),
		NO_SUPPORTED_GOOGLEPLAY(7, "GooglePlay is not supported in app billing. Check your GooglePlay or Android OS version."),
		NO_DATA(8, "Request data is null."),
		RESPONSE_CONTINUE(9, "Payment in progress"),
		PAYMENT_CONTINUE(0x10, "Payment continue"),
		BILL_SERVER_ERROR(0x11, "Billing server error occurred.");

		private int response;
		private String message;

		IAPResponse(int response, String message) {
			this.response = response;
			this.message = message;
		}

		public int getResponse() {
			return this.response;
		}

		public String getMessage() {
			return this.message;
		}

		/**
		 * Linear scan that returns the first match. Any code not in the table gives "UnKnown
		 * Error".
		 */
		public static String getMessage(int response) {
			IAPResponse[] values = IAPResponse.values();
			
			for (int i = 0; i < values.length; i++) {
				if (values[i].getResponse() == response)
					return values[i].getMessage();
			}
			
			return "UnKnown Error";
		}
	}
	
	int response;
	String message;
	
	public IAPResult(int response) {
		this.response = response;
		this.message = IAPResponse.getMessage(response);
	}
	
	public IAPResult(IAPResponse response) {
		this.response = response.getResponse();
		this.message = response.getMessage();
	}
	
	/**
	 * The message is stored as given and is not checked against the code.
	 */
	public IAPResult(int response, String message) {
		this.response = response;
		this.message = message;
	}
	
	/**
	 * 응답 코드를 반환합니다.
	 * 
	 * <pre>
	 * {@code
	 * public void onPurchase(IAPResult result, Purchase purchase) {
	 *     if (result.isSuccess()) {
	 *         // Purchase Data Logic
	 *     }
	 * }
	 * }
	 * </pre>
	 * 
	 */
	@Override
	public int getResponse() {
		return response;
	}
	
	/**
	 * 결과에 대한 message 설명을 반환합니다.
	 * 
	 * <pre>
	 * {@code
	 * public void onPurchase(IAPResult result, Purchase purchase) {
	 *     if (result.isSuccess()) {
	 *     } else {
	 * 		   Log.i(TAG, "message = " + result.getMessage());       
	 * 	   }
	 * }
	 * }
	 * </pre>
	 * 
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * 응답 코드가 RESPONSE_OK인지 여부를 반환합니다.
	 */
	@Override
	public boolean isSuccess() {
		// Only 0 counts as success. RESPONSE_CONTINUE (9) and PAYMENT_CONTINUE (16) both report
		// false.
		if (response == IAPResponse.RESPONSE_OK.getResponse()) 
			return true;
		return false;
	}
}
