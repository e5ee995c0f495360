/*
 * Supplies ready-made Comparator instances for sorting the app's domain lists: products, stores,
 * staff, accounts, clients, suppliers, documents, orders, registers, shifts and several report row
 * types. It also provides helpers that rebuild a Map in the order of its values. Each comparator
 * is a stateless anonymous class held in a public static final raw Comparator field, so one shared
 * instance serves every sort call. Most fields come in ascending and descending pairs, and the
 * descending form usually multiplies each comparison result by -1. Name comparisons trim and
 * lower-case both sides, then walk them character by character. Many product and report
 * comparators first move GROUP-type entries ahead of ordinary items before they compare the chosen
 * field.
 */
package com.mellelor.lib;

import com.mellelor.cstobj.CstObjAccount;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.cstobj.CstObjOrder;
import com.mellelor.cstobj.CstObjParrent;
import com.mellelor.cstobj.CstObjProduct;
import com.mellelor.cstobj.CstObjRegister;
import com.mellelor.cstobj.CstObjReportCntr;
import com.mellelor.cstobj.CstObjReportDay;
import com.mellelor.cstobj.CstObjReportDetail;
import com.mellelor.cstobj.CstObjReportMonth;
import com.mellelor.cstobj.CstObjReportMovement;
import com.mellelor.cstobj.CstObjReportShiftProduct;
import com.mellelor.cstobj.CstObjReportStaff;
import com.mellelor.cstobj.CstObjReportWeek;
import com.mellelor.cstobj.CstObjShift;
import com.mellelor.cstobj.CstObjStaff;
import com.mellelor.cstobj.CstObjStore;
import com.mellelor.cstobj.CstObjSupplier;
import com.mellelor.types.Enums;
import com.mellelor.utils.UtilsConverter;

import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members, and reaches them through the class name; being abstract, it cannot be
 * instantiated directly.
 */
