package com.mellelor.interfaces;

public interface IntrSavedListener {
    void onSaveStarted();
    void onSaveSucceeded();
    void onSaveFailed();
}
