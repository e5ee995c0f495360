/*
 * Lists the five UTM campaign parameters, each tied to the query string key it is read from.
 */
package tracking;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum UtmParameter {
    SOURCE("utm_source"),
    MEDIUM("utm_medium"),
    CAMPAIGN("utm_campaign"),
    TERM("utm_term"),
    CONTENT("utm_content");

    /**
     * Wraps values() as Kotlin enum entries, in declaration order.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    private final String queryKey;

    UtmParameter(String queryKey) {
        this.queryKey = queryKey;
    }

    /**
     * Returns the literal query key, such as utm_source for SOURCE.
     */
    public final String getQueryKey() {
        return queryKey;
    }
}
