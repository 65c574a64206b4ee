/*
 * Holds one request as a method name plus a Parameter with an app id, an optional action and a
 * list of product ids; both classes are built only through their static factory methods because
 * every constructor is private.
 */
package net.zalvovan.m.billing.raven.impl.kr.tstore;

import java.util.ArrayList;
import java.util.List;

public class CommandRequest {

	public final String method;
	public final Parameter param;

	private CommandRequest(String method, Parameter param) {
		this.method = method;
		this.param = param;
	}

	public static class Parameter {

		public final String appid;
		public final List<String> product_id;
		public final String action;

		private Parameter(String appid, String... pids) {
			this.product_id = new ArrayList<String>();
			this.appid = appid;
			this.action = null;
			// A null pids array leaves product_id as an empty list instead of failing.
			if (null != pids) {
				for (String pid : pids) {
					this.product_id.add(pid);
				}
			}
		}

		private Parameter(String appid, String action, String... pids) {
			this.product_id = new ArrayList<String>();
			this.appid = appid;
			this.action = action;
			if (null != pids) {
				for (String pid : pids) {
					this.product_id.add(pid);
				}
			}
		}

		public static Parameter makeParam(String appid, String... pids) {
			return new Parameter(appid, pids);
		}

		/**
		 * This overload takes a plain array, so makeParam(id, "x", "y") resolves to the varargs
		 * overload: two product ids and no action.
		 */
		public static Parameter makeParam(String appid, String action, String[] pids) {
			return new Parameter(appid, action, pids);
		}
	}

	public static CommandRequest makeRequest(String method, Parameter param) {
		return new CommandRequest(method, param);
	}
}
