/*
 * Supplies label strings to a Spinner and draws both the closed spinner and its drop-down rows
 * with the platform's simple single-text layouts. buildLabels makes such a list from a base name
 * followed by named numeric values.
 */
package com.mellelor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mellelor.utils.UtilsConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class AdapterSimpleSpinnerDropDown extends ArrayAdapter<String> {
    private ArrayList items;
    private LayoutInflater inflater;

    public AdapterSimpleSpinnerDropDown(Context context, ArrayList items) {
        super(context, android.R.layout.simple_spinner_item, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows read their text from this copy, so later changes to the caller's list do not change
        // what is displayed.
        this.items = new ArrayList(items);
    }

    /**
     * The base name comes first at index 0, then one label per key in the map's insertion order.
     * Values must be Doubles; each is formatted by formatNumberWithUnit with the base name as its
     * unit, so a map with two keys gives a three-element list.
     */
    public static ArrayList buildLabels(String basename, LinkedHashMap items) {
        ArrayList valuesList = new ArrayList();
        valuesList.add(basename);
        Iterator iterator = items.keySet().iterator();
        while (iterator.hasNext()) {
            String next = (String) iterator.next();
            valuesList.add(next + " (" + UtilsConverter.formatNumberWithUnit(((Double) items.get(next)).doubleValue(), 3, basename) + ")");
        }
        return valuesList;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // A recycled view passed in is reused; otherwise a new one is inflated from the platform
        // drop-down layout.
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText((CharSequence) items.get(position));
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText((CharSequence) items.get(position));
        return view;
    }
}
