/*
 * Holds shared constants: boxed and primitive numeric bounds, a single-character separator
 * pattern, the ordered list of action names, and one static Bundle that every caller reaching it
 * shares.
 */
package com.mellelor.lib;

import android.os.Bundle;

import java.util.regex.Pattern;

public abstract class LibCons {

    /**
     * These are boxed Double constants. Compare them with equals or unbox them, because == on
     * Double compares references.
     */
    public static final Double HUNDRED = 100d;
    public static final Double ZERO = 0d;

    /**
     * Matches exactly one separator: hyphen, plus, comma, dot, colon, semicolon, asterisk,
     * underscore or any whitespace. Use it with split or find, because matches() succeeds only on
     * a one-character string.
     */
    public static final Pattern SEPARATOR_PATTERN = Pattern.compile("[-+,.:;*_\\s]");

    public abstract static class MAIN_ACTIONS {

        /**
         * Order is part of the contract. The trailing numbers give each name's index, so inserting
         * or moving an entry shifts every later index for any lookup by position.
         */
        public static final String[] ACTIONS = {
                "sale",             // продажа                  0
                "purchase",         // покупка                  1
                "movement",         // перемещение              2
                "return_sale",      // возврат продажи          3
                "return_purchase",  // возврат покупки          4
                "change",           // изменение количества     5
                "capitalization",   // приходование             6
                "recycling",        // списание                 7
                "debit",            // списать                  8
                "credit",           // оприходовать             9
                "move",             // перемещение              10

                "group",            // группы                   11
                "inventory",        // инвентаризация           12
                "service",          // услуги                   13
                "set",              // наборы                   14
                "inventory_bc",     // инвентаризация по шк     15

                "supplier",         // поставщики               16
                "client",           // клиенты                  17
                "store",            // торговая точка           18
                "register",         // кассы                    19
                "staff",            // сотрудники               20
                "account",          // аккаунт                  21

        };

    }


    public static abstract class DATA_TRANSFER {

        /**
         * One static Bundle lives for the whole process. Anything put into it stays until removed,
         * and every reader and writer uses the same instance.
         */
        public static Bundle bundle = new Bundle();

    }

    /** Bounds of a discount, in percent. */
    public static final double MAX_DISCOUNT = 100d;
    /**
     * With MAX_DISCOUNT, bounds a discount to 0–100 percent. These two are primitives, unlike ZERO
     * and HUNDRED above.
     */
    public static final double MIN_DISCOUNT = 0d;

}
