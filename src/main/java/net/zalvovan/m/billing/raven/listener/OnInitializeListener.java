package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnInitializeListener {

    /**
     * Delivers the outcome of a store's initialize call.
     */
    public void onInitialize(IAPResult result);
}
