/*
 * Abstract base for expandable views tied to a document; setDoc stores a new document object, and
 * refresh passes the stored document back through setDoc so subclass overrides redraw.
 */
package com.mellelor.cstview;

import android.content.Context;
import android.util.AttributeSet;

import com.mellelor.cstobj.CstObjDoc;

public abstract class ExpViewDoc extends ExpView {

    protected CstObjDoc doc;

    public ExpViewDoc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstObjDoc getDoc() {
        return doc;
    }

    public void refresh() {
        if (doc != null) {
            setDoc(doc);
        }
    }

    public void setDoc(CstObjDoc doc) {
        this.doc = new CstObjDoc(doc);
    }
}
