/*
 * Deprecated callback with two methods: one takes a result and a string, the other a result and
 * one IAPSku.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

@Deprecated
public interface OnSuggestListener {

    void onSuggestList(IAPResult result, String any);

    public void onSuggest(IAPResult result, IAPSku sku);
}
