package com.mellelor.interfaces;

public interface IntrSavedListener {
    void onSaveStarted();
    void onSaveSucceeded();
    void onSaveFailed();

    /** The view has put its edited data into its object (the step before it collapses). */
    default void onSaved() {
        onSaveStarted();
    }
}
