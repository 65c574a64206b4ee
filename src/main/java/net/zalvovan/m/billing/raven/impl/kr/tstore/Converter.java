package net.zalvovan.m.billing.raven.impl.kr.tstore;

public interface Converter {

	/**
	 * Converts T-Store request to json string.
	 * 
	 * @param data {@link CommandRequest} instance
	 * @return  json string
	 */
	public String toJson(CommandRequest data);

	/**
	 * Converts json string from T-Store to {@link Response} instance.
	 * 
	 * @param data response data from T-Store.
	 * @return {@link Response} instance
	 */
	public Response fromJson(String data);

	/**
	 * Converts json string from T-Store to {@link VerifyReceipt} instance.
	 * 
	 * @param data verify data from T-Store.
	 * @return {@link VerifyReceipt} instance
	 */
	public VerifyReceipt fromJson2VerifyReceipt(String data);
}
