package com.obletec.howler.user;

import com.obletec.howler.Entity;

/**
 * One entry of my contact list: the owner (my user id), the other user and the name I gave him.
 */
public class Contact extends Entity {
    private String userId;
    private String contactId;
    private String name;
    private boolean newContact;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNewContact() {
        return newContact;
    }

    public void setNewContact(boolean newContact) {
        this.newContact = newContact;
    }
}
