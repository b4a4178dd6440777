/*
 * Loads the device's address-book contacts on a background thread into LocalUser objects.
 * getContacts walks the structured-name rows and builds one LocalUser per contact id, and
 * fetchPhoneNumber runs a second query per row for that contact's numbers. A contact is stored
 * only once at least one of its numbers parses for the given region and passes the mobile check.
 * The result goes to the handler from the worker thread, not the caller's thread. The injected
 * context and ContentResolver must be set before getContacts runs, since the worker thread uses
 * both.
 */
package com.obletec.howler.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.inject.Inject;
import com.obletec.howler.service.ContactLoader;
import com.obletec.howler.user.LocalUser;
import com.obletec.howler.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactLoaderImpl implements ContactLoader {

    private final static String TAG = "ContactLoader";

    @Inject
    private Context context;

    @Inject
    private ContentResolver contentResolver;

    private final PhoneNumberUtil phoneNumberUtil;

    @Inject
    public ContactLoaderImpl() {

        this.phoneNumberUtil = PhoneNumberUtil.getInstance();
    }

    @Override
    public void getContacts(String region, LoadContactHandler handler) {

        // The whole load, including one phone query per name row, runs here so the caller is not
        // blocked; the handler callback also fires on this thread.
        new Thread(() -> {

            // The map starts empty, so the first row always creates a LocalUser; this flag is
            // therefore true whenever the cursor has any row, even if that contact is later
            // dropped for having no accepted number.
            boolean hasNewContacts = false;

            String whereName = ContactsContract.Data.MIMETYPE + " = ?";
            // Restricting to structured-name rows gives each row display, given and family names
            // for one contact.
            String[] whereNameParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};

            // A null projection returns all columns. The given-name sort does not carry into the
            // result, whose order comes from the HashMap's values.
            Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, whereName,
                    whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);


            // A null cursor is reported as an empty list with no new contacts, rather than as an
            // error.
            if (cursor == null) {
                handler.onContactsLoaded(null, new ArrayList<>(), hasNewContacts);
                return;
            }

            // Keyed by contact id so several name rows of one contact share one LocalUser; the row
            // count is only a capacity hint.
            Map<String, LocalUser> localUserMap = new HashMap<>(cursor.getCount());
            while(cursor.moveToNext()){
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));


                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract
                        .CommonDataKinds.StructuredName.DISPLAY_NAME));

                String firstName = cursor.getString(cursor.getColumnIndex(ContactsContract
                        .CommonDataKinds.StructuredName.GIVEN_NAME));

                String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract
                        .CommonDataKinds.StructuredName.FAMILY_NAME));

                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract
                        .CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));

                // A contact seen before is reused only if it was stored, which happens only after
                // it gained a phone; otherwise a fresh LocalUser is built again.
                LocalUser localUser = localUserMap.get(contactId);
                if (localUser == null) {

                    localUser = new LocalUser();
                    localUser.setContactId(contactId);
                    localUser.setName(displayName);
                    localUser.setFirstName(firstName);
                    localUser.setLastName(lastName);
                    localUser.setAvatarURL(photoUri);
                    localUser.setStatus(User.Status.DEAD);
                    localUser.setDirty(true);

                    hasNewContacts =true;
                }

                // Adds the contact's accepted numbers to this LocalUser, one extra query per name
                // row.
                fetchPhoneNumber(localUser, region);

                // Contacts left without an accepted number are not stored, so they never reach the
                // handler.
                if (!localUser.getPhonesWithLabel().isEmpty()) {

                    localUserMap.put(contactId, localUser);
                }
            }
            cursor.close();

            List<LocalUser> localUsers = new ArrayList<>(localUserMap.values());
            // The handler receives null as its first argument and a new list built from the map's
            // values.
            handler.onContactsLoaded(null, localUsers, hasNewContacts);

        }).start();
    }

    /**
     * Queries only number and type for the contact id, then normalises each number through
     * libphonenumber with region as the default for numbers written without a country prefix. For
     * region "US", "(212) 555-0100" parses to country code 1 and national number 2125550100,
     * giving "12125550100".
     */
    private void fetchPhoneNumber(LocalUser localUser, String region){

        final String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
        };

        String[] whereParams = new String[]{localUser.getContactId()};
        Cursor cur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", whereParams, null);

        if (cur != null) {
            while(cur.moveToNext()) {

                int phoneType = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                // Turns the integer phone type into a label from the app's resources; that label
                // is passed as both label arguments of addPhone.
                String phoneTypeLabel = (String) ContactsContract.CommonDataKinds.Phone
                        .getTypeLabel(context.getResources(), phoneType, "");

                String phone = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                try {

                    Phonenumber.PhoneNumber phoneFormat = phoneNumberUtil.parse(phone, region);

                    // Concatenates the two parts as plain digits with no plus sign or separators;
                    // that string is what the mobile check and addPhone receive.
                    String normalizedPhone = String.valueOf(phoneFormat.getCountryCode()) + String
                            .valueOf(phoneFormat.getNationalNumber());

                    // Save mobile phone number only
                    if (PhoneUtils.isValidMobilePhoneNumber(normalizedPhone)) {

                        localUser.addPhone(normalizedPhone, phoneTypeLabel, phoneTypeLabel);
                    }
                } catch (NumberParseException e) {

                    // A number that cannot be parsed is logged and skipped; the remaining rows of
                    // this contact are still read.
                    android.util.Log.w(TAG, "Invalid phone number: " + phone, e);
                }
            }
            cur.close();
        }
    }
}
