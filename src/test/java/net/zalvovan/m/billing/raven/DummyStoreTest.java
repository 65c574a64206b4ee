/*
 * Runs the Dummy store through refer.IAP under Robolectric, and checks the parsers that turn
 * server answers into PurchaseData, ConsumeData and RemainData. Before each test, setUp clears
 * DataManager's static preference field and creates the Dummy store again, so saved transactions
 * do not carry over between tests. A purchase takes two steps: IAP.purchase starts an Activity on
 * the host, and completeStartedPurchase builds DummyIAP from that intent, which is when the
 * listener is called. Rec keeps whatever the listeners hand back, so each assertion reads the most
 * recent result, purchase or list.
 */
package net.zalvovan.m.billing.raven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.RemainData;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Dummy store's purchase cycle and the server-response helpers. */
@RunWith(RobolectricTestRunner.class)
public class DummyStoreTest {
	/**
	 * Integer codes that the tests compare with IAPResult.getResponse() from a listener.
	 */
	private static final int OK = IAPResult.IAPResponse.RESPONSE_OK.getResponse();
	private static final int INVALID = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();

	/** Records what the library hands back through each listener. */
	static class Rec implements OnInitializeListener, OnPurchaseListener, OnGetRemainTransactionsListener,
			OnConsumeItemsListener {
		/**
		 * Each callback overwrites these fields. A fresh Rec per call is what lets a null result
		 * mean that no callback arrived.
		 */
		IAPResult result;
		Purchase purchase;
		List<Purchase> list;
		public void onInitialize(IAPResult r) { result = r; }
		public void onPurchase(IAPResult r, Purchase p) { result = r; purchase = p; }
		public void onGetRemainTransactions(IAPResult r, List<Purchase> l) { result = r; list = l; }
		public void onConsumeItems(IAPResult r) { result = r; }
	}

	private Application app;
	private Activity host;

	@Before
	public void setUp() throws Exception {
		// DataManager keeps the first context's preferences for good; a new test has a new application.
		Field pref = DataManager.class.getDeclaredField("preference");
		pref.setAccessible(true);
		// The target is null because the field is static. Without this reset, DataManager would
		// keep the storage of an earlier test's application.
		pref.set(null, null);
		app = RuntimeEnvironment.getApplication();
		// setup() drives the Activity through its lifecycle so that it can start other Activities,
		// whose intents the shadow then records.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// The second argument false keeps IAP's log off (HelpersTest shows that true turns it on).
		// The Dummy store must exist before any IAP call below.
		assertTrue(IAP.createIAP(StoreType.Dummy, false));
	}

	/** Starts the DummyIAP Activity from the intent the library started, as the device would. */
	private DummyIAP completeStartedPurchase() {
		// getNextStartedActivity removes the intent it returns, so each call uses up one
		// purchase's intent. If nothing was started, getComponent fails on null.
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(DummyIAP.class.getName(), started.getComponent().getClassName());
		// Setting up DummyIAP with that intent is the step during which the pending listener
		// receives its answer, as buyListConsumeThroughIAP checks right after this call.
		return Robolectric.buildActivity(DummyIAP.class, started).setup().get();
	}

	/**
	 * Lists the saved purchases that are not yet consumed. The listener has already been called
	 * when getRemainTransactions returns, because rec.result is read immediately afterwards.
	 */
	private List<Purchase> remain() {
		Rec rec = new Rec();
		IAP.getRemainTransactions(app, rec);
		assertEquals(OK, rec.result.getResponse());
		return rec.list;
	}

