/*
 * Identifies an order source by number, together with a server id, a display name and a debit or
 * credit direction. The number constructor first looks for a match among the sources returned by
 * App.getOrderSources() and falls back to a small built-in table. fromJson builds instances from
 * JSON objects, and sorting is by number.
 */
package com.mellelor.types;

import app.posservice.app.R;

import com.mellelor.App;

import java.io.Serializable;

import org.json.JSONObject;

public class TypeOrderSource implements Serializable, Comparable<TypeOrderSource> {


    /**
     * These defaults describe an unresolved source: id "", number 0, name "" and NONE.
     */
    private String sourceId = "";
    private int number = 0;
    private String name = "";
    private Enums.Source source = Enums.Source.NONE;


    public TypeOrderSource(int number) {

        // The first loaded source whose number matches is copied field by field, and the loop then
        // stops.
        for (TypeOrderSource orderSource : App.getOrderSources()) if (orderSource.getNumber() == number) {

            this.sourceId = orderSource.getSourceId();
            this.number = orderSource.getNumber();
            this.name = orderSource.getName();
            this.source = orderSource.getSource();

            break;
        }

        // built-in sources, used when none of the loaded ones matched
        if (this.number == 0) {
            // A number outside 100, 101, 200, 201 and 301 leaves every default in place, so new
            // TypeOrderSource(555) with no loaded match ends up with number 0, not 555.
            switch (number) {
                case 100:
                    this.sourceId = "5bf3cf4844e2cc43fa2d06c2";
                    this.number = 100;
                    this.name = App.getAppResources().getString(R.string.lbl_order_100);
                    this.source = Enums.Source.DEBIT;
                    break;

                case 101:
                    this.sourceId = "5bf3cf4844e2cc43fa2d06c3";
                    this.number = 101;
                    this.name = App.getAppResources().getString(R.string.lbl_order_101);
                    this.source = Enums.Source.DEBIT;
                    break;

                case 200:
                    this.sourceId = "5bf3cf4844e2cc43fa2d06c9";
                    this.number = 200;
                    this.name = App.getAppResources().getString(R.string.lbl_order_200);
                    this.source = Enums.Source.CREDIT;
                    break;

                case 201:
                    this.sourceId = "5bf3cf4844e2cc43fa2d06ca";
                    this.number = 201;
                    this.name = App.getAppResources().getString(R.string.lbl_order_201);
                    this.source = Enums.Source.CREDIT;
                    break;

                case 301:
                    this.sourceId = "5bf3cf4844e2cc43fa2d06d5";
                    this.number = 301;
                    this.name = App.getAppResources().getString(R.string.lbl_order_301);
                    this.source = Enums.Source.DEBIT;
                    break;
            }
        }
    }

    /**
     * Leaves sourceId at its default ""; fromJson sets it afterwards through the private setter.
     */
    public TypeOrderSource(int number, String name, Enums.Source source) {

        this.number = number;
        this.name = name;
        this.source = source;
    }

    /**
     * Copies all four fields directly, so no lookup happens.
     */
    public TypeOrderSource(TypeOrderSource typeOrder) {

        this.sourceId = typeOrder.sourceId;
        this.number = typeOrder.number;
        this.name = typeOrder.name;
        this.source = typeOrder.source;
    }

    /**
     * Orders by number, so 100 sorts before 201.
     */
    @Override
    public int compareTo(TypeOrderSource other) {

        return (this.number > other.number) ? 1 : ((this.number < other.number) ? -1 : 0); // по номеру
    }

    public String getSourceId() {
        return sourceId;
    }

    private void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getName() {
        return name;
    }

    public Enums.Source getSource() {
        return source;
    }

    public int getNumber() {
        return number;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Missing fields read as empty strings or 0 through optString and optInt, so an empty object
     * yields number 0, an empty name and id, and NONE.
     */
    public static TypeOrderSource fromJson(JSONObject o) {

        String sourceString = o.optString("type", "");
        String name = o.optString("title", "");
        int number = o.optInt("id", 0);
        String sourceId = o.optString("_id", "");

        Enums.Source source;

        switch (sourceString) {
            case "credit":
                source = Enums.Source.CREDIT;
                break;

            case "debit":
                source = Enums.Source.DEBIT;
                break;

            default:
                source = Enums.Source.NONE;
                break;
        }

        // An explicit "credit" or "debit" type wins; only without one is the direction inferred
        // from the id range: 1500 gives DEBIT, 2300 gives CREDIT, and anything under 1000, such as
        // 500, stays NONE.
        if (source == Enums.Source.NONE) {

            if ((number >= 1000) && (number < 2000))
                source = Enums.Source.DEBIT;

            if (number >= 2000)
                source = Enums.Source.CREDIT;
        }

        TypeOrderSource tos = new TypeOrderSource(number, name, source);
        tos.setSourceId(sourceId);

        return tos;
    }
}
