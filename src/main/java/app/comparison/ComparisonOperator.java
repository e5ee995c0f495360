/*
 * Five comparison operators, with ENTRIES built once from values() in declaration order.
 */
package app.comparison;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ComparisonOperator {
    Eq,
    Contains,
    Neq,
    NotContains,
    Uncnown;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
