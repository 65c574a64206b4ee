package net.zalvovan.m.billing.raven.sku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import skuserver.SkuServer;

/** The SKU list through refer.IAP, from the SKU server replacement, the cache and Google Play. */
@RunWith(RobolectricTestRunner.class)
public class SkuListTest {
	private static final String HOST = "net.zalvovan.m.billing.raven.sku.host";
	private static final String LIST = "product_list_select", VER = "product_update_check";
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** One answer handed to the listener. */
	static class Answer {
		final IAPResult result;
		final List<IAPSku> list;
		Answer(IAPResult result, List<IAPSku> list) { this.result = result; this.list = list; }
	}

	private final BlockingQueue<Answer> answers = new LinkedBlockingQueue<Answer>();
	private final OnSkuListener listener = new OnSkuListener() {
		public void onSkuList(IAPResult result, List<IAPSku> skuList) { answers.add(new Answer(result, skuList)); }
	};
	private Application app;

	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Static state outlives an application: the IAP singleton with its SkuManager, the environment's
		// error flag, the service flag and the cache's preference objects.
		field(IAP.class, "theInstance").set(null, null);
		field(SkuEnvironment.class, "isError").set(null, false);
		IAP.setSkuZone(null);
		SkuManager.setSkuService(false);
		CacheManager.preferences.clear();
		CacheManager.verinfos.clear();
		PlayBillingService.reset();

