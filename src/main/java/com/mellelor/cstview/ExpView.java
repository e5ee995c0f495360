/*
 * Base layout that swaps between a collapsed and an expanded child layout, with a switch icon,
 * optional cancel and save buttons, and an editor-action hook. All of these lead into
 * toggleExpanded or saveData. onFinishInflate binds the icon and both layouts by id, so toggling
 * relies on it having run. Subclasses override saveData to store edits and toggleExpanded to fill
 * the expanded layout lazily. Flags set beforehand decide whether the switch saves instead of
 * toggling and whether toggling is blocked.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.interfaces.IntrSavedListener;
import com.mellelor.interfaces.IntrSoftKeyboardListener;
import com.mellelor.utils.FieldsValidator;
import com.mellelor.utils.ValidatedField;

public class ExpView extends RelativeLayout implements ValidatedField {
	protected LinearLayout collapsedLayout;
	protected LinearLayout expandedLayout;
	/**
	 * Only initButtons reads this, so it must be set before that call to change the button row.
	 */
	protected boolean visibleButtons=true;
	/**
	 * Starts true. In toggleExpanded a true value is the state where collapsedLayout is visible
	 * and expandedLayout is gone.
	 */
	protected boolean expanded=true;
	/**
	 * When set, leaving the state where expanded is false goes through saveData instead of a plain
	 * toggle, both from the switch icon and from setExpanded.
	 */
	protected boolean savedWithSwitched=false;
	/**
	 * Blocks toggling from the switch icon and the collapsed layout, and greys the icon. The
	 * cancel button and setExpanded still toggle.
	 */
	protected boolean blockedSwitched=false;
	protected ImageView switchIcon;
	
	protected View.OnClickListener clickListener;
	
	protected IntrSavedListener savedListener;
	
	protected IntrSoftKeyboardListener softKeyboardListener;
	private FieldsValidator validator;
	
	public ExpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Next and Done both save and consume the event. Other actions return false so the default
		// handling goes on.
		if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
			saveData();
			return true;
		}
		return false;
	}
	
	private void onSwitchClick(View view) {
		if (blockedSwitched) return;
		// With savedWithSwitched and expanded false, a click saves. The saveData overrides here
		// then toggle, so the view still switches, but only after the account is updated.
		if (savedWithSwitched) {
			if (expanded) {
				toggleExpanded();
			} else {
				saveData();
			}
		} else {
			toggleExpanded();
		}
	}
	
	public void setOnToggleClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}
	
	public void setExpanded(boolean expanded) {
		// Does nothing when the view is already in the requested state.
		if (this.expanded != expanded) {
			if (savedWithSwitched && !this.expanded) {
				saveData();
			} else {
				toggleExpanded();
			}
		}
	}
	
	protected void initButtons() {
		Button button= findViewById(R.id.btn_cancel);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleExpanded();
				}
			});
		}
		
		button= findViewById(R.id.btn_save);
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveData();
				}
			});
		}
		
		View layout = findViewById(R.id.layout_buttons);
		// The whole button row follows visibleButtons; a layout without the row id ignores it.
		if (layout != null) layout.setVisibility(visibleButtons? VISIBLE : GONE);
	}
	
	/** true closes the editor (the collapsed layout shows), false opens it; see the expanded flag. */
	public void collapse(boolean collapsed) {
		setExpanded(collapsed);
	}
	
	/** The collapsed layout is showing (the expanded flag is true in that state). */
	public boolean isCollapsed() {
		return isExpanded();
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	@Override
	public FieldsValidator getFieldsValidator() {
		// Created lazily on first request and reused afterwards, so every caller shares one
		// validator.
		if (validator != null) return validator;
		
		validator = new FieldsValidator();
		
		return validator;
	}
	
	protected TextView.OnEditorActionListener getOnEditorActionListener() {
		// Wraps onEditorAction so subclasses can give their own fields the same Next/Done-saves
		// behaviour.
		return (TextView.OnEditorActionListener) (view, actionId, event) -> ExpView.this.onEditorAction(view, actionId, event);
	}
	
	protected void saveData() {
		// The base version only logs; subclasses replace it with the real save.
		Log.d("Mytag", "saveData: ");
	}
	
	protected boolean toggleExpanded() {
		// The flag flips first, so both branches below act on the new state.
		expanded = !expanded;
		
		if (expanded) {
			if (switchIcon != null) {
				switchIcon.clearAnimation();
				ViewCompat.animate(switchIcon).rotation(180f).start();
			}
			
			// Every toggle notifies savedListener, so it must be set before the first toggle. A
			// true state reports onSaveFailed and a false state reports onSaveSucceeded.
			savedListener.onSaveFailed();
			
			if (softKeyboardListener != null) softKeyboardListener.onKeyboardHidden();
			
			if (expandedLayout != null) {
				expandedLayout.setVisibility(GONE);
			}
			if (collapsedLayout != null) {
				collapsedLayout.setVisibility(VISIBLE);
			}
		} else {
			if (switchIcon != null) {
				switchIcon.clearAnimation();
				ViewCompat.animate(switchIcon).rotation(0f).start();
			}
			
			savedListener.onSaveSucceeded();
			
			if (softKeyboardListener != null) softKeyboardListener.onKeyboardShown();
			
			if (collapsedLayout != null) {
				collapsedLayout.setVisibility(GONE);
			}
			if (expandedLayout != null) {
				expandedLayout.setVisibility(VISIBLE);
			}
		}
		
		// Returns the new state so overrides can pass it on.
		return expanded;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		switchIcon = findViewById(R.id.iv_switch);
		if(switchIcon != null) {
			// The icon colour mirrors blockedSwitched: the inactive colour when blocked, the
			// secondary text colour otherwise.
			switchIcon.setColorFilter(blockedSwitched? ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive) : ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
			switchIcon.setOnClickListener(v -> ExpView.this.onSwitchClick(v));
			
			switchIcon.clearAnimation();
			ViewCompat.animate(switchIcon).rotation(180f).start();
		}
		
		collapsedLayout = findViewById(R.id.ll_collapsed);
		if (collapsedLayout != null) {
			collapsedLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A registered toggle-click listener replaces the default toggle entirely.
					// Without one, the layout toggles unless blocked.
					if (clickListener != null) {
						clickListener.onClick(v);
					} else {
						if (!blockedSwitched) toggleExpanded();
					}
				}
			});
		}
		expandedLayout = findViewById(R.id.ll_expanded);
	}
	
	public void setBlockedSwitched(boolean blockedSwitched) {
		this.blockedSwitched = blockedSwitched;
		
		// Recolours the icon right away if it is already bound; otherwise onFinishInflate applies
		// the colour later.
		if(switchIcon != null) switchIcon.setColorFilter(blockedSwitched? ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive) : ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
	}
	
	public void setOnSavedListener(IntrSavedListener savedListener) {
		this.savedListener = savedListener;
	}
	
	public void setOnSoftKeyboardListener(IntrSoftKeyboardListener softKeyboardListener) {
		this.softKeyboardListener = softKeyboardListener;
	}
	
	public void setSavedWithSwitched(boolean savedWithSwitched) {
		this.savedWithSwitched = savedWithSwitched;
	}
	
	public void setVisibleButtons(boolean visibleButtons) {
		this.visibleButtons = visibleButtons;
	}
}
