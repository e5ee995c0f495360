/*
 * A base dialog fragment that sends results to the hosting context. onAttach requires that context
 * to implement IntrActionFromDlg. The dialog id comes from the arguments, or from saved state
 * after recreation, and is saved again in onSaveInstanceState. sendResult forwards the id, result
 * code and bundle, and does nothing once the fragment is detached.
 */
package com.mellelor.dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.mellelor.interfaces.IntrActionFromDlg;

public abstract class BaseDialogFragment extends DialogFragment {
	private int dialogId;
	private IntrActionFromDlg actionListener;

	// region ==================== LIFECYCLE ==================
	@Override
	public void onAttach(final Context ctx) {
		super.onAttach(ctx);
		try {
			// A host without the interface fails at attach with the context named in the message,
			// not later at sendResult.
			actionListener = (IntrActionFromDlg) ctx;
		} catch (ClassCastException e) {
			throw new ClassCastException(ctx + " нужна реализация интерфейса IntrActionFromDlg");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle data;
		if (savedInstanceState == null) {
			data = getArguments();
		} else {
			// After recreation the saved bundle wins over the arguments; a missing key gives id 0.
			data = savedInstanceState;
		}
		if (data != null) {
			dialogId = data.getInt("dialog_id", 0);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener on detach makes sendResult a no-op instead of calling into a
		// detached context.
		this.actionListener = null;
	}
	// endregion

	// region ==================== METHODS ==================
	protected void sendResult(final int resultCode, final Bundle data) {
		if (actionListener != null) {
			actionListener.onDialogResult(dialogId, resultCode, data);
		}
	}
	// endregion

	// region ==================== OVERRIDDEN ==================
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putInt("dialog_id", dialogId);
		super.onSaveInstanceState(outState);
	}
	// endregion
}