		// The host's part: trust the server's self-signed certificate. HttpClient's default SSL socket
		// factory keeps the one HttpsURLConnection gave at its first use, which may predate this class.
		SSLContext trust = SkuServer.trustContext();
		SSLContext.setDefault(trust);
		HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
		field(org.apache.http.conn.ssl.SSLSocketFactory.class, "socketfactory")
				.set(org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), trust.getSocketFactory());
		setHost("localhost:" + SkuServer.start(0));
	}

	@After
	public void tearDown() throws Exception {
		SkuServer.stop();
		PlayBillingService.reset();
		IAP.setSkuZone(null);
		field(SkuEnvironment.class, "isError").set(null, false);
		SkuManager.setSkuService(false);
	}

	/** The app's meta-data, which the library reads for the SKU host (null leaves it out). */
	private void setHost(String host) {
		Bundle meta = new Bundle();
		if (host != null) meta.putString(HOST, host);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		app.getApplicationInfo().metaData = meta;
	}

	/** Waits (bounded, idling the main looper) for the next answer. */
	private Answer next() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Answer a = answers.poll(10, TimeUnit.MILLISECONDS);
			if (a != null) return a;
		}
		fail("no answer reached the listener");
		return null;
	}

	private Answer ask(SkuData data) throws InterruptedException {
		IAP.skuList(app, data, listener);
		return next();
	}

	@SuppressWarnings("deprecation")
	private Answer ask(String json) throws InterruptedException {
		IAP.skuList(app, json, listener);
		return next();
	}

	private static SkuData data(String store, String game, String kind, String group, int expireHour) {
		SkuData d = new SkuData(store, game);
		d.setKindType(kind);
		if (group != null) d.setGroupCode(group);
		d.setExpireHour(expireHour);
		return d;
	}

	/** The fields one SKU carries, in one line. */
	private static String line(IAPSku s) {
		StringBuilder b = new StringBuilder(s.getItemId() + "|" + s.getMarketId() + "|" + s.getDispName() + "|"
				+ s.getCurrencyCd() + "|" + s.getCurrencySymbol() + "|" + s.getAmount() + "|" + s.getDispAmount()
				+ "|" + s.getDsntRate());
		for (IAPSku.Reward r : s.getRewards()) b.append("|").append(r.getItemId()).append(":").append(r.getItemName());
		return b.toString();
	}

	private static void assertOk(Answer a, String... lines) {
		assertEquals(a.result.getMessage(), IAPResponse.RESPONSE_OK.getResponse(), a.result.getResponse());
		assertNotNull(a.list);
		assertEquals(lines.length, a.list.size());
		for (int i = 0; i < lines.length; i++) assertEquals(lines[i], line(a.list.get(i)));
	}

	private static final String T1 = "2001|0910000001|100 Gems|KRW|\u20a9|1100|\u20a91100|0|gem:Gem x100";
	private static final String T2 = "2002|0910000002|550 Gems|KRW|\u20a9|5500|\u20a95500|10|gem:Gem x550";

	@Test
	public void skuListComesFromTheServerAndKindDIsCachedPerStore() throws Exception {
		// The game's kind-D products for the store, with names, prices and rewards.
		assertOk(ask(data("tstore", "G100", "D", null, 3)), T1, T2);
		assertEquals(1, SkuServer.hits(LIST));

		// The same request within expireHour is answered from the cache.
		assertOk(ask(data("tstore", "G100", "D", null, 3)), T1, T2);
		assertEquals(1, SkuServer.hits(LIST));

		// A list cached 26 hours ago is past an expireHour of 3 and is fetched again.
		SharedPreferences pref = CacheManager.createPreference(app, "tstore");
		JSONObject cached = new JSONObject(pref.getString(CacheManager.SKULIST, ""));
		cached.put(CacheManager.TIMESTAMP, cached.getLong(CacheManager.TIMESTAMP) - 26 * 60 * 60 * 1000L);
		pref.edit().putString(CacheManager.SKULIST, cached.toString()).commit();
		assertOk(ask(data("tstore", "G100", "D", null, 3)), T1, T2);
		assertEquals(2, SkuServer.hits(LIST));

		// Another request goes to the server; when the server answers an error, kind D answers the
		// store's cached list ...
		assertOk(ask(data("tstore", "G999", "D", null, 0)), T1, T2);
		assertEquals(3, SkuServer.hits(LIST));

		// ... while kind S reports the server's error.
		Answer s = ask(data("tstore", "G999", "S", "vip", 0));
		assertEquals(4, SkuServer.hits(LIST));
		assertFalse(s.result.isSuccess());
		assertEquals(1, s.result.getResponse());
		assertEquals("Server Error", s.result.getMessage());
	}

	@Test
	public void versionCheckServesTheCacheUntilLastUpdateChanges() throws Exception {
		String json = "{\"gameCode\":\"G100\",\"storeCd\":\"tstore\",\"kindType\":\"D\",\"source\":\"zalvovan\",\"useVer\":true}";
		assertOk(ask(json), T1, T2);
		assertEquals(1, SkuServer.hits(VER));
		assertEquals(1, SkuServer.hits(LIST));

		// The same LASTUPDATE: the cache answers after the check.
		assertOk(ask(json), T1, T2);
		assertEquals(2, SkuServer.hits(VER));
		assertEquals(1, SkuServer.hits(LIST));

		// A new LASTUPDATE fetches the list again.
		SkuServer.setLastUpdate("G100", "20240401000000");
		assertOk(ask(json), T1, T2);
		assertEquals(3, SkuServer.hits(VER));
		assertEquals(2, SkuServer.hits(LIST));
	}

	@Test
	public void refusedRequestsAnswerAtOnceAndSendNothing() throws Exception {
		int invalid = IAPResponse.PARAMETER_INVALIDATE.getResponse();
		// No gameCode (empty, or missing in the older String form), or kind S without groupCode.
		for (Answer a : new Answer[] { ask(data("tstore", "", "D", null, 0)), ask("{\"storeCd\":\"tstore\"}"),
				ask(data("googleplay", "G100", "S", null, 0)) }) {
			assertEquals(invalid, a.result.getResponse());
			assertNull(a.list);
		}
		// A good request afterwards is the first to reach the server.
		assertOk(ask(data("tstore", "G100", "D", null, 0)), T1, T2);
		assertEquals(1, SkuServer.hits(LIST));
		assertEquals(0, SkuServer.hits(VER));

		// Without the host meta-data, an unknown SKU zone is refused.
		field(IAP.class, "theInstance").set(null, null);
		setHost(null);
		IAP.setSkuZone("moon");
		Answer zone = ask(data("tstore", "G100", "D", null, 0));
		assertEquals(invalid, zone.result.getResponse());
		assertEquals("Sku environment value is unknown", zone.result.getMessage());
		assertNull(zone.list);
	}

	/** The host's part: Play's billing service is installed and binds to the stand-in. */
	private void registerPlay() {
		Intent bind = new Intent(BIND).setPackage("com.android.vending");
		ComponentName cn = new ComponentName("com.android.vending", PlayBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(BIND));
		PlayBillingService service = Robolectric.setupService(PlayBillingService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, service.onBind(bind));
	}

	@Test
	public void storeSourceOnGooglePlayIsPricedByPlay() throws Exception {
		registerPlay();
		PlayBillingService.addSku("g100.gem.100", "CHF 1.00", "CHF", 1000000L);
		PlayBillingService.addSku("g100.starter", "$1.99", "USD", 1990000L);
		// Source "store" (SkuData's default) on googleplay: only what Play prices is listed, with Play's
		// currency, the symbol and amount split from its price; names and rewards stay the server's.
		assertOk(ask(new SkuData("googleplay", "G100")),
				"1001|g100.gem.100|100 Gems|CHF|CHF |1.00|CHF 1.00|0|gem:Gem x100",
				"1003|g100.starter|Starter Pack|USD|$|1.99|$1.99|0|gold:Gold x1000|sword:Iron Sword");
	}

	@Test
	public void startupSkuServiceFetchesTheListAndMarksTheService() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAP.startupSkuService(activity, StoreType.TStore, "G100");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SkuUpdateService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(SkuUpdateService.class, started).create().startCommand(0, 1);

		Field flag = field(SkuManager.class, "isSkuService");
		long end = System.currentTimeMillis() + 15000;
		while (!(Boolean) flag.get(null) && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue("the service did not mark SkuManager", (Boolean) flag.get(null));
		assertEquals(1, SkuServer.hits(LIST));

		// Once the service has refreshed the store's list, the app's query is answered from the cache.
		SkuData d = new SkuData("tstore", "G100");
		d.setSource("zalvovan");
		assertOk(ask(d), T1, T2);
		assertEquals(1, SkuServer.hits(LIST));
	}
}
