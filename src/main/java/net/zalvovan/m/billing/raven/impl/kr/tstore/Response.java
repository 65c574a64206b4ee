package net.zalvovan.m.billing.raven.impl.kr.tstore;

import com.google.gson.JsonElement;

/**
 * T-Store's answer to a payment or command request, read by {@link Converter#fromJson(String)}.
 * Only the "result" object is kept; "0000" in result.code means success.
 */
public class Response {

	public Result result;

	public static class Result {
		public String code;
		public String message;
		/** T-Store's transaction id of the payment. */
		public String txid;
		/** Receipt of the payment, for verification. */
		public String receipt;
		/** The products of the answer as sent; toString() gives their JSON. */
		public JsonElement product;
	}
}