public abstract class LibSort {
    /*
     * STRINGS
     */
    public static final Comparator stringAscending = new Comparator<String>() {
        // Orders two strings case-insensitively after trimming, with null placed before any
        // string. The loop yields exactly what String.compareTo would return on the trimmed,
        // lower-cased text: the difference of the first mismatching chars, or else the difference
        // of lengths. Example: " Apple" and "apricot" become "apple" and "apricot"; at index 2,
        // 'p' (112) minus 'r' (114) gives -2, so Apple comes first. Subtracting two chars cannot
        // overflow, because both lie in 0..65535.
        @Override
        public int compare(String arg1, String arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            // Lower-casing uses the device's default locale, so the same pair can order
            // differently under another locale. Trimming makes " tea" and "tea" compare as 0, and
            // a stable sort then keeps them in input order.
            String s1 = arg1.trim().toLowerCase(Locale.getDefault());
            String s2 = arg2.trim().toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2);
            }
            // Reached only when one string is a prefix of the other: "tea" against "tea set" gives
            // 3 - 7 = -4, so the shorter string sorts first.
            return (len1 - len2);
        }
    };

    public static final Comparator stringDescending = new Comparator<String>() {
        // Reverses stringAscending: null now sorts after every string, and every character or
        // length difference is negated. "apple" against "apricot" gives (112 - 114) * -1 = 2, so
        // apricot comes first. The negation is exact, because these differences never reach
        // Integer.MIN_VALUE, whose negation would overflow.
        @Override
        public int compare(String arg1, String arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = arg1.trim().toLowerCase(Locale.getDefault());
            String s2 = arg2.trim().toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2) * (-1);
            }
            // When one string is a prefix of the other, the longer one now sorts first: "tea"
            // against "tea set" gives (3 - 7) * -1 = 4.
            return (len1 - len2) * (-1);
        }
    };

    public static final Comparator productNameAscending = new Comparator<CstObjProduct>() {
        // Sorts products into three tiers: a null product first, then every GROUP-type product,
        // then all the others, each tier ordered by name. Every non-null product must return a
        // non-null product type, because getProductType().getType() is read before any name.
        @Override
        public int compare(CstObjProduct arg1, CstObjProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            // Two groups are compared with String.compareTo on lower-cased names, without
            // trimOrEmpty. Leading spaces therefore count here, and a null group name throws
            // NullPointerException.
            if ((arg1.getProductType().getType() == Enums.Products.GROUP) && (arg2.getProductType().getType() == Enums.Products.GROUP))
                return arg1.getName().toLowerCase(Locale.getDefault()).compareTo(arg2.getName().toLowerCase(Locale.getDefault()));
            // A group against a non-group is decided here without reading either name: the group
            // returns -1 from either side, so it always sorts ahead.
            if (arg1.getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProductType().getType() == Enums.Products.GROUP)
                return 1;
            // Ordinary products use the same character loop as stringAscending. "Milk 1L" against
            // "milk 2l" differ first at index 5, where '1' (49) minus '2' (50) gives -1, so the 1L
            // item comes first.
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2);
            }
            return (len1 - len2);
        }
    };

    public static final Comparator productNameDescending = new Comparator<CstObjProduct>() {
        // Null products go last and names are reversed. The group tier is not flipped, though: a
        // lone group still returns -1 and so stays ahead of ordinary products in this direction
        // too.
        @Override
        public int compare(CstObjProduct arg1, CstObjProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            // Between two groups the String.compareTo result is negated, so groups run from Z to
            // A. "Drinks" against "Bakery" gives ('d' 100 - 'b' 98) * -1 = -2, which places Drinks
            // first.
            if ((arg1.getProductType().getType() == Enums.Products.GROUP) && (arg2.getProductType().getType() == Enums.Products.GROUP))
                return arg1.getName().toLowerCase(Locale.getDefault()).compareTo(arg2.getName().toLowerCase(Locale.getDefault())) * (-1);
            if (arg1.getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProductType().getType() == Enums.Products.GROUP)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2) * (-1);
            }
            return (len1 - len2) * (-1);
        }
    };

    public static final Comparator productSortKeyDescending = new Comparator<CstObjProduct>() {
        // Orders ordinary products by getPrice(), highest first, after pulling groups to the
        // front. Only the price comparison is negated, so two groups are still ordered by
        // ascending lower-cased name. No null checks precede the getters, so a null product,
        // product type or group name throws NullPointerException. getPrice() must return a
        // non-null value whose compareTo accepts the other product's price.
        @Override
        public int compare(CstObjProduct arg1, CstObjProduct arg2) {
            if ((arg1.getProductType().getType() == Enums.Products.GROUP) && (arg2.getProductType().getType() == Enums.Products.GROUP))
                return arg1.getName().toLowerCase(Locale.getDefault()).compareTo(arg2.getName().toLowerCase(Locale.getDefault()));
            if (arg1.getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return arg1.getPrice().compareTo(arg2.getPrice()) * (-1);
        }
    };

    public static final Comparator productSortKeyAscending = new Comparator<CstObjProduct>() {
        // Uses the same grouping as productSortKeyDescending, with ordinary products ordered by
        // ascending getPrice(). A group never has its price read, because the three group checks
        // return before the last line; its position depends only on its name relative to other
        // groups.
        @Override
        public int compare(CstObjProduct arg1, CstObjProduct arg2) {
            if ((arg1.getProductType().getType() == Enums.Products.GROUP) && (arg2.getProductType().getType() == Enums.Products.GROUP))
                return arg1.getName().toLowerCase(Locale.getDefault()).compareTo(arg2.getName().toLowerCase(Locale.getDefault()));
            if (arg1.getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return arg1.getPrice().compareTo(arg2.getPrice());
        }
    };

    public static final Comparator productOrderDescending = new Comparator<CstObjProduct>() {
        // Orders ordinary products by getPurchase(), largest first. Groups stay first and are
        // sorted among themselves by ascending lower-cased name. As with the price comparators, a
        // null product, product type or group name throws NullPointerException.
        @Override
        public int compare(CstObjProduct arg1, CstObjProduct arg2) {
            if ((arg1.getProductType().getType() == Enums.Products.GROUP) && (arg2.getProductType().getType() == Enums.Products.GROUP))
                return arg1.getName().toLowerCase(Locale.getDefault()).compareTo(arg2.getName().toLowerCase(Locale.getDefault()));
            if (arg1.getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return arg1.getPurchase().compareTo(arg2.getPurchase()) * (-1);
        }
    };

    public static final Comparator productOrderAscending = new Comparator<CstObjProduct>() {
        // Mirror of productOrderDescending, with getPurchase() ascending for ordinary products. A
        // group's purchase value never affects its position, since groups are compared only by
        // name.
        @Override
        public int compare(CstObjProduct arg1, CstObjProduct arg2) {
            if ((arg1.getProductType().getType() == Enums.Products.GROUP) && (arg2.getProductType().getType() == Enums.Products.GROUP))
                return arg1.getName().toLowerCase(Locale.getDefault()).compareTo(arg2.getName().toLowerCase(Locale.getDefault()));
            if (arg1.getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return arg1.getPurchase().compareTo(arg2.getPurchase());
        }
    };

    public static final Comparator productCodeDescending = new Comparator<CstObjProduct>() {
        // Orders ordinary products by getStoreTotal(), largest first, through that value's own
        // compareTo negated. Groups come first, sorted by ascending name. getStoreTotal() must be
        // non-null for every ordinary product that is compared.
        @Override
        public int compare(CstObjProduct arg1, CstObjProduct arg2) {
            if ((arg1.getProductType().getType() == Enums.Products.GROUP) && (arg2.getProductType().getType() == Enums.Products.GROUP))
                return arg1.getName().toLowerCase(Locale.getDefault()).compareTo(arg2.getName().toLowerCase(Locale.getDefault()));
            if (arg1.getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return arg1.getStoreTotal().compareTo(arg2.getStoreTotal()) * (-1);
        }
    };

    public static final Comparator productCodeAscending = new Comparator<CstObjProduct>() {
        // Same tiers as productCodeDescending, with getStoreTotal() ascending. If the key is
        // changed, it has to change in both members of the pair for the two directions to stay
        // mirror images.
        @Override
        public int compare(CstObjProduct arg1, CstObjProduct arg2) {
            if ((arg1.getProductType().getType() == Enums.Products.GROUP) && (arg2.getProductType().getType() == Enums.Products.GROUP))
                return arg1.getName().toLowerCase(Locale.getDefault()).compareTo(arg2.getName().toLowerCase(Locale.getDefault()));
            if (arg1.getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return arg1.getStoreTotal().compareTo(arg2.getStoreTotal());
        }
    };

    public static final Comparator storeNameAscending = new Comparator<CstObjStore>() {
        // Nulls first, then stores by trimmed, lower-cased name through the character loop. Names
        // that differ only in case or surrounding spaces compare as 0: "North" and "north " both
        // become "north".
        @Override
        public int compare(CstObjStore arg1, CstObjStore arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2);
            }
            return len1 - len2;
        }
    };

    public static final Comparator storeNameDescending = new Comparator<CstObjStore>() {
        // Reverse of storeNameAscending, with null stores last. "Central" against "East" gives
        // ('c' 99 - 'e' 101) * -1 = 2, so East comes first.
        @Override
        public int compare(CstObjStore arg1, CstObjStore arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2) * (-1);
            }
            return (len1 - len2) * (-1);
        }
    };

    public static final Comparator reportCntrNameAscending = new Comparator<CstObjReportCntr>() {
        // Re-evaluates Math.min(s1.length(), s2.length()) on each pass instead of caching it, but
        // returns the same values as the cached loop in stringAscending. Example: "Cash" against
        // "card" differ at index 2, where 's' (115) minus 'r' (114) gives 1, so card sorts first.
        // Null rows come first.
        @Override
        public int compare(CstObjReportCntr arg1, CstObjReportCntr arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator reportCntrNameDescending = new Comparator<CstObjReportCntr>() {
        // Reverse of reportCntrNameAscending, with null rows last and each difference negated.
        // "Cash" against "card" now gives -1, so Cash comes first.
        @Override
        public int compare(CstObjReportCntr arg1, CstObjReportCntr arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    public static final Comparator reportCntrValueDescending = new Comparator<CstObjReportCntr>() {
        // Orders by getTotal(), largest first, using Double.compareTo rather than ==, so NaN
        // counts as above every number and -0.0 as below 0.0. There are no null checks, so a null
        // row throws. Example: totals 250.0 and 90.5 give 1, negated to -1, so 250.0 comes first.
        @Override
        public int compare(CstObjReportCntr arg1, CstObjReportCntr arg2) {
            return Double.valueOf(arg1.getTotal()).compareTo(arg2.getTotal()) * (-1);
        }
    };

    public static final Comparator reportCntrValueAscending = new Comparator<CstObjReportCntr>() {
        // Ascending totals: 90.5 comes before 250.0. Because Double.compareTo ranks NaN highest, a
        // NaN total ends up last here and first in reportCntrValueDescending.
        @Override
        public int compare(CstObjReportCntr arg1, CstObjReportCntr arg2) {
            return Double.valueOf(arg1.getTotal()).compareTo(arg2.getTotal());
        }
    };

    public static final Comparator reportStaffNameAscending = new Comparator<CstObjReportStaff>() {
        // Keys on getStaffName() after trimOrEmpty and lower-casing, with null rows first. "anna"
        // against "Anton" differ at index 2, where 'n' (110) minus 't' (116) gives -6, so anna
        // comes first.
        @Override
        public int compare(CstObjReportStaff arg1, CstObjReportStaff arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getStaffName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getStaffName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator reportStaffNameDescending = new Comparator<CstObjReportStaff>() {
        // Reverse of reportStaffNameAscending, with null rows last and each character or length
        // difference negated.
        @Override
        public int compare(CstObjReportStaff arg1, CstObjReportStaff arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getStaffName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getStaffName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    public static final Comparator reportStaffValueDescending = new Comparator<CstObjReportStaff>() {
        // Ranks rows by getDiscountPercent(), highest first. Example: 12.5 against 7.0 gives 1,
        // negated to -1, so 12.5 leads. Rows are not null-checked.
        @Override
        public int compare(CstObjReportStaff arg1, CstObjReportStaff arg2) {
            return Double.valueOf(arg1.getDiscountPercent()).compareTo(arg2.getDiscountPercent()) * (-1);
        }
    };

    public static final Comparator reportStaffValueAscending = new Comparator<CstObjReportStaff>() {
        // Ascending getDiscountPercent(), with the same Double.compareTo rules for NaN and -0.0 as
        // the other double keys in this class.
        @Override
        public int compare(CstObjReportStaff arg1, CstObjReportStaff arg2) {
            return Double.valueOf(arg1.getDiscountPercent()).compareTo(arg2.getDiscountPercent());
        }
    };

    public static final Comparator reportDetailProductNameAscending = new Comparator<CstObjReportDetail>() {
        // Orders detail rows by getParentName(), with null rows first and rows whose product is
        // GROUP-type ahead of the rest. Every non-null row must have a non-null product with a
        // non-null product type, because these are dereferenced before any name is read.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            // The group branch skips trimOrEmpty, so it needs non-null parent names and counts
            // spaces. " snacks" against "snacks" gives ' ' (32) minus 's' (115) = -83 here, while
            // the trimmed path below would return 0.
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return arg1.getParentName().toLowerCase(Locale.getDefault()).compareTo(arg2.getParentName().toLowerCase(Locale.getDefault()));
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getParentName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getParentName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator reportDetailProductNameDescending = new Comparator<CstObjReportDetail>() {
        // Null rows move last and parent names are reversed, but group rows still come first.
        // Among groups, the negated compareTo orders parent names from Z to A.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return arg1.getParentName().toLowerCase(Locale.getDefault()).compareTo(arg2.getParentName().toLowerCase(Locale.getDefault())) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getParentName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getParentName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    public static final Comparator reportDetailNameAscending = new Comparator<CstObjReportDetail>() {
        // Keys on getCategory() only, with no group tier and no call to getProduct(), so rows
        // without a product sort normally here. Example: "Dairy" against "bakery" gives 'd' (100)
        // minus 'b' (98) = 2, so bakery comes first despite the capital letter.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getCategory()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getCategory()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator reportDetailNameDescending = new Comparator<CstObjReportDetail>() {
        // Reverse of reportDetailNameAscending, with null rows last and category differences
        // negated.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getCategory()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getCategory()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    public static final Comparator reportDetailEValueDescending = new Comparator<CstObjReportDetail>() {
        // Ranks rows by getCost(), highest first. Null rows go after all others, and group rows
        // before non-groups. Within a tier, costs are compared with Double.compareTo and negated.
        // This pair never checks getProduct() for null, so every non-null row needs a product and
        // a product type.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            // The group-against-group line and the final line compute the same comparison; the
            // tiers only decide which pairs reach them. Example: group costs 40.0 and 15.0 give
            // -1, so 40.0 comes first, and a non-group costing 100.0 still follows both groups.
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getCost()).compareTo(arg2.getCost()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getCost()).compareTo(arg2.getCost()) * (-1);
        }
    };

    public static final Comparator reportDetailEValueAscending = new Comparator<CstObjReportDetail>() {
        // Costs run lowest first, but null rows still go last: arg1 == null returns 1 here as
        // well, unlike the name comparators, where ascending puts nulls first. Group rows stay
        // ahead of ordinary ones.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getCost()).compareTo(arg2.getCost());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getCost()).compareTo(arg2.getCost());
        }
    };

    public static final Comparator reportDetailFValueDescending = new Comparator<CstObjReportDetail>() {
        // Ranks rows by getCount(), highest first, in four tiers: rows with a GROUP product, then
        // rows with an ordinary product, then rows whose product is null, then null rows. Example:
        // counts 3.0 and 8.0 give -1, negated to 1, so the 8.0 row comes first within its tier.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            // This product check has to run before the product-type tests. Rows without a product
            // are compared only among themselves by count, so getProductType() is never called on
            // a null product.
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount()) * (-1);
        }
    };

    public static final Comparator reportDetailFValueAscending = new Comparator<CstObjReportDetail>() {
        // Keeps the same four tiers in the same order; only the count comparison inside each tier
        // is ascending. Example: two product-less rows with counts 8.0 and 3.0 give 1, so the 3.0
        // row comes first, and both still follow every row that has a product.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount());
        }
    };

    public static final Comparator reportDetailPCountDescending = new Comparator<CstObjReportDetail>() {
        // Ranks rows by getSales(), highest first, using Integer.compareTo, which returns only -1,
        // 0 or 1 and so cannot overflow the way subtracting large counts of opposite sign could.
        // The tiers match reportDetailFValueDescending. Example: 120 against 45 gives 1, negated
        // to -1, so 120 leads.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Integer.valueOf(arg1.getSales()).compareTo(arg2.getSales()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Integer.valueOf(arg1.getSales()).compareTo(arg2.getSales()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Integer.valueOf(arg1.getSales()).compareTo(arg2.getSales()) * (-1);
        }
    };

    public static final Comparator reportDetailPCountAscending = new Comparator<CstObjReportDetail>() {
        // Sales ascending inside the same four tiers: group rows, ordinary rows, product-less
        // rows, then null rows.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Integer.valueOf(arg1.getSales()).compareTo(arg2.getSales());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Integer.valueOf(arg1.getSales()).compareTo(arg2.getSales());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Integer.valueOf(arg1.getSales()).compareTo(arg2.getSales());
        }
    };

    public static final Comparator reportDetailOValueDescending = new Comparator<CstObjReportDetail>() {
        // Ranks rows by getRevenue(), largest first, within the four product tiers. Example:
        // 1500.0 against 980.0 gives 1, negated to -1, so 1500.0 comes first.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue()) * (-1);
        }
    };

    public static final Comparator reportDetailOValueAscending = new Comparator<CstObjReportDetail>() {
        // Revenue ascending inside the same tiers. Null rows and product-less rows still sort
        // after rows that have products.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue());
        }
    };

    public static final Comparator reportDetailMValueDescending = new Comparator<CstObjReportDetail>() {
        // Ranks rows by getProfit(), largest first. Negative values order normally: 5.0 against
        // -20.0 gives 1, negated to -1, so the loss of -20.0 follows the 5.0 row within its tier.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit()) * (-1);
        }
    };

    public static final Comparator reportDetailMValueAscending = new Comparator<CstObjReportDetail>() {
        // Profit ascending inside the four product tiers, so within a tier the largest loss comes
        // first.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit());
        }
    };

    public static final Comparator reportDetailNValueDescending = new Comparator<CstObjReportDetail>() {
        // Ranks rows by getRent(), largest first, with the same null and group tiers as the other
        // detail value comparators.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getRent()).compareTo(arg2.getRent()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getRent()).compareTo(arg2.getRent()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getRent()).compareTo(arg2.getRent()) * (-1);
        }
    };

    public static final Comparator reportDetailNValueAscending = new Comparator<CstObjReportDetail>() {
        // Rent ascending within the product tiers. A NaN rent sorts last within its tier, because
        // Double.compareTo ranks NaN above every number.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getRent()).compareTo(arg2.getRent());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getRent()).compareTo(arg2.getRent());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getRent()).compareTo(arg2.getRent());
        }
    };

    public static final Comparator reportDetailGValueDescending = new Comparator<CstObjReportDetail>() {
        // Ranks rows by getMargin(), largest first. Example: margins 0.35 and 0.2 give 1, negated
        // to -1, so 0.35 comes first within its tier.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getMargin()).compareTo(arg2.getMargin()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getMargin()).compareTo(arg2.getMargin()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getMargin()).compareTo(arg2.getMargin()) * (-1);
        }
    };

    public static final Comparator reportDetailGValueAscending = new Comparator<CstObjReportDetail>() {
        // Margin ascending inside the product tiers, with null and product-less rows still last.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getMargin()).compareTo(arg2.getMargin());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getMargin()).compareTo(arg2.getMargin());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getMargin()).compareTo(arg2.getMargin());
        }
    };

    public static final Comparator reportDetailCValueDescending = new Comparator<CstObjReportDetail>() {
        // Ranks rows by getAverageRevenue(), largest first, through Double.compareTo negated,
        // inside the four product tiers.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getAverageRevenue()).compareTo(arg2.getAverageRevenue()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getAverageRevenue()).compareTo(arg2.getAverageRevenue()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getAverageRevenue()).compareTo(arg2.getAverageRevenue()) * (-1);
        }
    };

    public static final Comparator reportDetailCValueAscending = new Comparator<CstObjReportDetail>() {
        // Average revenue ascending inside the same tiers. -0.0 sorts before 0.0, because
        // Double.compareTo distinguishes the two.
        @Override
        public int compare(CstObjReportDetail arg1, CstObjReportDetail arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getAverageRevenue()).compareTo(arg2.getAverageRevenue());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getAverageRevenue()).compareTo(arg2.getAverageRevenue());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getAverageRevenue()).compareTo(arg2.getAverageRevenue());
        }
    };

    public static final Comparator reportShiftProductNameAscending = new Comparator<CstObjReportShiftProduct>() {
        // Orders shift product rows by getProductName(), with null rows first and GROUP-type rows
        // ahead. There is no getProduct() null check here, unlike the value comparators for this
        // row type below, so every non-null row needs a product with a product type. Two groups
        // are compared untrimmed with String.compareTo, which needs non-null names.
        @Override
        public int compare(CstObjReportShiftProduct arg1, CstObjReportShiftProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return arg1.getProductName().toLowerCase(Locale.getDefault()).compareTo(arg2.getProductName().toLowerCase(Locale.getDefault()));
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getProductName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getProductName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator reportShiftProductNameDescending = new Comparator<CstObjReportShiftProduct>() {
        // Reverse of reportShiftProductNameAscending, with null rows last and names from Z to A.
        // Group rows are still placed first, and the group-against-group result is negated.
        @Override
        public int compare(CstObjReportShiftProduct arg1, CstObjReportShiftProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return arg1.getProductName().toLowerCase(Locale.getDefault()).compareTo(arg2.getProductName().toLowerCase(Locale.getDefault())) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getProductName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getProductName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    public static final Comparator reportShiftProductBValueDescending = new Comparator<CstObjReportShiftProduct>() {
        // Ranks shift product rows by getCount(), highest first. The tiers are rows with a GROUP
        // product, rows with an ordinary product, rows with a null product, then null rows.
        @Override
        public int compare(CstObjReportShiftProduct arg1, CstObjReportShiftProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount()) * (-1);
        }
    };

    public static final Comparator reportShiftProductBValueAscending = new Comparator<CstObjReportShiftProduct>() {
        // Count ascending within the same four tiers. Example: counts 2.0 and 6.0 give -1, so 2.0
        // comes first.
        @Override
        public int compare(CstObjReportShiftProduct arg1, CstObjReportShiftProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getCount()).compareTo(arg2.getCount());
        }
    };

    public static final Comparator reportShiftProductGValueDescending = new Comparator<CstObjReportShiftProduct>() {
        // Ranks shift product rows by getRevenue(), largest first, using the same four-tier layout
        // as the count comparators.
        @Override
        public int compare(CstObjReportShiftProduct arg1, CstObjReportShiftProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue()) * (-1);
        }
    };

    public static final Comparator reportShiftProductGValueAscending = new Comparator<CstObjReportShiftProduct>() {
        // Revenue ascending within the tiers; rows without a product are only compared against
        // each other.
        @Override
        public int compare(CstObjReportShiftProduct arg1, CstObjReportShiftProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getRevenue()).compareTo(arg2.getRevenue());
        }
    };

    public static final Comparator reportShiftProductFValueDescending = new Comparator<CstObjReportShiftProduct>() {
        // Ranks shift product rows by getProfit(), largest first, inside the four tiers.
        @Override
        public int compare(CstObjReportShiftProduct arg1, CstObjReportShiftProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit()) * (-1);
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit()) * (-1);
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit()) * (-1);
        }
    };

    public static final Comparator reportShiftProductFValueAscending = new Comparator<CstObjReportShiftProduct>() {
        // Profit ascending within the tiers, so within a tier the most negative profit comes
        // first.
        @Override
        public int compare(CstObjReportShiftProduct arg1, CstObjReportShiftProduct arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            if ((arg1.getProduct() == null) && (arg2.getProduct() == null))
                return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit());
            if (arg1.getProduct() == null)
                return 1;
            if (arg2.getProduct() == null)
                return -1;
            if ((arg1.getProduct().getProductType().getType() == Enums.Products.GROUP) && (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP))
                return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit());
            if (arg1.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return -1;
            if (arg2.getProduct().getProductType().getType() == Enums.Products.GROUP)
                return 1;
            return Double.valueOf(arg1.getProfit()).compareTo(arg2.getProfit());
        }
    };

    public static final Comparator reportMovementNameAscending = new Comparator<CstObjReportMovement>() {
        // Orders movement rows by trimmed, lower-cased getProductName(), with null rows first.
        // There is no group tier and no getProduct() call, so a row's product is never read.
        @Override
        public int compare(CstObjReportMovement arg1, CstObjReportMovement arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getProductName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getProductName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator reportMovementNameDescending = new Comparator<CstObjReportMovement>() {
        // Reverse of reportMovementNameAscending, with null rows last and each difference negated.
        @Override
        public int compare(CstObjReportMovement arg1, CstObjReportMovement arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getProductName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getProductName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    public static final Comparator reportDayDateAscending = new Comparator<CstObjReportDay>() {
        // Orders day rows by getTimeMillis(), oldest first. Long.compareTo is used because
        // subtracting two longs and narrowing the result to int could flip its sign. Null rows are
        // not handled.
        @Override
        public int compare(CstObjReportDay arg1, CstObjReportDay arg2) {
            return Long.valueOf(arg1.getTimeMillis()).compareTo(arg2.getTimeMillis());
        }
    };

    public static final Comparator reportDayDateDescending = new Comparator<CstObjReportDay>() {
        // Newest day first: the Long comparison is negated, and since it is only -1, 0 or 1, the
        // negation is exact.
        @Override
        public int compare(CstObjReportDay arg1, CstObjReportDay arg2) {
            return Long.valueOf(arg1.getTimeMillis()).compareTo(arg2.getTimeMillis()) * (-1);
        }
    };

    public static final Comparator reportWeekDateAscending = new Comparator<CstObjReportWeek>() {
        // Orders week rows by getTimestamp(), oldest first, through Long.compareTo.
        @Override
        public int compare(CstObjReportWeek arg1, CstObjReportWeek arg2) {
            return Long.valueOf(arg1.getTimestamp()).compareTo(arg2.getTimestamp());
        }
    };

    public static final Comparator reportWeekDateDescending = new Comparator<CstObjReportWeek>() {
        // Week rows newest first.
        @Override
        public int compare(CstObjReportWeek arg1, CstObjReportWeek arg2) {
            return Long.valueOf(arg1.getTimestamp()).compareTo(arg2.getTimestamp()) * (-1);
        }
    };

    public static final Comparator reportMonthDateAscending = new Comparator<CstObjReportMonth>() {
        // Orders month rows by getTimeMillis(), oldest first.
        @Override
        public int compare(CstObjReportMonth arg1, CstObjReportMonth arg2) {
            return Long.valueOf(arg1.getTimeMillis()).compareTo(arg2.getTimeMillis());
        }
    };

    public static final Comparator reportMonthDateDescending = new Comparator<CstObjReportMonth>() {
        // Month rows newest first.
        @Override
        public int compare(CstObjReportMonth arg1, CstObjReportMonth arg2) {
            return Long.valueOf(arg1.getTimeMillis()).compareTo(arg2.getTimeMillis()) * (-1);
        }
    };

    public static final Comparator staffNameAscending = new Comparator<CstObjStaff>() {
        // Orders staff by trimmed, lower-cased getName(), with null staff first. Names equal apart
        // from case or spaces compare as 0, so a stable sort keeps their input order.
        @Override
        public int compare(CstObjStaff arg1, CstObjStaff arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator staffNameDescending = new Comparator<CstObjStaff>() {
        // Reverse of staffNameAscending, with null staff last.
        @Override
        public int compare(CstObjStaff arg1, CstObjStaff arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    public static final Comparator staffNumberDescending = new Comparator<CstObjStaff>() {
        // Compares staff by the boxed getStopped() value, largest first, and puts staff whose
        // value is null after all the others. Example: 1700 against 1500 gives 1, negated to -1,
        // so 1700 leads. The staff objects themselves must be non-null.
        @Override
        public int compare(CstObjStaff arg1, CstObjStaff arg2) {
            Long l1 = arg1.getStopped();
            Long l2 = arg2.getStopped();
            if ((l1 == null) && (l2 == null))
                return 0;
            if (l1 == null)
                return 1;
            if (l2 == null)
                return -1;
            return l1.compareTo(l2) * (-1);
        }
    };

    public static final Comparator staffNumberAscending = new Comparator<CstObjStaff>() {
        // Null getStopped() values come first here, then the rest in ascending order, so this is
        // an exact mirror of staffNumberDescending.
        @Override
        public int compare(CstObjStaff arg1, CstObjStaff arg2) {
            Long l1 = arg1.getStopped();
            Long l2 = arg2.getStopped();
            if ((l1 == null) && (l2 == null))
                return 0;
            if (l1 == null)
                return -1;
            if (l2 == null)
                return 1;
            return l1.compareTo(l2);
        }
    };

    public static final Comparator accountNameAscending = new Comparator<CstObjAccount>() {
        // Orders accounts by trimmed, lower-cased getName(), with null accounts first.
        @Override
        public int compare(CstObjAccount arg1, CstObjAccount arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator accountNameDescending = new Comparator<CstObjAccount>() {
        // Reverse of accountNameAscending, with null accounts last.
        @Override
        public int compare(CstObjAccount arg1, CstObjAccount arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    public static final Comparator parentNameAscending = new Comparator<CstObjParrent>() {
        // Orders CstObjParrent items by trimmed, lower-cased getName(), with null items first.
        @Override
        public int compare(CstObjParrent arg1, CstObjParrent arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator parentNameDescending = new Comparator<CstObjParrent>() {
        // Reverse of parentNameAscending, with null items last.
        @Override
        public int compare(CstObjParrent arg1, CstObjParrent arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    /*
     * Long
     */
    public static final Comparator longAscending = new Comparator<Long>() {
        // Natural Long order. Neither side is null-checked, so a null element throws
        // NullPointerException. Because the field is a raw Comparator, passing a list of Integers
        // compiles but throws ClassCastException when the generated bridge method casts to Long.
        @Override
        public int compare(Long arg1, Long arg2) {
            return arg1.compareTo(arg2);
        }
    };

    public static final Comparator longDescending = new Comparator<Long>() {
        // Long descending; negating Long.compareTo, which returns only -1, 0 or 1, cannot
        // overflow.
        @Override
        public int compare(Long arg1, Long arg2) {
            return arg1.compareTo(arg2) * (-1);
        }
    };

    /*
     * Integer
     */
    public static final Comparator integerAscending = new Comparator<Integer>() {
        // Natural Integer order, with the same null and raw-type rules as longAscending.
        @Override
        public int compare(Integer arg1, Integer arg2) {
            return arg1.compareTo(arg2);
        }
    };

    public static final Comparator integerDescending = new Comparator<Integer>() {
        // Integer descending by negating compareTo.
        @Override
        public int compare(Integer arg1, Integer arg2) {
            return arg1.compareTo(arg2) * (-1);
        }
    };

    public static final Comparator docSequenceAscending = new Comparator<CstObjDoc>() {
        // Orders documents by getDate(), read as a long, earliest first.
        @Override
        public int compare(CstObjDoc arg1, CstObjDoc arg2) {
            return Long.valueOf(arg1.getDate()).compareTo(arg2.getDate());
        }
    };

    public static final Comparator docSequenceDescending = new Comparator<CstObjDoc>() {
        // Documents latest first.
        @Override
        public int compare(CstObjDoc arg1, CstObjDoc arg2) {
            return Long.valueOf(arg1.getDate()).compareTo(arg2.getDate()) * (-1);
        }
    };

    public static final Comparator orderSequenceAscending = new Comparator<CstObjOrder>() {
        // Orders orders by getDate(), earliest first.
        @Override
        public int compare(CstObjOrder arg1, CstObjOrder arg2) {
            return Long.valueOf(arg1.getDate()).compareTo(arg2.getDate());
        }
    };

    public static final Comparator orderSequenceDescending = new Comparator<CstObjOrder>() {
        // Orders latest first.
        @Override
        public int compare(CstObjOrder arg1, CstObjOrder arg2) {
            return Long.valueOf(arg1.getDate()).compareTo(arg2.getDate()) * (-1);
        }
    };

    public static final Comparator orderMapAscending = new Comparator<Map<String, CstObjOrder>>() {
        // Each element is a map holding its order under the key "ARG.data", and elements are
        // ordered by that order's date, earliest first. A map without the key yields null there,
        // and getDate() then throws NullPointerException.
        @Override
        public int compare(Map<String, CstObjOrder> arg1, Map<String, CstObjOrder> arg2) {
            CstObjOrder orderObject1 = arg1.get("ARG.data");
            CstObjOrder orderObject2 = arg2.get("ARG.data");
            return Long.valueOf(orderObject1.getDate()).compareTo(orderObject2.getDate());
        }
    };

    public static final Comparator orderMapDescending = new Comparator<Map<String, CstObjOrder>>() {
        // Same lookup as orderMapAscending, with dates latest first.
        @Override
        public int compare(Map<String, CstObjOrder> arg1, Map<String, CstObjOrder> arg2) {
            CstObjOrder orderObject1 = arg1.get("ARG.data");
            CstObjOrder orderObject2 = arg2.get("ARG.data");
            return Long.valueOf(orderObject1.getDate()).compareTo(orderObject2.getDate()) * (-1);
        }
    };

    public static final Comparator entryNameAscending = new Comparator<AbstractMap.SimpleEntry<String, Integer>>() {
        // Sorts entries by trimmed, lower-cased key and ignores the Integer value, so entries with
        // equal keys compare as 0. Null entries come first. The bridge method casts to
        // SimpleEntry, so any other Map.Entry implementation throws ClassCastException.
        @Override
        public int compare(SimpleEntry<String, Integer> arg1, SimpleEntry<String, Integer> arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getKey()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getKey()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i));
            }
            return (s1.length() - s2.length());
        }
    };

    public static final Comparator entryNameDescending = new Comparator<AbstractMap.SimpleEntry<String, Integer>>() {
        // Reverse of entryNameAscending, with null entries last.
        @Override
        public int compare(SimpleEntry<String, Integer> arg1, SimpleEntry<String, Integer> arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getKey()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getKey()).toLowerCase(Locale.getDefault());
            for (int i = 0; i < Math.min(s1.length(), s2.length()); i++) {
                if (s1.charAt(i) != s2.charAt(i)) return (s1.charAt(i) - s2.charAt(i)) * (-1);
            }
            return (s1.length() - s2.length()) * (-1);
        }
    };

    public static final Comparator clientNameAscending = new Comparator<CstObjClient>() {
        // Orders clients by trimmed, lower-cased getName(), with null clients first, using the
        // cached-length loop.
        @Override
        public int compare(CstObjClient arg1, CstObjClient arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2);
            }
            return len1 - len2;
        }
    };

    public static final Comparator clientNameDescending = new Comparator<CstObjClient>() {
        // Reverse of clientNameAscending, with null clients last.
        @Override
        public int compare(CstObjClient arg1, CstObjClient arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2) * (-1);
            }
            return (len1 - len2) * (-1);
        }
    };

    public static final Comparator supplierNameAscending = new Comparator<CstObjSupplier>() {
        // Orders suppliers by trimmed, lower-cased getName(), with null suppliers first.
        @Override
        public int compare(CstObjSupplier arg1, CstObjSupplier arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return -1;
            if (arg2 == null)
                return 1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2);
            }
            return len1 - len2;
        }
    };

    public static final Comparator supplierNameDescending = new Comparator<CstObjSupplier>() {
        // Reverse of supplierNameAscending, with null suppliers last.
        @Override
        public int compare(CstObjSupplier arg1, CstObjSupplier arg2) {
            if ((arg1 == null) && (arg2 == null))
                return 0;
            if (arg1 == null)
                return 1;
            if (arg2 == null)
                return -1;
            String s1 = UtilsConverter.trimOrEmpty(arg1.getName()).toLowerCase(Locale.getDefault());
            String s2 = UtilsConverter.trimOrEmpty(arg2.getName()).toLowerCase(Locale.getDefault());
            int len1 = s1.length();
            int len2 = s2.length();
            int len = Math.min(len1, len2);
            for (int i = 0; i < len; i++) {
                char char1 = s1.charAt(i);
                char char2 = s2.charAt(i);
                if (char1 != char2)
                    return (char1 - char2) * (-1);
            }
            return (len1 - len2) * (-1);
        }
    };

    public static final Comparator registerNumberAscending = new Comparator<CstObjRegister>() {
        // Orders registers by getCreated(), read as a long, earliest first.
        @Override
        public int compare(CstObjRegister arg1, CstObjRegister arg2) {
            return Long.valueOf(arg1.getCreated()).compareTo(arg2.getCreated());
        }
    };

    public static final Comparator registerNumberDescending = new Comparator<CstObjRegister>() {
        // Registers latest first.
        @Override
        public int compare(CstObjRegister arg1, CstObjRegister arg2) {
            return Long.valueOf(arg1.getCreated()).compareTo(arg2.getCreated()) * (-1);
        }
    };

    public static final Comparator shiftNameAscending = new Comparator<CstObjShift>() {
        // Orders shifts by getOpenTime() through that value's own compareTo, earliest first if it
        // compares chronologically. There are no null checks, so a null shift or a null open time
        // on the left side throws.
        @Override
        public int compare(CstObjShift arg1, CstObjShift arg2) {
            return arg1.getOpenTime().compareTo(arg2.getOpenTime());
        }
    };

    public static final Comparator shiftNameDescending = new Comparator<CstObjShift>() {
        // Shifts in reverse open-time order.
        @Override
        public int compare(CstObjShift arg1, CstObjShift arg2) {
            return arg1.getOpenTime().compareTo(arg2.getOpenTime()) * (-1);
        }
    };

    /**
     * Returns a copy of the map ordered by its values; a negative direction sorts descending.
     */
    public static Map sortMapByValue(Map map, final int direction) {
        // Any negative direction becomes -1, and zero or positive becomes 1, so direction 0 sorts
        // ascending and -5 behaves exactly like -1.
        final int sign = direction < 0 ? -1 : 1;
        // Copies the entry references into a list that can be sorted; the input map itself is
        // neither reordered nor modified.
        List list = new LinkedList(map.entrySet());
        // Collections.sort is stable, so entries with equal values keep the order the input's
        // entry set gave them. Example: {a=3, b=1, c=2} with direction -1 yields a, c, b.
        Collections.sort(list, new Comparator() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Object a1, Object a2) {
                // Values must be mutually Comparable: a mismatched type throws ClassCastException,
                // and a null value on the left side throws NullPointerException. Multiplying by
                // sign flips the order without needing a second comparator.
                return sign * ((Comparable) ((Map.Entry) (a1)).getValue()).compareTo(((Map.Entry) (a2)).getValue());
            }
        });
        // LinkedHashMap keeps insertion order, so iterating the result follows the sorted order.
        // Keys come from a single map, so none repeat and no put overwrites an earlier one.
        Map result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // The cast requires every value to be Comparable, even in a one-entry map where the
            // sort never compared anything.
            result.put(entry.getKey(), (Comparable) entry.getValue());
        }
        return result;
    }

    /**
     * Ascending shortcut that fixes direction to 1.
     */
    public static Map sortMapByValueAscending(Map map) {
        return sortMapByValue(map, 1);
    }

    /**
     * Passes the caller's direction through unchanged, so only its sign matters.
     */
    public static Map sortByValueInOrder(Map map, int direction) {
        return sortMapByValue(map, direction);
    }

    /**
     * Ascending value order, reached through sortMapByValueAscending.
     */
    public static Map sortByValue(Map map) {
        return sortMapByValueAscending(map);
    }
}
