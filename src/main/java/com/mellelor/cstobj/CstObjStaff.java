/*
 * Models a staff member as a counterparty of kind STAFF, with a role, contact details, timestamps,
 * store ids and an oid. fromJson needs "_id" and "data.name" and returns null without them. It
 * then fills each optional field in its own try block, so a missing or mistyped field keeps its
 * default. A non-null stopped value marks the person as stopped, which drives isStopped, isFired
 * and the sort order. The photo URL is cached, and setPhoto clears the cache.
 */
package com.mellelor.cstobj;

import android.text.TextUtils;

import com.mellelor.types.Enums.Cntrs;
import com.mellelor.types.Enums.Staff;
import com.mellelor.types.TypeCntr;
import com.mellelor.types.TypeStaff;
import com.mellelor.utils.UtilsHttpHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CstObjStaff extends CstObjCntr {

	protected TypeStaff type;
	
	protected String email = "";
	protected String phone = "";
	protected long created = 0;
	protected String photo = "";
	protected long invited = 0;
	protected Long stopped = null;
	protected ArrayList stores = new ArrayList();
	/**
	 * -1 stays as the value whenever "oid" cannot be read.
	 */
	protected long oid = -1;
	
	public CstObjStaff() {
		this("");
	}

	public CstObjStaff(String name) {
		this("", name, new TypeStaff(Staff.NONE));
	}

	public CstObjStaff(String id, String name) {
		this(id, name, new TypeStaff(Staff.NONE));
	}

	public CstObjStaff(String id, String name, TypeStaff type) {
		this(id, name, type, "", "");
	}

	public CstObjStaff(String id, String name, TypeStaff type, String email, String phone) {
		this(id, name, type, email, phone, 0, "", 0, null, new ArrayList(), -1);
	}

	public CstObjStaff(String id, String name, TypeStaff type, String email, String phone, long created, String photo, 
			long invited, Long stopped, ArrayList stores, long oid) {
		
		super(id, name, new TypeCntr(Cntrs.STAFF));
		
		this.type = new TypeStaff(type);
		this.email = email;
		this.phone = phone;
		this.created = created;
		this.photo = photo;
		this.invited = invited;
		this.stopped = stopped;
		// The list is copied, so later changes to the caller's list, or to a copied staff member's
		// list, do not reach this object.
		this.stores = new ArrayList(stores);
		this.oid = oid;
	}
	
	public CstObjStaff(CstObjStaff c) {
		this(c.id, c.name, c.type, c.email, c.phone, c.created, c.photo, c.invited, c.stopped, c.stores, c.oid);
	}
	
	public static CstObjStaff fromJson(JSONObject o) {
		if (o == null) {
			return null;
		}
		
		CstObjStaff result;
		
		// isNull is true for a missing key as well as a JSON null, so each of these checks returns
		// null in both cases.
		if (o.isNull("_id")) return null;
		if (o.isNull("data")) return null;
		if (o.optJSONObject("data") == null) return null;
		if (o.optJSONObject("data").isNull("name")) return null;
		
		try {
			result = new CstObjStaff(o.getString("_id"), o.getJSONObject("data").getString("name"));
		} catch (JSONException e) {
			return null;
		}
		
		try {
			// The role comes from the top-level "type", while the contact fields come from "data".
			// If the read fails, the role stays TypeStaff(Staff.NONE).
			result.setType(new TypeStaff(o.getString("type")));
		} catch (JSONException e) {}	
		
		try {
			result.setEmail(o.getJSONObject("data").isNull("email") ? "" : o.getJSONObject("data").getString("email"));
		} catch (JSONException e) {}	
		
		try {
			result.setPhone(o.getJSONObject("data").optString("phone", ""));
		} catch (JSONException e) {}	
		
		try {
			result.setCreated(o.getJSONObject("data").getLong("created"));
		} catch (JSONException e) {}	
		
		try {
			// Text equal to "null" is stored as an empty photo.
			String photo = o.getJSONObject("data").getString("pic");
			result.setPhoto(photo.equals("null") ? "" : photo);
		} catch (JSONException e) {}
		
		try {
			result.setInvited(o.getLong("invited"));
		} catch (JSONException e) {}	
		
		// A stopped person has a non-null value here. A missing or null key keeps them active.
		result.setStopped(o.isNull("stopped") ? null : Long.valueOf(o.optLong("stopped", 0)));
		
		try {
			// setStores is reached only after the whole loop, so a failure on any element keeps
			// the previous store list unchanged.
			JSONArray jsonStores = o.getJSONArray("stores");
			ArrayList storesList = new ArrayList();
			for (int i = 0; i < jsonStores.length(); i++) {
				storesList.add(jsonStores.getString(i));
			}
			result.setStores(storesList);
		} catch (JSONException e) {}	
		
		try {
			result.setOid(o.getLong("oid"));
		} catch (JSONException e) {}	
		
		return result;
	}

	public void setStopped(Long stopped) {
		this.stopped = stopped;
	}

	/**
	 * Replaces the contents of this object's own list instead of keeping the caller's list.
	 * Elements are cast to String.
	 */
	public void setStores(ArrayList stores) {
		this.stores.clear();
		for (String s : (ArrayList<String>)stores) {
			this.stores.add(s);
		}
	}

	public void setType(TypeStaff type) {
		this.type = new TypeStaff(type);
	}

	/**
	 * Two staff members sort active before stopped. With the same status they sort by name,
	 * ignoring case in the default locale. Example: active "bob" against stopped "Alice" gives -1,
	 * so bob comes first. Against any other object the plain, case-sensitive name order is
	 * reversed.
	 */
	@Override
	public int compareTo(CstObjParrent another) {
		if (another instanceof CstObjStaff) {
			CstObjStaff cmpObject = (CstObjStaff)another;
			return (this.isStopped() == cmpObject.isStopped()) 
					? this.name.toLowerCase(Locale.getDefault()).compareTo(another.name.toLowerCase(Locale.getDefault()))
					: ((this.isStopped()) ? 1 : -1);
		} else {
			return this.name.compareTo(another.name) * -1;
		}
	}

	@Override
	public TypeCntr getCntrType() {
		return super.getCntrType();
	}

	public String getEmail() {
		return this.email;
	}

	public String getPhone() {
		return this.phone;
	}

	public String getPhoto() {
		return this.photo;
	}

	/**
	 * Built on first use and then reused. setPhoto resets it to null. Photos on
	 * UtilsHttpHelper.picHost get "?s=200,200" appended, and all others are used as they are.
	 */
	private String photoUrl = null;
	public String getPhotoUrl() {
		if (photoUrl != null) {
			return photoUrl;
		}
		String photo = getPhoto();
		if(photo.contains(UtilsHttpHelper.picHost)){
	    	photoUrl = photo+"?s=200,200";
	    } else {
	    	photoUrl = photo;
	    }
		return photoUrl;
	}

	public String getImageUrl() {
		return getPhotoUrl();
	}

	public Long getStopped() {
		return this.stopped;
	}

	public ArrayList<String> getStores() {
		return this.stores;
	}

	public TypeStaff getType() {
		return this.type;
	}

	public TypeStaff getRole() {
		return getType();
	}

	/** No longer works for the company. */
	public boolean isFired() {
		return isStopped();
	}

	/**
	 * Any non-null value counts as stopped, including 0.
	 */
	public boolean isStopped() {
		return this.getStopped() != null;
	}

	public void setCreated(long ms) {
		this.created = ms;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setInvited(long ms) {
		this.invited = ms;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	public void setPhone(String phone) {
		// Null and empty input both end up as "", so phone is never null after this setter.
		this.phone = TextUtils.isEmpty(phone) ? "" : phone;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
		this.photoUrl = null;
	}
}
