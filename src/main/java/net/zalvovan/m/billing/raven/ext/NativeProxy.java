/*
 * Gives the Unity side static entry points that forward each call to one NativeIAP held in a
 * lazily created NativeProxy instance. getVersion, setSkuZone, startupSkuService, createIAP and
 * skuList create that NativeIAP through checkNativeIAP before forwarding. initialize,
 * getRemainTransactions, purchase and consumeItems do not, so one of the former must have run
 * first, or nativeIAP is still null when they use it.
 */
package net.zalvovan.m.billing.raven.ext;

import android.app.Activity;

public class NativeProxy extends Activity {

    private final static String TAG = "NativeProxy";

    static NativeProxy theInstance;
    
    /**
     * Created on first need by checkNativeIAP and reused for every later call.
     */
    private NativeIAP nativeIAP = null;
    
    private static void checkNativeIAP() {
    	NativeProxy proxy = get();
    	if ( proxy == null )
    		return;
    	
        if ( proxy.nativeIAP == null )
        	proxy.nativeIAP = new NativeIAP();
    }
    
   /**
    * Only prints the given name to standard output and touches no billing state.
    */
   public static void pluginTest (String name) {
	   System.out.println("called android pluginTest!!! " + name);
   }  
	
   public static void getVersion (String objName, String callBack) {
	   NativeProxy proxy = get(); 
	   checkNativeIAP();
	   System.out.println("called android getVersion!!! " + objName + " , " + callBack);
	   proxy.nativeIAP.getVersion(objName, callBack);
   }

   public static void setSkuZone (String zone) {
	   NativeProxy proxy = get();
	   checkNativeIAP();
	   proxy.nativeIAP.setSkuZone(zone);
   }

	public static void startupSkuService (final Activity currActivity, String storeType, String appId) {
		NativeProxy proxy = get();
		checkNativeIAP();
		proxy.nativeIAP.startupSkuService(currActivity, storeType, appId);
	}

   public static void createIAP (String storeType, boolean sandBox, String objName, String callBack) {
       NativeProxy proxy = get();
	   checkNativeIAP();
       proxy.nativeIAP.createIAP(storeType, sandBox, objName, callBack);
   }

   /**
    * Relies on nativeIAP having been created by an earlier call that runs checkNativeIAP.
    */
   public static void initialize(Activity currActivity, String gameCode, final String objName, final String callBack) {
       NativeProxy proxy = get();
       proxy.nativeIAP.initialize(currActivity, gameCode, objName, callBack);
   }

   public static void getRemainTransactions(Activity currActivity,	final String objName,  final String callBack) {
       NativeProxy proxy = get();
       proxy.nativeIAP.getRemainTransactions(currActivity, objName, callBack);
   }
   
   public static void purchase(Activity currActivity, String productInfo, long transactionId, final String objName, final String callBack) {       
       NativeProxy proxy = get(); 
       proxy.nativeIAP.purchase(currActivity, productInfo, transactionId, objName, callBack);
   }
   
   public static void consumeItems(Activity currActivity, String strPurchases, final String objName, final String callBack) {
       NativeProxy proxy = get(); 
       proxy.nativeIAP.consumeItems(currActivity, strPurchases, objName, callBack);
       
   }
   
   public static void skuList(Activity currActivity, String productIds, final String objName, final String callBack) {       
       NativeProxy proxy = get();
	   checkNativeIAP();
       proxy.nativeIAP.skuList(currActivity, productIds, objName, callBack);

   }
    
   /**
    * Creates the single instance on first call and returns it afterward; it is built with new, not
    * started by Android, so it serves only as a holder for nativeIAP.
    */
   private static NativeProxy get() {
       if (theInstance==null) theInstance=new NativeProxy();
       return theInstance;
   }
}
