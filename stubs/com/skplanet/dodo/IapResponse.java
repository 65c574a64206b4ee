// Stand-in for T-Store's SDK answer packet (outside code that can't be had): the body of one
// answer, as IapPlugin delivers it to a RequestCallback.
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {

	private final byte[] content;

	IapResponse(String body) {
		this.content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
	}

	public int getContentLength() {
		return content.length;
	}

	public String getContentToString() {
		return new String(content, StandardCharsets.UTF_8);
	}
}
