/*
 * Enumerates the payment stores the billing layer can target, and each constant supplies a
 * lowercase code through getType and a version label through getVersion. The code is what SkuData
 * sends as storeCd, and the static getType(String) maps such a code back to a constant. Several
 * constants share one code, so that reverse lookup cannot reach all of them.
 */
package net.zalvovan.m.billing.raven.refer;

public enum StoreType
{
    Dummy()
    {
        public String getType() { return "dummy"; }
        public String getVersion() { return "ver1.0.0"; }
    },
    GooglePlay()
    {
        public String getType() { return "googleplay"; }
        public String getVersion() { return "API_version3"; }
    },
    NMPay()
    {
        public String getType() { return "nmpay"; }
        public String getVersion() { return "ver1.0.2"; }
    },
    TStore()
    {
        public String getType() { return "tstore"; }
        public String getVersion() { return "ver14.01.00"; }
    },
    OllehMarket()
    {
        public String getType() { return "olleh"; }
        public String getVersion() { return "ver2.0.5"; }
    },
    /**
     * Olleh has the same code and version as OllehMarket and is declared after it, so
     * getType("olleh") returns OllehMarket rather than this constant.
     */
    Olleh()
    {
        public String getType() { return "olleh"; }
        public String getVersion() { return "ver2.0.5"; }
    },
    UPlusAppMarket()
    {
        public String getType() { return "uplus"; }
        public String getVersion() { return "ver1.2.1"; }
    },
    /**
     * UPlus shares "uplus" with UPlusAppMarket but reports a different version, and lookup by code
     * returns UPlusAppMarket because it comes first.
     */
    UPlus()
    {
        public String getType() { return "uplus"; }
        public String getVersion() { return "ver1.2.0"; }
    },
    NStore()
    {
        public String getType() { return "nstore"; }
        public String getVersion() { return "ver1.4"; }
    },
    Cayenne()
    {
        public String getType() { return "cayenne"; }
        public String getVersion() { return "ver1.0.0"; }
    },
    True()
    {
        public String getType() { return "tdp"; }
        public String getVersion() { return "ver1.0.0"; }
    },
    /**
     * TDP and True both report "tdp", so lookup by code yields True.
     */
    TDP()
    {
        public String getType() { return "tdp"; }
        public String getVersion() { return "ver1.0.0"; }
    },
    FET()
    {
        public String getType() { return "fet"; }
        public String getVersion() { return "ver1.0.0"; }
    },
    MarbleStore()
    {
        public String getType() { return "marblestore"; }
        public String getVersion() { return "ver1.0.1"; }
    },
    OneTwoCall()
    {
        public String getType() { return "onetwocall"; }
        public String getVersion() { return "ver1.0.0"; }
    },
    TrueMoney()
    {
        public String getType() { return "truemoney"; }
        public String getVersion() { return "ver1.0.0"; }
    },
    MOLWallet()
    {
        public String getType() { return "molwallet"; }
        public String getVersion() { return "ver1.0.3.2"; }
    },
    KakaoMarket()
    {
        public String getType() { return "kakaomarket"; }
        public String getVersion() { return "ver0.6"; }
    },
    ;

    public abstract String getType();
    public abstract String getVersion();

    /**
     * Scans linearly, ignoring case, in declaration order and returns the first match, so
     * "GOOGLEPLAY" gives GooglePlay and an unknown code gives null.
     */
    public static StoreType getType(String type)
    {
        StoreType[] storeType = StoreType.values();
        for (int i=0; i<storeType.length; i++) {
            if (type.equalsIgnoreCase(storeType[i].getType()))
                return storeType[i];
        }
        return null;
    }
}
