package net.zalvovan.m.billing.raven.impl.kr.tstore;

/**
 * Builds the JSON commands sent to T-Store with IapPlugin.sendCommandRequest.
 */
public class CommandBuilder {

	/**
	 * Command that uses up (consumes) the given products of the application, e.g.
	 * {"method":"item_use","param":{"appid":"OA00000001","product_id":["gem100","gem200"]}}.
	 * A null productIds gives an empty product_id list.
	 */
	public String itemUse(String appid, String[] productIds) {
		CommandRequest request = CommandRequest.makeRequest("item_use", CommandRequest.Parameter.makeParam(appid, productIds));
		return ConverterFactory.getConverter().toJson(request);
	}
}
