// Stand-in for the SKU server (an outside service that can't be had): a small HTTPS server on loopback
// that answers the product version check and the product list from the catalogue file beside it.
// Its certificate is the self-signed one in skuserver.p12; trustContext() gives a client that trusts it.
// TLS comes from the default providers (Conscrypt under Robolectric, whose sandbox breaks SunJSSE's setup).
package skuserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuServer {

	/** Paths relative to the project root, the working directory of mvn. */
	public static final String CATALOGUE = "stubs/skuserver/catalogue.json";
	public static final String KEYSTORE = "stubs/skuserver/skuserver.p12";
	private static final char[] PASSWORD = "skuserver".toCharArray();

	private static HttpsServer server;
	/** The catalogue read at start: gameCode -> {LASTUPDATE, PRODUCTS}. */
	private static JSONObject catalogue;
	private static final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

	/** Starts on 127.0.0.1 (port 0 picks a free one) and returns the bound port. */
	public static synchronized int start(int port) throws Exception {
		stop();
		catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOGUE)), StandardCharsets.UTF_8));
		hits.clear();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ctx));
		server.createContext("/product/product_update_check", ex -> answer(ex, () -> version(form(ex).get("gameCode"))));
		server.createContext("/product/product_list_select", ex -> answer(ex, () -> list(form(ex).get("param"))));
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/**
	 * An SSLContext that trusts the server's certificate. Before the first HTTP request of the run, pass it to
	 * SSLContext.setDefault and its socket factory to HttpsURLConnection.setDefaultSSLSocketFactory: Apache
	 * HttpClient's SSLSocketFactory.getSocketFactory() keeps the factory that HttpsURLConnection gives at its first use.
	 */
	public static SSLContext trustContext() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		return ctx;
	}

	/** Changes a game's LASTUPDATE in the running catalogue, as a new catalogue release would. */
	public static synchronized void setLastUpdate(String gameCode, String lastUpdate) throws JSONException {
		catalogue.getJSONObject(gameCode).put("LASTUPDATE", lastUpdate);
	}

	/** How many requests reached an endpoint ("product_update_check" or "product_list_select"). */
	public static int hits(String endpoint) {
		Integer n = hits.get(endpoint);
		return n == null ? 0 : n;
	}

	private static KeyStore keyStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, PASSWORD);
		}
		return ks;
	}

	private static synchronized String version(String gameCode) throws JSONException {
		JSONObject game = gameCode == null ? null : catalogue.optJSONObject(gameCode);
		JSONObject res = new JSONObject();
		if (game == null) {
			res.put("RESULTCODE", "1");
			res.put("RESULTMESSAGE", "unknown gameCode");
		} else {
			res.put("RESULTCODE", "0");
			res.put("RESULTMESSAGE", "success");
			res.put("LASTUPDATE", game.getString("LASTUPDATE"));
		}
		return res.toString();
	}

	/** The products of the requested game kept for its storeCd and kindType (and groupCode for kind S). */
	private static synchronized String list(String param) throws JSONException {
		JSONObject res = new JSONObject();
		JSONObject req;
		try {
			req = new JSONObject(param);
		} catch (JSONException | NullPointerException e) {
			res.put("RESULTCODE", 9);
			res.put("RESULTMESSAGE", "param is not a JSON object");
			res.put("DATA", "[]");
			return res.toString();
		}
		JSONObject game = catalogue.optJSONObject(req.optString("gameCode"));
		if (game == null) {
			res.put("RESULTCODE", 1);
			res.put("RESULTMESSAGE", "unknown gameCode");
			res.put("DATA", "[]");
			return res.toString();
		}
		String kind = req.optString("kindType", "D");
		JSONArray products = game.getJSONArray("PRODUCTS");
		JSONArray out = new JSONArray();
		for (int i = 0; i < products.length(); i++) {
			JSONObject p = products.getJSONObject(i);
			if (!p.optString("STORE_CD").equalsIgnoreCase(req.optString("storeCd"))) continue;
			if (!p.optString("KIND_TYPE").equalsIgnoreCase(kind)) continue;
			if (kind.equalsIgnoreCase("S") && !p.optString("GROUP_CD").equals(req.optString("groupCode"))) continue;
			out.put(p);
		}
		res.put("RESULTCODE", 0);
		res.put("RESULTMESSAGE", "success");
		res.put("LASTUPDATE", game.getString("LASTUPDATE"));
		res.put("DATA", out.toString());
		return res.toString();
	}

	/** The form fields of a POSTed application/x-www-form-urlencoded body. */
	private static Map<String, String> form(HttpExchange ex) throws java.io.IOException {
		String endpoint = ex.getRequestURI().getPath().substring("/product/".length());
		hits.merge(endpoint, 1, Integer::sum);
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private interface Answer {
		String get() throws Exception;
	}

	/** Sends the answer as JSON, or status 500 when building it fails. */
	private static void answer(HttpExchange ex, Answer answer) throws java.io.IOException {
		byte[] body;
		try {
			body = answer.get().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
