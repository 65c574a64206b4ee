/*
 * Runs purchases and consumes through the static IAP facade for the T store, olleh market and U+
 * app market under Robolectric. Each store SDK is steered by a static field (IapPlugin.payment,
 * KTInAppActivity.payment, LguIAPLib.dialog) that decides whether the store pays. buy() follows
 * the app's order of createIAP, initialize and purchase, then builds the store Activity the
 * library started and idles the main looper so the single result callback fires. remain() and
 * consume() then read and clear the library's pending transactions. tearDown puts the three static
 * fields back to their unpaid defaults so no test inherits another test's store behaviour.
 */
package net.zalvovan.m.billing.raven.impl.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.feelingk.lguiab.LguIAPLib;
import com.kt.olleh.inapp.KTInAppActivity;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Purchase and consume through refer.IAP for the T store, olleh market and U+ app market. */
@RunWith(RobolectricTestRunner.class)
public class KrSdkStoresTest {
	/**
	 * Callbacks report numeric codes, so the expected IAPResponse values are compared through
	 * getResponse().
	 */
	private static final int OK = IAPResponse.RESPONSE_OK.getResponse();
	private static final int MARKET_ERROR = IAPResponse.MARKET_ERROR.getResponse();
	/** The T store stand-in made to pay: code "0000" with a txid, receipt and product from the request. */
	private static final IapPlugin.Payment TSTORE_PAYS = req -> "{\"result\":{\"code\":\"0000\",\"message\":\"ok\",\"txid\":\"TX"
			+ req.get("tid") + "\",\"receipt\":\"RC-" + req.get("product_id") + "\",\"product\":[{\"id\":\"" + req.get("product_id") + "\"}]}}";