	@Test
	public void buyListConsumeThroughIAP() {
		Rec rec = new Rec();
		// Dummy's initialize answers synchronously with RESPONSE_OK for the given application id.
		IAP.initialize(app, "app.dummy", rec);
		assertEquals(OK, rec.result.getResponse());

		// PurchaseData form, as built from the purchase-register response.
		PurchaseData data = new PurchaseData("user1", "kakao",
				"{\"resCode\":0,\"transactionId\":\"1001\",\"applicationId\":\"app.dummy\",\"productId\":\"gem_10\"}");
		rec = new Rec();
		IAP.purchase(host, data, rec);
		assertNull("nothing reported before the store screen runs", rec.result);
		DummyIAP screen = completeStartedPurchase();
		assertEquals(OK, rec.result.getResponse());
		assertEquals(1001L, rec.purchase.getTransactionId());
		assertEquals("gem_10", rec.purchase.getProductId());
		assertTrue(screen.isFinishing());

		// Item-info JSON form with its own transaction id.
		rec = new Rec();
		// In this form the transaction id, 1002, is passed as its own argument instead of being
		// read from the JSON.
		IAP.purchase(host, "{\"applicationId\":\"app.dummy\",\"productId\":\"gem_20\"}", 1002L, rec);
		completeStartedPurchase();
		assertEquals(OK, rec.result.getResponse());
		assertEquals(1002L, rec.purchase.getTransactionId());

		List<Purchase> left = remain();
		assertEquals(2, left.size());
		String[] products = { "gem_10", "gem_20" };
		// The purchases come back in the order they were bought, so index i holds id 1001+i: i=0
		// gives 1001 with gem_10, and i=1 gives 1002 with gem_20.
		for (int i = 0; i < 2; i++) {
			Purchase p = left.get(i);
			assertEquals(1001L + i, p.getTransactionId());
			assertEquals(products[i], p.getProductId());
			assertEquals("dummy", p.getStoreType());
			assertEquals("app.dummy", p.getApplicationId());
			// For Dummy, the market transaction id is the decimal text of the transaction id, and
			// the receipt equals the non-empty signature.
			assertEquals(String.valueOf(1001L + i), p.getTransactionIdOnMarket());
			assertFalse(p.getSignature().isEmpty());
			assertEquals(p.getSignature(), p.getReceipt());
		}

		// The answer marks 1001 with result 0 and 1002 with result 2. With true, both of those
		// results are kept for consumption (see consumeDataFromConsumeResponse), so both leave
		// storage.
		ConsumeData consume = new ConsumeData(true,
				"{\"resCode\":0,\"results\":[{\"transactionId\":\"1001\",\"result\":0},{\"transactionId\":\"1002\",\"result\":2}]}");
		rec = new Rec();
		IAP.consumeItems(app, consume, rec);
		assertEquals(OK, rec.result.getResponse());
		assertTrue(remain().isEmpty());
	}

	@Test
	public void invalidPurchaseEndsInParameterInvalidateWithoutActivity() {
		PurchaseData noTid = new PurchaseData("user1", "NM",
				"{\"resCode\":0,\"applicationId\":\"app.dummy\",\"productId\":\"gem_10\"}");
		// There is no transactionId key, so the id falls back to 0, which later makes the purchase
		// invalid.
		assertEquals(0L, noTid.getTransactionId());
		Rec[] recs = new Rec[3];
		for (int i = 0; i < 3; i++) recs[i] = new Rec();
		// Three invalid requests: the PurchaseData without an id, an empty productId, and an
		// explicit transaction id of 0.
		IAP.purchase(host, noTid, recs[0]);
		IAP.purchase(host, "{\"applicationId\":\"app.dummy\",\"productId\":\"\"}", 2001L, recs[1]);
		IAP.purchase(host, "{\"applicationId\":\"app.dummy\",\"productId\":\"gem_10\"}", 0L, recs[2]);
		for (Rec rec : recs) {
			// Each request is answered at once with PARAMETER_INVALIDATE and a null purchase,
			// without waiting for any Activity.
			assertEquals(INVALID, rec.result.getResponse());
			assertNull(rec.purchase);
		}
		assertNull(shadowOf(host).getNextStartedActivity());
		// No intent was started and nothing was stored. On fresh storage, loadTransactions gives
		// null rather than an empty list.
		assertNull(DataManager.loadTransactions(app));
	}

