/*
 * Maps a StoreType value to a newly constructed in-app billing implementation behind the IIAP
 * interface. It then logs the library version together with the created store's type and version
 * before returning the object. Each call builds a new object, and the factory keeps no state
 * between calls.
 */
package net.zalvovan.m.billing.raven.impl.factory;

import android.util.Log;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.impl.DummyIAP;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;
import net.zalvovan.m.billing.raven.impl.kr.KakaoMarketIAP;
import net.zalvovan.m.billing.raven.impl.kr.MSPayIAP;
import net.zalvovan.m.billing.raven.impl.kr.NMPayIAP;
import net.zalvovan.m.billing.raven.impl.kr.NStoreIAP;
import net.zalvovan.m.billing.raven.impl.kr.OllehMarketIAP;
import net.zalvovan.m.billing.raven.impl.kr.TStoreIAP;
import net.zalvovan.m.billing.raven.impl.kr.UPlusAppMarketIAP;
import net.zalvovan.m.billing.raven.impl.th.OTCallIAP;
import net.zalvovan.m.billing.raven.impl.th.TMoneyIAP;
import net.zalvovan.m.billing.raven.impl.th.TrueIAP;
import net.zalvovan.m.billing.raven.impl.tw.CayenneIAP;
import net.zalvovan.m.billing.raven.impl.tw.FetIAP;
import net.zalvovan.m.billing.raven.impl.tw.MOLWalletIAP;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.StoreType;

public class IAPFactory {
	
	/**
	 * Picks the implementation by testing the store type against each known constant in turn; a
	 * null store type returns null straight away, before any logging.
	 */
	public static IIAP create(StoreType storeType) {
		if (null == storeType) {
			return null;
		}
		
		IIAP iap = null;
		if (storeType.equals(StoreType.GooglePlay)) {
			iap = new GooglePlayIAP();
		} else if (storeType.equals(StoreType.NMPay)) {
			iap = new NMPayIAP();
		} else if (storeType.equals(StoreType.TStore)) {
			iap = new TStoreIAP();
		} else if (storeType.equals(StoreType.OllehMarket) || storeType.equals(StoreType.Olleh)) {
			iap = new OllehMarketIAP();
		} else if (storeType.equals(StoreType.UPlusAppMarket) || storeType.equals(StoreType.UPlus)) {
			iap = new UPlusAppMarketIAP();
		} else if (storeType.equals(StoreType.NStore)) {
			iap = new NStoreIAP();
		} else if (storeType.equals(StoreType.MarbleStore)) {
			iap = new MSPayIAP();
		} else if (storeType.equals(StoreType.Dummy)) {
			iap = new DummyIAP();
		} else if (storeType.equals(StoreType.KakaoMarket)) {
			iap = new KakaoMarketIAP();
		} else if (storeType.equals(StoreType.Cayenne)) {
			iap = new CayenneIAP();
		} else if (storeType.equals(StoreType.True) || storeType.equals(StoreType.TDP)) {
			iap = new TrueIAP();
		} else if (storeType.equals(StoreType.FET)) {
			iap = new FetIAP();
		} else if (storeType.equals(StoreType.OneTwoCall)) {
			iap = new OTCallIAP();
		} else if (storeType.equals(StoreType.TrueMoney)) {
			iap = new TMoneyIAP();
		} else if(storeType.equals(StoreType.MOLWallet)){
			iap = new MOLWalletIAP();
		}
		
		// The logged type and version come from the created object, not the argument, so an alias
		// such as Olleh logs whatever type OllehMarketIAP reports.
		Log.i("Factory", "ZalvovanS.IAP.AOS_v" + IAP.getVersion() + " - " + iap.getStoreType().toString() + "_" + iap.getStoreType().getVersion());
		return iap;
	}
}
