/*
 * Unit checks of small helpers: the XML parser's tree and its search, the transaction id
 * generator, IAP's debug log, and SmsReceiver's sender filter. pdu builds raw SMS bytes so that
 * the receiver can be fed an intent like a received SMS.
 */
package net.zalvovan.m.billing.raven.helper;

import static org.junit.Assert.*;

import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.StoreType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void xmlParserBuildsSearchableTree() throws Exception {
		XMLParser.Element root = new XMLParser().parse(
				"<r:resp xmlns:r=\"urn:x\"><code>0</code><item><name>Gem</name><name>Coin</name></item></r:resp>");
		// The namespace prefix r: is dropped from the root key, and search matches names
		// regardless of case, so "CODE" finds code.
		assertEquals("resp", root.getKey());
		assertEquals("0", root.search("CODE").getValue());
		XMLParser.Element item = root.search("item");
		// Both name children are kept as items. search returns the first of them, and getItemList
		// keeps document order.
		assertEquals(2, item.getItemSize());
		assertEquals("Gem", item.search("name").getValue());
		assertEquals("Coin", item.getItemList().get(1).getValue());
		// A name that appears nowhere in the tree gives null.
		assertNull(root.search("price"));
	}

	@Test
	public void transactionIdsAreShortNinePrefixedAndDistinct() {
		long a = Utility.generateTransactionId(), b = Utility.generateTransactionId();
		for (long id : new long[] {a, b}) {
			String s = Long.toString(id);
			// Each id has at most 18 digits and starts with 9. The two back-to-back calls must
			// also differ.
			assertTrue(s, s.length() <= 18 && s.startsWith("9"));
		}
		assertNotEquals(a, b);
	}

	@Test
	public void logIsKeptOnlyInDebugMode() {
		// With false, logIAP leaves the log untouched.
		IAP.createIAP(StoreType.Dummy, false);
		String before = IAP.getLog();
		IAP.logIAP("T", "quiet");
		assertEquals(before, IAP.getLog());

		IAP.createIAP(StoreType.Dummy, true);
		IAP.logIAP("T", "loud");
		// With true, each entry is appended as "[tag] message" followed by a newline.
		assertEquals(before + "[T] loud\n", IAP.getLog());
	}

	@Test
	public void smsIsForwardedOnlyFromRegisteredSender() {
		List<String> got = new ArrayList<>();
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu("01099998888", "spam"), pdu("15881234", "code 4321")});

		SmsReceiver receiver = new SmsReceiver((sender, message) -> got.add(sender + ": " + message));
		receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
		// Without a registered catch sender, nothing is forwarded, not even the second PDU.
		assertTrue(got.isEmpty());

		receiver.addCatchSender("15881234");
		receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
		// Once 15881234 is registered, only its message is forwarded, as "sender: message", and
		// the other sender is still dropped.
		assertEquals(List.of("15881234: code 4321"), got);
	}

	/** A GSM SMS-DELIVER PDU: no SMSC, national address, UCS-2 body. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(0x04);
		// The address length counts digits, not the bytes that follow.
		b.write(from.length());
		b.write(0x81);
		// An odd digit count is padded with F so that every pair is complete.
		String d = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < d.length(); i += 2)
			b.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		b.write(0);
		b.write(0x08);
		b.writeBytes(new byte[] {0x42, 0x10, 0x10, 0, 0, 0, 0});
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		// The length is in bytes of UTF-16BE, two per character, so "code 4321" gives 18.
		b.write(ud.length);
		b.writeBytes(ud);
		return b.toByteArray();
	}
}
