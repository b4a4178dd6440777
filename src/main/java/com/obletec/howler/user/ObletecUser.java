/*
 * Holds a registered user's profile as read from server JSON and implements User, always reporting
 * itself as non-local. update reads id, phone and status as required fields, and name, contact
 * name and avatar URL through JsonUtils.optString. getName falls back from the contact name to the
 * profile name to "Guest". The dummy flag, last activity time and new-contact flag are not touched
 * by update and keep whatever was set, or their defaults.
 */
package com.obletec.howler.user;

import com.obletec.howler.Entity;
import com.obletec.howler.util.JsonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ObletecUser extends Entity implements User, Serializable {

    private String id;

    private String name;

    private String phone;

    private String avatarURL;

    /**
     * Stays ACTIVE until update or setStatus replaces it.
     */
    private User.Status status = User.Status.ACTIVE;

    private boolean isDummy = false;

    /**
     * A boxed Long that starts at 0, although the setter accepts null.
     */
    private Long lastActivityTime = 0L;

    private String contactName;

    private boolean newContact;

    @Override
    public void update(JSONObject jroot) throws JSONException {
        super.update(jroot);
        setId(jroot.getString("id"));
        setPhone(jroot.getString("phone"));
        setName(JsonUtils.optString(jroot, "name"));
        setContactName(JsonUtils.optString(jroot, "contact_name"));
        setAvatarURL(JsonUtils.optString(jroot, "avatar_url"));
        // The status string is converted by User.Status.parse.
        setStatus(User.Status.parse(jroot.getString("status")));
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public void setStatus(User.Status status) {
        this.status = status;
    }

    public boolean isDummy() {
        return isDummy;
    }

    public void setDummy(boolean isDummy) {
        this.isDummy = isDummy;
    }

    public Long getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(Long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactName() {
        return contactName;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The profile name alone, without getName's fallbacks; null when the user has none.
     */
    public String getProfileName() {
        return name;
    }

    @Override
    public String getName() {
        // Contact name first, then profile name, then "Guest". For example, a null contact name
        // and the profile name "Ana" give "Ana", and both null give "Guest".
        return contactName != null ? contactName : name != null ? name : "Guest";
    }

    @Override
    public String getAvatarURL() {
        return avatarURL;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public User.Status getStatus() {
        return status;
    }

    @Override
    public boolean isLocal() {
        // Always false for this type, whatever its fields hold.
        return false;
    }

    public void setNewContact(boolean isNewContact) {
        newContact = isNewContact;
    }

    @Override
    public boolean isNewContact() {
        return newContact;
    }
}
