/*
 * Base layout for a row that shows an icon, a title, a content area and an edit control, all found
 * among its inflated children. The constructor reads two required child ids from styled attributes
 * and fails at once if either is missing. After inflation, onFinishInflate finds the content, edit
 * child, icon, title and edit icon, and throws if any is absent. A click on the edit child reaches
 * the listener only while the view is not blocked. The blocked flag also picks the edit icon's
 * tint, applied at inflation or whenever the flag changes after it.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.posservice.app.R;

import com.mellelor.App;
import com.mellelor.interfaces.IntrButtonClickListener;

/* Base view with an icon, a title, a content area and an edit button.
 */
public abstract class EditableView extends LinearLayout {

    /**
     * Receives onButtonReset when the edit child is clicked while blocked is false.
     */
    protected IntrButtonClickListener listener;

    protected ImageView      icon;
    protected ImageView      iconEdit;
    protected TextView       title;
    protected LinearLayout   content;

    private View editView;
    private final int contentId;
    private final int editId;

    /**
     * When true, edit clicks are ignored and the edit icon takes the inactive colour instead of
     * the secondary text colour.
     */
    protected boolean blocked = false;

    public EditableView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Find references to attributes

        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, com.mellelor.R.styleable.EditableView, 0, 0);

        // id of the content child
        int contentId = a.getResourceId(3, 0);
        // Attribute index 3 holds the content child id; 0 means the attribute was not given, so
        // construction fails before any inflation happens.
        if (contentId == 0)
            throw new IllegalArgumentException("The content " +
                    "attribute is required and must refer " +
                    "to a valid child.");

        // id of the edit child
        int editId = a.getResourceId(4, 0);
        // Attribute index 4 holds the edit child id, with the same rule: 0 rejects the layout.
        if (editId == 0)
            throw new IllegalArgumentException(
                    "The edit attribute is required and " +
                            "must refer to a valid child.");

        this.contentId = contentId;
        this.editId    = editId;

        // Both ids are copied into final int fields first, so they stay usable after the
        // TypedArray is recycled.
        a.recycle();
    }

    private void onEditClicked(View view) {
        if (! blocked) {
            listener.onButtonReset();
        }
    }

    @Override
    protected void onFinishInflate() {
        // Children exist only after inflation, so all lookups happen here rather than in the
        // constructor. Each missing child throws instead of leaving a null field for subclasses.
        super.onFinishInflate();

        // Find references to views inside this group

        content     = findViewById(contentId);

        if (content == null) {
            throw new IllegalArgumentException(
                    "The content attribute " +
                            "must refer to an existing child.");
        }

        editView = findViewById(editId);

        if (editView == null) {
            throw new IllegalArgumentException(
                    "The edit attribute is " +
                            "must refer to an existing child.");
        } else {
            // The click goes through onEditClicked, so the blocked flag is read at click time, not
            // when the listener is attached.
            editView.setOnClickListener(this::onEditClicked);
        }

        icon        = findViewById(R.id.iv_icon);

        if (icon == null) {
            throw new IllegalArgumentException(
                    "The ivIcon not found.");
        }

        title       = findViewById(R.id.tv_title);

        if (title == null) {
            throw new IllegalArgumentException(
                    "The tvTitle not found.");
        }

        iconEdit    = findViewById(R.id.iv_edit);

        if (iconEdit == null) {
            throw new IllegalArgumentException(
                    "ImageView iv_edit is NULL.");
        }

        // Applies the tint for any blocked value set before inflation, because setBlockedSwitched
        // cannot tint while iconEdit is still null.
        iconEdit.setColorFilter(blocked ?
                ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive) :
                ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
    }

    public void setBlockedSwitched(boolean blocked) {
        this.blocked = blocked;

        // Before onFinishInflate iconEdit is null, so only the flag is stored and the tint is
        // applied later during inflation.
        if (iconEdit != null) {
            iconEdit.setColorFilter(blocked ?
                    ContextCompat.getColor(App.getAppContext(), R.color.clIndicatorUnactive) :
                    ContextCompat.getColor(App.getAppContext(), R.color.clTextSecondaryDark));
        }
    }

    public void setOnButtonClickListener(IntrButtonClickListener listener) {
        this.listener = listener;
    }
}
