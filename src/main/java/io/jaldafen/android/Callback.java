/*
 * Listener with one method for a result of type T and another for the throwable when the operation
 * fails.
 */
package io.jaldafen.android;

public interface Callback<T> {

    void onResponse(T result);

    void onFailure(Throwable exception);

}
