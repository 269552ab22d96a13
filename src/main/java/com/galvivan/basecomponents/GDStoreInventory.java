package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GDStoreInventory extends GDBase {
    protected HashMap<String, GDStoreProduct> inventory = new HashMap<>();

    public GDStoreInventory(GDSessionContext s) {
        super(s);
    }

    /**
     * Replaces the whole inventory. A later product with the same ID overwrites an earlier one.
     * productList must not be null.
     */
    public void set(List<GDStoreProduct> productList) throws GDException {
        inventory = new HashMap<>();
        for (GDStoreProduct sp : productList) {
            inventory.put(sp.getProductId(), sp);
        }
    }

    /**
     * Get the store specific object of a product
     * @param productId Id of product
     * @return Store specific object of the product or null if such product does not exist
     */
    public GDStoreProduct getStoreProduct(String productId) {
        return inventory.get(productId);
    }

    /**
     * Get list of available products
     * @return List of available products
     * @throws GDException if there is an error
     */
    public List<GDStoreProduct> getProducts() throws GDException {
        // Returns a new list, so changes to it leave the inventory untouched. HashMap gives no
        // fixed order.
        return new ArrayList<>(inventory.values());
    }
    /**
     * Looking for particular purchase by a given productId
     *
     * @param productId Id of the product
     * @return Purchase object of the given productId; this base implementation always returns null
     */
    public GDPurchase getPurchase(String productId) {
        // FIXME: find a solution to this - who manages the purchases?
        return null;
    }
}
