/*
 * Drives five web payment Activities (TrueIAP, OTCallIAP, TMoneyIAP, CayenneIAP and FetIAP)
 * through IAP.createIAP and IAP.purchase. The tests then call the WebView client's onPageFinished
 * and the RAVEN JavaScript bridge directly. open builds the Activity from the intent the host
 * started, helper and web reach its private payment view and WebView through reflection, answer
 * checks and clears the single listener result, and remain looks up what was saved. The
 * PostingWebView shadow, registered through @Config, records postUrl so that a posted form can be
 * compared field by field.
 */
package net.zalvovan.m.billing.raven.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.SimpleCrypto;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.th.OTCallIAP;
import net.zalvovan.m.billing.raven.impl.th.TMoneyIAP;
import net.zalvovan.m.billing.raven.impl.th.TrueIAP;
import net.zalvovan.m.billing.raven.impl.tw.CayenneIAP;
import net.zalvovan.m.billing.raven.impl.tw.FetIAP;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Thai and Taiwan web payment stores through refer.IAP. The test plays the payment site: it finishes
 * pages on the WebView client at loopback URLs that the item info gives; no host is ever contacted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPaymentStoresTest.PostingWebView.class)
public class WebPaymentStoresTest {
	/** ShadowWebView keeps no record of postUrl; this one keeps the last post. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Only the most recent post is kept, because each call replaces both fields.
		 */
		String postedUrl;
		byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postedData = data;
		}
	}

	/**
	 * Meta-data key for the package name that CayenneIAP folds into its auth code. Tests set it
	 * with setCayenneProduct.
	 */
	static final String META_PRODUCT = "net.zalvovan.m.billing.raven.tw.cayenne.product";
	/**
	 * Base URLs for each store's pages. Item info builds baseUrl, succUrl and errorUrl from them,
	 * so page() can reach the success or the error branch.
	 */
	static final String T = "http://localhost/true/", O = "http://localhost/12call/", M = "http://127.0.0.1/truemoney/",
			C = "http://localhost/cayenne/", F = "http://localhost/fet/";

	final List<IAPResult> results = new ArrayList<IAPResult>();
	final List<Purchase> purchases = new ArrayList<Purchase>();
	/**
	 * Results are appended rather than overwritten, so answer can check that exactly one arrived.
	 */
	final OnPurchaseListener listener = new OnPurchaseListener() {
		public void onPurchase(IAPResult result, Purchase purchase) {
			results.add(result);
			purchases.add(purchase);
		}
	};
	Application app;
	Activity host;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// ---- host and site helpers ----

	static String json(String... kv) throws Exception {
		JSONObject o = new JSONObject();
		// Arguments alternate between keys and values, and every value goes in as a JSON string,
		// so an amount like "100" is text.
		for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
		return o.toString();
	}

	static Map<String, String> fields(String data) {
		Map<String, String> m = new HashMap<String, String>();
		// Takes the text after the first '?' (all of it when there is none, since indexOf gives
		// -1) and splits it on '&'. Empty pieces, such as the one after a trailing '&', are
		// skipped, and values stay URL-encoded. For example, "x?a=1&b=2" gives {a=1, b=2}.
		for (String p : data.substring(data.indexOf('?') + 1).split("&")) {
			if (p.length() > 0) m.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		}
		return m;
	}

	/** The app calls IAP.purchase; the host builds the Activity from the Intent it started. */
	Activity open(StoreType type, Class<? extends Activity> cls, String info, long tid) {
		// createIAP switches the current store, so one test can open several different stores in
		// turn.
		assertTrue(IAP.createIAP(type, false));
		IAP.purchase(host, info, tid, listener);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertNotNull("no Activity started for " + type, started);
		assertEquals(cls.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(cls, started).setup().get();
	}

	static View helper(Activity a) {
		// mHelper is the Activity's payment view. Its parent stays null until the store's start
		// page has finished loading.
		return ReflectionHelpers.getField(a, "mHelper");
	}

	static WebView web(Activity a) {
		return ReflectionHelpers.getField(helper(a), "mWebview");
	}

	/** The site finishes loading a page. */
	static void page(Activity a, String url) {
		WebView w = web(a);
		// The store learns which page loaded only through onPageFinished on the client that the
		// Activity installed.
		shadowOf(w).getWebViewClient().onPageFinished(w, url);
	}

	/** The page calls the JavaScript bridge "RAVEN". */
	static void js(Activity a, String method, String... args) throws Exception {
		Object bridge = shadowOf(web(a)).getJavascriptInterface("RAVEN");
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		// The bridge method is looked up by name with one String parameter per argument.
		bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) args);
		// Idling the main looper runs anything the bridge posted before the caller reads results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static final String DOM_HTML = "document.getElementsByTagName('html')[0].innerHTML";

	/**
	 * What the page yields for the script that the WebView last loaded, a showHTML call on a sum of
	 * single-quoted strings and the html element's innerHTML.
	 */
	static String scriptYields(Activity a, String innerHTML) {
		// The store hands its page a script whose argument is a sum of pieces, and this evaluates
		// that sum.
		String call = "javascript:window.RAVEN.showHTML(", url = shadowOf(web(a)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(call) && url.endsWith(")"));
		String expr = url.substring(call.length(), url.length() - 1);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < expr.length(); i++) {
			char c = expr.charAt(i);
			if (c == '\'') {
				// A quoted literal is copied with backslash escapes undone. For example, 'a\'b'
				// yields a'b.
				for (i++; expr.charAt(i) != '\''; i++) out.append(expr.charAt(i) == '\\' ? expr.charAt(++i) : expr.charAt(i));
			} else if (expr.startsWith(DOM_HTML, i)) {
				// The DOM_HTML expression is replaced by the supplied innerHTML. For example,
				// '<html>'+DOM_HTML+'</html>' with X yields <html>X</html>.
				out.append(innerHTML);
				// The minus one leaves room for the loop's own i++, which then steps past the
				// expression's last character.
				i += DOM_HTML.length() - 1;
			} else {
				// Only '+' and spaces may sit between pieces; any other text fails the test.
				assertTrue(expr, c == '+' || c == ' ');
			}
		}
		return out.toString();
	}

	/** The single answer since the last call, checked and cleared. */
	Purchase answer(int code, String message) {
		// Fails unless exactly one result arrived. A null message skips the message check.
		assertEquals(1, results.size());
		assertEquals(code, results.get(0).getResponse());
		if (message != null) assertEquals(message, results.get(0).getMessage());
		Purchase p = purchases.get(0);
		// Clearing both lists lets the next step start counting from zero.
		results.clear();
		purchases.clear();
		return p;
	}

	Purchase remain(final long tid) {
		// A one-element array carries the match out of the lambda. It stays null when no saved
		// purchase has that id.
		final Purchase[] found = new Purchase[1];
		IAP.getRemainTransactions(app, (result, list) -> {
			assertTrue(result.isSuccess());
			if (list != null) for (Purchase p : list) if (p.getTransactionId() == tid) found[0] = p;
		});
		return found[0];
	}

	void setCayenneProduct(String pkg) {
		ApplicationInfo ai = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// The package may have no meta-data Bundle yet, so one is created before the key is put.
		if (ai.metaData == null) ai.metaData = new Bundle();
		ai.metaData.putString(META_PRODUCT, pkg);
	}

	/** The site answers the 12Call / TrueMoney success page with its URL-encoded JSON result. */
	static String okPage(String base, long tid, String productId, String amount, String marketTid) throws Exception {
		// The result JSON is URL-encoded as the result query value, for the store to read back
		// from the success URL.
		return base + "ok?result=" + URLEncoder.encode(json("transactionId", Long.toString(tid), "productId", productId,
				"amount", amount, "transactionIdOnMarket", marketTid), "utf-8");
	}

	// ---- one purchase job per store ----

	@Test
	public void truePostsItsFieldsAndSavesThePaidPurchase() throws Exception {
		// Fixing ANDROID_ID lets the posted DeviceID be compared.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-7");
		Activity a = open(StoreType.True, TrueIAP.class, json("applicationId", "APP1", "productId", "gem10", "userId", "u-42",
				"amount", "100", "accessToken", "sec-1", "baseUrl", T + "pay", "succUrl", T + "done", "errorUrl", T + "fail"), 80809101L);
		PostingWebView s = Shadow.extract(web(a));
		// TrueIAP posts a form instead of loading a URL. AppID comes from applicationId,
		// EncryptSecret from accessToken, MobileAccountID from userId, Price from amount, and
		// Order_ID from the transaction id.
		assertEquals(T + "pay", s.postedUrl);
		Map<String, String> want = new HashMap<String, String>();
		want.put("AppID", "APP1");
		want.put("EncryptSecret", "sec-1");
		want.put("DeviceID", "dev-7");
		want.put("MobileAccountID", "u-42");
		want.put("Price", "100");
		want.put("Order_ID", "80809101");
		assertEquals(want, fields(new String(s.postedData, "UTF-8")));

		// The view is attached only when the base page finishes, and no answer has been given at
		// that point.
		assertNull(helper(a).getParent());
		page(a, T + "pay");
		assertNotNull("init page shows the payment view", helper(a).getParent());
		assertTrue(results.isEmpty());

		// A done page with code=200 answers RESPONSE_OK and saves the purchase under store type
		// tdp.
		page(a, T + "done?code=200&description=OK&reference=R1");
		Purchase p = answer(IAPResponse.RESPONSE_OK.getResponse(), null);
		assertEquals("tdp", p.getStoreType());
		assertEquals(80809101L, p.getTransactionId());
		assertEquals("gem10", p.getProductId());
		// The signature is the MD5 of applicationId, accessToken, userId, amount and productId,
		// joined with no separators.
		assertEquals(Utility.generateMD5Encoding("APP1" + "sec-1" + "u-42" + "100" + "gem10"), p.getSignature());
		assertTrue(a.isFinishing());
		assertEquals("gem10", remain(80809101L).getProductId());
	}

	@Test
	public void oneTwoCallSendsItsQueryAndSavesTheSiteResult() throws Exception {
		Activity a = open(StoreType.OneTwoCall, OTCallIAP.class, json("applicationId", "APP2", "productId", "gem20",
				"accountSeq", "777", "amount", "35", "baseUrl", O + "main", "succUrl", O + "ok", "errorUrl", O + "ng"), 80809102L);
		// OTCallIAP loads a GET URL instead of posting.
		String url = shadowOf(web(a)).getLastLoadedUrl();
		assertEquals(O + "main", url.substring(0, url.indexOf('?')));
		// CP_ORDER_NO is the transaction id, USER_NO is accountSeq, CP_CD is applicationId, and
		// ITEM_NO is productId. PG_PAY_METHOD_CD is fixed at 12CL, and amount 35 is not sent.
		Map<String, String> want = new HashMap<String, String>();
		want.put("CP_ORDER_NO", "80809102");
		want.put("USER_NO", "777");
		want.put("CP_CD", "APP2");
		want.put("PG_PAY_METHOD_CD", "12CL");
		want.put("ITEM_NO", "gem20");
		assertEquals(want, fields(url));

		page(a, url);
		assertNotNull(helper(a).getParent());
		// The site's result JSON takes precedence over the item info: amount 40 instead of 35 ends
		// up in purchaseData, and M-2 becomes the market transaction id.
		page(a, okPage(O, 80809102L, "gem20", "40", "M-2"));
		Purchase p = answer(IAPResponse.RESPONSE_OK.getResponse(), null);
		assertEquals("onetwocall", p.getStoreType());
		assertEquals("M-2", p.getTransactionIdOnMarket());
		assertEquals("40", new JSONObject(p.getPurchaseData()).getString("amount"));
		assertTrue(a.isFinishing());
		assertEquals("M-2", remain(80809102L).getTransactionIdOnMarket());
	}

	@Test
	public void trueMoneySendsItsQueryAndSavesTheSiteResult() throws Exception {
		Activity a = open(StoreType.TrueMoney, TMoneyIAP.class, json("applicationId", "APP3", "productId", "gem30",
				"accountSeq", "888", "amount", "50", "baseUrl", M + "main", "succUrl", M + "ok", "errorUrl", M + "ng"), 80809103L);
		String url = shadowOf(web(a)).getLastLoadedUrl();
		assertEquals(M + "main", url.substring(0, url.indexOf('?')));
		// The same fields as OTCallIAP, with payment method code TRMN.
		Map<String, String> want = new HashMap<String, String>();
		want.put("CP_ORDER_NO", "80809103");
		want.put("USER_NO", "888");
		want.put("CP_CD", "APP3");
		want.put("PG_PAY_METHOD_CD", "TRMN");
		want.put("ITEM_NO", "gem30");
		assertEquals(want, fields(url));

		page(a, url);
		assertNotNull(helper(a).getParent());
		// Here too the site's amount, 55, replaces the item info's 50.
		page(a, okPage(M, 80809103L, "gem30", "55", "TM-3"));
		Purchase p = answer(IAPResponse.RESPONSE_OK.getResponse(), null);
		assertEquals("gem30", p.getProductId());
		assertEquals("TM-3", p.getTransactionIdOnMarket());
		assertEquals("55", new JSONObject(p.getPurchaseData()).getString("amount"));
		assertTrue(a.isFinishing());
		assertEquals("TM-3", remain(80809103L).getTransactionIdOnMarket());
	}

	@Test
	public void cayenneSendsEncryptedCashPointAndAuthCodeAndSavesThePurchase() throws Exception {
		setCayenneProduct("com.example.game");
		Activity a = open(StoreType.Cayenne, CayenneIAP.class, json("applicationId", "APP4", "productId", "gem40",
				"amount", "150", "accessToken", "mac-4", "baseUrl", C + "pay", "succUrl", C + "ok", "errorUrl", C + "err",
				"notifyUrl", C + "noti"), 80809104L);
		String url = shadowOf(web(a)).getLastLoadedUrl();
		assertEquals(C + "pay", url.substring(0, url.indexOf('?')));
		// AuthCode is the MD5 of applicationId, the meta-data package and the transaction id.
		String auth = Utility.generateMD5Encoding("APP4" + "com.example.game" + "80809104");
		Map<String, String> want = new HashMap<String, String>();
		want.put("StrMac", "mac-4");
		want.put("AuthCode", auth);
		// CashPoint is the amount after SimpleCrypto's DES step, and StrMac is accessToken.
		want.put("CashPoint", SimpleCrypto.DESEncrypt("CHANGEME", "150"));
		assertEquals(want, fields(url));

		page(a, url);
		assertNotNull(helper(a).getParent());
		page(a, C + "ok");
		Purchase p = answer(IAPResponse.RESPONSE_OK.getResponse(), null);
		assertEquals("cayenne", p.getStoreType());
		// The receipt joins auth code, transaction id and accessToken with '|', and the signature
		// is the MD5 of that receipt.
		assertEquals(auth + "|80809104|mac-4", p.getReceipt());
		assertEquals(Utility.generateMD5Encoding(auth + "|80809104|mac-4"), p.getSignature());
		assertTrue(a.isFinishing());
		assertEquals("gem40", remain(80809104L).getProductId());
	}

	@Test
	public void fetSendsTheTokenStartsAtItsInitPageAndSavesThePurchase() throws Exception {
		Activity a = open(StoreType.FET, FetIAP.class, json("applicationId", "APP5", "productId", "gem50", "accessToken", "tok-5",
				"initUrl", F + "start", "baseUrl", F + "trade", "succUrl", F + "done", "errorUrl", F + "fail"), 80809105L);
		String url = shadowOf(web(a)).getLastLoadedUrl();
		// FetIAP first loads baseUrl with the token query and a trailing '&'.
		assertEquals(F + "trade?token=tok-5&", url);

		page(a, url);
		assertNull("only the init URL from the item info starts the view", helper(a).getParent());
		// Only a page under initUrl attaches the view, even one with a query of its own.
		page(a, F + "start?step=1");
		assertNotNull(helper(a).getParent());
		page(a, F + "done");
		Purchase p = answer(IAPResponse.RESPONSE_OK.getResponse(), null);
		assertEquals("fet", p.getStoreType());
		// The token serves as both market transaction id and signature.
		assertEquals("tok-5", p.getTransactionIdOnMarket());
		assertEquals("tok-5", p.getSignature());
		assertTrue(a.isFinishing());
		assertEquals("gem50", remain(80809105L).getProductId());
	}

	// ---- rules ----

	@Test
	public void xButtonAndBackKeyAnswerPurchaseCanceled() throws Exception {
		setCayenneProduct("com.example.game");
		String cay = json("applicationId", "A", "productId", "p", "amount", "1", "accessToken", "m", "baseUrl", C + "pay",
				"succUrl", C + "ok", "errorUrl", C + "err", "notifyUrl", C + "noti");
		String tru = json("applicationId", "A", "productId", "p", "baseUrl", T + "pay", "succUrl", T + "done", "errorUrl", T + "fail");
		String fet = json("applicationId", "A", "productId", "p", "accessToken", "t", "initUrl", F + "start", "baseUrl", F + "trade",
				"succUrl", F + "done", "errorUrl", F + "fail");
		String otc = json("applicationId", "A", "productId", "p", "baseUrl", O + "main", "succUrl", O + "ok", "errorUrl", O + "ng");
		String tmn = json("applicationId", "A", "productId", "p", "baseUrl", M + "main", "succUrl", M + "ok", "errorUrl", M + "ng");

		// Only these three Activities have an X button, mButton inside mHelper.
		Object[][] withX = { { StoreType.True, TrueIAP.class, tru }, { StoreType.Cayenne, CayenneIAP.class, cay },
				{ StoreType.FET, FetIAP.class, fet } };
		long tid = 80809200L;
		for (Object[] s : withX) {
			@SuppressWarnings("unchecked")
			Activity a = open((StoreType) s[0], (Class<? extends Activity>) s[1], (String) s[2], ++tid);
			((View) ReflectionHelpers.getField(helper(a), "mButton")).performClick();
			// Clicking X answers PURCHASE_CANCELD with a null purchase, finishes the Activity, and
			// saves nothing.
			assertNull(answer(IAPResponse.PURCHASE_CANCELD.getResponse(), null));
			assertTrue(a.isFinishing());
			assertNull(remain(tid));
		}

		Object[][] all = { withX[0], withX[1], withX[2], { StoreType.OneTwoCall, OTCallIAP.class, otc },
				{ StoreType.TrueMoney, TMoneyIAP.class, tmn } };
		for (Object[] s : all) {
			@SuppressWarnings("unchecked")
			Activity a = open((StoreType) s[0], (Class<? extends Activity>) s[1], (String) s[2], ++tid);
			// All five Activities handle the back key (onKeyDown returns true) and cancel the same
			// way.
			assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertNull(answer(IAPResponse.PURCHASE_CANCELD.getResponse(), null));
			assertTrue(s[1] + " finishes", a.isFinishing());
		}
	}

	@Test
	public void closePaymentBrowserAnswersWithItsCode() throws Exception {
		Object[][] stores = { { StoreType.OneTwoCall, OTCallIAP.class, O }, { StoreType.TrueMoney, TMoneyIAP.class, M } };
		long tid = 80809300L;
		for (Object[] s : stores) {
			String base = (String) s[2];
			String info = json("applicationId", "A", "productId", "p", "baseUrl", base + "main", "succUrl", base + "ok",
					"errorUrl", base + "ng");
			@SuppressWarnings("unchecked")
			Activity a = open((StoreType) s[0], (Class<? extends Activity>) s[1], info, ++tid);
			// The first argument, read as a number, becomes the result code, and the second
			// becomes the message: "17" gives code 17 with "Server busy".
			js(a, "closePaymentBrowser", "17", "Server busy");
			assertNull(answer(17, "Server busy"));
			assertTrue(a.isFinishing());

			@SuppressWarnings("unchecked")
			Activity b = open((StoreType) s[0], (Class<? extends Activity>) s[1], info, ++tid);
			// A code that is not a number falls back to MARKET_ERROR with that enum's own message,
			// and the given text is dropped.
			js(b, "closePaymentBrowser", "E-x", "not a number");
			answer(IAPResponse.MARKET_ERROR.getResponse(), IAPResponse.MARKET_ERROR.getMessage());
			assertTrue(b.isFinishing());
		}
	}

	@Test
	public void errorPagesAnswerMarketError() throws Exception {
		// TDP shares the True store's page.
		String tru = json("applicationId", "A", "productId", "p", "baseUrl", T + "pay", "succUrl", T + "done", "errorUrl", T + "fail");
		// StoreType.TDP opens the same TrueIAP class.
		Activity a = open(StoreType.TDP, TrueIAP.class, tru, 80809401L);
		page(a, T + "pay");
		// The msg query value is URL-decoded into the message. backURL plays no part in the
		// answer.
		page(a, T + "fail?msg=Card%20declined&backURL=http%3A%2F%2Flocalhost%2F");
		assertNull(answer(IAPResponse.MARKET_ERROR.getResponse(), "Card declined"));
		page(a, T + "done?code=200&description=OK&reference=R1");
		assertTrue("pages after the answer are ignored", results.isEmpty());
		assertNull(remain(80809401L));
		a = open(StoreType.True, TrueIAP.class, tru, 80809402L);
		// The error page is honoured even though the base page never finished.
		page(a, T + "fail?msg=No%20credit");
		answer(IAPResponse.MARKET_ERROR.getResponse(), "No credit");

		for (Object[] s : new Object[][] { { StoreType.OneTwoCall, OTCallIAP.class, O }, { StoreType.TrueMoney, TMoneyIAP.class, M } }) {
			String base = (String) s[2];
			@SuppressWarnings("unchecked")
			Activity b = open((StoreType) s[0], (Class<? extends Activity>) s[1], json("applicationId", "A", "productId", "p",
					"baseUrl", base + "main", "succUrl", base + "ok", "errorUrl", base + "ng"), 80809403L);
			// For these two stores, the error page answers with MARKET_ERROR's own message instead
			// of any query value.
			page(b, base + "ng?reason=1");
			answer(IAPResponse.MARKET_ERROR.getResponse(), IAPResponse.MARKET_ERROR.getMessage());
			assertTrue(b.isFinishing());
		}

		setCayenneProduct("com.example.game");
		a = open(StoreType.Cayenne, CayenneIAP.class, json("applicationId", "A", "productId", "p", "amount", "1", "accessToken", "m",
				"baseUrl", C + "pay", "succUrl", C + "ok", "errorUrl", C + "err", "notifyUrl", C + "noti"), 80809404L);
		// CayenneIAP takes its message from the URL-decoded ErrMsg value.
		page(a, C + "err?ErrMsg=Balance%20low");
		answer(IAPResponse.MARKET_ERROR.getResponse(), "Balance low");
		assertNull(remain(80809404L));

		// FET asks the page for its HTML; the page hands it to the bridge, whose body text is the message.
		a = open(StoreType.FET, FetIAP.class, json("applicationId", "A", "productId", "p", "accessToken", "t", "initUrl", F + "start",
				"baseUrl", F + "trade", "succUrl", F + "done", "errorUrl", F + "fail"), 80809405L);
		page(a, F + "fail?code=9");
		// FetIAP's error page gives no answer by itself. The answer comes only after the page
		// passes its HTML to the bridge.
		assertTrue(results.isEmpty());
		// The body text "Monthly%20limit%20reached" is URL-decoded into the message "Monthly limit
		// reached".
		js(a, "showHTML", scriptYields(a, "<head><title>x</title></head><body>Monthly%20limit%20reached</body>"));
		answer(IAPResponse.MARKET_ERROR.getResponse(), "Monthly limit reached");
		assertTrue(a.isFinishing());
	}

	@Test
	public void successPagesTheStoreRefusesSaveNothing() throws Exception {
		Activity a = open(StoreType.True, TrueIAP.class, json("applicationId", "A", "productId", "p", "baseUrl", T + "pay",
				"succUrl", T + "done", "errorUrl", T + "fail"), 80809501L);
		page(a, T + "pay");
		// A done page with code=500 is a refusal: MARKET_ERROR with the description as its
		// message, and nothing is saved.
		page(a, T + "done?code=500&description=Low%20balance&reference=R9");
		assertNull(answer(IAPResponse.MARKET_ERROR.getResponse(), "Low balance"));
		assertNull(remain(80809501L));

		long tid = 80809502L;
		for (Object[] s : new Object[][] { { StoreType.OneTwoCall, OTCallIAP.class, O }, { StoreType.TrueMoney, TMoneyIAP.class, M } }) {
			String base = (String) s[2];
			String info = json("applicationId", "A", "productId", "p", "baseUrl", base + "main", "succUrl", base + "ok",
					"errorUrl", base + "ng");
			@SuppressWarnings("unchecked")
			Activity b = open((StoreType) s[0], (Class<? extends Activity>) s[1], info, tid);
			// The site's JSON must match the pending purchase. A transaction id of tid+1 gives
			// MARKET_ERROR with a null purchase.
			page(b, okPage(base, tid + 1, "p", "1", "X"));
			assertNull("another transaction's result", answer(IAPResponse.MARKET_ERROR.getResponse(), null));
			@SuppressWarnings("unchecked")
			Activity c = open((StoreType) s[0], (Class<? extends Activity>) s[1], info, tid);
			// The Activity c reuses tid, since b saved nothing. A different productId is refused
			// in the same way.
			page(c, okPage(base, tid, "other", "1", "X"));
			assertNull("another product's result", answer(IAPResponse.MARKET_ERROR.getResponse(), null));
			assertNull(remain(tid));
			// Stepping by 10 starts the second store's ids at 80809512.
			tid += 10;
		}
	}

	@Test
	public void missingPiecesAnswerWithoutOpeningAPage() throws Exception {
		String any = json("applicationId", "A", "productId", "p", "baseUrl", T + "pay");
		for (StoreType type : new StoreType[] { StoreType.True, StoreType.OneTwoCall, StoreType.TrueMoney, StoreType.Cayenne, StoreType.FET }) {
			assertTrue(IAP.createIAP(type, false));
			// Transaction id 0 is rejected with PARAMETER_INVALIDATE before any Activity starts,
			// for all five stores.
			IAP.purchase(host, any, 0L, listener);
			answer(IAPResponse.PARAMETER_INVALIDATE.getResponse(), null);
			assertNull(type + " starts nothing without a transaction id", shadowOf(host).getNextStartedActivity());
		}

		// Cayenne's auth code needs the product meta-data.
		Activity a = open(StoreType.Cayenne, CayenneIAP.class, json("applicationId", "A", "productId", "p", "amount", "1",
				"accessToken", "m", "baseUrl", C + "pay", "succUrl", C + "ok", "errorUrl", C + "err"), 80809601L);
		// Unlike a zero id, this case starts the Activity, which answers EXCEPTION_OCCURE, loads
		// no URL and finishes.
		answer(IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
		assertNull(shadowOf(web(a)).getLastLoadedUrl());
		assertTrue(a.isFinishing());

		// 12Call and TrueMoney need a product id.
		for (Object[] s : new Object[][] { { StoreType.OneTwoCall, OTCallIAP.class, O }, { StoreType.TrueMoney, TMoneyIAP.class, M } }) {
			String base = (String) s[2];
			@SuppressWarnings("unchecked")
			Activity b = open((StoreType) s[0], (Class<? extends Activity>) s[1], json("applicationId", "A", "baseUrl", base + "main",
					"succUrl", base + "ok", "errorUrl", base + "ng"), 80809602L);
			// A missing productId is caught inside the started Activity as EXCEPTION_OCCURE, not
			// as PARAMETER_INVALIDATE before the start.
			answer(IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
			assertNull(shadowOf(web(b)).getLastLoadedUrl());
			assertTrue(b.isFinishing());
		}
	}
}
