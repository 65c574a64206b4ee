/*
 * Runs MOL wallet purchases through the IAP facade. Each buy() makes a new host Activity and IAP,
 * sends a PurchaseData whose Etc01 holds the wallet token, and runs the MOLWalletIAP Activity the
 * library starts. wallet() installs a MOLPayment.Wallet whose pay step records each request in
 * paid and returns a found answer with empty fields, so the outcome rests on the query answer
 * supplied for each case; found() builds such answers. The single test moves from a refused
 * payment, through an unfound payment and three mismatches, to an accepted purchase, which it then
 * consumes. tearDown restores MOLPayment.UNPAID.
 */
package net.zalvovan.m.billing.raven.impl.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.mol.payment.MOLPayment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.StoreType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MOL wallet purchase through refer.IAP: walletPay, then paymentQuery. */
@RunWith(RobolectricTestRunner.class)
public class MOLWalletIAPTest {
	private static final String APP = "MOL_APP_01";
	/**
	 * The code reported when the query answer does not match the purchase.
	 */
	private static final int INVALID = IAPResponse.PARAMETER_INVALIDATE.getResponse();

	private final List<IAPResult> results = new ArrayList<>();
	private final List<Purchase> purchases = new ArrayList<>();
	/**
	 * Never cleared, so it holds one line for every pay call across all buys in the test.
	 */
	private final List<String> paid = new ArrayList<>();
	private Activity host;

	@After
	public void tearDown() {
		MOLPayment.wallet = MOLPayment.UNPAID;
	}

	private IAPResult buy(long tid) {
		// A new host for each buy, so getNextStartedActivity sees only this purchase's Intent.
		host = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(IAP.createIAP(StoreType.MOLWallet, false));
		// The wallet's pay request carries the transaction id as referenceId, together with this
		// JSON's amount and its Etc01 token, as the paid record later shows.
		PurchaseData data = new PurchaseData("user7", "zalvovan", "{\"resCode\":0,\"transactionId\":\"" + tid + "\",\"applicationId\":\""
				+ APP + "\",\"productId\":\"gem100\",\"amount\":500,\"Etc01\":{\"token\":\"TOKEN7\"}}");
		results.clear();
		purchases.clear();
		IAP.purchase(host, data, (r, p) -> { results.add(r); purchases.add(p); });
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(MOLWalletIAP.class.getName(), started.getComponent().getClassName());
		Robolectric.buildActivity(MOLWalletIAP.class, started).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, results.size());
		return results.get(0);
	}

	/** A wallet that takes every payment and answers the query with what `query` makes of it. */
	private void wallet(Function<Bundle, Bundle> query) {
		MOLPayment.wallet = new MOLPayment.Wallet() {
			@Override
			public Bundle pay(String app, String token, Bundle request) {
				// Records app, token, referenceId, amount, currencyCode, description and
				// customerId, separated by spaces.
				paid.add(app + " " + token + " " + request.getString("referenceId") + " " + request.getInt("amount") + " "
						+ request.getString("currencyCode") + " " + request.getString("description") + " " + request.getString("customerId"));
				// Pay answers with result A10000 and empty fields, so the query alone decides
				// whether the purchase counts.
				return found(null, 0, null);
			}

			@Override
			public Bundle query(String app, String token, Bundle request) {
				return query.apply(request);
			}
		};
	}

	/**
	 * referenceId, amount and paymentId are the three fields the library compares against the
	 * purchase.
	 */
	private static Bundle found(String referenceId, int amount, String paymentId) {
		Bundle b = new Bundle();
		b.putString("result", "A10000");
		b.putString("referenceId", referenceId);
		b.putInt("amount", amount);
		b.putString("paymentId", paymentId);
		return b;
	}

	/**
	 * The response code is not checked; only the listed transaction ids are collected, and a null
	 * list gives an empty result.
	 */
	private List<Long> remain() {
		List<Long> ids = new ArrayList<>();
		IAP.getRemainTransactions(host, (r, list) -> {
			if (list != null) {
				for (Purchase p : list) {
					ids.add(p.getTransactionId());
				}
			}
		});
		return ids;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void walletPayThenPaymentQuery() {
		// The wallet does not pay: a market error with its code and info.
		IAPResult r = buy(9001L);
		assertEquals(IAPResponse.MARKET_ERROR.getResponse(), r.getResponse());
		// MOLPayment.UNPAID refuses the payment. Its code A20001 and its text are joined with " :
		// ", and no purchase is returned.
		assertEquals("A20001 : customer user7 canceled payment 9001", r.getMessage());
		assertNull(purchases.get(0));

		// Paid, but the query finds no payment for the reference.
		wallet(q -> MOLPayment.UNPAID.query(APP, "TOKEN7", q));
		r = buy(9002L);
		// paid holds a single line because the first buy went through UNPAID, which records
		// nothing; the currency is TWD and the description is the product id.
		assertEquals(List.of(APP + " TOKEN7 9002 500 TWD gem100 user7"), paid);
		assertEquals(IAPResponse.MARKET_ERROR.getResponse(), r.getResponse());
		assertEquals("A20002 : no payment for reference 9002", r.getMessage());

		// The purchase counts only when reference, amount and payment id all match.
		wallet(q -> found("1", 500, "P1"));
		assertEquals(INVALID, buy(9003L).getResponse());
		// The amount is 499 against the requested 500.
		wallet(q -> found(q.getString("referenceId"), 499, "P1"));
		assertEquals(INVALID, buy(9004L).getResponse());
		// The payment id is empty.
		wallet(q -> found(q.getString("referenceId"), 500, ""));
		assertEquals(INVALID, buy(9005L).getResponse());
		List<Long> left = remain();
		// None of the failed purchases is left pending.
		assertFalse(left.contains(9002L) || left.contains(9003L) || left.contains(9004L) || left.contains(9005L));

		// The payment id, P9006 here, becomes the market transaction id and is written into the
		// purchase data.
		wallet(q -> found(q.getString("referenceId"), 500, "P" + q.getString("referenceId")));
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), buy(9006L).getResponse());
		Purchase p = purchases.get(0);
		assertEquals(9006L, p.getTransactionId());
		assertEquals(APP, p.getApplicationId());
		assertEquals("gem100", p.getProductId());
		assertEquals("P9006", p.getTransactionIdOnMarket());
		assertTrue(p.getPurchaseData().contains("\"paymentId\":\"P9006\""));
		assertTrue(remain().contains(9006L));
		List<IAPResult> out = new ArrayList<>();
		// out is read without idling the looper, so the consume result is expected before
		// consumeItems returns.
		IAP.consumeItems(host, new ArrayList<>(List.of(p)), out::add);
		assertEquals(IAPResponse.RESPONSE_OK.getResponse(), out.get(0).getResponse());
		assertFalse(remain().contains(9006L));
	}
}
