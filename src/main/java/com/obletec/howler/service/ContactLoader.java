/*
 * Callback contract: getContacts takes a region code and passes its result, a LocalUser list or an
 * exception plus a delayed-load flag, to LoadContactHandler.
 */
package com.obletec.howler.service;

import com.obletec.howler.user.LocalUser;

import java.util.List;

public interface ContactLoader {
    interface LoadContactHandler {
        public void onContactsLoaded(Exception e, List<LocalUser> contacts, boolean isLoadDelayed);
    }

    public void getContacts(String regionCode, LoadContactHandler handler);
}
