/*
 * Models a store counterparty and converts it to and from JSON. fromJson reads the scalar fields
 * and then resolves the incoming array of tax codes against the tax catalogue that
 * UtilsStatic.getTaxesJson supplies, keeping a clone of each non-deleted catalogue tax whose code
 * matches. toJson goes the other way and writes the taxes back as a plain array of codes. The
 * balance fields are carried through the constructors and accessors, but neither JSON method reads
 * or writes them. Every constructor chains into the full constructor, which copies the tax list it
 * receives.
 */
package com.mellelor.cstobj;

import com.mellelor.cstobjv4.V4ItemTax;
import com.mellelor.cstobjv4.V4Parent;
import com.mellelor.types.Enums.Cntrs;
import com.mellelor.types.TypeCntr;
import com.mellelor.utils.UtilsStatic;
import com.mellelor.utils.UtilsValidator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Объект Склад
 */
public class CstObjStore extends CstObjCntr {

    protected String address = "";
    protected String description = "";
    protected Double openingBalance = 0.0;
    protected Double closingBalance = 0.0;
    protected Double minBalance = 0.0;
    protected Double maxBalance = 0.0;
    protected boolean isDefault = false;
    /**
     * Raw list whose elements are V4ItemTax, as getTaxes and toJson assume when they cast it.
     */
    protected ArrayList taxes = new ArrayList();

    /**
     * Returns null when UtilsValidator rejects the object. Missing keys fall back to empty strings
     * or false. The isNull guards turn an explicit JSON null into an empty string instead of
     * passing it through optString.
     */
    public static CstObjStore fromJson(JSONObject jsonObject) {

        CstObjStore cstObjStore = null;
        if (!UtilsValidator.isValid(jsonObject)) return null;

        cstObjStore = new CstObjStore(
                jsonObject.optString("_id", ""),
                jsonObject.optString("name", "")
        );
        cstObjStore.setDefault(jsonObject.optBoolean("default", false));
        cstObjStore.setAddress(jsonObject.isNull("address") ? "" : jsonObject.optString("address", ""));
        cstObjStore.setDeleted(jsonObject.optBoolean("deleted", false));
        cstObjStore.setDescription(jsonObject.isNull("description") ? "" : jsonObject.optString("description", ""));
        // The type is always STORE. Any "type" key in the input, such as the one toJson writes, is
        // ignored when reading.
        cstObjStore.setCntrType(new TypeCntr(Cntrs.STORE));
        JSONArray jsonArrayTaxes = jsonObject.optJSONArray("taxes");
        // A missing or non-array "taxes" value leaves the store with an empty tax list.
        if (jsonArrayTaxes == null) {
            cstObjStore.setTaxes(new ArrayList<>());
        } else {
            // Catalogue lookup keyed by tax code, skipping deleted entries. If two live entries
            // share a code, the later one replaces the earlier.
            HashMap<String, V4Parent> mapTaxes = new HashMap<>();
            try {
                JSONArray jsonArray = new JSONArray(UtilsStatic.getTaxesJson());
                for(int i = 0; i < jsonArray.length(); i += 1) {
                    V4Parent v4Parent = V4ItemTax.Companion.fromJson(jsonArray.optJSONObject(i));
                    if (!v4Parent.isDeleted()) mapTaxes.put(v4Parent.getCode(), v4Parent);
                }
                for(int i = 0; i < jsonArrayTaxes.length(); i += 1) {
                    // Each entry must be a String code. A code that is absent from the map, or
                    // that belongs to a deleted tax, is dropped without error, so input ["A","Z"]
                    // with only A in the catalogue yields one tax.
                    V4ItemTax tax = (V4ItemTax) mapTaxes.get((String) jsonArrayTaxes.get(i));
                    // getTaxes returns the live list, so this appends directly to the store. The
                    // clone gives each store its own tax object instead of the catalogue instance.
                    if (tax != null) cstObjStore.getTaxes().add(tax.clone());
                }
            } catch (JSONException e) {
                // On a parse failure the store is still returned, holding whatever taxes were
                // added before the exception; if the catalogue text itself fails to parse, that is
                // none.
                e.printStackTrace();
            }
        }

        return cstObjStore;
    }

