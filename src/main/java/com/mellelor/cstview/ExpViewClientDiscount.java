/*
 * Edits a client's loyalty settings: discount percentage, discount card number, the savings flag
 * and the discount-or-bonus program choice. The collapsed row shows an icon tint and a summary.
 * The expanded editor is inflated on the first toggleExpanded, after which bindViews rebinds and
 * wires its widgets. setClient pushes values from the view's own CstObjClient into whichever
 * widgets exist. The getters read the widgets back, falling back to the client when a widget is
 * absent. saveData writes those values into the client before notifying savedListener and
 * collapsing. Bonus figures come from the client and from App preferences.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.adapters.DrawableClickListener;
import com.mellelor.cstobj.CstObjClient;
import com.mellelor.interfaces.IntrButtonClickListener;
import com.mellelor.lib.LibPriceInputFilter;
import com.mellelor.utils.UtilsConverter;
import com.mellelor.utils.UtilsStatic;

public class ExpViewClientDiscount extends ExpViewClient {

	/**
	 * Receives the card field's right-drawable tap, reported with the id R.id.exp_et_card; it is
	 * set through setOnButtonClickListener.
	 */
	protected IntrButtonClickListener buttonClickListener;
	private Spinner loyaltySpinner;
	private TextView bonusInfo;
	private ImageView discountIcon;
	private TextView discountText;
	private ExtendedEditText discountInput;
	private TextView cardLabel;
	private AppCompatEditText cardInput;
	private TextView savingDiscountView;
	private TextView bonusDescription;
	private CheckedTextView savingDiscountCheck;

	public ExpViewClientDiscount(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The cashback label is filled in every time, but it is only visible for bonus loyalty. The
	 * balance and spent labels always show once the stats block is made visible.
	 */
	private void showBonusStats(CstObjClient client) {
		findViewById(R.id.ll_bonus_stats).setVisibility(VISIBLE);
		TextView labelCashback = (TextView) findViewById(R.id.tv_label_cashback);
		labelCashback.setText(getResources().getString(R.string.bonuses_cashback, UtilsConverter.formatAsInt(client.getCashbackRate())));
		labelCashback.setVisibility(client.isBonusLoyalty() ? VISIBLE : View.GONE);
		TextView labelBonuses = (TextView) findViewById(R.id.tv_label_bonuses);
		labelBonuses.setText(getResources().getString(R.string.bonuses_balance, UtilsConverter.formatAsInt(client.getBonusBalance())));
		TextView labelBonusesSpent = (TextView) findViewById(R.id.tv_label_bonuses_spent);
		labelBonusesSpent.setText(getResources().getString(R.string.bonuses_spent, UtilsConverter.formatAsInt(client.getBonusSpent())));
	}

	private void bindViews() {
		loyaltySpinner = (Spinner) findViewById(R.id.spinnerBonusProgram);
		bonusInfo = (TextView) findViewById(R.id.tv_bonusInfo);
		if(bonusInfo != null){
			bonusInfo.setCompoundDrawablesWithIntrinsicBounds(UtilsStatic.getVectorDrawable(App.getAppContext(), R.drawable.choose_icon_info), null, null, null);
			bonusInfo.setVisibility(View.GONE);
		}
		discountIcon = (ImageView) findViewById(R.id.col_iv_icon);
		discountText = (TextView) findViewById(R.id.col_tv_discount);
		discountInput = (ExtendedEditText) findViewById(R.id.exp_et_dis);
		savingDiscountView = (TextView) findViewById(R.id.col_tv_savingDiscount);

		bonusDescription = (TextView) findViewById(R.id.bonus_description);
		if (bonusDescription != null){
			// Both rates default to 0; when both are 0 the program description is hidden instead
			// of being filled in.
			int staticBonus = App.getPreferences().getInt("pref_bonus_static_cashback_rate", 0);
			int maxBonus = App.getPreferences().getInt("pref_bonus_max_rate", 0);
			// The stored redemption preference is divided by 100 before formatting to two digits,
			// so a stored 150 becomes 1.5 in the text.
			String redemptionRate = UtilsConverter.formatCurrencyDigits(
							((double)App.getPreferences().getInt("pref_bonus_redemption_rate",
									0))/100,2);
			if (staticBonus == 0 && maxBonus == 0) {
				bonusDescription.setVisibility(View.GONE);
			}
			else {
				bonusDescription.setVisibility(View.VISIBLE);
				String bonusProgramInfo = getResources().getString(R.string.bonus_program_description, String.valueOf(staticBonus), String.valueOf(maxBonus), redemptionRate);
				bonusDescription.setText(bonusProgramInfo);
			}
		}

		cardLabel = (TextView) findViewById(R.id.col_tv_card);
		cardInput = (AppCompatEditText) findViewById(R.id.exp_et_card);
		if(cardInput != null){
			Drawable source = UtilsStatic.getVectorDrawable(getContext(), R.drawable.ab_barcode_dark);
			Drawable img = DrawableCompat.wrap(source);
			cardInput.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
			cardInput.setCompoundDrawablePadding(12);
			// Tapping the barcode drawable first tells the button listener, then saves, which also
			// collapses the view.
			cardInput.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(cardInput) {
				@Override
				public boolean onDrawableClick() {
					buttonClickListener.onButtonClick(R.id.exp_et_card);
					saveData();
					return true;
				}
			});
			cardInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						saveData();
						return true;
					}
					return false;
				}
			});
		}
		savingDiscountCheck = (CheckedTextView) findViewById(R.id.exp_savingDiscount);
		if (savingDiscountCheck != null) {
			// Get the checkbox drawable to use with #setCheckMarkDrawable.
			TypedArray a = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.listChoiceIndicatorMultiple});
			int attributeResourceId = a.getResourceId(0, 0);
			a.recycle();
			savingDiscountCheck.setClickable(true);
			savingDiscountCheck.setCheckMarkDrawable(attributeResourceId);
			// A CheckedTextView does not toggle itself on click, so the listener flips it.
			savingDiscountCheck.setOnClickListener(v -> toggleCheck(v));

		}
		initButtons();
	}

	private static void toggleCheck(View v){
		((CheckedTextView)v).toggle();
	}

	// While editing, the current value is shown as a hint; an empty field restores it on focus loss.
	private void onDiscountFocusChanged(View v, boolean hasFocus) {
		if (this.discountInput != null) {
			String discountText = this.discountInput.getText().toString().trim();
			if (hasFocus) {
				discountInput.setText("");
				discountInput.setHint(discountText);
			} else {
				if (TextUtils.isEmpty(discountText)) {

					// The hint holds the value from before focus. If it cannot be parsed, the
					// client's stored discount is used instead, and the result is formatted to two
					// decimals.
					this.discountInput.setText(UtilsConverter.formatFixedBoxed(
							UtilsStatic.parseDouble(String.valueOf(discountInput.getHint()), client.getDiscount()), 2)
					);
				}
				this.discountInput.setHint("");
			}
		}
	}


	public String getDisCard() {
		return cardInput != null ? cardInput.getText().toString().trim() : "";
	}

	public Double getDiscount() {
		// Unparseable text falls back to 0. The value is then clamped to 0–100, so typing 150
		// saves 100 and a negative number saves 0.
		double discount =  this.discountInput != null ?
				UtilsStatic.parseDouble(this.discountInput.getText().toString().trim(), 0d) : 0d;

		return UtilsStatic.clampDouble(discount, 0d, 100.0d);
	}

	public String getLoyaltyPrograms() {
		// Spinner position 0 maps to "discount" and any other position to "bonus". Without the
		// spinner, the client's existing type is kept.
		return loyaltySpinner != null ?
				(loyaltySpinner.getSelectedItemPosition() == 0 ? "discount" : "bonus")
				: client.getLoyaltyType();
	}

	public boolean getSavDis() {
		return savingDiscountCheck != null ? savingDiscountCheck.isChecked() : client.isSavingsEnabled();
	}

	@Override
	protected void saveData() {
		client.setDiscount(getDiscount());
		client.setDiscountCard(getDisCard());
		client.setSavingsEnabled(getSavDis());
		// The cashback rate is always reset from the static-rate preference, not from anything
		// entered in this view.
		client.setCashbackRate(App.getPreferences().getInt("pref_bonus_static_cashback_rate", 0));
		client.setLoyaltyType(getLoyaltyPrograms());
		// The client is fully updated before the listener runs, so the listener sees the new
		// values.
		savedListener.onSaved();
		toggleExpanded();
	}

	@Override
	protected boolean toggleExpanded() {
		// The open layout is inflated only once; later calls reuse it and only repaint through
		// setClient.
		if (expandedLayout.getChildCount() == 0) {
			View child = LayoutInflater.from(getContext()).inflate(R.layout.exp_v_client_discount_open,
					expandedLayout, false);
			expandedLayout.addView(child);
			bindViews();
		}
		setClient(client);
		// Clearing focus runs onDiscountFocusChanged, which restores an emptied discount field
		// from its hint before collapsing.
		if (discountInput != null) discountInput.clearFocus();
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

	@Override
	public void setClient(CstObjClient client) {
		// The view edits a new CstObjClient built from the argument, so saveData's setters act on
		// that instance and not on the argument object.
		this.client = new CstObjClient(client);

		if (discountIcon != null) {
			// The icon is active when any loyalty feature applies: savings enabled, a non-zero
			// discount, or the bonus program.
			if (this.client.isSavingsEnabled()
					|| this.client.getDiscount() != 0
					|| this.client.isBonusLoyalty()) {
				discountIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorActiveBlue));
			} else discountIcon.setColorFilter(ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive));
		}
		if (discountText != null) {
			// Bonus loyalty takes priority over the discount text. A discount of 15 shows the "on"
			// label followed by formatPercent(0.15, 2).
			if (this.client.isBonusLoyalty()){
				discountText.setText(R.string.lbl_loyalty_bonus);
				discountText.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
				if (bonusDescription != null) bonusDescription.setVisibility(VISIBLE);
			}
			else if (this.client.getDiscount() != 0) {
				discountText.setText(App.getAppResources().getString(R.string.dtl_discount_on)
						+ " " + UtilsConverter.formatPercent(this.client.getDiscount() / 100d, 2));
				discountText.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
				if (bonusDescription != null) bonusDescription.setVisibility(View.GONE);
			}
			else{
				discountText.setText(R.string.lbl_loyalty);
				discountText.setTextColor(ContextCompat.getColor(getContext(), R.color.clBlackTrans_12));
				if (bonusDescription != null) bonusDescription.setVisibility(View.GONE);
			}
		}
		if (loyaltySpinner != null){
			// Index 1 is the bonus entry and 0 the discount entry, matching getLoyaltyPrograms.
			loyaltySpinner.setSelection(this.client.isBonusLoyalty() ? 1 : 0);
			loyaltySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (position == 1){
						// With bonuses enabled, choosing bonus hides the discount controls.
						// Otherwise the info text appears and the selection is forced back to the
						// discount entry.
						if (UtilsStatic.isBonusEnabled()) {
							savingDiscountCheck.setVisibility(GONE);
							discountInput.setVisibility(GONE);
							savingDiscountView.setVisibility(GONE);
							bonusDescription.setVisibility(VISIBLE);
						}
						else{
							bonusInfo.setVisibility(View.VISIBLE);
							loyaltySpinner.setSelection(0);
							bonusDescription.setVisibility(GONE);
						}
					}
					// Choosing discount brings the discount controls back and hides the bonus
					// description.
					if (position == 0){
						savingDiscountCheck.setVisibility(VISIBLE);
						discountInput.setVisibility(VISIBLE);
						savingDiscountView.setVisibility(VISIBLE);
						bonusDescription.setVisibility(GONE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					return;
				}
			});
		}
		// The stats block is shown when there is a bonus balance, or when bonus loyalty has a
		// positive cashback rate; it is never hidden again here.
		if (client.getBonusBalance() > 0
				|| (client.isBonusLoyalty() && this.client.getCashbackRate() > 0))
			showBonusStats(client);
		if (discountInput != null) {
			discountInput.setFilters(new InputFilter[]{new LibPriceInputFilter()});
			discountInput.setText(UtilsConverter.formatFixedBoxed(this.client.getDiscount(), 2));
			// Text and hint start equal, so the focus handler has the current value to restore if
			// the field is emptied.
			discountInput.setHint(UtilsConverter.formatFixedBoxed(this.client.getDiscount(), 2));
			discountInput.setSuffix("%");
			discountInput.setOnFocusChangeListener(this::onDiscountFocusChanged);
		}
		if (savingDiscountView != null) {
			savingDiscountView.setVisibility((this.client.isBonusLoyalty() ? View.GONE : View.VISIBLE));
			// The savings line is shown only when savings are enabled and the program is not
			// bonus.
			if (!this.client.isSavingsEnabled() || this.client.isBonusLoyalty())
				savingDiscountView.setVisibility(View.GONE);
			else {
				savingDiscountView.setVisibility(View.VISIBLE);
				savingDiscountView.setText(R.string.dtl_saving_discount);
				savingDiscountView.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
			}
		}
		// The card label appears only for a non-empty card number, shown after the "card on"
		// label.
		if (cardLabel != null) if (!this.client.getDiscountCard().isEmpty()) {
			cardLabel.setVisibility(VISIBLE);
			cardLabel.setText(App.getAppResources().getString(R.string.dtl_card_on) + " " + this.client.getDiscountCard());
			cardLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.clTextSecondaryDark));
		} else cardLabel.setVisibility(GONE);
		if (cardInput != null) cardInput.setText(this.client.getDiscountCard());
		if (savingDiscountCheck != null)	savingDiscountCheck.setChecked(this.client.isSavingsEnabled());


	}

	public void setOnButtonClickListener(IntrButtonClickListener listener) {
		this.buttonClickListener = listener;
	}

	/**
	 * Fills both the label and the input with a scanned code. The focus is then moved away from
	 * the card field and requested again.
	 */
	public void setTvCard(String barcode) {
		if (cardLabel != null) cardLabel.setText(barcode);
		if (cardInput != null) {
			cardInput.setText(barcode);
			cardInput.clearFocus();
			cardInput.requestFocus();
		}
	}
}
