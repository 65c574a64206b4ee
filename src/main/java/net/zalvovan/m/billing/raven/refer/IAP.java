package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.factory.IAPFactory;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnInitializeListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.listener.OnSuggestListener;
import net.zalvovan.m.billing.raven.sku.SkuManager;

/**
 * 스토어별 IAP 구현을 감싸는 정적 진입점 클래스입니다.
 * 
 *
 */

public class IAP {
	private static final String VERSION = "4.0.0";
	/**
	 * Shared cache of one IIAP per StoreType, kept for the life of the process. Repeated createIAP
	 * calls with the same type reuse the same object.
	 */
	private static final HashMap<StoreType, IIAP> iapFactory = new HashMap<StoreType, IIAP>();
	private IIAP iap = null;
	private SkuManager sku = null;
	private StoreType type = null;
	private OnInitializeListener initializeListener = null;
	private OnPurchaseListener purchaseListener = null;
	private OnGetRemainTransactionsListener getRemainTransactionListener = null;
	private OnConsumeItemsListener consumeListener = null;
	private OnSkuListener skuListener = null;
	private OnSuggestListener suggestListener = null;
	/**
	 * Static, so it is kept across createIAP calls.
	 */
	private static String skuZone = null;
	private static boolean isDebuggable = false;
	/**
	 * Nothing in this class clears it, so it grows with every line logged while debug mode is on.
	 */
	private static StringBuffer logString = new StringBuffer();

	/**
	 * IAP SDK의 버전을 반환합니다.
	 */
	public static String getVersion() {
		return VERSION;
	}
	
	/**
	 * IAP SDK의 마켓 별 버전을 반환합니다.
	 * 
	 * @param storeType IAP를 등록하려는 스토어 종류
	 */
	public static String getVersion(StoreType storeType) {
		return storeType.getVersion();
	}
	
	/**
	 * IAP SDK의 로그를 구성하기 위한 메소드입니다.
	 * 디버그 모드일 때만 로그를 출력하고 메모리에 누적합니다.
	 * 
	 * @param tag 로그 tag
	 * @param message 로그 내용
	 */
	public static void logIAP(String tag, String message) {
		// isDebuggable is only set by createIAP, so messages logged before that call are dropped.
		if (isDebuggable) {
			Log.i(tag, message);
			logString.append("[" + tag + "] " + message);
			logString.append("\n");
		}
	}
	
	/**
	 * IAP SDK 로그를 반환합니다. 로그 내용은 logIAP를 참고하십시오.
	 */
	public static String getLog() {
		return logString.toString();
	}
	
	/**
	 * IAP SDK의 디버그 모드 여부를 반환합니다.
	 */
	public static boolean getDebuggable() {
		return isDebuggable;
	}
	
	/**
	 * SKU를 요청할 경우 사용할 Zone key를 설정합니다.
	 * 
	 * @param zone Zone key
	 */
	public static void setSkuZone(String zone) {
		skuZone = zone;
	}
	
	/**
	 * IAP SDK에 등록된 Zone key를 반환합니다.
	 * 
	 * @return SKU Zone
	 */
	public static String getSkuZone() {
		return skuZone;
	}
    
    /**
     * IAP를 이용하기 위해 우선 스토어 종류를 설정합니다.
     * IAP SDK의 IAP 인터페이스를 초기화하는 과정입니다.
     * 
     * @param type 스토어 종류
     * @param isDebug 디버깅 모드 설정 여부
     * @return 생성 성공여부
     */
    public static boolean createIAP(StoreType type, boolean isDebug) {
    	// Set before the instance is checked, so the debug flag applies even when creation fails.
    	isDebuggable = isDebug;
    	
    	IAP instance = IAP.get();
        if (instance == null)
            return false;
        // type is stored before the factory lookup. If the factory gives null, type changes but
        // iap is null, and getStoreType returns null.
        instance.type = type;
        instance.iap = IAP.getFactory(type);
        if (instance.iap == null)
            return false;
        return true;
    }
    
    /**
     * IAP를 이용하기 위해 우선 스토어 종류를 설정합니다.
     * IAP SDK의 IAP 인터페이스를 초기화하는 과정입니다.
     * 
     * @param type 스토어 종류
     * @param isDebug 디버깅 모드 설정 여부
     * @return 생성 성공여부
     */
    public static boolean createIAP(String type, boolean isDebug) {
    	StoreType storeType = StoreType.getType(type);
    	if (storeType == null) return false;
    	return createIAP(storeType, isDebug);
    }
    
    /**
     * 현재 초기화된 스토어타입을 반환하는 메소드입니다.
     */
    public static String getStoreType() {
    	IAP instance = IAP.get();
    	// Returns null until createIAP has produced a non-null iap.
    	if (instance.iap == null) return null;
    	return instance.type.getType();
    }
    
