package com.mellelor.utils;

public interface NetworkValidationListener {
	void onResult(Object object);
	void onError();
}
