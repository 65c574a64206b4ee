// Stand-in for the maker's NMPay payment module (outside code that can't be had): receives the
// answer of a payment request.
package net.zalvovan.m.billing.neptune.listener;

import net.zalvovan.m.billing.neptune.refer.NMIAPPurchase;
import net.zalvovan.m.billing.neptune.refer.NMIAPResult;

public interface OnNMIAPListener {
	void onPurchase(NMIAPResult result, NMIAPPurchase purchase);
}
