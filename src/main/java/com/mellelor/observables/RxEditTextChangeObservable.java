/*
 * Wraps an EditText's text in an RxJava Observable. Each subscription registers its own
 * TextWatcher, sends the current text at once, then sends the full text after every change.
 * Disposing removes the watcher through setCancellable.
 */
package com.mellelor.observables;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import io.reactivex.Observable;

/**
 * Текст поля ввода как Observable: emits the current text at once, then the text after every change.
 */
public final class RxEditTextChangeObservable {

    private RxEditTextChangeObservable() {
    }

    public static Observable<String> create(EditText editText) {
        return Observable.create(emitter -> {
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // afterTextChanged sees the final text, and the disposed check stops sends
                    // after unsubscribe.
                    if (!emitter.isDisposed()) emitter.onNext(s.toString());
                }
            };
            editText.addTextChangedListener(watcher);
            emitter.setCancellable(() -> editText.removeTextChangedListener(watcher));
            // The first value goes out after the watcher is attached, so a change in between is
            // not lost; a null text is sent as an empty string.
            emitter.onNext(editText.getText() == null ? "" : editText.getText().toString());
        });
    }
}
