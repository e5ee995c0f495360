/*
 * Decides whether a product passes the user's enabled list filters. The constructor copies each
 * enabled price, category, stores, product type, zero-balance and expiry entry into its own field.
 * matches then applies the filters that are present in a fixed order and returns false at the
 * first one the product fails. A field left null means that filter is skipped. The stores step
 * writes a recalculated stock total into the product, so matches changes its argument.
 */
package com.mellelor.cstobj;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.types.Enums;
import com.mellelor.types.TypeProduct;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsValidator;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class CstObjFilterValidator {

    private CstObjFilterDPrice price = null;
    private CstObjFilterDCategories categories = null;
    private CstObjFilterDStores stores = null;
    private CstObjFilterDProductType productType = null;
    private CstObjFilterDZeroBalance zeroBalance = null;
    private CstObjFilterDExp expiry = null;

    /**
     * Each element is cast to CstObjFilterParent, so any other type throws ClassCastException.
     * Disabled entries and kinds with no case here are skipped. A later enabled entry of the same
     * kind replaces an earlier one.
     */
    public CstObjFilterValidator(ArrayList listFilters) {

        for (Object object : listFilters) {

            if (((CstObjFilterParent) object).isEnabled()) {

                switch (((CstObjFilterParent) object).getFilter().getFilter()) {
                    case DIAP_PRICE:
                        price = new CstObjFilterDPrice((CstObjFilterDPrice) object);
                        break;
                    case CATEGORY:
                        categories = new CstObjFilterDCategories((CstObjFilterDCategories) object);
                        break;
                    case STORES:
                        stores = new CstObjFilterDStores((CstObjFilterDStores) object);
                        break;
                    case PRODUCT_TYPE:
                        productType = new CstObjFilterDProductType((CstObjFilterDProductType) object);
                        break;
                    case ZERO_BALANCE:
                        zeroBalance = new CstObjFilterDZeroBalance((CstObjFilterDZeroBalance) object);
                        break;
                    case EXP:
                        expiry = new CstObjFilterDExp((CstObjFilterDExp) object);
                        break;
                }
            }
        }
    }

    public boolean matches(CstObjProduct product) {

        if (price != null && !UtilsValidator.isInRange(price.getMinPrice(), product.getPrice(), price.getMaxPrice()))
            return false;

        if (categories != null) {

            boolean found = false;

            // A product with no categories passes only when the localized uncategorised entry is
            // in the map and set to true.
            String uncategorisedCategory = App.getContext().getString(R.string.cat_uncategorised);

            if (categories.getCategories().containsKey(uncategorisedCategory) && (Boolean) categories.getCategories().get(uncategorisedCategory) && !product.hasCategories()) {

                found = true;
            }

            // Otherwise, any one of the product's categories flagged true is enough; a category
            // that is missing from the map or set to false does not count.
            if (!found && product.hasCategories()) {

                for (String category : (Iterable<String>) product.getCategories()) {

                    if (categories.getCategories().containsKey(category) && (Boolean) categories.getCategories().get(category)) {

                        found = true;
                        break;
                    }
                }
            }

            if (!found)
                return false;
        }

        // Resets the total to zero, then adds the stock of each store flagged true that has an
        // entry in the product's stock map under the store id. For example, store A flagged true
        // with 4 and store B flagged false with 7 give 4. This step rejects nothing and runs
        // before the zero-balance check, which reads getStoreTotal.
        if (stores != null) {

            product.setStockTotal(0.0d);

            for (Object key : stores.getMap().keySet()) {

                CstObjParrent store = (CstObjStore) key;

                if ((Boolean) stores.getMap().get(store) && product.getStock().containsKey(store.getId())) {
                    product.setStockTotal(product.getStoreTotal() + (Double) product.getStock().get(store.getId()));
                }
            }

        }

        // Passes when any entry flagged true has the same product enum as the product.
        if (productType != null) {

            boolean found = false;

            Enums.Products pType = product.getProductType().getProduct();

            for (Map.Entry<TypeProduct, Boolean> entry : (Set<Map.Entry<TypeProduct, Boolean>>) productType.getProductTypes().entrySet()) {

                if (entry.getValue() && entry.getKey().getProduct() == pType) {

                    found = true;
                    break;
                }
            }

            if (!found)
                return false;
        }

        if (zeroBalance != null) {

            // While the zero-balance filter is on, SERVICE products are rejected whatever the
            // mode.
            if (product.getProductType().getProduct() == Enums.Products.SERVICE)
                return false;

            switch (zeroBalance.getBalance()) {

                case HIDE_ZERO:

                    if (product.getStoreTotal() <= 0d) {
                        return false;
                    }
                    break;

                case SHOW_ZERO:

                    if (product.getStoreTotal() > 0d) {
                        return false;
                    }
                    break;
                case SHOW_MIN:

                    // Passes only when the minimum is non-negative and the total does not exceed
                    // it. A minimum of 5 with a total of 3 passes, with a total of 6 fails, and a
                    // minimum of -1 always fails.
                    if (product.getMinQty() >= 0d && !(product.getStoreTotal() > product.getMinQty())) {

                        break;
                    }
                    return false;
            }
        }

        if (expiry != null) {

            // Every expiry period rejects products that have no expiration date.
            if (product.getExpirationDate() == null) {

                return false;
            } else {

                switch (expiry.getPeriod()) {

                    case TODAY:

                        // Compares the expiration date in seconds against the start of today and
                        // the start of the next day, with both bounds inclusive.
                        if (product.getExpirationDate() < UtilsConverter.millisToSeconds(UtilsConverter.startOfDayWithOffset(0))
                                || product.getExpirationDate() > UtilsConverter.millisToSeconds(UtilsConverter.startOfDayWithOffset(1)))
                            return false;

                        break;

                    // Same check, with a window that ends at the start of the day eight days
                    // ahead; MONTH uses thirty-one days.
                    case WEEK:
                        if (product.getExpirationDate() < UtilsConverter.millisToSeconds(UtilsConverter.startOfDayWithOffset(0))
                                || product.getExpirationDate() > UtilsConverter.millisToSeconds(UtilsConverter.startOfDayWithOffset(8)))
                            return false;

                        break;

                    case MONTH:

                        if (product.getExpirationDate() < UtilsConverter.millisToSeconds(UtilsConverter.startOfDayWithOffset(0))
                                || product.getExpirationDate() > UtilsConverter.millisToSeconds(UtilsConverter.startOfDayWithOffset(31)))
                            return false;

                        break;

                    case EXPIRED:

                        // Keeps dates at or before the start of today.
                        if (product.getExpirationDate() > UtilsConverter.millisToSeconds(UtilsConverter.startOfDayWithOffset(0)))
                            return false;

                        break;
                }
            }
        }

        return true;
    }
}
