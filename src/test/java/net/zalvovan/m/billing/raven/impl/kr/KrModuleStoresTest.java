package net.zalvovan.m.billing.raven.impl.kr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.kakao.api.PaymentActivity;
import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstorePackageChecker;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.neptune.impl.NMIAPActivity;
import net.zalvovan.m.billing.neptune.refer.NMIAPPurchase;
import net.zalvovan.m.billing.neptune.refer.NMIAPResult;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Purchase and consume through refer.IAP for the N store, Kakao, NMPay and the Marble store (MSPay). */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class KrModuleStoresTest {
	/**
	 * Application id in every item info; it also prefixes N store catalogue keys and is expected
	 * back on each purchase.
	 */
	private static final String APP = "KR_APP_01";
	/**
	 * Response codes kept as ints to compare with getResponse.
	 */
	private static final int OK = IAPResponse.RESPONSE_OK.getResponse();
	private static final int MARKET_ERROR = IAPResponse.MARKET_ERROR.getResponse();
	private static final int CANCELED = IAPResponse.PURCHASE_CANCELD.getResponse();
	private static final int INVALID = IAPResponse.PARAMETER_INVALIDATE.getResponse();
	private static final int INIT_FAIL = IAPResponse.INITIALIZE_FAIL.getResponse();

	/**
	 * Filled by the purchase listener and cleared at the start of each purchase call, so they only
	 * hold that call's output.
	 */
	private final List<IAPResult> results = new ArrayList<>();
	private final List<Purchase> purchases = new ArrayList<>();
	/** What the store's SDK stand-in was handed. */
	private final List<String> seen = new ArrayList<>();
	private Activity host;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// The hooks are static, so without this a test's answer would carry into the next test.
		NIAPActivity.answer = NIAPActivity.CANCEL;
		NIAPActivity.catalogue.clear();
		PaymentActivity.answer = PaymentActivity.CANCEL;
		NMIAPActivity.payment = NMIAPActivity.CANCEL;
		// The Marble store uses the pluto package's NMIAPActivity, a different class from the
		// neptune one imported above.
		net.zalvovan.m.billing.pluto.impl.NMIAPActivity.payment = net.zalvovan.m.billing.pluto.impl.NMIAPActivity.CANCEL;
	}

	/** The item info the game server gives an app for one purchase. */
	private static PurchaseData item(long tid, String productId) {
		return new PurchaseData("user1", "kakao", "{\"resCode\":0,\"transactionId\":\"" + tid + "\",\"applicationId\":\"" + APP
				+ "\",\"productId\":\"" + productId + "\",\"applicationKey\":\"KEY1\",\"Etc01\":{\"token\":\"TOKEN1\"}}");
	}

	private IAPResult init(StoreType type) {
		assertTrue(IAP.createIAP(type, false));
		List<IAPResult> out = new ArrayList<>();
		// initialize must answer before returning: exactly one result, or the size check fails.
		IAP.initialize(host, APP, out::add);
		assertEquals(1, out.size());
		return out.get(0);
	}

	/** Asks for a purchase as an app does; gives the Intent of the store Activity it started, or null. */
	private Intent purchase(PurchaseData data) {
		results.clear();
		purchases.clear();
		IAP.purchase(host, data, (r, p) -> { results.add(r); purchases.add(p); });
		// Null when the store refused before starting an Activity; reading the intent also removes
		// it from the shadow's queue.
		return shadowOf(host).getNextStartedActivity();
	}

	/**
	 * Takes raw item info plus transaction id, which lets the tests pass malformed strings.
	 */
	private Intent purchase(String itemInfo, long tid) {
		results.clear();
		purchases.clear();
		IAP.purchase(host, itemInfo, tid, (r, p) -> { results.add(r); purchases.add(p); });
		return shadowOf(host).getNextStartedActivity();
	}

	/** Builds the started store Activity as the device would and lets the SDK stand-in answer. */
	private <T extends Activity> T run(Class<T> store, Intent started) {
		assertEquals(store.getName(), started.getComponent().getClassName());
		T activity = Robolectric.buildActivity(store, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Fails unless exactly one result arrived, which also catches a repeated callback.
	 */
	private IAPResult only() {
		assertEquals(1, results.size());
		return results.get(0);
	}

	private List<Long> remain() {
		List<Long> ids = new ArrayList<>();
		// Relies on the listener running before getRemainTransactions returns; a null list means
		// nothing remains and gives an empty list.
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

	/** The paid purchase is returned by getRemainTransactions until consumeItems removes it. */
	private void savedUntilConsumed(long tid) {
		assertTrue(remain().contains(tid));
		List<IAPResult> out = new ArrayList<>();
		// Consumes the purchase from the most recent purchase call, wrapped in a mutable
		// ArrayList.
		IAP.consumeItems(host, new ArrayList<>(List.of(purchases.get(0))), out::add);
		assertEquals(OK, out.get(0).getResponse());
		assertFalse(remain().contains(tid));
	}

	/**
	 * A fake store package with the given version code. N store init compares it with
	 * MIN_VERSION_CODE: one below gives "Need Appstore Update", equal gives OK.
	 */
	private void installStoreApp(int versionCode) {
		PackageInfo store = new PackageInfo();
		store.packageName = AppstorePackageChecker.APPSTORE_PACKAGE;
		store.applicationInfo = new ApplicationInfo();
		store.applicationInfo.packageName = store.packageName;
		store.setLongVersionCode(versionCode);
		shadowOf(host.getPackageManager()).installPackage(store);
	}

	@Test
	public void nStorePurchase() {
		// Without the store app nothing goes further.
		IAPResult r = init(StoreType.NStore);
		assertEquals(INIT_FAIL, r.getResponse());
		assertEquals("AppStore Not Installed", r.getMessage());
		// A purchase after a failed init starts no Activity and reports the same INIT_FAIL
		// message.
		assertNull(purchase(item(8001L, "gem100")));
		assertEquals(INIT_FAIL, only().getResponse());
		assertEquals("AppStore Not Installed", only().getMessage());
		installStoreApp(AppstorePackageChecker.MIN_VERSION_CODE - 1);
		assertEquals("Need Appstore Update", init(StoreType.NStore).getMessage());
		installStoreApp(AppstorePackageChecker.MIN_VERSION_CODE);
		assertEquals(OK, init(StoreType.NStore).getResponse());

		// The IAP key comes from the app's meta-data; the price from the store's product info.
		Bundle meta = new Bundle();
		meta.putString("net.zalvovan.m.billing.raven.kr.nstore.iapkey", "IAPKEY1");
		// The IAP key is read from the host package's meta-data, so it is set there.
		shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = meta;
		// The catalogue key is "application/product", here KR_APP_01/gem100 priced 1200.
		NIAPActivity.catalogue.put(APP + "/gem100", 1200);
		NIAPActivity.answer = (screen, app, product, price, extra) -> {
			seen.add(app + " " + product + " " + price + " " + extra);
			NIAPActivity.CANCEL.answer(screen, app, product, price, extra);
		};
		NStoreIAP store = run(NStoreIAP.class, purchase(item(8002L, "gem100")));
		assertEquals(List.of(APP + " gem100 1200 8002"), seen);
		assertEquals(CANCELED, only().getResponse());
		assertNull(purchases.get(0));
		assertTrue(store.isFinishing());
		assertFalse(remain().contains(8002L));

		// A product the store does not sell has no price, and the store refuses the payment.
		run(NStoreIAP.class, purchase(item(8003L, "gem999")));
		assertEquals(MARKET_ERROR, only().getResponse());
		assertTrue(only().getMessage().contains("gem999 is not sold at 0"));

		// Paid answer: paymentSeq "PS" plus the extra gives PS8004, which becomes
		// transactionIdOnMarket, and the signature is SIG-gem100.
		NIAPActivity.answer = (screen, app, product, price, extra) -> screen.onPaymentCompleted(new NIAPResult(
				"{\"receipt\":{\"productCode\":\"" + product + "\",\"paymentSeq\":\"PS" + extra + "\"}}",
				"{\"signature\":\"SIG-" + product + "\"}"));
		run(NStoreIAP.class, purchase(item(8004L, "gem100")));
		assertEquals(OK, only().getResponse());
		Purchase p = purchases.get(0);
		assertEquals(8004L, p.getTransactionId());
		assertEquals(APP, p.getApplicationId());
		assertEquals("gem100", p.getProductId());
		assertEquals("PS8004", p.getTransactionIdOnMarket());
		assertEquals("SIG-gem100", p.getSignature());
		savedUntilConsumed(8004L);
	}

	/** Opens the payment screen that Kakao started for a result and hands its answer back to the store. */
	private void payOnKakaoScreen(Activity store) {
		// The Kakao store Activity starts PaymentActivity for a result, and nothing is reported
		// until that result comes back.
		Intent request = shadowOf(store).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), request.getComponent().getClassName());
		ShadowActivity screen = shadowOf(Robolectric.buildActivity(PaymentActivity.class, request).setup().get());
		// Delivers the payment screen's result code and Intent back to the store Activity.
		shadowOf(store).receiveResult(request, screen.getResultCode(), screen.getResultIntent());
	}

	@Test
	public void kakaoMarketPurchase() {
		assertEquals(OK, init(StoreType.KakaoMarket).getResponse());
		PaymentActivity.answer = (request, reply) -> {
			// The request Bundle carries app_id, item_id, transaction_id and user_no taken from
			// the item info.
			seen.add(request.getString("app_id") + " " + request.getString("item_id") + " "
					+ request.getString("transaction_id") + " " + request.getString("user_no"));
			return PaymentActivity.CANCEL.answer(request, reply);
		};
		KakaoMarketIAP store = run(KakaoMarketIAP.class, purchase(item(8101L, "gem100")));
		assertTrue(results.isEmpty());
		payOnKakaoScreen(store);
		assertEquals(List.of(APP + " gem100 8101 user1"), seen);
		assertEquals(CANCELED, only().getResponse());
		assertNull(purchases.get(0));
		assertTrue(store.isFinishing());

		// The screen's failure code (87, no access token) is a cancel too.
		PurchaseData noToken = item(8102L, "gem100");
		noToken.setAccessToken("");
		payOnKakaoScreen(run(KakaoMarketIAP.class, purchase(noToken)));
		assertEquals(CANCELED, only().getResponse());
		// Neither canceled purchase is kept for getRemainTransactions.
		assertFalse(remain().contains(8101L) || remain().contains(8102L));

		// Result code 86 is a purchase with the order token.
		PaymentActivity.answer = (request, reply) -> {
			reply.putExtra("order_token", "OT-" + request.getString("transaction_id"));
			return 86;
		};
		// Code 86 with order_token OT-8103 yields a purchase whose receipt and signature are both
		// the token.
		payOnKakaoScreen(run(KakaoMarketIAP.class, purchase(item(8103L, "gem100"))));
		assertEquals(OK, only().getResponse());
		Purchase p = purchases.get(0);
		assertEquals(8103L, p.getTransactionId());
		assertEquals(APP, p.getApplicationId());
		assertEquals("gem100", p.getProductId());
		assertEquals("OT-8103", p.getReceipt());
		assertEquals("OT-8103", p.getSignature());
		savedUntilConsumed(8103L);
	}

	@Test
	public void nmPayPurchase() {
		assertEquals(OK, init(StoreType.NMPay).getResponse());
		NMIAPActivity.payment = (app, tid, protocol, listener) -> {
			seen.add(app + " " + tid + " " + protocol.getProductId() + " " + protocol.getAccountSeq());
			NMIAPActivity.CANCEL.pay(app, tid, protocol, listener);
		};
		NMPayIAP store = run(NMPayIAP.class, purchase(item(8201L, "gem100")));
		assertEquals(List.of(APP + " 8201 gem100 user1"), seen);
		// NMPay reports a user cancel as MARKET_ERROR with a message, while the N store and Kakao
		// report PURCHASE_CANCELD.
		assertEquals(MARKET_ERROR, only().getResponse());
		assertEquals("payment of gem100 canceled by user", only().getMessage());
		assertNull(purchases.get(0));
		assertTrue(store.isFinishing());
		assertFalse(remain().contains(8201L));

		NMIAPActivity.payment = (app, tid, protocol, listener) -> listener.onPurchase(
				new NMIAPResult(NMIAPResult.NMIAPResponse.RESPONSE_OK, "paid"),
				new NMIAPPurchase(protocol.getProductId(), "NM" + tid, "SIG-" + app));
		run(NMPayIAP.class, purchase(item(8202L, "gem100")));
		assertEquals(OK, only().getResponse());
		Purchase p = purchases.get(0);
		assertEquals(8202L, p.getTransactionId());
		assertEquals(APP, p.getApplicationId());
		assertEquals("gem100", p.getProductId());
		assertEquals("NM8202", p.getTransactionIdOnMarket());
		assertEquals("SIG-" + APP, p.getSignature());
		// The purchase data is JSON that includes the market transaction id.
		assertTrue(p.getPurchaseData().contains("\"transactionIdOnMarket\":\"NM8202\""));
		savedUntilConsumed(8202L);
	}

	@Test
	public void marbleStorePurchase() {
		assertEquals(OK, init(StoreType.MarbleStore).getResponse());
		net.zalvovan.m.billing.pluto.impl.NMIAPActivity.payment = (storeCd, tid, protocol, listener) -> {
			seen.add(storeCd + " " + tid + " " + protocol.getProductId() + " " + protocol.getPlatformCd() + " " + protocol.getPlatformId());
			net.zalvovan.m.billing.pluto.impl.NMIAPActivity.CANCEL.pay(storeCd, tid, protocol, listener);
		};
		MSPayIAP store = run(MSPayIAP.class, purchase(item(8301L, "gem100")));
		assertEquals(List.of("MS 8301 gem100 KK user1"), seen);
		assertEquals(MARKET_ERROR, only().getResponse());
		assertEquals("payment of gem100 canceled by user", only().getMessage());
		assertNull(purchases.get(0));
		assertTrue(store.isFinishing());
		assertFalse(remain().contains(8301L));

		net.zalvovan.m.billing.pluto.impl.NMIAPActivity.payment = (storeCd, tid, protocol, listener) -> listener.onPurchase(
				new net.zalvovan.m.billing.pluto.refer.NMIAPResult(
						net.zalvovan.m.billing.pluto.refer.NMIAPResult.NMIAPResponse.RESPONSE_OK, "paid"),
				new net.zalvovan.m.billing.pluto.refer.NMIAPPurchase(protocol.getProductId(), "MS" + tid, "SIG-" + storeCd));
		run(MSPayIAP.class, purchase(item(8302L, "gem100")));
		assertEquals(OK, only().getResponse());
		Purchase p = purchases.get(0);
		assertEquals(8302L, p.getTransactionId());
		assertEquals(APP, p.getApplicationId());
		assertEquals("gem100", p.getProductId());
		assertEquals("MS8302", p.getTransactionIdOnMarket());
		// The signature is built from the store code, giving SIG-MS.
		assertEquals("SIG-MS", p.getSignature());
		savedUntilConsumed(8302L);
	}

	@Test
	public void missingOrBadItemInfoIsParameterInvalidate() {
		// The N store checks the item info before it starts anything.
		installStoreApp(AppstorePackageChecker.MIN_VERSION_CODE);
		init(StoreType.NStore);
		// "not json" cannot be parsed and the next item info has no productId; both give
		// PARAMETER_INVALIDATE without starting an Activity.
		assertNull(purchase("not json", 8401L));
		assertEquals(INVALID, only().getResponse());
		assertNull(purchase("{\"applicationId\":\"" + APP + "\"}", 8402L));
		assertEquals(INVALID, only().getResponse());

		// Kakao's store Activity refuses a purchase whose item info the game server refused (none).
		init(StoreType.KakaoMarket);
		// Here the store Activity is started and then reports PARAMETER_INVALIDATE for resCode 3.
		run(KakaoMarketIAP.class, purchase(new PurchaseData("user1", "kakao", "{\"resCode\":3}")));
		assertEquals(INVALID, only().getResponse());

		// NMPay's store Activity refuses item info it cannot read, before any payment request.
		init(StoreType.NMPay);
		NMIAPActivity.payment = (app, tid, protocol, listener) -> seen.add(protocol.getProductId());
		run(NMPayIAP.class, purchase("not json", 8403L));
		assertEquals(INVALID, only().getResponse());
		// An empty seen list shows the payment hook was never called.
		assertTrue(seen.isEmpty());
	}
}
