package net.zalvovan.m.billing.raven.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import net.zalvovan.m.billing.raven.ext.NativeProxy;
import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.refer.SkuData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import skuserver.SkuServer;

/**
 * Plays Unity's part against the plug-in. It calls NativeProxy's static methods as a
 * Unity game would, with the Dummy store and the SKU server replacement on loopback, builds each
 * Activity the library starts, and prints every message that reaches UnityPlayer (one line each).
 * Not run by the plain test command (its name does not end in Test); see the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	private static final String OBJ = "IAPReceiver";
	private static final String GAME = "G100";

	/** The messages the UnityPlayer stand-in prints, kept to read answers back as Unity would. */
	private final List<String> messages = new CopyOnWriteArrayList<String>();

	@Test
	public void walkThrough() throws Exception {
		PrintStream out = System.out;
		System.setOut(new PrintStream(out, true) {
			@Override
			public void println(String line) {
				if (line != null && line.startsWith("UnitySendMessage ")) messages.add(line);
				super.println(line);
			}
		});
		int port = SkuServer.start(0);
		try {
			SSLContext.setDefault(SkuServer.trustContext());
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			Bundle meta = new Bundle();
			meta.putString("net.zalvovan.m.billing.raven.sku.host", "localhost:" + port);
			shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;

			step("getVersion");
			NativeProxy.getVersion(OBJ, "OnVersion");
			answer("OnVersion");

			step("createIAP dummy");
			NativeProxy.createIAP("dummy", true, OBJ, "OnCreateIAP");
			answer("OnCreateIAP");

			step("initialize " + GAME);
			NativeProxy.initialize(activity, GAME, OBJ, "OnInitialize");
			answer("OnInitialize");

			step("skuList");
			NativeProxy.skuList(activity, new SkuData("dummy", GAME).toJSONString(), OBJ, "OnSkuList");
			JSONArray skus = answer("OnSkuList").getJSONArray("skulist");
			String marketId = skus.getJSONObject(0).getString("STORE_PRODUCT_NO");

			step("purchase " + marketId);
			NativeProxy.purchase(activity, new JSONObject().put("productId", marketId).toString(), 20240301001L, OBJ, "OnPurchase");
			Intent started = shadowOf(activity).getNextStartedActivity();
			Robolectric.buildActivity(DummyIAP.class, started).setup();
			answer("OnPurchase");

			step("purchase with an empty product id");
			NativeProxy.purchase(activity, "{\"productId\":\"\"}", 20240301002L, OBJ, "OnPurchase");
			answer("OnPurchase");

			step("getRemainTransactions");
			NativeProxy.getRemainTransactions(activity, OBJ, "OnRemainTransactions");
			JSONArray purchases = answer("OnRemainTransactions").getJSONArray("purchases");

			step("consumeItems");
			NativeProxy.consumeItems(activity, purchases.toString(), OBJ, "OnConsumeItems");
			answer("OnConsumeItems");

			step("getRemainTransactions");
			NativeProxy.getRemainTransactions(activity, OBJ, "OnRemainTransactions");
			answer("OnRemainTransactions");
		} finally {
			SkuServer.stop();
			System.setOut(out);
		}
	}

	private static void step(String what) {
		System.out.println("> " + what);
	}

	/** Waits (bounded, idling the main looper) for the next message to callBack and returns its JSON. */
	private JSONObject answer(String callBack) throws Exception {
		String prefix = "UnitySendMessage " + OBJ + "." + callBack + " ";
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String m : messages) {
				if (m.startsWith(prefix)) {
					messages.clear();
					return new JSONObject(m.substring(prefix.length()));
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no answer to " + callBack + " within 10 s");
	}
}
