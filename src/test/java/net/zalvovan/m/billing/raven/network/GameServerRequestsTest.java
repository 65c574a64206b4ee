/*
 * Checks the JSON that Network posts to the game server and how each reply reaches its callback,
 * using a JDK HttpServer on a loopback port. Every request body is queued in bodies and answered
 * with the current reply. answer() sets the reply, runs one send and waits up to 20 seconds for
 * the callback's arguments in results, and lastBody() takes the oldest posted body and returns the
 * named request object. The callbacks and the server handler run off the test thread, hence the
 * blocking queues and the volatile reply. Across the three requests, a nonzero resCode comes back
 * as that code, and a reply lacking the expected fields, or not JSON at all, comes back as -999.
 */
package net.zalvovan.m.billing.raven.network;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.zalvovan.m.billing.raven.network.data.User;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Network's game-server requests against a loopback server that records each body and answers {@link #reply}. */
@RunWith(RobolectricTestRunner.class)
public class GameServerRequestsTest {
	private HttpServer server;
	private String url;
	/**
	 * Written by answer() and read by the server's handler thread on each request.
	 */
	private volatile String reply;
	private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
	private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
	private Network network;
	/**
	 * Token 77, account 1234, the name and the phone number appear as token, accountSeq,
	 * billingAccount and userPhoneNumber in the posted bodies.
	 */
	private final User user = new User(77L, 1234L, "김민수", "01012345678");

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The reply is read on each request, so every answer() call sets what the next send
			// receives.
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game";
		network = new Network(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Sets the server's answer, runs one send and returns the callback's arguments. */
	private Object[] answer(String serverReply, Runnable send) throws Exception {
		reply = serverReply;
		send.run();
		// poll returns null after the timeout, which fails the test with "no callback".
		Object[] r = results.poll(20, TimeUnit.SECONDS);
		assertNotNull("no callback", r);
		return r;
	}

	private JSONObject lastBody(String key) throws Exception {
		// The queue keeps bodies in order, so this is the oldest body not yet taken.
		String body = bodies.poll(5, TimeUnit.SECONDS);
		assertNotNull("nothing posted", body);
		return new JSONObject(body).getJSONObject(key);
	}

	@Test
	public void initializeRegistersPurchaseAndReadsTransactionId() throws Exception {
		Runnable send = () -> assertTrue(network.sendInitialize(url, user, "gem_100",
				(code, tid, res) -> results.add(new Object[] {code, tid, res})));
		String ok = "{\"resCode\":0,\"transactionId\":912345678901234567}";
		// The callback gets resCode, the transaction id and the raw reply; 912345678901234567
		// exceeds the int range and arrives as a long.
		assertArrayEquals(new Object[] {0, 912345678901234567L, ok}, answer(ok, send));
		JSONObject req = lastBody("purchaseReq");
		assertEquals(77L, req.getLong("token"));
		assertEquals(1234L, req.getLong("accountSeq"));
		// Non-ASCII text goes out in the connector's UTF-8.
		assertEquals("김민수", req.getString("billingAccount"));
		assertEquals("01012345678", req.getString("userPhoneNumber"));
		assertEquals("gem_100", req.getString("marketItemId"));

		// On a nonzero resCode the transaction id is 0 and the reply is null.
		assertArrayEquals(new Object[] {5, 0L, null}, answer("{\"resCode\":5}", send));
		// A success without a transaction id, and a body that is no JSON, are both unreadable.
		assertArrayEquals(new Object[] {-999, 0L, null}, answer("{\"resCode\":0}", send));
		assertArrayEquals(new Object[] {-999, 0L, null}, answer("<html>busy</html>", send));
		// Without a callback, sendInitialize returns false.
		assertFalse(network.sendInitialize(url, user, "gem_100", null));
	}

	@Test
	public void verifyPostsReceiptsUnderPurchaseReq() throws Exception {
		String receipts = "[{\"orderId\":\"o-1\"}]";
		Runnable send = () -> assertTrue(network.sendVerify(url, "dummy", "app-9", user, receipts,
				(code, res) -> results.add(new Object[] {code, res})));
		String ok = "{\"resCode\":0,\"results\":[]}";
		assertArrayEquals(new Object[] {0, ok}, answer(ok, send));
		JSONObject req = lastBody("purchaseReq");
		assertEquals(77L, req.getLong("token"));
		assertEquals("app-9", req.getString("applicationId"));
		assertEquals("dummy", req.getString("storeType"));
		assertEquals(1234L, req.getLong("accountSeq"));
		assertEquals("01012345678", req.getString("userPhoneNumber"));
		assertEquals(receipts, req.getString("purchases"));

		assertArrayEquals(new Object[] {3, null}, answer("{\"resCode\":3}", send));
		// A reply with result instead of resCode counts as unreadable.
		assertArrayEquals(new Object[] {-999, null}, answer("{\"result\":0}", send));
		assertArrayEquals(new Object[] {-999, null}, answer("not json", send));
	}

	@Test
	public void consumePostsEachTransactionId() throws Exception {
		Runnable send = () -> assertTrue(network.sendConsume(url, user, new long[] {11L, 12L},
				(code, res) -> results.add(new Object[] {code, res})));
		String ok = "{\"resCode\":0}";
		assertArrayEquals(new Object[] {0, ok}, answer(ok, send));
		// Consume posts under purchasesReq, not purchaseReq.
		JSONObject req = lastBody("purchasesReq");
		assertEquals(77L, req.getLong("token"));
		assertEquals(1234L, req.getLong("accountSeq"));
		// Each id is wrapped in its own object, in array order.
		assertEquals("[{\"transactionId\":11},{\"transactionId\":12}]", req.getJSONArray("transactionIds").toString());

		assertArrayEquals(new Object[] {9, null}, answer("{\"resCode\":9}", send));
		// An empty body is unreadable too.
		assertArrayEquals(new Object[] {-999, null}, answer("", send));
		assertFalse(network.sendConsume(url, user, new long[] {11L}, null));
	}
}
