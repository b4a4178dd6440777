/*
 * Keeps the signed-in user's identity (user id, entity id, region, phone, join time) in
 * SharedPreferences, refreshes it from the server's /me endpoint, and maintains the contact
 * relationships stored through ContactDAO. Collaborators are injected through setters after
 * construction, and each must be set before any method that uses it runs. Server responses go
 * through updateContacts, which writes users and contact rows and then notifies
 * UpdateUsersListeners on the main handler. Device contacts flow from ContactLoader through local
 * deduplication and renaming, then to ContactUploader and a SuggestionManager score refresh.
 */
package com.obletec.howler.user;

import com.google.common.base.Preconditions;
import com.obletec.howler.AppError;
import com.obletec.howler.AppErrorCode;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.ContactLoader;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.user.suggestion.SuggestionManager;
import com.obletec.howler.util.EncryptUtils;
import com.obletec.howler.util.JsonUtils;
import com.obletec.howler.util.Log;
import com.obletec.howler.util.PhoneNumberUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Me {

  /**
   * Preference key for the join time, which updateMeFromServer copies from the profile's
   * "join_time" field.
   */
  public static final String JOIN_TIME = "join_time";
  /**
   * Preference key set to true when the server profile carries a "last_visit" object and to false
   * otherwise.
   */
  public static final String TUTORIAL_SKIP_KEY = "welcome-tutorial";
  private static final String MY_USER_ID = "my_user_id";
  private static final String MY_ENTITY_ID = "my_entity_id";
  private static final String REGION = "region";
  private static final String PHONE = "phone";
  /**
   * Handler that every posted callback and listener notification in this class runs on.
   */
  private final Handler mainHandler;

  ContactUploader contactUploader;
  private SharedPreferences sharedPreferences;
  private HttpClient httpClient;
  private LocalUserManager localUserManager;
  private ObletecUserManager obletecUserManager;
  private ContactDAO contactDAO;
  private ContactLoader contactLoader;
  private RoomManager roomManager;
  private SuggestionManager suggestionManager;
  private PhoneNumberUtils phoneNumberUtils;

  public void setSuggestionManager(SuggestionManager suggestionManager) {
    this.suggestionManager = suggestionManager;
  }

  public Me(Handler handler) {
    this.mainHandler = handler;
  }

  public void setSharedPreferences(SharedPreferences sharedPreferences) {
    this.sharedPreferences = sharedPreferences;
  }

  public SharedPreferences getSharedPreferences() {
    return sharedPreferences;
  }

  /**
   * Each setter in this group writes the value and then syncs at once, so the value is persisted
   * before the call returns.
   */
  public void setUserId(String val) {
    sharedPreferences.put(MY_USER_ID, val);
    sharedPreferences.sync();
  }

  public String getUserId() {
    return sharedPreferences.getString(MY_USER_ID);
  }

  public void setMyEntityId(long val) {
    sharedPreferences.put(MY_ENTITY_ID, val);
    sharedPreferences.sync();
  }

  public long getUserEntityId() {
    return sharedPreferences.getLong(MY_ENTITY_ID);
  }

  public Me setRegion(String val) {
    sharedPreferences.put(REGION, val);
    sharedPreferences.sync();
    return this;
  }

  public String getRegion() {
    return sharedPreferences.getString(REGION);
  }

  public Me setPhone(String phone) {
    sharedPreferences.put(PHONE, phone);
    sharedPreferences.sync();
    return this;
  }

  public String getPhone() {
    return sharedPreferences.getString(PHONE);
  }

  public void setJoinTime(long t) {
    sharedPreferences.put(JOIN_TIME, t);
    sharedPreferences.sync();
  }

  public long getJoinTime() {
    return sharedPreferences.getLong(JOIN_TIME);
  }

  public void setHttpClient(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  public void setLocalUserManager(LocalUserManager localUserManager) {
    this.localUserManager = localUserManager;
  }

  public void setObletecUserManager(ObletecUserManager obletecUserManager) {
    this.obletecUserManager = obletecUserManager;
  }

  public void setContactLoader(ContactLoader contactLoader) {
    this.contactLoader = contactLoader;
  }

  public void setContactDAO(ContactDAO contactDAO) {
    this.contactDAO = contactDAO;
  }

  public void setContactUploader(ContactUploader contactUploader) {
    this.contactUploader = contactUploader;
  }

  public void setRoomManager(RoomManager roomManager) {
    this.roomManager = roomManager;
  }

  /**
   * Looks the user up by the stored id, so it can return null before a user row has been added for
   * that id.
   */
  public ObletecUser getMyUser() {
    return obletecUserManager.getUserById(getUserId());
  }

  /**
   * The copy-on-write set lets listeners be added or removed while notifyUsersUpdated iterates,
   * and it ignores duplicate registrations.
   */
  private final Set<UpdateUsersListener> updateUsersListeners = new CopyOnWriteArraySet<>();

  public void addUsersUpdateListener(UpdateUsersListener onUpdateUserListener) {
    updateUsersListeners.add(onUpdateUserListener);
  }

  public void removeUsersUpdateListener(UpdateUsersListener onUpdateUserListener) {
    updateUsersListeners.remove(onUpdateUserListener);
  }

  /**
   * Resolves contacts to users on the main handler. A contact whose getContactId() has no known user
   * is dropped, so listeners may get fewer users than contacts, or an empty list.
   */
  private void notifyContactsUpdated(final List<Contact> updatedContacts) {
    mainHandler.post(new Runnable() {
      @Override public void run() {
        final List<User> updatedUsers = new ArrayList<>();
        for (Contact c : updatedContacts) {
          ObletecUser u = obletecUserManager.getUserById(c.getContactId());
          if (u != null) {
            updatedUsers.add(u);
          }
        }
        // This queues a second message, so listeners run after this runnable has finished rather
        // than inside it.
        notifyUsersUpdated(updatedUsers);
      }
    });
  }

  private void notifyUsersUpdated(final List<User> updatedUsers) {
    mainHandler.postDelayed(new Runnable() {
      @Override public void run() {
        for (UpdateUsersListener listener : updateUsersListeners) {
          listener.onUsersUpdated(updatedUsers);
        }
      }
    }, 0);
  }

  /**
   * Sends PUT /me with the new name and an optional file. On success it stores the returned id,
   * adds or updates the matching user, stores its entity id and then reports the id. Every path
   * ends with exactly one onUpdateMeCompleted call.
   */
  public void updateMe(String name, File file, UpdateMeHandler handler) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(handler);
    Map<String, String> jsonMap = new HashMap<>(1);
    jsonMap.put("name", name);

    JSONObject requestJson = new JSONObject(jsonMap);
    httpClient.put("/me", null, requestJson, file, new HttpClient.HttpResponseHandler() {
      @Override public void onResponse(HttpException error, JSONObject response) {
        if (error == null) {
          // Per org.json, optString returns an empty string when "id" is absent, and that empty
          // string is then stored as the user id.
          String me = response.optString("id");
          setUserId(me);
          ObletecUser obletecUser = obletecUserManager.getUserById(me);
          Long entityId;
          if (obletecUser == null) {
            try {
              // get() blocks until the insert completes. setUserId has already run by this point,
              // so if the insert fails the stored id is updated but the entity id is not.
              entityId = obletecUserManager.addUser(response).get();
            } catch (Exception e) {
              handler.onUpdateMeCompleted(e, null);
              return;
            }
          } else {
            entityId = obletecUser.getEntityId();
            obletecUser.setName(response.optString("name"));
            try {
              obletecUser.setAvatarURL(JsonUtils.optString(response, "avatar_url"));
            } catch (JSONException e) {
              handler.onUpdateMeCompleted(e, null);
              return;
            }
            obletecUser.setPhone(response.optString("phone"));
            obletecUserManager.updateUser(obletecUser);
          }
          setMyEntityId(entityId);
          handler.onUpdateMeCompleted(null, me);
        } else {
          handler.onUpdateMeCompleted(error, null);
        }
      }
    });
  }

  /**
   * Sends GET /me. The response must hold "profile" with "id" and "join_time", plus "contacts" and
   * "rooms" arrays. Any missing field throws inside the try block and is logged and reported. A
   * null handler is allowed.
   */
  public void updateMeFromServer(final UpdateMeHandler handler) {
    //GET /me
    httpClient.get("/me", null, new HttpClient.HttpResponseHandler() {
      @Override public void onResponse(HttpException error, JSONObject response) {
        Exception responseError = error;
        String myId = null;
        if (error == null) {
          try {
            JSONObject mejson = response.getJSONObject("profile");
            myId = mejson.getString("id");
            setJoinTime(mejson.getLong("join_time"));
            // This put has no sync of its own. The setUserId call below syncs it.
            sharedPreferences.put(TUTORIAL_SKIP_KEY, mejson.optJSONObject("last_visit") != null);

            ObletecUser me = obletecUserManager.getUserById(myId);

            // The id must be stored before updateContacts runs, because that method reads
            // getUserId to skip the user's own entry and to key each contact row.
            setUserId(myId);
            if (me == null) {
              Future<Long> future = obletecUserManager.addUser(mejson);
              setMyEntityId(future.get());
            } else {
              setMyEntityId(me.getEntityId());
            }
            // Contacts are written before rooms, so a failure in updateContacts leaves the rooms
            // unprocessed.
            updateContacts(response);
            //Update rooms
            JSONArray roomsJson = response.getJSONArray("rooms");
            for (int i = 0; i < roomsJson.length(); i++) {
              roomManager.insertOrUpdateRoom(roomsJson.getJSONObject(i));
            }
          } catch (Exception e) {
            Log.severe(this, "Get me failed", e);
            ExceptionLogger.getInstance().log(e);
            responseError = e;
          }
        }
        if (handler != null) {
          // If a later step fails after the profile id was read, the handler receives both the
          // error and a non-null id.
          handler.onUpdateMeCompleted(responseError, myId);
        }
      }
    });
  }

  /**
   * Posts a one-element "user_ids" array to /me/contacts and applies the response through
   * updateContacts, which requires a "contacts" array.
   */
  public void addContact(final ObletecUser user, final AddContactHandler handler)
      throws JSONException {
    JSONArray userIds = new JSONArray();
    userIds.put(user.getId());
    final JSONObject requestJson = new JSONObject();
    try {
      requestJson.put("user_ids", userIds);
    } catch (JSONException e) {
      // Putting a JSONArray under a plain string key is not expected to fail, so this wraps the
      // checked exception instead of declaring it.
      throw new RuntimeException(e);
    }

    httpClient.post("/me/contacts", null, requestJson, new HttpClient.HttpResponseHandler() {
      @Override public void onResponse(HttpException error, JSONObject response) {
        if (error == null) {
          try {
            updateContacts(response);
            handler.onAddContactsCompleted(null);
          } catch (JSONException e) {
            Log.severe(this, "add contact failed", e);
            ExceptionLogger.getInstance().log(e);
            handler.onAddContactsCompleted(e);
          }
        } else {
          handler.onAddContactsCompleted(error);
        }
      }
    });
  }

  /**
   * The region must be underscore-separated, as in "en_US". The part after the first underscore
   * ("US") is passed to the loader. A region with no underscore makes [1] throw.
   */
  public void updateAndUploadContacts(final UpdateAndUploadContactsHandler handler) {
    String region = getRegion().split("_")[1];
    contactLoader.getContacts(region, new ContactLoader.LoadContactHandler() {

      @Override public void onContactsLoaded(final Exception e, List<LocalUser> contactUserList,
                                             final boolean newContacts) {
        if (e != null) {
          Log.severe(this, "Load contacts error", e);
          mainHandler.post(new Runnable() {
            @Override public void run() {
              // Load errors are still reported with finished=true, so the caller treats the run as
              // over.
              handler.onGetContactsCompleted(e, true, false);
            }
          });
          return;
        }

        // An empty list means the loader found no contact differences. The run ends with
        // hasChanges=false and nothing is uploaded.
        if (contactUserList.size() == 0) {
          Log.info(this, "No contacts diff need to update, updateMeFromServer directly.");
          mainHandler.post(new Runnable() {
            @Override public void run() {
              handler.onGetContactsCompleted(null, true, false);
            }
          });
          return;
        }

        // When no stored user matches the id, me is null and the self-exclusion check below is
        // skipped.
        final ObletecUser me = obletecUserManager.getUserById(getUserId());
        //get contact user list from DB
        List<ObletecUser> userList = obletecUserManager.getContactUser(getUserId());
        final List<User> updatedUsers = new ArrayList<>();
        Iterator<LocalUser> iterator = contactUserList.iterator();
        // Drops the user's own number and every contact already linked to a stored user (matched
        // by MD5 phone), renaming changed ones along the way. Only unknown contacts remain in the
        // list for upload.
        while (iterator.hasNext()) {
          LocalUser contactUser = iterator.next();
          // Ignore myself
          if (me != null && contactUser.containMD5Phone(me.getPhone())) {
            iterator.remove();
            continue;
          }
          // update contact name if found among contact users from DB
          for (ObletecUser user : userList) {
            //if the contact name differs from the local contact's name,
            //get this contact from DB and update its name
            if (contactUser.containMD5Phone(user.getPhone())) {
              // A contact is renamed only when both names are non-null and differ, and only if a
              // contact row exists for that user.
              if (contactUserFromDbNeedsUpdate(user, contactUser)) {
                Contact contact = getContact(user.getId());
                if (contact != null) {
                  contact.setName(contactUser.getName());
                  contactDAO.update(contact);
                  updatedUsers.add(user);
                }
              }
              // A matched contact is removed whether or not it was renamed, because the server
              // already knows it.
              iterator.remove();
              break;
            }
          }
          //if localUserFromDB's name needs to update compare to contactUser,
          //update its relevance score and name in DB.
          LocalUser localUserFromDb =
              localUserManager.getLocalUserByContactId(contactUser.getContactId());
          if (localUserFromDb != null && localUserFromDbNeedsUpdate(localUserFromDb, contactUser)) {
            localUserFromDb.setRelevanceScore(contactUser.getRelevanceScore());
            localUserFromDb.setName(contactUser.getName());
            localUserManager.getLocalUserDAO().update(localUserFromDb);
            updatedUsers.add(localUserFromDb);
          }
        }
        // Logs the count after removals, which is the number about to be uploaded.
        Log.fine(this, "Contact count:" + contactUserList.size());
        // Upload contacts to remote server
        contactUploader.uploadContacts(contactUserList, new UploadContactsHandler() {
          @Override public void onGetContactsCompleted(Exception e, boolean finished) {
            if (e != null) {
              Log.warning(this, "Upload contact error " + e);
            }
            if (finished) {
              // A snapshot taken before the score refresh, so hasSuggestionDifference can compare
              // it with the list afterwards.
              final List<LocalUser> oldSuggestionList = localUserManager.getSuggestionLocalUsers();
              suggestionManager.refreshScore(new SuggestionManager.RefreshScoreHandler() {
                @Override public void onRefreshCompleted(final Exception e) {
                  mainHandler.post(new Runnable() {
                    @Override public void run() {
                      // For example, no new contacts and no renames, with a suggestion list that
                      // changed from [A,B] to [B,A], still gives hasUpdated=true.
                      boolean hasUpdated =
                          newContacts || updatedUsers.size() > 0 || hasSuggestionDifference(oldSuggestionList);
                      handler.onGetContactsCompleted(e, true, hasUpdated);
                    }
                  });
                }
              });
            }
          }
        });
      }
    });
  }

  /**
   * Lists of different sizes count as changed. Lists of the same size are compared position by
   * position on entity id, so a reordering counts as a change, and positions where either side is
   * null are skipped.
   */
  private boolean hasSuggestionDifference(List<LocalUser> oldSuggestionList) {
    boolean changed;
    List<LocalUser> newSuggestionList = localUserManager.getSuggestionLocalUsers();
    if (oldSuggestionList.size() == newSuggestionList.size()) {
      changed = false;
      for (int i = 0, size = oldSuggestionList.size(); i < size; ++i) {
        if (oldSuggestionList.get(i) != null && newSuggestionList.get(i) != null) {
          if (!oldSuggestionList.get(i)
              .getEntityId()
              .equals(newSuggestionList.get(i).getEntityId())) {
            changed = true;
          }
        }
      }
    } else {
      changed = true;
    }
    return changed;
  }

  /**
   * A null name on either side never triggers an update. This also applies to
   * localUserFromDbNeedsUpdate below.
   */
  private boolean contactUserFromDbNeedsUpdate(ObletecUser user, LocalUser contactUser) {
    return (user.getContactName() != null && contactUser.getName() != null && !user.getContactName()
        .equals(contactUser.getName()));
  }

  private boolean localUserFromDbNeedsUpdate(LocalUser localUserFromDb, LocalUser contactUser) {
    return (localUserFromDb.getName() != null
        && contactUser.getName() != null
        && !localUserFromDb.getName().equals(contactUser.getName()));
  }

  /**
   * Contact rows are keyed by the pair (my user id, other user id).
   */
  public Contact getContact(String userId) {
    return contactDAO.getContact(getUserId(), userId);
  }

  /**
   * Applies a server payload. The optional "users" array is added or updated, and the required
   * "contacts" array becomes contact rows owned by the current user id. Listeners are notified if
   * either part had entries. JSON errors propagate to the caller.
   */
  public void updateContacts(JSONObject json) throws JSONException {
    Preconditions.checkNotNull(json);

    final String me = getUserId();

    int updatedObletecUserCount = 0;
    if (json.has("users")) {
      JSONArray usersJson = json.getJSONArray("users");
      for (int i = 0; i < usersJson.length(); i++) {
        JSONObject userJson = usersJson.getJSONObject(i);
        String userId = userJson.getString("id");
        ObletecUser storedUser = obletecUserManager.getUserById(userId);
        if (storedUser == null) {
          // The returned Future is not awaited here.
          obletecUserManager.addUser(userJson);
        } else {
          obletecUserManager.updateUser(userJson);
        }
      }
      // Every entry is counted, whether it was added or updated.
      updatedObletecUserCount = usersJson.length();
    }

    JSONArray contactsJson = json.getJSONArray("contacts");
    final List<Contact> updatedContacts = new ArrayList<>();
    for (int i = 0, icount = contactsJson.length(); i < icount; i++) {
      JSONObject contactJson = contactsJson.getJSONObject(i);
      String contactId = contactJson.getString("id");
      // update contact relationships
      if (!contactId.equals(me)) {
        boolean isNewContact = false;
        // Add user if not exist
        ObletecUser contactUser = obletecUserManager.getUserById(contactId);
        if (contactUser == null) {
          ObletecUser obletecUser = new ObletecUser();
          obletecUser.setId(contactId);
          // A placeholder user holding only the id. Its contact is flagged as new because no user
          // existed for it before.
          obletecUserManager.addUser(obletecUser);
          isNewContact = true;
        }
        try {
          // Read-then-insert for a (me, contact) pair happens under the same lock as
          // addContact(ObletecUser, String), so two threads cannot both create the row.
          synchronized (this) {
            Contact contact = contactDAO.getContact(me, contactId);
            if (contact == null) {
              contact = new Contact();
              contact.setUserId(me);
              contact.setContactId(contactId);
              contact.setNewContact(isNewContact);
            }
            String contactName = JsonUtils.optString(contactJson, "contact_name");
            contact.setName(contactName);
            contactDAO.insertOrUpdate(contact);
            updatedContacts.add(contact);
          }
        } catch (Exception e) {
          // Any failure inside the locked block escapes as an unchecked exception.
          // updateMeFromServer catches it as an Exception.
          throw new RuntimeException(e);
        }
      }
    }

    // A payload with users but an empty "contacts" array still notifies listeners, but with an
    // empty list.
    if (updatedObletecUserCount > 0 || !updatedContacts.isEmpty()) {
      notifyContactsUpdated(updatedContacts);
    }
  }

  /**
   * Add a user as new contact
   *
   * @param user the user to add
   * @param name name for this contact
   */
  public void addContact(final ObletecUser user, String name) {
    // This takes the same lock as the read-then-insert in updateContacts.
    synchronized (this) {
      String me = getUserId();
      Contact relationship = contactDAO.getContact(me, user.getId());
      if (relationship == null) {
        relationship = new Contact();
        relationship.setUserId(me);
        relationship.setContactId(user.getId());
      }
      relationship.setName(name);
      // Both timestamps come from the user's creation time, and the row is always marked as new,
      // even when it already existed.
      relationship.setCreatedTime(user.getCreatedTime());
      relationship.setModifiedTime(user.getCreatedTime());
      relationship.setNewContact(true);
      contactDAO.insertOrUpdate(relationship);

      List<Contact> contacts = new ArrayList<>(1);
      contacts.add(relationship);
      // The upload runs without a completion handler, so its result is not observed here.
      contactUploader.uploadContactName(contacts, null);

      notifyContactsUpdated(contacts);
    }
  }

  /**
   * Stored contact-user phones are compared against the MD5 of the number, and local users through
   * containMD5Phone. Both lists are reloaded from storage on every call.
   */
  private boolean isPhoneExist(final String phone) {
    //check contact user list from DB
    List<ObletecUser> obletecUserList = obletecUserManager.getContactUser(getUserId());
    for (ObletecUser obletecUser : obletecUserList) {
      if (EncryptUtils.md5(phone).equals(obletecUser.getPhone())) {
        return true;
      }
    }

    //check local contact user list from DB
    List<LocalUser> localUserList = localUserManager.getLocalUsers();
    for (LocalUser localUser : localUserList) {
      if (localUser.containMD5Phone(EncryptUtils.md5(phone))) {
        return true;
      }
    }

    return false;
  }

  public void markAllContactAsOld() {
    contactDAO.markAllContactsAsOld();
  }

  public void setPhoneNumberUtils(PhoneNumberUtils phoneNumberUtils) {
    this.phoneNumberUtils = phoneNumberUtils;
  }

  /**
   * Parses the number with the region's country part. A parse failure or an already-known number
   * is reported synchronously on the caller's thread. Otherwise a single new local user is
   * uploaded and the result is posted to the main handler.
   */
  public void addContactByPhone(final String name, final String phone, final AddContactHandler handler) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(phone);
    String region = getRegion().split("_")[1];
    String formattedNum = phoneNumberUtils.parse(phone, region);

    if (formattedNum == null) {
      handler.onAddContactsCompleted(new AppError(AppErrorCode.PHONE_NUMBER_PARSE_FAILED));
      return;
    }
    // The event is recorded before the existence check, so it is also counted when PHONE_EXISTS is
    // returned.
    EventTracker.getInstance().addNewContact();
    Log.fine(this, "Add contact by phone " + name + " " + formattedNum);
    // check if phone exists in contact user list from DB and local contact user list from DB
    if (!isPhoneExist(formattedNum)) {
      LocalUser localUser = new LocalUser();
      localUser.setName(name);
      localUser.addPhone(formattedNum, "", "");
      // The new entry starts as DEAD, which is the non-ACTIVE status.
      localUser.setStatus(User.Status.DEAD);
      List<LocalUser> contactUserList = new ArrayList<>();
      contactUserList.add(localUser);

      contactUploader.uploadContactsToServer(contactUserList, true, new UploadContactsHandler() {
        @Override public void onGetContactsCompleted(final Exception e, boolean finished) {
          mainHandler.post(new Runnable() {
            @Override public void run() {
              handler.onAddContactsCompleted(e);
            }
          });
        }
      });
    } else {
      handler.onAddContactsCompleted(new AppError(AppErrorCode.PHONE_EXISTS));
    }
  }

  /**
   * finished is true on every call made in this class. hasChanges reports new contacts, renames,
   * or a changed suggestion list.
   */
  public interface UpdateAndUploadContactsHandler {
    void onGetContactsCompleted(Exception e, boolean finished, boolean hasChanges);
  }

  public interface UpdateMeHandler {
    void onUpdateMeCompleted(Exception error, String me);
  }

  public interface AddContactHandler {
    void onAddContactsCompleted(Exception e);
  }

  /**
   * updateAndUploadContacts refreshes scores only when finished is true.
   */
  public interface UploadContactsHandler {
    void onGetContactsCompleted(Exception e, boolean finished);
  }

  public interface UpdateUsersListener {
    void onUsersUpdated(List<User> users);
  }
}
