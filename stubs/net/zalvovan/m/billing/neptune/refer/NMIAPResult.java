// Stand-in for the maker's NMPay payment module (outside code that can't be had): a response code
// and its message.
package net.zalvovan.m.billing.neptune.refer;

public class NMIAPResult {

	public enum NMIAPResponse {
		RESPONSE_OK(0), USER_CANCELED(1), PARAMETER_ERROR(2), NOT_INITIALIZED(3);

		private final int response;

		NMIAPResponse(int response) {
			this.response = response;
		}

		public int getResponse() {
			return response;
		}
	}

	private final int response;
	private final String message;

	public NMIAPResult(NMIAPResponse response, String message) {
		this.response = response.getResponse();
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}
}
