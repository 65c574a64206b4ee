package net.zalvovan.m.billing.raven.helper;

/**
 * onPaymentFinish fires for every loaded page, ahead of onInitialize, onPaymentComplete or
 * onPaymentError for the same URL. The close button reports PAYMENT_CANCEL.
 */
public interface WvHelperListener
{
	/**
	 * Each constant carries a fixed numeric code and message. Codes must stay unique for the
	 * lookup by code.
	 */
	enum WvHelperResponse
	{	
		// Normal OK
		NORMAL_OK( 100, "Normal" ),  
    	
		// Response OK
		RESPONSE_OK( 200, "Success" ), 
    	
		// Request Data failed
		PARAMETER_INVALIDATE( 204, "Invailid data on purchase request. Check your parameter." ), 
    	
		// Initialize
		INITIALIZE_FAIL( 300, "Initialize fail." ), 
    	
    	// An error is occured.
		EXCEPTION_OCCURE( 400, "Exception description here." ), 		
    	
		// Protocol error
		PROTOCOL_ERROR( 500, "An occurred protocol error." ), 
    	
		// Purchase failed
		PAYMENT_FAIL( 600, "Process to payment failed." ), 
    	
		// Purchase cancel
		PAYMENT_CANCEL( 700, "Process to payment canceled." );

		private int		response;
		private String	message;

		WvHelperResponse( int response, String message )
		{
			this.response	= response;
			this.message	= message;
		}

		public int getResponse()
		{
			return response;
		}

		public String getMessage()
		{
			return message;
		}

		/**
		 * Linear search by numeric code. An unknown code returns "UnKnown Error", never null.
		 */
		public static String getMessage( int resultCode )
		{
			WvHelperResponse[] values = WvHelperResponse.values();
			int size = values.length;

			for ( int i = 0; i < size; i++ )
			{
				if ( values[i].getResponse() == resultCode )
				{
					return values[i].getMessage();
				}
			}

			return "UnKnown Error";
		}
	}

	/**
	 * Called when the initial page has loaded from the payment server.
	 * 
	 * @param	result	response code.
	 * @param	url		url string
	 */
	public void onInitialize( WvHelperResponse result, String url );
	
	/**
	 * Occurred an error on purchase process.
	 * 
	 * @param	result	failed description.
	 * @param	url		url string
	 */
	public void onPaymentError( WvHelperResponse result, String url );
	
	/**
	 * Called when the payment completion page has loaded from the payment server.
	 * 
	 * @param	result	response code.
	 * @param	url		url string
	 */
	public void onPaymentComplete( WvHelperResponse result, String url );
	
	/**
	 * Called every time a page finishes loading in the WebView.
	 * 
	 * @param	result	response code.
	 * @param	url		url string
	 */
	public void onPaymentFinish( WvHelperResponse result, String url );
}
