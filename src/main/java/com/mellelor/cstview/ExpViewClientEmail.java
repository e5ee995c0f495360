/*
 * Shows a client's email addresses: the first in the collapsed description and the rest as
 * tappable rows, with one edit field per address in the expanded layout. renderEmails rebuilds the
 * rows and the inputs list in address order each time setClient runs. getEmails reads every field
 * in that list back, dropping blank ones, and saveData stores the result on the client. Tapping an
 * address passes this view to ShowActionsOnClick.show, and getActions supplies the email intents
 * for that address.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.cstview.bottomsheetaction.ActionIntents;
import com.mellelor.cstview.bottomsheetaction.ShowActionsOnClick;

import java.util.ArrayList;
import java.util.List;

public class ExpViewClientEmail extends ExpViewClient implements ShowActionsOnClick {
	private ArrayList emails = new ArrayList();
	/**
	 * One EditText per editable address, in display order, plus any empty fields added with the
	 * add button; getEmails reads exactly these.
	 */
	protected ArrayList<EditText> inputs = new ArrayList();
	protected LinearLayout emailListContainer;
	protected LinearLayout emailInputContainer;
	private ImageView emailIcon;
	private TextView emailDescription;
	private EditText emailInput;
	private ImageButton addButton;

	public ExpViewClientEmail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void renderEmails() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// All generated rows and fields are discarded first, so repeated calls do not duplicate
		// addresses.
		inputs.clear();
		if (emailListContainer != null)emailListContainer.removeAllViews();
		if (emailInputContainer != null)emailInputContainer.removeAllViews();

		// With no addresses, the placeholder text opens the editor when tapped, and the main input
		// is cleared but still listed so a first address can be entered.
		if (this.client.getEmails().isEmpty()) {
			if (this.emailIcon != null)
				this.emailIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
			if (this.emailDescription != null) {
				this.emailDescription.setText(R.string.dtl_email_edit);
				this.emailDescription.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleExpanded();
					}
				});
				this.emailDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
			}
			if (this.emailInput != null) {
				this.emailInput.setText("");
				this.inputs.add(this.emailInput);
			}
		} else {
			// The first address fills the collapsed description and the main input. For two stored
			// addresses, the second gets one list row and one extra field, leaving two entries in
			// inputs.
			boolean first = true;
			for (String email : (List<String>) client.getEmails()) {
				if (first) {
					if (this.emailIcon != null) {
						// An empty first address is treated like no address: the icon is inactive
						// and the text is the placeholder.
						if (email.isEmpty())
							this.emailIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
						else
							this.emailIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
					}
					if (this.emailDescription != null) {
						if (email.isEmpty()) {
							this.emailDescription.setText(R.string.dtl_email_edit);
							this.emailDescription.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									toggleExpanded();
								}
							});
							this.emailDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clBlackTrans_12));
						} else {
							this.emailDescription.setText(email);
							this.emailDescription.setTag(email);
							this.emailDescription.setOnClickListener((v) -> onEmailTagClick(email, v));
							this.emailDescription.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
						}
					}
					if (this.emailInput != null) {
						this.emailInput.setText(email);
						this.inputs.add(this.emailInput);
					}
					first = false;
				} else {
					if (this.emailListContainer != null) {
						View tvOneline = inflater.inflate(R.layout.lay_single_tv_oneline,
								this.emailListContainer, false);
						TextView tv_single = (TextView) tvOneline.findViewById(R.id.tv_single);
						tv_single.setText(email);
						tv_single.setTag(email);
						tvOneline.setOnClickListener((v) -> onEmailItemClick(email, v));
						this.emailListContainer.addView(tvOneline);

					}

					// Extra fields use the email input type and the placeholder hint so they match
					// the main input.
					if (this.emailInputContainer != null) {
						View etOneline = inflater.inflate(R.layout.lay_single_et_oneline,
								this.emailInputContainer, false);
						AppCompatEditText et_single = (AppCompatEditText) etOneline.findViewById(R.id.et_single);
						et_single.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						et_single.setText(email);
						et_single.setHint(R.string.dtl_email_edit);
						this.inputs.add(et_single);
						this.emailInputContainer.addView(etOneline);
					}
				}
			}
		}

	}

	private void bindViews() {
		emailListContainer = (LinearLayout) findViewById(R.id.col_ll_list);
		emailInputContainer = (LinearLayout) findViewById(R.id.exp_ll_list);
		emailIcon = (ImageView) findViewById(R.id.col_iv_icon);
		emailDescription = (TextView) findViewById(R.id.col_tv_description);
		emailInput = (EditText) findViewById(R.id.exp_et_email);
		addButton = (ImageButton) findViewById(R.id.btn_add);
		if (addButton != null) {
			// Each tap appends an empty field and registers it in inputs; it is not saved unless
			// text is typed into it.
			addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (emailInputContainer != null) {
						View etOneline = LayoutInflater.from(getContext()).inflate(R.layout.lay_single_et_oneline,
								emailInputContainer, false);
						AppCompatEditText et_single = (AppCompatEditText) etOneline.findViewById(R.id.et_single);
						et_single.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						et_single.setHint(R.string.dtl_email_edit);
						inputs.add(et_single);
						emailInputContainer.addView(etOneline);
					}
				}
			});
		}

		initButtons();
	}

	private void onEmailTagClick(String email, View v) {
		sendEmail(getContext(), email);
	}

	private void onEmailItemClick(String email, View v) {
		sendEmail(getContext(), email);
	}

	@Override
	public List getActions(String email) {
		return ActionIntents.createEmailIntents(email);
	}

	public ArrayList<String> getEmails() {
		ArrayList<String> emails = new ArrayList<>();
		// Only non-blank, trimmed fields are kept, so clearing a field removes that address on
		// save.
		for (EditText emailInput : inputs) {
			String inputText = emailInput.getText().toString().trim();
			if (!inputText.isEmpty()) emails.add(inputText);
		}
		return emails;
	}

	@Override
	protected void saveData() {
		// The client is updated before the listener runs, and then the view collapses.
		client.setEmails(getEmails());
		savedListener.onSaved();
		toggleExpanded();
	}

	@Override
	protected boolean toggleExpanded() {
		// The open layout is inflated once; setClient then re-renders so the new inputs are filled
		// and registered.
		if (expandedLayout.getChildCount() == 0) {
			View child = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_client_email_open,
					expandedLayout, false);
			expandedLayout.addView(child);
			bindViews();
		}
		setClient(client);
		super.toggleExpanded();
		return this.expanded;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		bindViews();

		if (client != null) {
			setClient(client);
		}
	}

	public void sendEmail(Context context, String email) {
		ShowActionsOnClick.show(this, context, email);
	}

	@Override
	public void setClient(CstObjClient client) {
		// The view keeps its own CstObjClient built from the argument, and the rendered rows are
		// rebuilt from it.
		this.client = new CstObjClient(client);
		emails.clear();
		renderEmails();
	}


}