    public CstObjStore() {
        this("");
    }

    public CstObjStore(String pName) {
        this("", pName);
    }

    public CstObjStore (String pId, String pName) {
        this(pId, pName, "");
    }

    public CstObjStore (String pId, String pName, String pAddress) {
        // Defaults: empty description, zero balances, not default, no taxes.
        this(pId, pName, new TypeCntr(Cntrs.STORE), pAddress, "", 0.0, 0.0, 0.0, 0.0, false, new ArrayList());
    }

    public CstObjStore (String pId, String pName, TypeCntr pCntrType, String pAddress, String pDescription,
                        Double pOpeningBalance, Double pClosingBalance,
                        Double pMinBalance, Double pMaxBalance,
                        boolean pIsDefault, ArrayList pTaxes) {
        super(pId, pName, pCntrType);
        this.address = pAddress;
        this.description = pDescription;
        this.openingBalance = pOpeningBalance;
        this.closingBalance = pClosingBalance;
        this.minBalance = pMinBalance;
        this.maxBalance = pMaxBalance;
        this.isDefault = pIsDefault;
        // Shallow copy: the list is new but the tax objects in it are the caller's.
        this.taxes = new ArrayList(pTaxes);
    }

    /**
     * Copy constructor. It duplicates the tax list but shares the TypeCntr and tax element
     * references with the source.
     */
    public CstObjStore (CstObjStore pFromStore) {
        this(pFromStore.id, pFromStore.name, pFromStore.cntrType, pFromStore.address,
                pFromStore.description, pFromStore.openingBalance, pFromStore.closingBalance,
                pFromStore.minBalance, pFromStore.maxBalance, pFromStore.isDefault,
                pFromStore.taxes);
    }

    public String getAddress() {
        return this.address;
    }

    public Double getClosingBalance() {
        return this.closingBalance;
    }

    public Double getOpeningBalance() {
        return this.openingBalance;
    }

    public String getDescription() {
        return this.description;
    }

    public Double getMinBalance() {
        return this.minBalance;
    }

    public Double getMaxBalance() {
        return this.maxBalance;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    /**
     * Returns the live list, so changes made through it affect this store directly.
     */
    public ArrayList<V4ItemTax> getTaxes() {
        return this.taxes;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setClosingBalance(Double pClosingBalance) {
        this.closingBalance = pClosingBalance;
    }

    public void setOpeningBalance(Double pOpeningBalance) {
        this.openingBalance = pOpeningBalance;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMinBalance(Double pMinBalance) {
        this.minBalance = pMinBalance;
    }

    public void setMaxBalance(Double pMaxBalance) {
        this.maxBalance = pMaxBalance;
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach this store.
     */
    public void setTaxes(ArrayList v) {
        this.taxes = new ArrayList(v);
    }

    @Override
    public String toString() {
        return this.toJson().toString();
    }

    public JSONObject toJSON() {
        return toJson();
    }

    /**
     * Writes name, default flag, type value, address, description and tax codes, but not id,
     * deleted or balances. Returns null if any put throws JSONException.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", this.getName());
            jsonObject.put("default", this.isDefault());
            jsonObject.put("type", this.getCntrType().getValue());
            jsonObject.put("address", this.getAddress());
            jsonObject.put("description", this.getDescription());
            JSONArray jsonArrayTaxes = new JSONArray();
            for(V4ItemTax tax : (ArrayList<V4ItemTax>) this.taxes) {
                jsonArrayTaxes.put(tax.getCode());
            }
            jsonObject.put("taxes", jsonArrayTaxes);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }


}
