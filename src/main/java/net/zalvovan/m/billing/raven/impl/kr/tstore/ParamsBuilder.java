package net.zalvovan.m.billing.raven.impl.kr.tstore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the parameter string of a T-Store payment request: "key=value" pairs joined with '&' in
 * the order they were put, e.g. "appid=OA00000001&product_id=gem100&tid=12345". Putting a key
 * again replaces its value in place. A null value is sent as an empty one.
 */
public class ParamsBuilder {

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public ParamsBuilder put(String key, String value) {
		params.put(key, value == null ? "" : value);
		return this;
	}

	public String build() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return sb.toString();
	}
}
