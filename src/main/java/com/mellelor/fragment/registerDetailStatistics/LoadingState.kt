package com.mellelor.fragment.registerDetailStatistics

sealed class LoadingState {
    class Success<T>(val data: Any?) : LoadingState()
    class Error<N>(val data: Any?) : LoadingState()
    object Loading : LoadingState()
}
