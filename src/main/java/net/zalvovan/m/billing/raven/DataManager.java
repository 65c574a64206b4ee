/*
 * Keeps a local list of purchases as one JSON array string in the app's private shared
 * preferences, under the key TRANSACTIONS in the file SETTING_FILENAME. Every operation goes
 * through loadTransactions, which parses the whole array into PurchaseImpl objects. Writers then
 * rewrite the whole array with saveTransactions. Purchases are matched only by getTransactionId.
 */
package net.zalvovan.m.billing.raven;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

	
	public static final String TRANSACTIONS = "transactions";
    public static final String SETTING_FILENAME = "Preference";
    
    /**
     * Set once from the first Context passed to createPreference and reused by all later calls,
     * whatever Context they pass.
     */
    private static SharedPreferences preference;
	
	public static void createPreference(Context context) {
		if(preference == null) {
    		preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    	}
	}
	
	/**
	 * Appends without checking for an entry with the same transaction id, so duplicates can be
	 * stored. A null from loadTransactions, meaning nothing stored or text that fails to parse,
	 * starts a new one-element list.
	 */
	public static void saveTransaction(Context context, Purchase purchase) {
		
		if(context == null) {
			return;
			
		}
		
		DataManager.createPreference(context);
		
		List<Purchase> list = loadTransactions(context);
		if(list == null) {
			list = new ArrayList<Purchase>();
		}
		
		list.add(purchase);
		DataManager.saveTransactions(context, list);
	}
	
	
	/**
	 * Entries are matched by transaction id: with stored ids [3, 3, 4] and removeData ids [3], the
	 * stored list becomes [3, 4]. Nothing is written when the stored list is null or empty.
	 */
	public static void removeTransactions(Context context, List<Purchase>	removeData) {
		
		if(context == null) {
			return;
			
		}
		
		DataManager.createPreference(context);
		
		List<Purchase> list = loadTransactions(context);
		if(list == null || list.size() == 0) return;
		
		for (Purchase removePurchase : removeData) {
			long removeTransactionId = removePurchase.getTransactionId();
			// Removes only the first stored entry with the same transaction id
			for (Purchase data : list) {
				long transactionId = data.getTransactionId();
				if(transactionId == removeTransactionId) {
					// Removing inside the for-each loop works only because the break leaves the
					// loop at once; iterating on after remove would throw
					// ConcurrentModificationException.
					list.remove(data);
					break;
				}
			}
		}
		
		DataManager.saveTransactions(context, list);
		
	}
	
	public static void removeTransaction(Context context, Purchase transaction) {
		
		if(context == null) {
			return;
			
		}
		
		DataManager.createPreference(context);
		
		List<Purchase> list = loadTransactions(context);
		if(list == null || list.size() == 0) return;
		
		long removeTransactionId = transaction.getTransactionId();
		for (Purchase data : list) {
			long transactionId = data.getTransactionId();
			if(transactionId == removeTransactionId) {
				list.remove(data);
				break;
			}
		}
		
		DataManager.saveTransactions(context, list);
	}
	
	/**
	 * Returns the first stored purchase whose transaction id matches, or null when there is no
	 * context, nothing stored or no match.
	 */
	public static Purchase findTransaction(Context context, long transactionId) {
		
		if(context == null) {
			return null;			
		}
		
		DataManager.createPreference(context);
		
		List<Purchase> list = loadTransactions(context);
		if(list == null || list.size() == 0) return null;
		
		for (Purchase data : list) {
			long id = data.getTransactionId();
			if(id == transactionId) {
				return data;
			}
		}
		
		return null;
	}
	
	public static boolean haveTransaction(Context context, long transactionId) {
		
		if(context == null) {
			return false;			
		}
		
		DataManager.createPreference(context);
		
		List<Purchase> list = loadTransactions(context);
		if(list == null || list.size() == 0) return false;
		
		for (Purchase data : list) {
			long id = data.getTransactionId();
			if(id == transactionId) {
				return true;
			}
		}
		
		return false;
	}
	
	public static void saveTransactions(Context context, List<Purchase> saveTransactions) {
		
		if(context == null) {
    		return;
    	}
		
		if(saveTransactions == null) {
			return;
		}
		
		DataManager.createPreference(context);
		
		JSONArray transactionArray = new JSONArray();
		for(Purchase transaction : saveTransactions) {			
			// A purchase that PurchaseImpl.getJSONObject cannot convert is left out of the array,
			// so it drops out of storage on this write.
			try {
				JSONObject transactionObject = PurchaseImpl.getJSONObject(transaction);
				transactionArray.put(transactionObject);
				 
			} catch (JSONException e) {
			}
		}
		
		String saveData = transactionArray.toString();
		
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(TRANSACTIONS, saveData);
		editor.commit();
	}
	
	public static List<Purchase> loadTransactions(Context context) {
    	
		DataManager.createPreference(context);
		
        String loadData = preference.getString(TRANSACTIONS, "");
        
    	// Returns null, not an empty list, when nothing has been stored yet.
    	if(loadData.length() == 0) return null;
    	
    	// The try spans the whole loop, so one element that fails to parse makes the whole load
    	// return null instead of a partial list.
    	try {    	
	    	List<Purchase> loadTransactions = new ArrayList<Purchase>();
	    	JSONArray	transactionArray = new JSONArray(loadData);
			for(int i=0; i<transactionArray.length(); i++) {
				JSONObject			object = transactionArray.getJSONObject(i);
				Purchase transaction = new PurchaseImpl(object);			
				if(transaction != null) {
					loadTransactions.add(transaction);
				}
			}
			
			return loadTransactions;

    	} catch(JSONException e) {
    		
    	}
		
    	return null;
    }
}
