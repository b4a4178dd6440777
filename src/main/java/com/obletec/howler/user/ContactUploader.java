/*
 * Uploads address-book phone numbers to the server in batches and reconciles the reply with
 * locally stored users. uploadContacts first fills uploadedPhones from the numbers
 * LocalUserManager already holds, then starts uploadPartialContacts, which sends one batch and
 * starts the next from that batch's callback. Each batch posts its not-yet-held numbers to
 * /me/contacts. updateContactsAndLocalUsers passes the response to Me, matches the returned hashed
 * phones to the batch's users, updates LocalUserManager and sends contact names back through
 * uploadContactName. setLocalUserManager must be called before uploadContacts, which dereferences
 * the manager straight away.
 */
package com.obletec.howler.user;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUploader {

    /**
     * Batch size. For 250 contacts, the batches cover indexes 0-100, 100-200 and 200-250.
     */
    public final static int UPLOAD_SIZE = 100;

    private LocalUserManager localUserManager;

    private final HttpClient httpClient;

    private final Me me;

    /**
     * Numbers already held by LocalUserManager. Each uploadContacts call rebuilds it, and
     * uploadContactsToServer only reads it to skip numbers.
     */
    private final Set<String> uploadedPhones = new HashSet<String>();

    private final Handler mainHandler;

    public ContactUploader(HttpClient httpClient, Me me, Handler handler) {
        this.httpClient = httpClient;
        this.me = me;
        this.mainHandler = handler;
    }

    public void setLocalUserManager(LocalUserManager localUserManager) {
        this.localUserManager = localUserManager;
    }

    public void uploadContacts(final List<LocalUser> contacts, final Me.UploadContactsHandler handler) {
        // Cleared first so the set reflects the manager's current users rather than an earlier
        // run.
        uploadedPhones.clear();
        List<LocalUser> localUsers = localUserManager.getLocalUsers();
        for (LocalUser localUser : localUsers) {
            uploadedPhones.addAll(Lists.transform(localUser.getPhonesWithLabel(), new Function<Phone, String>() {
                @Override
                public String apply(Phone phone) {
                    return phone.getNumber();
                }
            }));
        }
        uploadPartialContacts(contacts, 0, handler);
    }

    private void uploadPartialContacts(final List<LocalUser> contacts, final int start, final Me.UploadContactsHandler handler) {
        // Clamped to the list size. With 250 contacts, the call at start 200 gets end 250, which
        // is the last batch. With an empty list, end is 0 and the sublist is empty.
        final int end = Math.min(start + UPLOAD_SIZE, contacts.size());
        Log.info(this, "Uploading contacts " + start + " - " + end);
        // subList is a view of the caller's list, so the list must not change structurally while
        // batches are still being sent.
        List<LocalUser> subContactList = contacts.subList(start, end);
        uploadContactsToServer(subContactList, false, new Me.UploadContactsHandler() {
            @Override
            public void onGetContactsCompleted(Exception exception, boolean done) {
                // A failed batch is only logged. The caller's handler receives null and the next
                // batch still runs.
                if (exception != null) {
                    Log.severe(this, "Update contacts segment failed", exception);
                }
                // The caller's handler hears done=false after each intermediate batch and
                // done=true only after the last. An empty list goes straight to done=true, because
                // the empty batch completes at once.
                if (end < contacts.size()) {
                    notifyUploadCompleteInMainHandler(null, false, handler);
                    uploadPartialContacts(contacts, end, handler);
                } else {
                    notifyUploadCompleteInMainHandler(null, true, handler);
                }
            }
        });
    }

    /**
     * Collects only numbers missing from uploadedPhones and sends sendInvitation unchanged. The
     * batch path always passes false.
     */
    void uploadContactsToServer(final List<LocalUser> contacts, boolean sendInvitation, final Me.UploadContactsHandler handler) {
        final JSONArray phoneArray = new JSONArray();
        for (LocalUser user : contacts) {
            for (Phone phone : user.getPhonesWithLabel()) {
                String phoneNumber = phone.getNumber();
                if (!uploadedPhones.contains(phoneNumber)) {
                    phoneArray.put(phoneNumber);
                }
            }
        }

        // When nothing is new, the handler is called at once on the current thread with done=true
        // and no request is made.
        if (phoneArray.length() == 0) {
            Log.info(this, "All phones uploaded before");
            handler.onGetContactsCompleted(null, true);
            return;
        }

        JSONObject jContact = new JSONObject();
        try {
            jContact.put("phones", phoneArray);
            jContact.put("send_invitation", sendInvitation);
        } catch (JSONException e) {
            // Building the payload from a JSONArray and a boolean under fixed keys is not expected
            // to fail, so a JSONException is rethrown unchecked.
            throw new RuntimeException(e);
        }

        httpClient.post("/me/contacts", null, jContact, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException httpException, JSONObject response) {
                // Any non-null body is processed, even if httpException is also set. Only a
                // missing body reports the HTTP exception.
                if (response != null) {
                    try {
                        updateContactsAndLocalUsers(response, contacts, handler);
                    } catch (Exception e) {
                        ExceptionLogger.getInstance().log(e);
                        handler.onGetContactsCompleted(e, true);
                    }
                } else {
                    handler.onGetContactsCompleted(httpException, true);
                }
            }
        });
    }

    /**
     * Posting with zero delay delivers the callback on mainHandler's thread after the current
     * work, not inline. A null handler means no notification.
     */
    private void notifyUploadCompleteInMainHandler(final Exception e, final boolean finish, final Me.UploadContactsHandler handler) {
        if (handler != null) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.onGetContactsCompleted(e, finish);
                }
            }, 0);
        }
    }

    private void updateContactsAndLocalUsers(JSONObject obj, List<LocalUser> localUserList, Me.UploadContactsHandler handler) throws Exception {
        me.updateContacts(obj);

        // match registered users to local users by hashed phone
        List<LocalUser> removeList = new ArrayList<LocalUser>();
        // Each entry carries a hashed phone and a server id. getJSONArray and getString throw if a
        // key is missing, and the caller catches that.
        JSONArray localUserArray = obj.getJSONArray("users");
        for(int i = 0; i< localUserArray.length(); i++) {
            JSONObject localUserObj = localUserArray.getJSONObject(i);
            String md5Phone = localUserObj.getString("phone");

            for(LocalUser localUser : localUserList) {
                // Each server entry goes to the first local user in the batch holding that hashed
                // phone; break stops the search there.
                if (localUser.containMD5Phone(md5Phone)) {
                    localUser.setId(localUserObj.getString("id"));
                    removeList.add(localUser);
                    break;
                }
            }
        }

        List<LocalUser> insertLocalUserList = new ArrayList<LocalUser>();

        // Four cases. Unknown to the manager and not registered: queued for insert. Known and
        // registered: removed from the manager. Unknown and registered, or known and not
        // registered: left untouched.
        for (int i=0; i<localUserList.size(); ++i) {
            LocalUser localUser = localUserList.get(i);
            if(localUserManager.getLocalUserByContactId(localUser.getContactId()) == null) {
                if(!removeList.contains(localUser)) {
                    insertLocalUserList.add(localUser);
                }
            } else {
                if(removeList.contains(localUser)) {
                    localUserManager.removeLocalUserByContactId(localUser.getContactId());
                }
            }
        }
        // Called even when the insert list is empty.
        localUserManager.addLocalUsers(insertLocalUserList);

        // upload contact name to contacts in server
        List<Contact> contactsToUpdate = new ArrayList<Contact>(removeList.size());
        // Each registered user becomes a Contact that pairs the server id just assigned with the
        // local display name.
        for(LocalUser localUser : removeList){
            Contact c = new Contact();
            c.setContactId(localUser.getId());
            c.setName(localUser.getName());
            contactsToUpdate.add(c);
        }

        // The caller's handler is completed from uploadContactName, either after the PUT or at
        // once when the list is empty.
        uploadContactName(contactsToUpdate, handler);
    }

    public void uploadContactName(List<Contact> contacts, final Me.UploadContactsHandler handler){
        // With no contacts, no request is made and the handler is told done=true with no error.
        if(!contacts.isEmpty()){
            JSONArray contactArray = new JSONArray();
            try {
                for (Contact c : contacts) {
                    JSONObject contactObj = new JSONObject();
                    contactObj.put("id", c.getContactId());
                    contactObj.put("contact_name", c.getName());

                    contactArray.put(contactObj);
                }

                JSONObject jData = new JSONObject();
                jData.put("contacts", contactArray);

                httpClient.put("/me/contacts", null, jData, new HttpClient.HttpResponseHandler() {
                    @Override
                    public void onResponse(HttpException e, JSONObject jsonObjectRes) {
                        if(handler != null){
                            // The PUT's error, or null, is forwarded with done=true; the response
                            // body is ignored.
                            handler.onGetContactsCompleted(e, true);
                        }
                    }
                });
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }else{
            if(handler != null){
                handler.onGetContactsCompleted(null, true);
            }
        }
    }
}
