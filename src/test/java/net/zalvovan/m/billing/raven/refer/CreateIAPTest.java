/*
 * Checks that IAP.createIAP accepts every StoreType both as the constant and as its upper-cased
 * type string, that IAP.getStoreType then reports that type string, and that IAPFactory.create
 * returns an implementation reporting the same type; an unknown name is refused.
 */
package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.zalvovan.m.billing.raven.impl.factory.IAPFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateIAPTest {

    @Test
    public void createIAPPicksEachStoreByConstantAndByName() {
        for (StoreType type : StoreType.values()) {
            assertTrue(type.name(), IAP.createIAP(type, false));
            assertEquals(type.getType(), IAP.getStoreType());
            assertEquals(type.getType(), IAPFactory.create(type).getStoreType().getType());

            // The upper-cased string is accepted too, so lookup by name does not need the exact
            // case that getType returns.
            assertTrue(type.getType(), IAP.createIAP(type.getType().toUpperCase(), false));
            assertEquals(type.getType(), IAP.getStoreType());
        }
        // Aliases share one implementation, which reports its own constant.
        assertEquals(StoreType.OllehMarket, IAPFactory.create(StoreType.Olleh).getStoreType());
        assertEquals(StoreType.UPlusAppMarket, IAPFactory.create(StoreType.UPlus).getStoreType());
        assertEquals(StoreType.True, IAPFactory.create(StoreType.TDP).getStoreType());

        assertFalse(IAP.createIAP("nostore", false));
    }
}
