/*
 * Base for rows that edit one field of a document: setDoc stores a copy of the given document, or
 * of a new empty one when given null, so subclasses always work on their own non-null copy, which
 * getDoc returns.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjDoc;

/*
ancestors:      EditableView
 */
public abstract class EdtViewDoc extends EditableView {

    protected CstObjDoc doc;


    public EdtViewDoc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    //   getters & setters
    public CstObjDoc getDoc() {
        return doc;
    }

    public void setDoc(CstObjDoc doc) {
        if (doc == null) {
            doc = new CstObjDoc();
        }
        this.doc = new CstObjDoc(doc);
    }
}
