package net.zalvovan.m.billing.raven.impl.kr.tstore;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * {@link Converter} backed by Gson. Fields map to JSON keys by their names; null fields are left
 * out of the JSON. An answer that is not valid JSON gives null.
 */
public class GsonConverter implements Converter {

	private final Gson gson = new Gson();

	@Override
	public String toJson(CommandRequest data) {
		return gson.toJson(data);
	}

	@Override
	public Response fromJson(String data) {
		try {
			return gson.fromJson(data, Response.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	@Override
	public VerifyReceipt fromJson2VerifyReceipt(String data) {
		try {
			return gson.fromJson(data, VerifyReceipt.class);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
