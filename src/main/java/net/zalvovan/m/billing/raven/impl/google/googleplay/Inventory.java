/*
 * Keeps the results of a store query in memory. Product details and parsed purchases are each kept
 * in a HashMap keyed by SKU, and raw purchase data and signatures go into two append-only string
 * lists. Only same-package code can create an Inventory or add to it, through the package-private
 * constructor and add methods; public callers can read entries or erase purchases.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
	/**
	 * Keyed by SkuDetails.getSku(). A second entry with the same SKU replaces the first, so each
	 * SKU maps to at most one details object; purchases behave the same way.
	 */
	Map<String, SkuDetails> mSkuMap     = new HashMap<String, SkuDetails>();
    Map<String, PurchaseImpl>  mPurchaseMap = new HashMap<String, PurchaseImpl>();
    List<String> mPurchaseDataList = new ArrayList<String>();
	List<String> mSignatureList = new ArrayList<String>();

	//////////////////////////////
	//Package Private Constructor//
	//////////////////////////////
	Inventory() 
	{

	}	

	public SkuDetails getSkuDetails(String sku)
	{
        return mSkuMap.get(sku);
    }

    public PurchaseImpl getPurchase(String sku)
	{
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku)
	{
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) 
	{
        return mSkuMap.containsKey(sku);
    }

    /**
     * Erasing an absent SKU does nothing. Only the purchase map changes; the raw data and
     * signature lists keep their entries.
     */
    public void erasePurchase(String sku)
	{
        if (mPurchaseMap.containsKey(sku))
            mPurchaseMap.remove(sku);
    }

    List<String> getAllOwnedSkus() 
	{
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    /**
     * Returns the live list, so changes made by callers show up in this inventory. getAllPurchases
     * and getAllOwnedSkus, by contrast, return copies.
     */
    public List<String> getPurchasesDataList()
	{
        return mPurchaseDataList;
    }

	public List<String> getSignatureList() 
	{
        return mSignatureList;
    }

    public List<PurchaseImpl> getAllPurchases() 
	{
        return new ArrayList<PurchaseImpl>(mPurchaseMap.values());
    }

    public List<SkuDetails> getAllSkuDetails() 
	{
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    public int getPurchasesListSize()
	{
        return mPurchaseMap.size();
    }

	void addSkuDetails(SkuDetails d) 
	{
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(PurchaseImpl p) 
	{
        mPurchaseMap.put(p.getSku(), p);
    }

    void addPurchaseData(String purchaseData)
	{
		mPurchaseDataList.add(purchaseData);
	}

    void addSignatureData(String signatureData)
	{
		mSignatureList.add(signatureData);
	}
}
