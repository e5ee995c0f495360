// Stands in for a part of the chat SDK whose service (a third-party chat server) can't be had.
package io.jaldafen.android.lib.network.responses;

import io.jaldafen.android.lib.network.responses.base.NetworkResponse;

public class PushSubResponse extends NetworkResponse {
}