	@Test
	public void purchaseDataParsesRegisterResponse() throws Exception {
		// Etc01 overrides the top-level fields. strMac becomes accessToken, and Etc01.amount "700"
		// replaces the top-level 500. The "Kakao" platform argument maps to PlatformCD KK, and the
		// user id becomes PlatformID.
		PurchaseData ok = new PurchaseData("user1", "Kakao", "{\"resCode\":0,\"transactionId\":\"3001\","
				+ "\"applicationId\":\"app.dummy\",\"productId\":\"gem_10\",\"amount\":500,\"applicationKey\":\"key\","
				+ "\"urlInfo\":\"u\",\"Etc01\":{\"strMac\":\"mac\",\"token\":\"tok\",\"amount\":\"700\"}}");
		assertEquals(0, ok.getResult());
		assertEquals(3001L, ok.getTransactionId());
		JSONObject json = new JSONObject(ok.toJSONString());
		assertEquals("mac", json.getString("accessToken"));
		assertEquals(700, json.getInt("amount"));
		assertEquals("gem_10", json.getString("productId"));
		assertEquals("app.dummy", json.getString("applicationId"));
		assertEquals("key", json.getString("applicationKey"));
		assertEquals("KK", json.getString("PlatformCD"));
		assertEquals("user1", json.getString("PlatformID"));

		// When Etc01 has no strMac, its token becomes accessToken. When Etc01 has no amount, the
		// top-level 500 stays.
		PurchaseData token = new PurchaseData("user1", "band",
				"{\"resCode\":0,\"amount\":500,\"Etc01\":{\"token\":\"tok\"}}");
		json = new JSONObject(token.toJSONString());
		assertEquals("tok", json.getString("accessToken"));
		assertEquals(500, json.getInt("amount"));

		// A non-zero resCode is kept as the result, but the transaction id drops to 0 and
		// toJSONString gives null.
		PurchaseData refused = new PurchaseData("user1", "NM", "{\"resCode\":3,\"transactionId\":\"3002\"}");
		assertEquals(3, refused.getResult());
		assertEquals(0L, refused.getTransactionId());
		assertNull(refused.toJSONString());

		// A missing resCode is read as -999, which is treated as a failure like any other non-zero
		// code.
		PurchaseData noCode = new PurchaseData("user1", "NM", "{\"transactionId\":\"3003\"}");
		assertEquals(-999, noCode.getResult());
		assertNull(noCode.toJSONString());
	}

	/**
	 * Transaction ids of the purchases that ConsumeData kept, in response order.
	 */
	private static List<Long> ids(ConsumeData data) {
		List<Long> ids = new ArrayList<Long>();
		for (Purchase p : data.getConsumeData()) ids.add(p.getTransactionId());
		return ids;
	}

	@Test
	public void consumeDataFromConsumeResponse() {
		// Four entries: results 0, 1 and 2, and one entry with no result key.
		String results = "\"results\":[{\"transactionId\":\"1\",\"result\":0},{\"transactionId\":\"2\",\"result\":1},"
				+ "{\"transactionId\":\"3\",\"result\":2},{\"transactionId\":\"4\"}]}";
		// With true, only results 0 and 2 survive (ids 1 and 3). With false, every listed id is
		// kept whatever its result.
		assertEquals(Arrays.asList(1L, 3L), ids(new ConsumeData(true, "{\"resCode\":0," + results)));
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ids(new ConsumeData(false, "{\"resCode\":0," + results)));