	private final List<IAPResult> results = new ArrayList<>();
	private final List<Purchase> purchases = new ArrayList<>();
	/**
	 * A fresh started Activity for each test; it is the context for every IAP call and the one
	 * whose started Intents buy() inspects.
	 */
	private Activity host;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		IapPlugin.payment = IapPlugin.NOT_PAID;
		KTInAppActivity.payment = KTInAppActivity.NOT_PAID;
		LguIAPLib.dialog = LguIAPLib.CANCEL;
	}

	/** Buys as an app does, builds the store Activity the library started, and returns the one answer. */
	private IAPResult buy(StoreType type, Class<? extends Activity> store, String appId, long tid, String productId) {
		// createIAP must return true for the store type before initialize and purchase are called;
		// the initialize result is ignored.
		assertTrue(IAP.createIAP(type, false));
		IAP.initialize(host, appId, r -> { });
		// The third argument mimics the game server's registration answer, with the transaction
		// and app ids as strings; tid 7001 gives "transactionId":"7001", which later comes back as
		// Purchase.getTransactionId().
		PurchaseData data = new PurchaseData("user1", "kakao", "{\"resCode\":0,\"transactionId\":\"" + tid
				+ "\",\"applicationId\":\"" + appId + "\",\"productId\":\"" + productId + "\"}");
		// Both lists are cleared so that results.get(0) here and purchases.get(0) in the tests
		// refer to this purchase only.
		results.clear();
		purchases.clear();
		IAP.purchase(host, data, (r, p) -> { results.add(r); purchases.add(p); });
		// Robolectric records the Intent instead of launching it, and the Intent must name the
		// store's Activity class.
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(store.getName(), started.getComponent().getClassName());
		// Building the store Activity from that Intent runs its lifecycle, which is where the
		// store SDK gets called.
		Robolectric.buildActivity(store, started).setup();
		// Results posted to the main thread arrive only once the paused looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one callback per purchase, whether it succeeds or fails.
		assertEquals(1, results.size());
		return results.get(0);
	}

	/**
	 * Collects the library's transaction ids of purchases not yet consumed and fails unless the
	 * query answers OK; a null list gives an empty result. ids is returned right after the call,
	 * so only a callback delivered before getRemainTransactions returns is counted.
	 */
	private List<Long> remain() {
		List<Long> ids = new ArrayList<>();
		IAP.getRemainTransactions(host, (r, list) -> {
			assertEquals(OK, r.getResponse());
			if (list != null) {
				for (Purchase p : list) {
					ids.add(p.getTransactionId());
				}
			}
		});
		return ids;
	}

	/**
	 * Consumes through the deprecated list overload, idles the looper and expects exactly one
	 * result.
	 */
	@SuppressWarnings("deprecation")
	private IAPResult consume(List<Purchase> items) {
		List<IAPResult> out = new ArrayList<>();
		IAP.consumeItems(host, items, out::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, out.size());
		return out.get(0);
	}

	@Test
	public void tStorePaymentAndItemUse() throws Exception {
		// The payment request carries appid, product_id and tid; the store does not pay.
		IAPResult r = buy(StoreType.TStore, TStoreIAP.class, "OA00000001", 7001L, "gem100");
		// With IapPlugin.NOT_PAID the failure message echoes product_id, appid and tid from the
		// request, the purchase passed back is null, and tid 7001 is not left pending.
		assertEquals(MARKET_ERROR, r.getResponse());
		assertEquals("payment not completed: product_id=gem100 appid=OA00000001 tid=7001", r.getMessage());
		assertNull(purchases.get(0));
		assertFalse(remain().contains(7001L));

		// TSTORE_PAYS builds txid TX7002 and receipt RC-gem100 from the request, and its product
		// array becomes the purchase data.
		IapPlugin.payment = TSTORE_PAYS;
		assertEquals(OK, buy(StoreType.TStore, TStoreIAP.class, "OA00000001", 7002L, "gem100").getResponse());
		Purchase p1 = purchases.get(0);
		assertEquals(7002L, p1.getTransactionId());
		assertEquals("gem100", p1.getProductId());
		assertEquals("TX7002", p1.getTransactionIdOnMarket());
		assertEquals("RC-gem100", p1.getReceipt());
		assertEquals("[{\"id\":\"gem100\"}]", p1.getPurchaseData());
		assertEquals(OK, buy(StoreType.TStore, TStoreIAP.class, "OA00000001", 7003L, "gem200").getResponse());
		Purchase p2 = purchases.get(0);
		// Paid purchases stay pending until consumed, so both 7002 and 7003 are listed.
		assertTrue(remain().containsAll(List.of(7002L, 7003L)));

		// One item_use command for both products.
		r = consume(List.of(p1, p2));
		assertEquals(OK, r.getResponse());
		assertEquals("used 2 item(s)", r.getMessage());
		List<Long> left = remain();
		assertFalse(left.contains(7002L) || left.contains(7003L));

		// The store refuses to use them again: a refused consume is a market error with its message.
		r = consume(List.of(p1));
		assertEquals(MARKET_ERROR, r.getResponse());
		assertEquals("not purchased: gem100", r.getMessage());
		// An empty list is answered with NO_DATA rather than with a market error.
		assertEquals(IAPResponse.NO_DATA.getResponse(), consume(new ArrayList<>()).getResponse());
	}

	@Test
	public void tStoreConsumeDataTakesProductIdsFromTheStoredPurchases() {
		IapPlugin.payment = TSTORE_PAYS;
		assertEquals(OK, buy(StoreType.TStore, TStoreIAP.class, "OA00000002", 7011L, "gem300").getResponse());
		assertEquals(OK, buy(StoreType.TStore, TStoreIAP.class, "OA00000002", 7012L, "gem400").getResponse());
		Purchase other = purchases.get(0);

		// The game server's consume answer names transaction ids only; item_use still names gem300.
		List<IAPResult> out = new ArrayList<>();
		// The consume answer names only transaction 7011, with result 0. The library finds that
		// transaction among its stored purchases to get gem300, so one item is used and 7012 stays
		// pending.
		IAP.consumeItems(host, new ConsumeData(true, "{\"resCode\":0,\"results\":[{\"transactionId\":\"7011\",\"result\":0}]}"), out::add);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, out.size());
		assertEquals(OK, out.get(0).getResponse());
		assertEquals("used 1 item(s)", out.get(0).getMessage());
		List<Long> left = remain();
		assertFalse(left.contains(7011L));
		assertTrue(left.contains(7012L));
		// gem400 is still unused at the store.
		assertEquals(OK, consume(List.of(other)).getResponse());
	}

	@Test
	public void ollehMarketPurchase() {
		// With KTInAppActivity.NOT_PAID the message joins the store's code 9001 and its text with
		// " : ", and no purchase is kept.
		IAPResult r = buy(StoreType.OllehMarket, OllehMarketIAP.class, "KT_APP", 7101L, "gem100");
		assertEquals(MARKET_ERROR, r.getResponse());
		assertEquals("9001 : purchase not completed: gem100 (KT_APP)", r.getMessage());
		assertNull(purchases.get(0));
		assertFalse(remain().contains(7101L));

		// The listener gets the market transaction id KT-gem100 first, then the app id and the
		// item id.
		KTInAppActivity.payment = (appId, itemId, listener) -> listener.OnResultPurchase("KT-" + itemId, appId, itemId);
		assertEquals(OK, buy(StoreType.OllehMarket, OllehMarketIAP.class, "KT_APP", 7102L, "gem100").getResponse());
		Purchase p = purchases.get(0);
		assertEquals(7102L, p.getTransactionId());
		assertEquals("KT_APP", p.getApplicationId());
		assertEquals("KT-gem100", p.getTransactionIdOnMarket());
		assertTrue(remain().contains(7102L));
		// Consuming removes 7102 from the pending transactions.
		assertEquals(OK, consume(List.of(p)).getResponse());
		assertFalse(remain().contains(7102L));
	}

	@Test
	public void uPlusAppMarketPurchase() throws Exception {
		IAPResult r = buy(StoreType.UPlusAppMarket, UPlusAppMarketIAP.class, "LGU_APP", 7201L, "gem100");
		// LguIAPLib.CANCEL is reported as PURCHASE_CANCELD, not as a market error.
		assertEquals(IAPResponse.PURCHASE_CANCELD.getResponse(), r.getResponse());
		assertNull(purchases.get(0));
		assertFalse(remain().contains(7201L));

		// The listener's first argument, UKEY-gem100, becomes the receipt, and its second,
		// UTX-LGU_APP, becomes the market transaction id, as the next assertions check.
		LguIAPLib.dialog = (appId, productId, listener) -> listener.lguIABonItemPurchaseComplete("UKEY-" + productId, "UTX-" + appId);
		assertEquals(OK, buy(StoreType.UPlusAppMarket, UPlusAppMarketIAP.class, "LGU_APP", 7202L, "gem100").getResponse());
		Purchase p = purchases.get(0);
		assertEquals(7202L, p.getTransactionId());
		assertEquals("UTX-LGU_APP", p.getTransactionIdOnMarket());
		assertEquals("UKEY-gem100", p.getReceipt());
		// The purchase data is a JSON object that includes an MDN field.
		assertTrue(new JSONObject(p.getPurchaseData()).has("MDN"));
		assertTrue(remain().contains(7202L));
		assertEquals(OK, consume(List.of(p)).getResponse());
		assertFalse(remain().contains(7202L));
	}
}
