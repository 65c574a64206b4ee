/*
 * Background service that refreshes the cached "D" list for one store and game once an hour.
 * onCreate builds a SkuManager and starts a thread that checks each second until store type and
 * game code are set. It then loops forever, calling querySkuList with fromService true and
 * sleeping an hour. onStartCommand reads both values from the intent and saves them to
 * SharedPreferences, or restores them when the intent is null. A good refresh sets
 * SkuManager.setSkuService(true), so later normal queries in the process serve the cache.
 */
package net.zalvovan.m.billing.raven.sku;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Date;
import java.util.List;

import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuUpdateService extends Service implements Runnable {
	private static String TAG = "SkuUpdateService";
	private static long WAIT = DateUtils.HOUR_IN_MILLIS;
	/**
	 * Age in hours, used by checkDataExpired, at which the cached list counts as expired.
	 */
	private static int EXPIRE = 1;
	private SkuManager mManager;
	private String mStoreType ="";
	private String mGameCode = "";

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if(intent != null) {
			mStoreType = intent.getStringExtra("storeType");
			mGameCode = intent.getStringExtra("gameCode");
			cmdSave();
		} else {
			System.out.println("onStartCommand" + " intent is null");
			cmdLoad();
		}
		System.out.println("onStartCommand" + " mStoreType : " + mStoreType + ", mGameCode : " + mGameCode);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		Log.d(TAG, "Check Update Service on Create");
		mManager = new SkuManager(getApplicationContext());
		// The thread starts before onStartCommand has set the store and game values, hence the
		// polling in run.
		new Thread(this).start();
	}

	public void onDestory(){
		super.onDestroy();
		Log.d(TAG, "Check Update Service on Destroy");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "Check Update Service on ConfigurationChanged");
	}

	@Override
	public void run(){
		Log.d(TAG, "Check Update Service Run");
		try {
			// Waits for onStartCommand or cmdLoad to fill both values.
			while(!isValidCommand()) {
				Thread.sleep(1 * 1000);
			}
			while(true) {
				checkUpdate();
				Thread.sleep(WAIT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private OnSkuListener skuListener = new OnSkuListener() {

		@Override
		public void onSkuList(IAPResult result, List<IAPSku> skuList) {
			System.out.println("onSkuList: "+result.getResponse());
			System.out.println("message: "+result.getMessage());
			// Success raises the static flag so that normal queries trust the cache.
			if(result.isSuccess()){
				SkuManager.setSkuService(true);
			}
		}
	};

	/**
	 * Source "zalvovan" skips Google Play pricing, and fromService true skips the cache, so the
	 * server list is fetched and saved each time.
	 */
	private void checkUpdate(){
		Log.d(TAG, "checkSkuUpdate Process start");
		try {
			JSONObject obj = new JSONObject();
			obj.put("storeCd", mStoreType);
			obj.put("gameCode", mGameCode);
			obj.put("kindType", "D");
			obj.put("source", "zalvovan");
			Log.d(TAG, "checkUpdate : " + obj.toString() + " : " + Thread.currentThread());
			mManager.querySkuList(true, obj.toString(), skuListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "checkSkuUpdate Process finish");
	}

	private boolean isValidCommand() {
		if(mStoreType.length() > 0  && mGameCode.length() > 0) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Stores the command so that a restart with a null intent can recover it in cmdLoad.
	 */
	private void cmdSave() {
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("SKU_CMD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		JSONObject obj = new JSONObject();
		try {
			obj.put("storeType", mStoreType);
			obj.put("gameCode", mGameCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		editor.putString("CMD", obj.toString());
		editor.commit();
	}

	/**
	 * If nothing is stored, parsing fails and both fields keep their current values.
	 */
	private boolean cmdLoad() {
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("SKU_CMD", Context.MODE_PRIVATE);
		String jsonStr = preferences.getString("CMD", "");

		try {
			JSONObject obj = new JSONObject(jsonStr);
			mStoreType = obj.optString("storeType");
			mGameCode = obj.optString("gameCode");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return isValidCommand();
	}

	/**
	 * Returns true when there is no cached list, when it is at least EXPIRE hours old, or when
	 * reading it throws.
	 */
	private boolean checkDataExpired() {
		try {
			if(CacheManager.isSkuList(getApplicationContext(), mStoreType)) {
				long curTimestamp = new Date().getTime();
				long timestamp = CacheManager.getTimestamp(getApplicationContext(), mStoreType);
				long diffTimestamp = curTimestamp - timestamp;
				int diffHour = (int) (diffTimestamp / DateUtils.HOUR_IN_MILLIS);
				if (diffHour < EXPIRE) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		IAP.logIAP(TAG, "skuservice data expired");
		return true;
	}
}
