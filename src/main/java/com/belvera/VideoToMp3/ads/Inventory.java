/*
 * Keeps SKU details keyed by product id and purchases keyed by SKU, in two maps. A later entry
 * with the same key replaces the earlier one.
 */
package com.belvera.VideoToMp3.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> purchasesMap = new HashMap<String, Purchase>();

    Inventory(){}

    public Purchase getPurchase(String sku) {
        return purchasesMap.get(sku);
    }

    void addPurchase(Purchase p) {
        purchasesMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getProductId(), d);
    }

    /**
     * Walks every stored purchase and collects the SKUs whose item type equals the given type. The
     * order follows HashMap iteration, so it is not defined, and an empty list comes back when
     * nothing matches.
     */
    List<String> getProductIdsByType(String type) {
        List<String> result = new ArrayList<String>();
        for (Purchase purchase : purchasesMap.values()) {
            if (purchase.getItemType().equals(type))
                result.add(purchase.getSku());
        }
        return result;
    }
}
