package net.zalvovan.m.billing.raven.impl.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.DataManager;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.googleplay.Base64;
import net.zalvovan.m.billing.raven.impl.google.googleplay.PurchaseImpl;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/** The Google Play store through refer.IAP, against the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayIAPTest {
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String ITEM = "{\"applicationId\":\"app.gp\",\"productId\":\"gem_10\"}";

	/** Records what the library hands back through each listener. */
	static class Rec implements OnInitializeListener, OnPurchaseListener, OnGetRemainTransactionsListener,
			OnConsumeItemsListener {
		/**
		 * Stays null until a listener fires and await loops on it, so each call needs a fresh Rec:
		 * a reused one would return the earlier result at once.
		 */
		IAPResult result;
		Purchase purchase;
		List<Purchase> list;
		public void onInitialize(IAPResult r) { result = r; }
		public void onPurchase(IAPResult r, Purchase p) { result = r; purchase = p; }
		public void onGetRemainTransactions(IAPResult r, List<Purchase> l) { result = r; list = l; }
		public void onConsumeItems(IAPResult r) { result = r; }

		/** Runs the main looper until a result arrives (the helper works on a background thread). */
		IAPResult await() throws InterruptedException {
			// Five-second deadline; if no result has arrived by then, the assertNotNull below
			// fails the test.
			long end = System.currentTimeMillis() + 5000;
			while (result == null && System.currentTimeMillis() < end) {
				// idle runs the main looper's queued tasks so results handed back through it reach
				// the listener; the sleep gives other threads time between passes.
				shadowOf(Looper.getMainLooper()).idle();
				if (result == null) Thread.sleep(5);
			}
			assertNotNull("no result reached the listener", result);
			return result;
		}
	}

	/** The test's own "paid" answer: Play takes the payment, holds the purchase and returns it. */
	static class PaidAnswer implements PlayBillingService.BuyAnswer {
		/**
		 * Records the developer payload the library asked Play to carry; the paid test expects the
		 * transaction id here.
		 */
		String payload;
		Intent result;
		public Bundle answer(String packageName, String sku, String developerPayload) {
			payload = developerPayload;
			String json = purchaseJson(packageName, sku, "GPA.9", "tok_paid", developerPayload);
			PlayBillingService.hold(json, "sig_paid");
			result = new Intent().putExtra("RESPONSE_CODE", PlayBillingService.OK)
					.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig_paid");
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", PlayBillingService.OK);
			// The PendingIntent only has to exist for the library to start it for a result; the
			// test delivers the result itself through onActivityResult with the result field.
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}
	}

	private Application app;
	private Activity host;

	/**
	 * purchaseJson: builds purchase data in Play's JSON fields, with a fixed purchaseTime and
	 * purchaseState 0. The checked JSONException is rethrown as AssertionError so callers need not
	 * declare it.
	 */
	static String purchaseJson(String pkg, String sku, String orderId, String token, String payload) {
		try {
			return new JSONObject().put("orderId", orderId).put("packageName", pkg).put("productId", sku)
					.put("purchaseTime", 1500000000000L).put("purchaseState", 0).put("developerPayload", payload)
					.put("purchaseToken", token).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Sets a private static field to null by reflection; a missing field name throws
	 * NoSuchFieldException and fails setUp.
	 */
	private static void clearStatic(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	@Before
	public void setUp() throws Exception {
		// Static state outlives an application: the preference store, and the shared helper bound before.
		clearStatic(DataManager.class, "preference");
		// Clearing the helper and context makes initialize bind afresh instead of reusing what an
		// earlier test bound to its own application.
		clearStatic(GooglePlayIAP.class, "mHelper");
		clearStatic(GooglePlayIAP.class, "mContext");
		PlayBillingService.reset();
		app = RuntimeEnvironment.getApplication();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// createIAP must report true, or the test fails before any store call.
		assertTrue(IAP.createIAP(StoreType.GooglePlay, false));
	}

	@After
	public void tearDown() {
		PlayBillingService.reset();
	}

	/** The host's part: Play's billing service is installed and binds to the stand-in. */
	private void registerPlay() {
		Intent bind = new Intent(BIND).setPackage("com.android.vending");
		ComponentName cn = new ComponentName("com.android.vending", PlayBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(BIND));
		// setupService creates the service and runs its lifecycle; the binder from onBind is what
		// the library receives.
		PlayBillingService service = Robolectric.setupService(PlayBillingService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, service.onBind(bind));
	}

	private void initialize() throws Exception {
		Rec rec = new Rec();
		IAP.initialize(app, "app.gp", rec);
		// Asserting RESPONSE_OK means this helper only passes after registerPlay.
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), rec.await().getResponse());
	}

	/** Builds the GooglePlayIAP Activity from the intent the library started. */
	private GooglePlayIAP startedScreen() {
		// getNextStartedActivity removes the intent it returns; if no screen was started it
		// returns null and getComponent throws.
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(GooglePlayIAP.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(GooglePlayIAP.class, started).setup().get();
	}

	/** A purchase stored the way the purchase flow stores it, under its transaction id. */
	private void store(long tid, String sku, String token) throws Exception {
		// Mirrors the paid flow: the payload is the transaction id as text. E.g. tid 6101 gives
		// orderId GPA.6101, payload "6101", signature sig6101.
		PurchaseImpl p = new PurchaseImpl(purchaseJson(app.getPackageName(), sku, "GPA." + tid, token,
				String.valueOf(tid)), "sig" + tid);
		p.setTransactionId(tid);
		DataManager.saveTransaction(app, p);
	}

	/**
	 * For tids 6101 and 6102 the body is
	 * {"resCode":0,"results":[{"transactionId":"6101","result":0},{"transactionId":"6102","result":0}]};
	 * the size check confirms ConsumeData read one entry per id.
	 */
	private IAPResult consume(long... tids) throws Exception {
		StringBuilder results = new StringBuilder();
		for (long tid : tids) {
			results.append(results.length() > 0 ? "," : "").append("{\"transactionId\":\"").append(tid)
					.append("\",\"result\":0}");
		}
		ConsumeData data = new ConsumeData(true, "{\"resCode\":0,\"results\":[" + results + "]}");
		assertEquals(tids.length, data.getConsumeData().size());
		Rec rec = new Rec();
		IAP.consumeItems(app, data, rec);
		return rec.await();
	}

	/**
	 * An empty map when nothing is stored (loadTransactions returns null); a repeated id keeps the
	 * last entry.
	 */
	private Map<Long, Purchase> stored() {
		Map<Long, Purchase> map = new HashMap<Long, Purchase>();
		List<Purchase> list = DataManager.loadTransactions(app);
		if (list != null) for (Purchase p : list) map.put(p.getTransactionId(), p);
		return map;
	}

	@Test
	public void initializeBindsPlayAndChecksInAppSupport() throws Exception {
		Rec rec = new Rec();
		IAP.initialize(app, "app.gp", rec);
		// No service resolves before registerPlay, so initialize reports NO_SUPPORTED_GOOGLEPLAY.
		assertEquals("no billing service on the device", IAPResponse.NO_SUPPORTED_GOOGLEPLAY.getResponse(),
				rec.await().getResponse());

		// A purchase started while billing is unavailable reports it and closes its screen.
		Rec buy = new Rec();
		IAP.purchase(host, ITEM, 5000L, buy);
		GooglePlayIAP screen = startedScreen();
		assertEquals(IAPResponse.NO_SUPPORTED_GOOGLEPLAY.getResponse(), buy.await().getResponse());
		assertTrue(screen.isFinishing());

		// The same IAP then initializes OK, so an earlier failed initialize does not block a later
		// one.
		registerPlay();
		initialize();
	}

	@Test
	public void unpaidPurchaseReachesOnPurchaseWithoutPurchase() throws Exception {
		registerPlay();
		// Price string, currency and micros: 1100000000 micros is 1,100 KRW.
		PlayBillingService.addSku("gem_10", "\u20a91,100", "KRW", 1100000000L);
		initialize();

		Rec rec = new Rec();
		// No buyAnswer is set here; the test expects no Play screen request, no purchase and
		// nothing stored.
		IAP.purchase(host, ITEM, 5001L, rec);
		GooglePlayIAP screen = startedScreen();
		assertFalse(rec.await().isSuccess());
		assertNull(rec.purchase);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getLastIntentSenderRequest());
		assertNull("nothing stored", DataManager.loadTransactions(app));
	}

	@Test
	public void paidPurchaseIsSavedUnderTransactionIdAndReported() throws Exception {
		registerPlay();
		PlayBillingService.addSku("gem_10", "\u20a91,100", "KRW", 1100000000L);
		PaidAnswer paid = new PaidAnswer();
		PlayBillingService.buyAnswer = paid;
		initialize();

		Rec rec = new Rec();
		IAP.purchase(host, ITEM, 5002L, rec);
		GooglePlayIAP screen = startedScreen();
		// The library sends the transaction id 5002 as the developer payload.
		assertEquals("transaction id as developer payload", "5002", paid.payload);
		IntentSenderRequest req = shadowOf(screen).getLastIntentSenderRequest();
		assertNotNull("Play's buy screen started for a result", req);

		// A result for another request code is not the purchase flow's: the screen just closes.
		screen.onActivityResult(req.requestCode + 1, Activity.RESULT_OK, paid.result);
		// Idle first, so a result posted for the wrong request code would be seen before asserting
		// null.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(rec.result);
		assertTrue(screen.isFinishing());

		// The matching request code with the prepared result Intent, which carries the JSON and
		// signature, completes the purchase.
		screen.onActivityResult(req.requestCode, Activity.RESULT_OK, paid.result);
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), rec.await().getResponse());
		assertEquals(5002L, rec.purchase.getTransactionId());
		assertEquals("gem_10", rec.purchase.getProductId());
		assertEquals("GPA.9", rec.purchase.getTransactionIdOnMarket());
		assertEquals("sig_paid", rec.purchase.getSignature());
		// "N" for a purchase that carries an order id and payload, unlike the promotion case
		// below, which gets "S".
		assertEquals("N", rec.purchase.getPromoFlag());
		Purchase saved = stored().get(5002L);
		assertNotNull("saved under the transaction id", saved);
		// The stored purchase data is the Base64 form of the exact JSON Play returned.
		assertEquals(paid.result.getStringExtra("INAPP_PURCHASE_DATA"),
				new String(Base64.decode(saved.getPurchaseData())));
	}

	@Test
	public void remainTransactionsComeFromInventory() throws Exception {
		registerPlay();
		String pkg = app.getPackageName();
		PlayBillingService.addSku("gem_10", "\u20a91,100", "KRW", 1100000000L);
		PlayBillingService.addSku("gem_20", "$1.99", "USD", 1990000L);
		// Payloads 6001 and 6002 become these purchases' transaction ids.
		PlayBillingService.hold(purchaseJson(pkg, "gem_10", "GPA.1", "t1", "6001"), "s1");
		PlayBillingService.hold(purchaseJson(pkg, "gem_20", "GPA.2", "t2", "6002"), "s2");
		// A promotion code purchase: no order id and no payload.
		PlayBillingService.hold(purchaseJson(pkg, "gem_30", "", "t3", ""), "s3");
		// 6001 is already stored by its purchase flow and keeps its own record.
		DataManager.saveTransaction(app, new net.zalvovan.m.billing.raven.impl.PurchaseImpl("googleplay",
				"app.gp", 6001L, "from_flow", "GPA.1"));
		// The stored record and held purchases are set up before initialize.
		initialize();

		Rec rec = new Rec();
		IAP.getRemainTransactions(app, rec);
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), rec.await().getResponse());
		assertEquals(3, rec.list.size());
		Map<String, Purchase> bySku = new HashMap<String, Purchase>();
		for (Purchase p : rec.list) bySku.put(p.getProductId(), p);
		Purchase p1 = bySku.get("gem_10"), p2 = bySku.get("gem_20"), p3 = bySku.get("gem_30");
		assertEquals(6001L, p1.getTransactionId());
		assertEquals("KRW", p1.getCurrencyCodeOnMarket());
		// Market currency and micros come from the SKU details added above, as strings.
		assertEquals("1100000000", p1.getAmountMicrosOnMarket());
		assertEquals(6002L, p2.getTransactionId());
		assertEquals("USD", p2.getCurrencyCodeOnMarket());
		assertEquals("1990000", p2.getAmountMicrosOnMarket());
		assertEquals("N", p2.getPromoFlag());
		assertTrue("promotion purchase gets a fresh id", p3.getTransactionId() != 0);
		assertEquals("S", p3.getPromoFlag());
		assertEquals("no SKU details, no market price", "", p3.getCurrencyCodeOnMarket());

		Map<Long, Purchase> stored = stored();
		assertEquals(3, stored.size());
		// 6001 keeps productId "from_flow" rather than gem_10, so inventory does not overwrite an
		// existing record; 6002 and the promotion purchase are newly stored.
		assertEquals("from_flow", stored.get(6001L).getProductId());
		assertEquals("gem_20", stored.get(6002L).getProductId());
		assertEquals("gem_30", stored.get(p3.getTransactionId()).getProductId());

		// Nothing owned: success with a null list.
		PlayBillingService.reset();
		rec = new Rec();
		IAP.getRemainTransactions(app, rec);
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), rec.await().getResponse());
		assertNull(rec.list);
	}

	@Test
	public void consumeRemovesOnlyWhatPlayConsumed() throws Exception {
		registerPlay();
		String pkg = app.getPackageName();
		// Stores 6101 to 6103 as gem_6101 to gem_6103 with tokens t6101 to t6103.
		for (long tid = 6101; tid <= 6103; tid++) store(tid, "gem_" + tid, "t" + tid);
		// Play holds 6101 and 6102; 6103 is stored locally but no longer owned at Play.
		PlayBillingService.hold(purchaseJson(pkg, "gem_6101", "GPA.6101", "t6101", "6101"), "sig6101");
		PlayBillingService.hold(purchaseJson(pkg, "gem_6102", "GPA.6102", "t6102", "6102"), "sig6102");
		initialize();

		// 6101 is owned at Play, so it is consumed and removed, leaving two.
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), consume(6101L).getResponse());
		assertFalse(stored().containsKey(6101L));
		assertEquals(2, stored().size());

		// 9999 was never stored: nothing is consumed at all.
		assertEquals(IAPResponse.EXCEPTION_OCCURE.getResponse(), consume(6102L, 9999L).getResponse());
		// 6102 stays stored after the failed batch.
		assertTrue(stored().containsKey(6102L));

		// 6102 is still owned at Play (the failed batch consumed nothing); 6103 is refused.
		IAPResult r = consume(6102L, 6103L);
		// The message names only the refused gem_6103; 6102 was consumed and removed, 6103 stays.
		assertEquals(IAPResponse.MARKET_ERROR.getResponse(), r.getResponse());
		assertTrue(r.getMessage(), r.getMessage().contains("gem_6103"));
		assertFalse(r.getMessage().contains("gem_6102"));
		assertFalse(stored().containsKey(6102L));
		assertTrue(stored().containsKey(6103L));

		// Single item refused by Play stays stored and reports a market error.
		assertEquals(IAPResponse.MARKET_ERROR.getResponse(), consume(6103L).getResponse());
		// A refused item is never removed, even on a repeated attempt.
		assertTrue(stored().containsKey(6103L));
	}
}
