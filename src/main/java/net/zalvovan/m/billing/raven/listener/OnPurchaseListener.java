/*
 * Callback that receives a purchase outcome together with the resulting purchase object.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnPurchaseListener {

    public void onPurchase(IAPResult result, Purchase purchase);
}
