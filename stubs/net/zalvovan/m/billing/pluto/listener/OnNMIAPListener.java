// Stand-in for the maker's MSPay payment module (outside code that can't be had): receives the
// answers of initialization and of a payment request.
package net.zalvovan.m.billing.pluto.listener;

import net.zalvovan.m.billing.pluto.refer.NMIAPPurchase;
import net.zalvovan.m.billing.pluto.refer.NMIAPResult;

public interface OnNMIAPListener {
	void onInitialize(NMIAPResult result);

	void onPurchase(NMIAPResult result, NMIAPPurchase purchase);
}
