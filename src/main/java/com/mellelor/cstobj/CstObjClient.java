/*
 * Models a customer record on top of the counterparty base: contacts, addresses, legal and bank
 * details, discount and loyalty data. It converts the record to and from JSON. fromJson builds a
 * client through the two-argument constructor, which fills every field with default values. It
 * then applies each parsed value through the setters, so their null handling and discount clamping
 * take effect. toJson writes most of the same keys back and drops blank phones, emails and detail
 * keys. Collections passed to constructors and setters are copied into new containers, while
 * getters hand out the live internal ones, so changes made through a getter's result change this
 * client.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeClient;
import com.mellelor.types.TypeCntr;
import com.mellelor.utils.UtilsValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CstObjClient extends CstObjCntr {
    /**
     * Replaced as a whole by setClientType and by fromJson; its key is what toJson writes under
     * "type".
     */
    protected TypeClient clientType = new TypeClient();
    protected String actualAddress = "";
    protected String legalAddress = "";
    protected String web = "";
    protected String description = "";
    protected String discountCard = "";
    protected String loyaltyType = "";
    /**
     * These three values are filled only by fromJson or the full constructor, and toJson does not
     * write any of them.
     */
    protected double bonusBalance = 0;
    protected double bonusSpent = 0;
    protected double cashbackRate = 0;
    protected boolean isDefault = false;
    /**
     * Null means no birthday is known; toJson writes it as JSON null, and fromJson maps a missing
     * or null "bday" back to null.
     */
    protected Long birthday = null;
    protected String sex = "";
    /**
     * Raw lists that are expected to hold String entries; matchesSearch and toJson cast each
     * element to String, so any other element type fails there with a ClassCastException.
     */
    protected ArrayList phones = new ArrayList();
    protected ArrayList emails = new ArrayList();
    /**
     * Insertion-ordered key-to-value maps; toJson emits each one as an array of {key, value}
     * objects in this order.
     */
    protected LinkedHashMap details = new LinkedHashMap();
    protected LinkedHashMap bankDetails = new LinkedHashMap();
    private String accountNumber = "";
    /**
     * A percentage that setDiscount keeps between 0 and 100; the full constructor assigns it
     * without that clamp.
     */
    protected Double discount = 0d;
    protected boolean savingsEnabled = false;

    private String headPosition = "";
    private String headName = "";
    private String accountantName = "";

    /**
     * Chains through the one- and two-argument constructors down to the full constructor, with an
     * empty id and name.
     */
    public CstObjClient() {
        this("");
    }

    public ArrayList<String> getEmails() {
        return this.emails;
    }

    public String getHeadName() {
        return this.headName;
    }

    public String getHeadPosition() {
        return this.headPosition;
    }

    public String getLegalAddress() {
        return this.legalAddress;
    }

    public CstObjClient(String clientName) {
        this("", clientName);
    }

    public ArrayList<String> getPhones() {
        return this.phones;
    }

    public boolean isSavingsEnabled() {
        return this.savingsEnabled;
    }

    public String getSex() {
        return this.sex;
    }

    /**
     * Supplies the CLIENT counterparty type plus empty, zero, false or null values for every other
     * parameter, in the full constructor's parameter order.
     */
    public CstObjClient(String clientId, String clientName) {
        this(clientId, clientName, new TypeCntr(Enums.Cntrs.CLIENT), "", "", "", (Long) null, "", new ArrayList(), new ArrayList(), false, Double.valueOf(0.0d), false, "", new TypeClient(), "", new LinkedHashMap(), new LinkedHashMap(), "", "", "", "", 0.0d, 0.0d, 0.0d, "");
    }

    public TypeClient getClientType() {
        return this.clientType;
    }

    public String getWeb() {
        return this.web;
    }

    /**
     * The comparison is exact and case-sensitive, so "Bonus", " bonus" or an empty loyalty type
     * all give false.
     */
    public Boolean isBonusLoyalty() {
        return Boolean.valueOf("bonus".equals(getLoyaltyType()));
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    // Case-insensitive match against phones, emails, name and discount card.
    public boolean matchesSearch(String query) {
        // TextUtils.isEmpty is true for null as well as "", so a missing query matches every
        // client.
        if (TextUtils.isEmpty(query)) {
            return true;
        }
        // Both sides are lowercased with the device's default locale at each comparison, so
        // matching follows that locale's case rules.
        Locale locale = Locale.getDefault();
        boolean found = false;
        // Phones are scanned first and the loop stops at the first hit; emails are scanned only if
        // no phone matched. Example: query "555" matches the phone "+1 555 0100" without touching
        // the emails.
        Iterator it = this.phones.iterator();
        while (it.hasNext()) {
            if (((String) it.next()).toLowerCase(locale).contains(query.toLowerCase(locale))) {
                found = true;
                break;
            }
        }
        if (!found) {
            Iterator emailIt = this.emails.iterator();
            while (emailIt.hasNext()) {
                if (((String) emailIt.next()).toLowerCase(locale).contains(query.toLowerCase(locale))) {
                    found = true;
                    break;
                }
            }
        }
        // Name and discount card are checked last, through the short-circuit ||, so they are
        // skipped once a phone or email has matched.
        return found || this.name.toLowerCase(locale).contains(query.toLowerCase(locale)) || this.discountCard.toLowerCase(locale).contains(query.toLowerCase(locale));
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setAccountantName(String accountantName) {
        this.accountantName = accountantName;
    }

    /**
     * Null is stored as "", the same rule that setDescription, setDiscountCard, setSex and setWeb
     * follow; the other string setters store the value as given.
     */
    public void setActualAddress(String address) {
        if (address == null) {
            address = "";
        }
        this.actualAddress = address;
    }

    /**
     * Stores a new map copied from the argument, so later changes to the caller's map do not reach
     * this client; the argument must not be null. setDetails, setEmails and setPhones copy in the
     * same way.
     */
    public void setBankDetails(LinkedHashMap newBankDetails) {
        this.bankDetails = new LinkedHashMap(newBankDetails);
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public void setBonusBalance(double bonusBalance) {
        this.bonusBalance = bonusBalance;
    }

    /**
     * Both null and "" become "", so the stored loyalty type is never null after this call.
     */
    public void setLoyaltyType(String loyaltyType) {
        if (TextUtils.isEmpty(loyaltyType)) {
            loyaltyType = "";
        }
        this.loyaltyType = loyaltyType;
    }

    public void setBonusSpent(double bonusSpent) {
        this.bonusSpent = bonusSpent;
    }

    public void setCashbackRate(double cashbackRate) {
        this.cashbackRate = cashbackRate;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setDescription(String description) {
        if (description == null) {
            description = "";
        }
        this.description = description;
    }

    public void setDetails(LinkedHashMap newDetails) {
        this.details = new LinkedHashMap(newDetails);
    }

    public void setDiscountCard(String discountCard) {
        if (discountCard == null) {
            discountCard = "";
        }
        this.discountCard = discountCard;
    }

    /**
     * Clamps into the range 0 to 100: null or -5 becomes 0, 150 becomes 100, and 12.5 is kept as
     * is.
     */
    public void setDiscount(Double discount) {
        if (discount == null || discount.doubleValue() < 0.0d) {
            discount = Double.valueOf(0.0d);
        }
        if (discount.doubleValue() > 100.0d) {
            discount = Double.valueOf(100.0d);
        }
        this.discount = discount;
    }

    public void setEmails(ArrayList newEmails) {
        this.emails = new ArrayList(newEmails);
    }

    public void setHeadName(String headName) {
        this.headName = headName;
    }

    public void setHeadPosition(String headPosition) {
        this.headPosition = headPosition;
    }

    /**
     * Unlike setActualAddress, a null here is stored unchanged.
     */
    public void setLegalAddress(String address) {
        this.legalAddress = address;
    }

    public void setPhones(ArrayList newPhones) {
        this.phones = new ArrayList(newPhones);
    }

    public void setSavingsEnabled(boolean savingsEnabled) {
        this.savingsEnabled = savingsEnabled;
    }

    public void setSex(String sex) {
        if (sex == null) {
            sex = "";
        }
        this.sex = sex;
    }

    /**
     * Keeps the given instance itself, so it stays shared with the caller.
     */
    public void setClientType(TypeClient clientType) {
        this.clientType = clientType;
    }

    public void setWeb(String web) {
        if (web == null) {
            web = "";
        }
        this.web = web;
    }

    /**
     * Builds a new JSONObject from the getters; on a JSONException it prints the stack trace and
     * returns null, so callers must handle a null result. The output carries no id, deleted flag,
     * bonus or cashback values.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", getName());
            json.put("default", isDefault());
            json.put("type", getClientType().getKey());
            json.put("head_position", getHeadPosition());
            json.put("head_name", getHeadName());
            json.put("accountant_name", getAccountantName());
            // Both addresses go into a nested "address" object with "actual" and "legal" keys, the
            // shape that fromJson reads.
            JSONObject addresses = new JSONObject();
            addresses.put("actual", getActualAddress());
            addresses.put("legal", getLegalAddress());
            json.put("address", addresses);
            json.put("discount", getDiscount());
            json.put("enable_savings", isSavingsEnabled());
            json.put("discount_card", getDiscountCard());
            json.put("loyalty_type", getLoyaltyType());
            // Empty phone strings are skipped, so ["", "555"] is written as ["555"]; the email
            // loop below applies the same filter.
            JSONArray phonesJson = new JSONArray();
            Iterator phoneIt = getPhones().iterator();
            while (phoneIt.hasNext()) {
                String phone = (String) phoneIt.next();
                if (!phone.isEmpty()) {
                    phonesJson.put(phone);
                }
            }
            json.put("phones", phonesJson);
            JSONArray emailsJson = new JSONArray();
            Iterator emailIt = getEmails().iterator();
            while (emailIt.hasNext()) {
                String email = (String) emailIt.next();
                if (!email.isEmpty()) {
                    emailsJson.put(email);
                }
            }
            json.put("emails", emailsJson);
            // Each entry becomes {"key": k, "value": v} in insertion order, and entries with an
            // empty key are left out. Example: {"INN": "77", "": "x"} yields a single element.
            // Bank details below follow the same rule.
            JSONArray detailsJson = new JSONArray();
            Map detailsMap = getDetails();
            for (Object rawKey : detailsMap.keySet()) {
                String key = (String) rawKey;
                if (!key.isEmpty()) {
                    JSONObject detailJson = new JSONObject();
                    detailJson.put("key", key);
                    String value = (String) detailsMap.get(key);
                    detailJson.put("value", value);
                    detailsJson.put(detailJson);
                }
            }
            json.put("details", detailsJson);
            json.put("account_number", getAccountNumber());
            JSONArray bankDetailsJson = new JSONArray();
            Map bankDetailsMap = getBankDetails();
            for (Object rawBankKey : bankDetailsMap.keySet()) {
                String bankKey = (String) rawBankKey;
                if (!bankKey.isEmpty()) {
                    JSONObject bankDetailJson = new JSONObject();
                    bankDetailJson.put("key", bankKey);
                    String bankValue = (String) bankDetailsMap.get(bankKey);
                    bankDetailJson.put("value", bankValue);
                    bankDetailsJson.put(bankDetailJson);
                }
            }
            json.put("bank_details", bankDetailsJson);
            // JSONObject.NULL is needed because putting a plain null removes the key; this way
            // "bday" stays present with a null value.
            json.put("bday", getBirthday() == null ? JSONObject.NULL : getBirthday());
            json.put("sex", getSex());
            json.put("web", getWeb());
            json.put("description", getDescription());
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public String getAccountantName() {
        return this.accountantName;
    }

    public String getActualAddress() {
        return this.actualAddress;
    }

    public LinkedHashMap<String, String> getBankDetails() {
        return this.bankDetails;
    }

    public Long getBirthday() {
        return this.birthday;
    }

    public double getBonusBalance() {
        return this.bonusBalance;
    }

    public String getLoyaltyType() {
        return this.loyaltyType;
    }

    public double getBonusSpent() {
        return this.bonusSpent;
    }

    /**
     * Returns the same JSON text that toJson builds, so logging a client prints its serialized
     * fields.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }

    public double getCashbackRate() {
        return this.cashbackRate;
    }

    public String getDescription() {
        return this.description;
    }

    public LinkedHashMap<String, String> getDetails() {
        return this.details;
    }

    public String getDiscountCard() {
        return this.discountCard;
    }

    /**
     * Gives the same value as getDiscount.
     */
    public Double getDiscountPercent() {
        return getDiscount();
    }

    public Double getDiscount() {
        return this.discount;
    }

    /**
     * Passes the source's fields in the full constructor's order. The lists and maps are copied
     * there, cntrType goes to the base constructor, and clientType is shared with the source.
     */
    public CstObjClient(CstObjClient value) {
        this(value.id, value.name, value.cntrType, value.actualAddress, value.web, value.description, value.birthday, value.sex, value.phones, value.emails, value.isDefault, value.discount, value.savingsEnabled, value.discountCard, value.clientType, value.legalAddress, value.details, value.bankDetails, value.headPosition, value.headName, value.accountantName, value.accountNumber, value.bonusBalance, value.bonusSpent, value.cashbackRate, value.loyaltyType);
    }

    /**
     * Assigns every parameter directly except the four collections, which are copied into new
     * containers. No setter normalization runs here, so null strings or an out-of-range discount
     * are stored as given.
     */
    public CstObjClient(String clientId, String clientName, TypeCntr cntrType, String actualAddress, String webAddress, String clientDescription, Long birthday, String gender, ArrayList clientPhones, ArrayList clientEmails, boolean defaultClient, Double discount, boolean savings, String card, TypeClient type, String legalAddress, LinkedHashMap details, LinkedHashMap bankDetails, String headPosition, String headName, String accountantName, String accountNumber, double bonusBalance, double bonusSpent, double cashbackRate, String loyaltyType) {
        super(clientId, clientName, cntrType);
        this.actualAddress = actualAddress;
        this.web = webAddress;
        this.description = clientDescription;
        this.discountCard = card;
        this.birthday = birthday;
        this.sex = gender;
        this.phones = new ArrayList(clientPhones);
        this.emails = new ArrayList(clientEmails);
        this.isDefault = defaultClient;
        this.discount = discount;
        this.savingsEnabled = savings;
        this.clientType = type;
        this.legalAddress = legalAddress;
        this.details = new LinkedHashMap(details);
        this.bankDetails = new LinkedHashMap(bankDetails);
        this.headPosition = headPosition;
        this.headName = headName;
        this.accountantName = accountantName;
        this.accountNumber = accountNumber;
        this.bonusBalance = bonusBalance;
        this.bonusSpent = bonusSpent;
        this.cashbackRate = cashbackRate;
        this.loyaltyType = loyaltyType;
    }

    /**
     * Returns null when UtilsValidator.hasIdAndName rejects the object; otherwise it always
     * returns a client.
     */
    public static CstObjClient fromJson(JSONObject json) {
        if (!UtilsValidator.hasIdAndName(json)) {
            return null;
        }
        // Starts from the two-argument constructor's defaults, so any key below that is missing or
        // fails to parse leaves its default in place.
        CstObjClient client = new CstObjClient(json.optString("_id", ""), json.optString("name", ""));
        client.setClientType(new TypeClient(json.optString("type", "")));
        client.setDeleted(json.optBoolean("deleted", false));
        client.setDefault(json.optBoolean("default", false));
        try {
            // isNull is true for a missing key as well as for JSON null, and either case gives an
            // empty object. A non-object "address" throws instead, and the catch leaves both
            // addresses empty.
            JSONObject address = json.isNull("address") ? new JSONObject() : json.getJSONObject("address");
            // The isNull guard keeps a JSON null from reaching optString, which would turn it into
            // the text "null"; the other string keys below use the same guard.
            client.setActualAddress(address.isNull("actual") ? "" : address.optString("actual", ""));
            client.setLegalAddress(address.isNull("legal") ? "" : address.optString("legal", ""));
        } catch (JSONException e) {
        }
        client.setHeadPosition(json.isNull("head_position") ? "" : json.optString("head_position", ""));
        client.setHeadName(json.isNull("head_name") ? "" : json.optString("head_name", ""));
        client.setAccountantName(json.isNull("accountant_name") ? "" : json.optString("accountant_name", ""));
        // A missing or non-numeric discount becomes 0, and setDiscount then clamps the value, so
        // 120 becomes 100.
        client.setDiscount(Double.valueOf(json.optDouble("discount", 0.0d)));
        client.setSavingsEnabled(json.optBoolean("enable_savings", false));
        client.setDiscountCard(json.isNull("discount_card") ? "" : json.optString("discount_card", ""));
        client.setCashbackRate(json.optDouble("cashback_rate", 0.0d));
        client.setBonusBalance(json.optDouble("bonus_balance", 0.0d));
        client.setBonusSpent(json.optDouble("bonus_spent", 0.0d));
        client.setLoyaltyType(json.optString("loyalty_type", ""));
        try {
            // getJSONArray throws when "phones" is missing or is not an array. The list is set
            // only after the whole loop has finished, so any failure leaves the default empty list
            // rather than a partial one; emails work the same way.
            JSONArray phonesJSON = json.getJSONArray("phones");
            ArrayList phoneList = new ArrayList(phonesJSON.length());
            int phoneCount = phonesJSON.length();
            for (int i = 0; i < phoneCount; i++) {
                phoneList.add(phonesJSON.getString(i));
            }
            client.setPhones(phoneList);
        } catch (JSONException e) {
        }
        try {
            JSONArray emailsJSON = json.getJSONArray("emails");
            ArrayList emailList = new ArrayList(emailsJSON.length());
            int emailCount = emailsJSON.length();
            for (int i = 0; i < emailCount; i++) {
                emailList.add(emailsJSON.getString(i));
            }
            client.setEmails(emailList);
        } catch (JSONException e) {
        }
        try {
            // Each element must be an object with "key" and "value", and a single bad element
            // discards the whole map. A repeated key keeps its first position but takes its last
            // value, as LinkedHashMap does on re-insertion.
            JSONArray detailsJson = json.getJSONArray("details");
            LinkedHashMap detailsMap = new LinkedHashMap();
            int detailCount = detailsJson.length();
            for (int i = 0; i < detailCount; i++) {
                JSONObject detailJson = detailsJson.getJSONObject(i);
                detailsMap.put(detailJson.getString("key"), detailJson.getString("value"));
            }
            client.setDetails(detailsMap);
        } catch (JSONException e) {
        }
        client.setAccountNumber(json.isNull("account_number") ? "" : json.optString("account_number", ""));
        try {
            // Parsed exactly like details; any failure leaves the bank details map empty.
            JSONArray bankDetailsJson = json.getJSONArray("bank_details");
            LinkedHashMap bankDetailsMap = new LinkedHashMap();
            int bankDetailCount = bankDetailsJson.length();
            for (int i = 0; i < bankDetailCount; i++) {
                JSONObject bankDetailJson = bankDetailsJson.getJSONObject(i);
                bankDetailsMap.put(bankDetailJson.getString("key"), bankDetailJson.getString("value"));
            }
            client.setBankDetails(bankDetailsMap);
        } catch (JSONException e) {
        }
        // Both a missing key and JSON null map to null; a value that is present but not numeric
        // becomes 0 through optLong's default.
        client.setBirthday(json.isNull("bday") ? null : Long.valueOf(json.optLong("bday")));
        client.setSex(json.isNull("sex") ? "" : json.optString("sex", ""));
        client.setWeb(json.isNull("web") ? "" : json.optString("web", ""));
        client.setDescription(json.isNull("description") ? "" : json.optString("description", ""));
        return client;
    }
}