    /**
	 * SKU 서비스 목록을 요청하는 함수입니다.
	 * 
	 * @deprecated
	 * @param activity Activity
	 * @param storeType 스토어 종류
	 * @param zoneKey 게임 코드
	 */
    @Deprecated
    public static void startupSkuService(Activity activity, StoreType storeType, String zoneKey) {
    	IAP instance = IAP.get();
    	// The first Activity or Context given creates the SkuManager. Later calls reuse it and do
    	// not replace that context.
    	if (instance.sku == null)
    		instance.sku = new SkuManager(activity);
    	instance.sku.serviceSkuList(activity, storeType.getType(), zoneKey);
    }
    
    /**
     * IAP를 이용하기 위해 계정설정을 하는 과정입니다.
     * Server로부터 얻어온 사용자 인증 key값을 Client에 설정하는 함수입니다.
     * 
     * @deprecated
     * @param context Context
     * @param applicationId ApplicationId, Application Key
     * @param initializeListener {@link OnInitializeListener}
     */
    @Deprecated
	public static void initialize(Context context, String applicationId, OnInitializeListener initializeListener) {
		IAP instance = IAP.get();
		// Each request stores its listener on the single instance and replaces the previous one.
		// The onX callbacks forward to whichever listener was stored last.
		instance.initializeListener = initializeListener;
		// createIAP must have succeeded first; otherwise iap is null and this throws
		// NullPointerException.
		instance.iap.initialize(context, applicationId, initializeListener);
	}

    /**
     * 상품 결제를 진행하는 메소드입니다.
     * 
     * @deprecated
     * @param activity 구매 요청 Activity
     * @param productInfo 상품 정보
     * @param transactionId 트랜잭션 ID
     * @param purchaseListener {@link OnPurchaseListener}
     */
    @Deprecated
    public static void purchase(Activity activity, String productInfo, long transactionId, OnPurchaseListener purchaseListener) {
    	IAP instance = IAP.get();
        instance.purchaseListener = purchaseListener;
        instance.iap.purchase(activity, productInfo, transactionId, purchaseListener);
    }
	
    /**
     * 상품 결제 후 Item을 소모시키는 메소드입니다.
     * List<Purchase>에 포함된 상품을 지급합니다.
     * 
     * @deprecated
     * @param context Context
     * @param purchases 결제된 아이템 목록
     * @param consumeListener {@link OnConsumeItemsListener}
     */
    @Deprecated
	public static void consumeItems(Context context, List<Purchase> purchases, OnConsumeItemsListener consumeListener) {
		IAP instance = IAP.get();
		instance.consumeListener = consumeListener;
		instance.iap.consumeItems(context, purchases, consumeListener);
	}

    /**
	 * 이 메소드는 사용하지 않습니다. 대신 skuList(Context context, SkuData data, OnSkuListener listener)를 사용하십시오.
	 * 
	 * @deprecated
	 * @param context Context
	 * @param productIdList 요청할 아이템 리스트
	 * @param skuListener	{@link OnSkuListener}
	 */
    @Deprecated
	public static void skuList(Context context, String productIdList, OnSkuListener skuListener) {
		IAP instance = IAP.get();
		instance.skuListener = skuListener;
		if (instance.sku == null)
			instance.sku = new SkuManager(context);
		instance.sku.querySkuList(false, productIdList, skuListener);
	}
	
	/**
	 * 아직 Item을 소모되지 못한(결제 후 오류된) 트랜잭션 내역들을 요청하는 메소드입니다.
	 * 
	 * @param context Context
	 * @param getRemainTransactionListener {@link OnGetRemainTransactionsListener}
	 */
	public static void getRemainTransactions(Context context, OnGetRemainTransactionsListener getRemainTransactionListener) {
		IAP instance = IAP.get();
		instance.getRemainTransactionListener = getRemainTransactionListener;
		instance.iap.getRemainTransactions(context, getRemainTransactionListener);
	}

	/**
	 * 상품 결제를 진행하는 메소드입니다.
	 * 
	 * @param activity 구매 요청 Activity
	 * @param data PurchaseData, PurchaseData.toJSONString() 값을 이용한다.
	 * @param purchaseListener OnPurchaseListener, {@link OnPurchaseListener}
	 */
	public static void purchase(Activity activity, PurchaseData data, OnPurchaseListener purchaseListener) {
		IAP instance = IAP.get();
		instance.purchaseListener = purchaseListener;
        // toJSONString returns null unless the PurchaseData response had resCode 0, and that null
        // is passed straight to the store.
        instance.iap.purchase(activity, data.toJSONString(), data.getTransactionId(), purchaseListener);
	}
    
    /**
     * 상품 결제 후 Item을 소모시키는 메소드입니다.
     * List<Purchase>에 포함된 상품을 지급합니다.
     * 
     * @param context Context
     * @param data ConsumeData, {@link ConsumeData}
     * @param consumeListener OnConsumeItemsListener, {@link OnConsumeItemsListener}
     */
    public static void consumeItems(Context context, ConsumeData data, OnConsumeItemsListener consumeListener) {
    	IAP instance = IAP.get();
		instance.consumeListener = consumeListener;
		// Passes the ConsumeData's own list, not a copy made here.
		instance.iap.consumeItems(context, data.getConsumeData(), consumeListener);
	}
	
