/*
 * Shows where a document comes from and where it goes, as two icon-and-label pairs, and animates
 * the labels' widths when the view expands or collapses. onFinishInflate binds the four required
 * child views and wires their clicks. Tapping either icon saves and toggles. Tapping either label
 * saves, records the label's id in cntrViewId and passes that id to the listener given to
 * setOnButtonClickListener. setDoc picks both icons from the document kind and fills both labels.
 * toggleExpanded caches the collapsed width once and runs two width animations in opposite
 * directions, sharing the expanded flag with collapse and expand.
 */
package com.mellelor.cstview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.cstobj.CstObjDoc;
import com.mellelor.interfaces.IntrButtonClickListener;

public class ExpViewDocFromTo extends ExpViewDoc {

    private ImageView fromIcon;
    private ImageView toIcon;
    private ImageView dividerIcon;
    private TextView fromText;
    private TextView toText;

    /**
     * Stays 0 until one of the two labels is clicked, and is read back through getCntrViewId.
     */
    private int cntrViewId = 0;  //  ID View, по которому кликнули

    /**
     * collapsedWidth is filled lazily by initCollapsedWidth. expandedWidth is not assigned in this
     * class, so a label grows to whatever value it holds when toggleExpanded runs, which is 0
     * unless something changes it.
     */
    protected int collapsedWidth=0, expandedWidth = 0;
    protected IntrButtonClickListener buttonClickListener;

    /**
     * Duration in milliseconds given to every width animation that toggleExpanded starts.
     */
    protected int animationDuration = 300;

