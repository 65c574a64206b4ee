/*
 * Checks the JSON that NativeProxy sends to a game object, read from the "UnitySendMessage U.cb"
 * lines printed on System.out. The test walks through createIAP with an unknown store name and
 * then with dummy, a Dummy purchase completed by building DummyIAP, a purchase with an empty
 * product id, and getRemainTransactions over a purchase saved straight through DataManager.
 */
package net.zalvovan.m.billing.raven.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeProxyTest {

	/** Runs the calls with System.out captured and returns the JSON of the last message sent to U.cb. */
	private static JSONObject send(Runnable calls) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Output is redirected only while the calls run, and the finally block restores it, so a
		// throwing call still leaves System.out as it was.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			calls.run();
		} finally {
			System.setOut(out);
		}
		String json = null;
		// Each matching line overwrites json, so the last message to U.cb wins. Lines for other
		// callbacks, such as init, are ignored.
		for (String line : buf.toString("UTF-8").split("\n")) {
			if (line.startsWith("UnitySendMessage U.cb ")) json = line.substring("UnitySendMessage U.cb ".length());
		}
		assertNotNull("no message to U.cb", json);
		return new JSONObject(json);
	}

	@Test
	public void messagesCarryWhatNativeIAPPutsInThem() throws Exception {
		// An unknown store name answers INITIALIZE_FAIL, carrying the enum's own message text.
		JSONObject m = send(() -> NativeProxy.createIAP("nosuchstore", true, "U", "cb"));
		assertEquals(IAPResponse.INITIALIZE_FAIL.getResponse(), m.getInt("code"));
		assertEquals(IAPResponse.INITIALIZE_FAIL.getMessage(), m.getString("msg"));
		m = send(() -> NativeProxy.createIAP("dummy", true, "U", "cb"));
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), m.getInt("code"));
		assertEquals(IAPResponse.RESPONSE_OK.getMessage(), m.getString("msg"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// initialize answers to callback init, outside send, so its message never becomes send's
		// result. G100 becomes the purchase's applicationId.
		NativeProxy.initialize(activity, "G100", "U", "init");
		m = send(() -> {
			NativeProxy.purchase(activity, "{\"productId\":\"gem.100\"}", 7401L, "U", "cb");
			// The purchase answer arrives only after DummyIAP is built from the started intent, so
			// both steps run inside the capture.
			Robolectric.buildActivity(DummyIAP.class, shadowOf(activity).getNextStartedActivity()).setup();
		});
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), m.getInt("code"));
		assertEquals(IAPResponse.RESPONSE_OK.getMessage(), m.getString("msg"));
		Object nested = m.get("purchase");
		// The purchase is nested as a string that holds JSON, so it has to be parsed a second
		// time.
		assertTrue("purchase is sent as a JSON string", nested instanceof String);
		JSONObject p = new JSONObject((String) nested);
		assertEquals("7401", p.getString("transactionId"));
		assertEquals("dummy", p.getString("storeType"));
		assertEquals("G100", p.getString("applicationId"));
		assertEquals("gem.100", p.getString("productId"));
		assertEquals("7401", p.getString("marketTID"));

		m = send(() -> NativeProxy.purchase(activity, "{\"productId\":\"\"}", 7402L, "U", "cb"));
		assertEquals(IAPResponse.PARAMETER_INVALIDATE.getResponse(), m.getInt("code"));
		assertEquals(IAPResponse.PARAMETER_INVALIDATE.getMessage(), m.getString("msg"));
		assertFalse(m.has("purchase"));

		String data = "{\"orderId\":\"o-7403\",\"price\":\"1100\"}";
		// Stored directly with the eight-argument constructor, with no store involved, so
		// getRemainTransactions must list it next to the Dummy purchase.
		DataManager.saveTransaction(activity, new PurchaseImpl("dummy", "G100", 7403L, "gem.550", "m-7403", data, "rcpt", "sig"));
		m = send(() -> NativeProxy.getRemainTransactions(activity, "U", "cb"));
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), m.getInt("code"));
		JSONArray list = m.getJSONArray("purchases");
		JSONObject bought = null, saved = null;
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			// Entries are found by id because the list holds both purchases and their order is not
			// asserted.
			if (o.getLong("transactionId") == 7401L) bought = o;
			if (o.getLong("transactionId") == 7403L) saved = o;
		}
		assertNotNull("the Dummy purchase is still to be consumed", bought);
		// The Dummy purchase reports its product under itemId, and its purchaseData is an empty
		// string.
		assertEquals("gem.100", bought.getString("itemId"));
		assertEquals("", bought.getString("purchaseData"));
		assertNotNull(saved);
		assertEquals("gem.550", saved.getString("productId"));
		assertEquals("m-7403", saved.getString("marketTID"));
		assertEquals("rcpt", saved.getString("receiptData"));
		assertEquals("sig", saved.getString("signature"));
		// Saved purchase data is sent as Base64 of its UTF-8 bytes rather than as the raw order
		// JSON.
		assertEquals(java.util.Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)), saved.getString("purchaseData"));
	}
}