    /**
	 * 상품 정보 목록을 요청하는 메소드입니다.
	 *  
	 * @param context Context
	 * @param data SkuData, data.toJSONString() 값을 이용한다.
	 * @param skuListener OnSkuListener, {@link OnSkuListener}
	 */
    public static void skuList(Context context, SkuData data, OnSkuListener skuListener) {
		IAP instance = IAP.get();
		instance.skuListener = skuListener;
		if (instance.sku == null)
			instance.sku = new SkuManager(context);
		instance.sku.querySkuList(false, data.toJSONString(), skuListener);
	}
    
	/**
	 * 초기화 함수에 대한 콜백 메소드입니다.
	 * 각 스토어에서 받은 응답 ResponseCode, Message, isSuccess()를 통해 결과정보를 출력합니다.
	 * 실패에 대한 사유는 {@link IAPResult.IAPResponse}를 참고하십시오.
	 * 
	 * @param result InAppBillingResult, {@link IAPResult}
	 */
	public static void onInitialize(IAPResult result) {
        IAP instance = IAP.get();
        // Throws NullPointerException if no initialize call has stored a listener.
        instance.initializeListener.onInitialize(result);
    }
    
    /**
	 * 상품 결제 함수에 대한 콜백 메소드입니다.
	 * 각 스토어에서 받은 응답 ResponseCode, Message, isSuccess()를 통해 결과정보를 출력합니다.
	 * 실패에 대한 사유는 {@link IAPResult.IAPResponse}를 참고하십시오.
	 * Purchase 객체를 판별하기 위해서는 {@link Purchase}를 참고하십시오.
	 * 
     * @param result InAppBillingResult, {@link IAPResult}
     * @param purchase Purchase, {@link Purchase}
     */
    public static void onPurchase(IAPResult result, Purchase purchase) {
        IAP instance = IAP.get();
        instance.purchaseListener.onPurchase(result, purchase);
    }
	
    /**
	 * 이전 결제 정보를 획득하기 함수에 대한 콜백 메소드입니다.
	 * 각 스토어에서 받은 응답 ResponseCode, Message, isSuccess()를 통해 결과정보를 출력합니다.
	 * 실패에 대한 사유는 {@link IAPResult.IAPResponse}를 참고하십시오.
     * @param result InAppBillingResult, {@link IAPResult}
     * @param purchases List<Purchase>, {@link Purchase}
     */
	public static void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
		IAP instance = IAP.get();
		instance.getRemainTransactionListener.onGetRemainTransactions(result, purchases);
	}
    
    /**
	 * Item 소모시키기 함수에 대한 콜백 메소드입니다.
	 * 각 스토어에서 받은 응답 ResponseCode, Message, isSuccess()를 통해 결과정보를 출력합니다.
	 * 실패에 대한 사유는 {@link IAPResult.IAPResponse}를 참고하십시오.
	 * 
     * @param result InAppBillingResult, {@link IAPResult}
     */
    public static void onConsumeItems(IAPResult result) {
    	IAP instance = IAP.get();
    	instance.consumeListener.onConsumeItems(result);
    }
    
    /**
	 * 상품 정보 획득하기 함수에 대한 콜백 메소드입니다.
	 * 각 스토어에서 받은 응답 ResponseCode, Message, isSuccess()를 통해 결과정보를 출력합니다.
	 * 실패에 대한 사유는 {@link IAPResult.IAPResponse}를 참고하십시오.
     * @param result InAppBillingResult, {@link IAPResult}
     * @param skuList List<Sku>, {@link IAPSku}
     */
    public static void onSkuList(IAPResult result, List<IAPSku> skuList) {
    	IAP instance = IAP.get();
    	instance.skuListener.onSkuList(result, skuList);
    }
    
	// 스토어 종류별 IIAP 구현을 한 번만 생성하여 재사용한다.
	private static IIAP getFactory(StoreType storetype) {
		IIAP iap = null;
		// A null from IAPFactory.create is also cached, so later calls for that type return null
		// without trying again.
		if (iapFactory.containsKey(storetype)) {
			iap = iapFactory.get(storetype);
		} else {
			iap = IAPFactory.create(storetype);
			iapFactory.put(storetype, iap);
		}
		return iap;
	}
	
	static final Object lock = new Object();
	static IAP theInstance = null;

	/**
	 * Lazily creates the single instance under lock. The instance is created once and never
	 * replaced.
	 */
	private static IAP get() {
		synchronized (lock) {
			if (theInstance == null) {
				theInstance = new IAP();
			}
		}
		return theInstance;
	}
}