    public ExpViewDocFromTo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Animates the layout width from the view's current width to targetWidth on a fast-out-slow-in
     * curve. Each frame writes the interpolated int into the layout params and calls
     * requestLayout, because changing the params alone does not lay the view out again. For
     * example, going from 240 to 120 over 300 ms ends at exactly 120.
     */
    public static void animateWidth(final View v, int duration, int targetWidth) {
        // getWidth is 0 until the view has been laid out, so a call made before the first layout
        // starts the animation from 0.
        ValueAnimator anim = ValueAnimator.ofInt(v.getWidth(), targetWidth);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.width = (int) valueAnimator.getAnimatedValue();
                v.requestLayout();
            }
        });

        anim.setInterpolator(new FastOutSlowInInterpolator());

        anim.setDuration(duration);
        anim.start();
    }

    /**
     * Runs the same width animation as animateWidth; toggleExpanded uses it for whichever label
     * shrinks to collapsedWidth.
     */
    public static void animateWidthAlt(final View v, int duration, int targetWidth) {
        ValueAnimator anim = ValueAnimator.ofInt(v.getWidth(), targetWidth);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.width = (int) valueAnimator.getAnimatedValue();
                v.requestLayout();
            }
        });

        anim.setInterpolator(new FastOutSlowInInterpolator());

        anim.setDuration(duration);
        anim.start();
    }


    /**
     * Needs iv_from, iv_to, tv_from and tv_to in the inflated layout and throws
     * IllegalArgumentException if any of them is missing; iv_devider is looked up without that
     * check. Resetting expanded to false makes the first toggle an expand.
     */
    private void bindViews() {

        expanded = false;

        fromIcon = (ImageView) findViewById(R.id.iv_from);
        if (fromIcon == null) throw new IllegalArgumentException("ImageView iv_switch is NULL.");
        if (fromIcon != null) {
            fromIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveData();
                    toggleExpanded();
                }
            });
        }

        toIcon = (ImageView) findViewById(R.id.iv_to);
        if (toIcon == null) throw new IllegalArgumentException("LinearLayout ll_collapsed is NULL.");
        if (toIcon != null) {
            toIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveData();
                    toggleExpanded();
                }
            });
        }

        dividerIcon = (ImageView) findViewById(R.id.iv_devider);

        fromText = (TextView) findViewById(R.id.tv_from);
        if (fromText == null) throw new IllegalArgumentException("LinearLayout ll_expanded is NULL.");
        if (fromText != null) {
            // tv_from is forced visible here, while tv_to keeps the visibility its layout gives
            // it.
            fromText.setVisibility(View.VISIBLE);
            fromText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveData();
                    //  запоминаем ID представления
                    cntrViewId = v.getId();
                    // cntrViewId is set before the listener runs, so the listener's handler can
                    // already read the clicked id through getCntrViewId.
                    buttonClickListener.onButtonClick(v.getId());
                }
            });
        }
        toText = (TextView) findViewById(R.id.tv_to);
        if (toText == null) throw new IllegalArgumentException("LinearLayout ll_expanded is NULL.");
        if (toText != null) {
            toText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveData();
                    //  запоминаем ID представления
                    cntrViewId = v.getId();
                    buttonClickListener.onButtonClick(v.getId());
                }
            });
        }
    }

    public int getCntrViewId() {
        return cntrViewId;
    }

    /**
     * Nothing is written into the document and the view does not collapse; saving here only
     * notifies the saved listener.
     */
    @Override
    protected void saveData() {
        savedListener.onSaved();
    }

    /**
     * On expand, tv_to shrinks to collapsedWidth and tv_from grows to expandedWidth; on collapse
     * the two swap. For example, with collapsedWidth 239 and expandedWidth 400, the first call
     * sets expanded to true and animates tv_to to 239 and tv_from to 400; the next call reverses
     * both. The method returns the new state.
     */
    @Override
    protected boolean toggleExpanded() {
        // On the first call this runs before any animation, so the cached width is tv_from's
        // measured width before it has been animated.
        initCollapsedWidth();
        expanded = !expanded;
        if (expanded) {
            animateWidthAlt(toText, animationDuration, collapsedWidth);
            animateWidth(fromText, animationDuration, expandedWidth);
        } else {
            animateWidth(toText, animationDuration, expandedWidth);
            animateWidthAlt(fromText, animationDuration, collapsedWidth);
        }

        return expanded;
    }

    /**
     * Посчитать ширину свёрнутого состояния
     */
    protected void initCollapsedWidth() {
        // Computed only while collapsedWidth is still 0. For example, a measured width of 240 px
        // gives 239, which is kept for every later toggle. A measured width of 1 gives 0, so it is
        // measured again on the next call.
        if (collapsedWidth == 0) collapsedWidth = fromText.getMeasuredWidth() - 1;
    }

    /**
     * The views must be bound before setDoc is called, because setDoc writes to the icons and
     * labels without null checks.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
        refresh();
    }

    /**
     * Сворачиваем док, если он развёрнут.
     */
    public void collapse() {
        // collapse and expand call toggleExpanded only when the state differs, so repeated calls
        // do nothing. They go through toggleExpanded directly, so they animate but do not call
        // saveData.
        if (this.expanded) toggleExpanded();
    }

    /**
     * Разворачиваем док, если он свёрнут.
     */
    public void expand() {
        if (!this.expanded) toggleExpanded();
    }

    /**
     * Stores a new CstObjDoc built from the argument and picks the two icons by document kind; a
     * kind with no case leaves the icons as they are.
     */
    @Override
    public void setDoc(CstObjDoc doc) {
        this.doc = new CstObjDoc(doc);
        switch (this.doc.getDocType().getKind()) {
            //  Перемещение c отделения на отделение
            case MOVEMENT:
                fromIcon.setImageResource(R.drawable.nd_shop_new);
                toIcon.setImageResource(R.drawable.nd_shop_new);
                break;
            case SALE:
                fromIcon.setImageResource(R.drawable.nd_shop_new);
                toIcon.setImageResource(R.drawable.nd_clients_new);
                break;
            case PURCHASE:
                fromIcon.setImageResource(R.drawable.nd_partners);
                toIcon.setImageResource(R.drawable.nd_shop_new);
                break;
            case RETURN_SALE:
                fromIcon.setImageResource(R.drawable.nd_clients_new);
                toIcon.setImageResource(R.drawable.nd_shop_new);
                break;
            case RETURN_PURCHASE:
                fromIcon.setImageResource(R.drawable.nd_shop_new);
                toIcon.setImageResource(R.drawable.nd_partners);
                break;
            // A CHANGE document shows only the source side: the from icon loses its click handler,
            // so it no longer toggles, and the destination icon and divider are hidden.
            case CHANGE:
                fromIcon.setImageResource(R.drawable.nd_shop_new);
                fromIcon.setOnClickListener(null);
                toIcon.setImageResource(R.drawable.nd_shop_new);
                toIcon.setVisibility(View.GONE);  //  скрываем элемент
                dividerIcon.setVisibility(View.GONE);  //  скрываем разделитель
                break;
            default:
                break;
        }

        // An empty name falls back to the lbl_from or lbl_to string, so a document with no source
        // or destination shows that label instead of a blank.
        fromText.setText(this.doc.getFromCntr().getName().isEmpty() ? App.getAppResources().getString(R.string.lbl_from) : this.doc.getFromCntr().getName());
        toText.setText(this.doc.getToCntr().getName().isEmpty() ? App.getAppResources().getString(R.string.lbl_to) : this.doc.getToCntr().getName());
    }

    /**
     * Both label click handlers send the clicked label's id to this listener.
     */
    public void setOnButtonClickListener(IntrButtonClickListener onButtonClickListener) {
        this.buttonClickListener = onButtonClickListener;
    }
}
