/*
 * Models a load as in progress, succeeded with data, or failed with a payload.
 */
package com.mellelor.fragment.registerDetailStatistics

sealed class LoadingState {
    class Success<T>(val data: T) : LoadingState()
    class Error<N>(val data: N) : LoadingState()
    object Loading : LoadingState()
}
