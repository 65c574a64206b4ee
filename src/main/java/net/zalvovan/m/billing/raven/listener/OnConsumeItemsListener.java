/*
 * Callback interface through which a consume request reports its single result.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnConsumeItemsListener {

    public void onConsumeItems(IAPResult result);
}
