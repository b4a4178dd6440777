/*
 * Models a user built from the device's contacts rather than from the server. update fills the id,
 * phone, name, avatar URL and status from a JSON object after the Entity fields are read. addPhone
 * and addRelation collect labelled numbers and relations. containPhone and containMD5Phone search
 * only the labelled phone list, never the single phone field or the plain phones list. isLocal
 * reports true and isNewContact reports false for every instance.
 */
package com.obletec.howler.user;

import com.obletec.howler.Entity;
import com.obletec.howler.util.EncryptUtils;
import com.obletec.howler.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalUser extends Entity implements User, Serializable {

    /**
     * Plain number list reached only through the deprecated package-private accessors; no lookup
     * method in this class reads it.
     */
    private List<String> phones = new ArrayList<>();
    /**
     * Labelled numbers searched by containPhone and containMD5Phone. addPhone keeps the numbers
     * unique, but setPhonesWithLabel installs whatever list it is given.
     */
    private List<Phone> phonesWithLabel = new ArrayList<>();
	private String id;
	private String name;
	private String avatarURL;
	private String phone;
	private Status status = Status.ACTIVE;

	private List<String> relationships = new ArrayList<>();
    private List<Relation> relationsWithLabel = new ArrayList<>();
    private String contactId;
    private String firstName;
    private String lastName;
    private long relevanceScore;
    /**
     * Starts true, so a newly built instance counts as changed until setDirty(false) is called.
     */
    private boolean dirty = true;

	@Override
	public void update(JSONObject jsonObject) throws JSONException {
		super.update(jsonObject);
		// getString throws JSONException when its key is absent, and fields set before the failing
		// key keep their new values. For example, if phone is missing, the id has already been
		// replaced.
		setId(jsonObject.getString("id"));
		setPhone(jsonObject.getString("phone"));
		setName(JsonUtils.optString(jsonObject, "name"));
		setAvatarURL(JsonUtils.optString(jsonObject, "avatar_url"));
		setStatus(User.Status.parse(jsonObject.getString("status")));
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAvatarURL(String avatarURL) {
		this.avatarURL = avatarURL;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Deprecated
	List<String> getPhones() {
		return phones;
	}

	@Deprecated
	void setPhones(List<String> phones) {
		this.phones = phones;
	}

	public void addPhone(String number, String label, String localizedLabel) {
        // Duplicates are matched by exact text, so adding "+1 555" twice keeps one entry, but
        // "+1555" would become a second one. The label passed first is the one kept.
        if (!containPhone(number)) {
            phonesWithLabel.add(new Phone(label, localizedLabel, number));
        }
	}

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public List<String> getRelationships() {
        // Returns a copy, so callers cannot change the stored list through it.
        return relationships != null ? new ArrayList<>(relationships) : null;
    }

    @Deprecated
    public void setRelationships(List<String> relationships) {
        // Stores a copy, so later changes to the caller's list do not reach this object.
        this.relationships = new ArrayList<>(relationships);
    }

    @Deprecated
    public void addRelationship(String contactId) {
        if (relationships == null) {
            relationships = new ArrayList<>();
        }
        relationships.add(contactId);
    }

    public final long getRelevanceScore() {
        return relevanceScore;
    }

    public void setRelevanceScore(long relevanceScore) {
        this.relevanceScore = relevanceScore;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public boolean isNewContact() {
        return false;
    }

    public boolean containMD5Phone(String md5Phone) {
        for (Phone phone : phonesWithLabel) {
            // Hashes each stored number and compares the result with the argument, so the argument
            // must already be in the form EncryptUtils.md5 produces. Stops at the first match.
            if (EncryptUtils.md5(phone.getNumber()).equals(md5Phone)) {
                return true;
            }
        }

        return false;
    }

    public boolean containPhone(String phone) {
        for (Phone phoneWithLabel : phonesWithLabel) {
            // contentEquals compares the exact characters, with no trimming or prefix handling.
            if (phoneWithLabel.getNumber().contentEquals(phone)) {
                return true;
            }
        }

        return false;
    }

    public void addRelation(String label, String localizedLabel, String name) {
        relationsWithLabel.add(new Relation(label, localizedLabel, name));
    }

    public List<Relation> getRelationsWithLabel() {
        // Returns the live list, so changes made by the caller alter this object's relations.
        return relationsWithLabel;
    }

    public void setRelationsWithLabel(List<Relation> relationsWithLabel) {
        this.relationsWithLabel = relationsWithLabel;
    }

    @Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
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
	public Status getStatus() {
		return status;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

    public List<Phone> getPhonesWithLabel() {
        // Returns the live list, so entries added here bypass the duplicate check in addPhone.
        return phonesWithLabel;
    }

    public void setPhonesWithLabel(List<Phone> phonesWithLabel) {
        this.phonesWithLabel = phonesWithLabel;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