		// With resCode 5 the code is still reported. With false all four ids remain, but with true
		// none do.
		ConsumeData failedOther = new ConsumeData(false, "{\"resCode\":5," + results);
		assertEquals(5, failedOther.getResult());
		assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ids(failedOther));
		assertTrue(ids(new ConsumeData(true, "{\"resCode\":5," + results)).isEmpty());
	}

	@Test
	public void remainDataKeepsFirstPurchasesStoreType() {
		List<Purchase> mixed = new ArrayList<Purchase>(Arrays.<Purchase>asList(
				new PurchaseImpl("googleplay", "g.app", 1L, "a", "m1"),
				new PurchaseImpl("dummy", "d.app", 2L, "b", "m2"),
				new PurchaseImpl("GooglePlay", "g.app", 3L, "c", "m3")));
		// Store type and application id come from the first purchase. Only purchases whose store
		// type matches it, ignoring case, are kept: googleplay and GooglePlay stay, dummy is
		// dropped.
		RemainData remain = new RemainData(app, mixed);
		assertEquals("googleplay", remain.getStoreType());
		assertEquals("g.app", remain.getApplicationId());
		assertEquals(Arrays.asList(mixed.get(0), mixed.get(2)), remain.getRemainData());

		// No store type or application id on the first: the current store and the package name.
		List<Purchase> bare = new ArrayList<Purchase>(Arrays.<Purchase>asList(
				new PurchaseImpl("", "", 4L, "d", "m4"),
				new PurchaseImpl("googleplay", "g.app", 5L, "e", "m5"),
				new PurchaseImpl("DUMMY", "d.app", 6L, "f", "m6")));
		remain = new RemainData(app, bare);
		assertEquals("dummy", remain.getStoreType());
		assertEquals(app.getPackageName(), remain.getApplicationId());
		assertEquals(Arrays.asList(bare.get(2)), remain.getRemainData());
	}

	@Test
	public void dataManagerStoresAndRemovesByTransactionId() {
		// This ten-argument constructor sets every field that findTransaction returns below.
		DataManager.saveTransaction(app, new PurchaseImpl("googleplay", "g.app", 7L, "gem", "GPA.7", "{\"o\":1}",
				"rcpt", "sig", "KRW", "1100000000"));
		DataManager.saveTransaction(app, new PurchaseImpl("dummy", "d.app", 8L, "gem_8", "8"));
		// This entry reuses id 7 with another product. Both id-7 entries are stored side by side.
		DataManager.saveTransaction(app, new PurchaseImpl("dummy", "d.app", 7L, "gem_7b", "7b"));

		// findTransaction returns the first stored entry with id 7, which is the googleplay one.
		Purchase first = DataManager.findTransaction(app, 7L);
		assertEquals("googleplay", first.getStoreType());
		assertEquals("g.app", first.getApplicationId());
		assertEquals("gem", first.getProductId());
		assertEquals("GPA.7", first.getTransactionIdOnMarket());
		assertEquals("{\"o\":1}", first.getPurchaseData());
		assertEquals("rcpt", first.getReceipt());
		assertEquals("sig", first.getSignature());
		assertEquals("KRW", first.getCurrencyCodeOnMarket());
		assertEquals("1100000000", first.getAmountMicrosOnMarket());

		// Removal goes by transaction id alone, one stored entry per id given.
		PurchaseImpl byId = new PurchaseImpl();
		byId.setTransactionId(7L);
		// Only one of the two id-7 entries is removed, the first one, so gem_7b is what remains
		// under id 7.
		DataManager.removeTransaction(app, byId);
		assertEquals("gem_7b", DataManager.findTransaction(app, 7L).getProductId());
		PurchaseImpl other = new PurchaseImpl();
		other.setTransactionId(99L);
		// Id 7 removes the second id-7 entry. Id 99 matches nothing and is passed over, which
		// leaves only id 8.
		DataManager.removeTransactions(app, Arrays.<Purchase>asList(byId, other));
		assertFalse(DataManager.haveTransaction(app, 7L));
		List<Purchase> left = DataManager.loadTransactions(app);
		assertEquals(1, left.size());
		assertEquals(8L, left.get(0).getTransactionId());
		assertNull(DataManager.findTransaction(app, 99L));
	}
}
