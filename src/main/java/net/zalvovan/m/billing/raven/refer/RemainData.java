package net.zalvovan.m.billing.raven.refer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;

/**
 * 
 * Refer로 구현된 RemainData는 소모시키지 않은
 * 트랜잭션 내역(getRemainTransactions())에 대한 Data 클래스입니다.
 * 
 *
 */
public class RemainData {
	private String storeType = "";
	private String applicationId = "";
	/**
	 * Holds only purchases whose store type matches the one taken from the first element.
	 */
	private List<Purchase> mPurchases = null;
	
	/**
	 * RemainData를 생성하는 메소드이며 Context와 Purchase를 인자로 받습니다.
	 * List<Purchase>에는 이전에 결제한 여러 스토어의 데이터가 포함되어 있을 수 있습니다.
	 * Store type에 따라서 분류해서 Storetype, ApplicationId, List<Purchase>를 획득합니다.
	 * 
	 * @param context Context
	 * @param purchases 결제가 누락된 트랜잭션 목록
	 */
	public RemainData(Context context, List<Purchase> purchases) {
		mPurchases = new ArrayList<Purchase>();
		sortByStoreType(context, purchases);
	}
	
	/**
	 * RemainData에 대하여 분류 기준이 된 스토어 종류를 구합니다.
	 */
	public String getStoreType() {
		return storeType;
	}
	
	/**
	 * RemainData에 대하여 applicationId를 구합니다.
	 * List<Purchase>를 Consume시키기 위한 ConsumeData에 전달하기 위해서 applicationId를 이용합니다.
	 */
	public String getApplicationId() {
		return applicationId;
	}
	
	/**
	 * RemainData에 대하여 StoreType에 따라 분류된 결제정보 목록입니다.
	 * 해당 List를 Consume시키기 위해서 다시 ConsumeData에 전달해야 합니다.
	 */
	public List<Purchase> getRemainData() {
		return mPurchases;
	}
	
	/**
	 * RemainData에 대하여 스토어 종류를 기준으로 분류하여 Application ID와 Purchase 데이터를 구합니다.
	 * 1) 첫 번째 Purchase에서 StoreType과 applicationId를 얻습니다.
	 * 2) StoreType이 없으면 현재 초기화된 스토어 종류를 사용합니다.
	 * 3) applicationId가 없으면 Context의 패키지명을 사용합니다.
	 * 4) StoreType이 일치하는 Purchase만 목록에 담습니다.
	 * @param context Context
	 * @param remains List<Purchase>
	 */
	private void sortByStoreType(Context context, List<Purchase> remains) {
		// Null or empty input leaves storeType and applicationId as "" and the list empty.
		if (remains == null || remains.size() <= 0) return;
		// 1) get Application ID & StoreType
		storeType = remains.get(0).getStoreType();
		applicationId = remains.get(0).getApplicationId();
		
		// 2) fall back to the current store type
		if (storeType == null || storeType.length() <= 0)
			storeType = IAP.getStoreType();
		
		// 3) fall back to the package name
		if (applicationId == null || applicationId.length() <= 0)
			applicationId = context.getPackageName();
		
		// 4) get remain list
		for (int i = 0; i < remains.size(); i++) {
			// Case-insensitive match. Purchases of other stores are left out.
			if (remains.get(i).getStoreType().equalsIgnoreCase(storeType))
				mPurchases.add(remains.get(i));
		}
	}
}
