/*
 * Holds one lazily created instance, built with a fixed endpoint string on the first init call.
 */
package sentry;

import android.content.Context;

public class SentryHolder {
    private static SentryHolder instance;

    private SentryHolder(Context context, final String sentryUrl) {
    }

    public static void init(Context context) {
        // Later init calls keep the first instance and ignore their context.
        if (instance == null) {
            instance = new SentryHolder(context, "https://PUBLIC_KEY@sentry.io/PROJECT_ID");
        }
    }
}
