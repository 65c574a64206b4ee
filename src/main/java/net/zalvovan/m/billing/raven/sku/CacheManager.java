/*
 * Caches SKU lists on the device per store type. Each store type names its own private
 * SharedPreferences file, which holds one JSON string under "skulist" with the list's version, its
 * save time in milliseconds and the list itself. saveSkuList writes that entry, and loadSkuList
 * and loadSkuString read it back. loadInformation copies the version and timestamp into the
 * in-memory verinfos map that getVersion and getTimestamp serve. All methods are static and
 * synchronized on the class, so their nested calls reenter the same lock.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager
{
    public static final String TAG = "CacheManager";

    public static final String SKULIST = "skulist";
    public static final String VERSION = "version";
    public static final String TIMESTAMP = "timestamp";
    public static final String LIST = "list";

    /**
     * Shared per-store-type caches: preferences avoids repeated getSharedPreferences lookups, and
     * verinfos mirrors the version and timestamp last saved or loaded.
     */
    public static final HashMap<String, SharedPreferences> preferences = new HashMap<String, SharedPreferences>();
    public static final HashMap<String, VerInfo> verinfos = new HashMap<String, VerInfo>();

    /**
     * A fresh VerInfo, with version null and timestamp 0, stands for a store type that has nothing
     * stored yet.
     */
    static class VerInfo {
        public String version = null;
        public long timestamp = 0;
    }

    public static synchronized SharedPreferences createPreference(Context context, String storeType)
    {
        SharedPreferences pref = null;
        if (preferences.containsKey(storeType)) {
            pref = preferences.get(storeType);
        }
        else {
            pref = context.getSharedPreferences(storeType, Context.MODE_PRIVATE);
            preferences.put(storeType, pref);
        }

        return pref;
    }

    public static synchronized void saveSkuList(Context context, String storeType, String version, String skulist)
    {
        if (context == null) return;
        if (skulist == null) return;

        SharedPreferences pref = createPreference(context, storeType);

        long curTimestamp = new Date().getTime();

        JSONObject jsonObj = new JSONObject();
        try {
            // setVerInfo runs before the list is parsed, so a skulist that is not a JSON array
            // still updates the in-memory version and timestamp while the stored entry is left as
            // it was.
            setVerInfo(storeType, version, curTimestamp);
            jsonObj.put(VERSION, version);
            jsonObj.put(TIMESTAMP, curTimestamp);
            jsonObj.put(LIST, new JSONArray(skulist));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String saveList = jsonObj.toString();

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(SKULIST, saveList);
        // commit writes synchronously, so a later load in the same process sees the new entry.
        editor.commit();
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed, and an empty list
     * when the stored array is empty. Each element is handed to the IAPSku JSON constructor.
     */
    public static synchronized List<IAPSku> loadSkuList(Context context, String storeType)
    {
        SharedPreferences pref = createPreference(context, storeType);
        String jsonStr = pref.getString(SKULIST, "");
        if (jsonStr.length() == 0) return null;

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            List<IAPSku> skuList = new ArrayList<IAPSku>();
            JSONArray list = jsonObj.getJSONArray(LIST);
            for (int i=0; i<list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                IAPSku sku = new IAPSku(obj);
                skuList.add(sku);
            }

            return skuList;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static synchronized String loadSkuString(Context context, String storeType)
    {
        SharedPreferences pref = createPreference(context, storeType);
        String jsonStr = pref.getString(SKULIST, "");
        if (jsonStr.length() == 0) return null;

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray list = jsonObj.getJSONArray(LIST);
            return list.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Re-saves the stored list with its stored version and the current time, which refreshes the
     * cache age without downloading anything. When nothing is stored, skulist is null and
     * saveSkuList returns without writing.
     */
    public static synchronized void updateTimestamp(Context context, String storeType)
    {
        // Reloading first makes getVerInfo return the stored version rather than an older value
        // cached in memory.
        loadInformation(context, storeType);
        String skulist = loadSkuString(context, storeType);
        VerInfo info = getVerInfo(context, storeType);
        saveSkuList(context, storeType, info.version, skulist);
    }

    public static synchronized boolean loadInformation(Context context, String storeType)
    {
        SharedPreferences pref = createPreference(context, storeType);
        String jsonStr = pref.getString(SKULIST, "");
        if (jsonStr.length() == 0) return false;

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            setVerInfo(storeType, jsonObj.getString(VERSION), jsonObj.getLong(TIMESTAMP));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static synchronized boolean isSkuList(Context context, String storeType)
    {
        SharedPreferences pref = createPreference(context, storeType);
        String jsonStr = pref.getString(SKULIST, "");
        if (jsonStr.length() == 0) return false;

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray list = jsonObj.getJSONArray(LIST);
            if (list == null) return false;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static synchronized String getVersion(Context context, String storeType)
    {
        return getVerInfo(context, storeType).version;
    }

    public static synchronized long getTimestamp(Context context, String storeType)
    {
        return getVerInfo(context, storeType).timestamp;
    }

    /**
     * On a cache miss it tries storage first. If that fails, it caches an empty VerInfo, so later
     * calls keep returning null and 0 until setVerInfo replaces it.
     */
    private static synchronized VerInfo getVerInfo(Context context, String storeType)
    {
        VerInfo info = null;
        if (verinfos.containsKey(storeType)) {
            info = verinfos.get(storeType);
        }
        else {
            if (loadInformation(context, storeType)) {
                info = verinfos.get(storeType);
            }
            else {
                info = new VerInfo();
                verinfos.put(storeType, info);
            }
        }

        return info;
    }

    /**
     * Replaces the entry with a new object instead of changing it, so a VerInfo returned earlier
     * keeps its old values.
     */
    private static synchronized void setVerInfo(String storeType, String version, long timestamp)
    {
        if (verinfos.containsKey(storeType)) {
            verinfos.remove(storeType);
        }

        VerInfo info = new VerInfo();
        info.version = version;
        info.timestamp = timestamp;
        verinfos.put(storeType, info);
    }

}
