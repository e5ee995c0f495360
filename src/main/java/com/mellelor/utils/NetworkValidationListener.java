package com.mellelor.utils;

public interface NetworkValidationListener {
	void onResult(Object object);
	void onError();

	/** Valid: a result without an error. */
	default void onSuccess() {
		onResult(null);
	}

	/** Refused by the server with a message (shown under the field). */
	default void onErrorMessage(String message) {
		onResult(message);
	}

	/** Refused by the server with an error code (its text is shown under the field). */
	default void onErrorCode(int code) {
		onResult(code);
	}
}
