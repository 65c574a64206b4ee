/*
 * Works out, once per construction, which host the SKU requests go to and builds the version-check
 * and list URLs from it. The URLs are kept in static fields that every instance reads. The zone
 * setting from IAP takes precedence over the env meta-data, and a host meta-data value overrides
 * both.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;
import android.util.Log;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.IAP;

/**
 * Resolves the SKU server URLs.
 *
 * The "net.zalvovan.m.billing.raven.sku.host" meta-data, if set, is used as the host.
 * Otherwise the SKU zone (or the "net.zalvovan.m.billing.raven.sku.env" meta-data) selects it:
 * "dev" or "cpdev" for the development host, "real" or "aka" (or nothing) for the release host.
 * Any other value is an error.
 */
public class SkuEnvironment {

    private static final String TAG = "SkuManager";

    private static final String SKU_HOST_DEV = "sku-dev.example";
    private static final String SKU_HOST_REL = "sku.example";

    private static final String SKU_URL = "/product/product_list_select";
    private static final String SKU_VER_URL = "/product/product_update_check";

    /**
     * Static, so every instance reads the same URLs and error flag, whichever construction set
     * them.
     */
    private static Context mContext = null;
    private static String mSkuURL = null;
    private static String mSkuVerURL = null;
    private static boolean isError = false;

    public SkuEnvironment(Context context) {
        mContext = context;
        setHostInfo(context, getConfiguration(context));
    }

    public boolean isError() { return isError; }
    public String getVersionUrl()
    {
        return mSkuVerURL;
    }
    public String getSkuListUrl()
    {
        return mSkuURL;
    }

    private String getConfiguration(Context context) {
        String skuEnv = null;
        String zone = IAP.getSkuZone();
        if (zone == null) {
            skuEnv = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.sku.env");
        }
        else {
            skuEnv = zone;
        }
        // Lowercased here, so "DEV" and "dev" select the same host; null passes through and later
        // means the release host.
        return skuEnv != null ? skuEnv.toLowerCase() : null;
    }

    private void setHostInfo(Context context, String envValue) {

        String skuHostName = Utility.getMetaData(context, "net.zalvovan.m.billing.raven.sku.host");
        // A host meta-data value skips the env check entirely, so an unrecognised env is not
        // flagged when a host is configured.
        if (skuHostName == null) {
            if (envValue != null) {

                if (envValue.toLowerCase().equalsIgnoreCase("dev") || envValue.toLowerCase().equalsIgnoreCase("cpdev")) {
                    skuHostName = SKU_HOST_DEV;
                }
                else if (envValue.equalsIgnoreCase("real") || envValue.equalsIgnoreCase("aka")) {
                    skuHostName = SKU_HOST_REL;
                }
                else {
                    isError = true;
                }
            }
            else {
                skuHostName = SKU_HOST_REL;
            }
        }

        if (!isError()) {
            mSkuVerURL = "https://"+skuHostName+SKU_VER_URL;
            mSkuURL = "https://"+skuHostName+SKU_URL;

            Log.d(TAG, "SKU Environment : " + skuHostName);
        }
        else {
            Log.d(TAG, "SKU Environment Unknown Error : "+envValue);
        }

    }

}
