/*
 * Coordinates users between the local database, the HTTP API and the device's contact list. Writes
 * go through ObletecUserDAO. addUser(JSONObject) also checks LocalUserManager for a local contact
 * whose hashed numbers match the new user's phone, turns that contact into one of Me's contacts
 * and removes the local entry. getUser can insert a dummy placeholder and fill it in later through
 * updateUserFromRemote. Updates are announced to registered listeners on the main thread handler.
 */
package com.obletec.howler.user;

import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.util.Log;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class ObletecUserManager {
	private static final String TAG = "UserManager";
    private final HttpClient httpClient;
    private final Handler mainThreadHandler;
	private ObletecUserDAO obletecUserDAO;
    private final LocalUserManager localUserManager;
    private final Me me;

    /**
     * CopyOnWriteArraySet lets listeners register or unregister while a notification loop runs
     * without a ConcurrentModificationException. Registering the same listener twice keeps one
     * entry.
     */
    private final Set<UserUpdateListener> onUserUpdateListeners = new CopyOnWriteArraySet<>();

    public ObletecUserManager(ObletecUserDAO obletecUserDAO, HttpClient httpClient, Handler mainThreadHandler, LocalUserManager localUserManager, Me me) {
        this.obletecUserDAO = obletecUserDAO;
        this.httpClient = httpClient;
        this.mainThreadHandler = mainThreadHandler;
        this.localUserManager = localUserManager;
        this.me = me;
    }

	public ObletecUserDAO getObletecUserDAO() {
		return obletecUserDAO;
	}

	public Future<Long> addUser(ObletecUser user) {
		return obletecUserDAO.insert(user);
	}

    public Future<Long> addUser(JSONObject user) throws JSONException {
        ObletecUser newUser = new ObletecUser();
        newUser.update(user);

        // The insert is started without waiting for it to finish, and the local-contact matching
        // runs immediately afterwards.
        Future<Long> futureId = obletecUserDAO.insert(newUser);

        List<LocalUser> localUsers = localUserManager.getLocalUsers();

        for (LocalUser localUser : localUsers) {
            // newUser's phone is compared against MD5 hashes of each local user's numbers, so it
            // is expected to be the hashed form. Every local user that matches is converted and
            // removed, not just the first one.
            if (localUser.containMD5Phone(newUser.getPhone())) {
                me.addContact(newUser, localUser.getName());
                localUserManager.removeLocalUserByContactId(localUser.getContactId());
            }
        }

        return futureId;
    }

    public void insertOrUpdateUser(JSONObject user) throws JSONException {
		String userId = user.getString("id");
		// This lookup only chooses the branch. updateUser looks the user up again before writing.
		ObletecUser foundUser = getUserById(userId);
		if (foundUser != null) {
			Log.fine(this, "User " + userId + " found, updating it");
			updateUser(user);
		} else {
			Log.fine(this, "User " + userId + " not found, adding as new user");
			addUser(user);
		}

        // Listeners receive the object found before the update, or null when the user was added as
        // new.
        notifyUserUpdate(foundUser);
	}

    public Future<Boolean> updateUser(ObletecUser user) {
        return obletecUserDAO.update(user);
    }

    public void addUserUpdateListener(UserUpdateListener onUserUpdateListener) {
        onUserUpdateListeners.add(onUserUpdateListener);
    }

    public void removeUserUpdateListener(UserUpdateListener onUserUpdateListener) {
        onUserUpdateListeners.remove(onUserUpdateListener);
    }

    public void syncUpdateUser(ObletecUser user) {
        try {
            // Blocks until the DAO update finishes. Any failure is logged and rethrown unchecked.
            obletecUserDAO.update(user).get();
        } catch (Exception e) {
            Log.severe(TAG, "Fail to update user sync. " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public void updateUser(JSONObject user) throws JSONException {
		String userId = user.getString("id");
		ObletecUser foundUser = getUserById(userId);
		// An id that is not stored leaves this method without any effect. The update's Future is
		// not awaited.
		if (foundUser != null) {
			foundUser.update(user);
			obletecUserDAO.update(foundUser);
		}
	}

    public ObletecUser getUserByEntityId(final long entityId) {
        return obletecUserDAO.get(entityId);
    }

	public ObletecUser getUserById(String userId) {
		return obletecUserDAO.getUserById(userId);
	}

    public List<ObletecUser> getContactUser(String userId) {
        return obletecUserDAO.getContactUsers(userId);
    }

	public ObletecUser getUser(String userId, boolean fromNetwork) throws Exception {
		ObletecUser user = getUserById(userId);
        // A missing user is stored as an active dummy placeholder. The method waits for that
        // insert so that the remote response can find the row. The placeholder is returned right
        // away, while the real data arrives asynchronously.
        if (user == null && fromNetwork) {
            user = new ObletecUser();
            user.setId(userId);
            user.setStatus(User.Status.ACTIVE);
            user.setDummy(true);
            addUser(user).get();
            updateUserFromRemote(userId);
        }
		return user;
	}

    public void updateUserFromRemote(final String userId) {
        // The user is fetched from the path /users/{id} with no request parameters, and the
        // response is handled in the callback.
        httpClient.get("/users/" + userId, null, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException error, JSONObject response) {
                if (error != null) {
                    Log.severe(this, "Fail to update user from remote with response " + response + " and error" + error);
                } else {
                    try {
                        // The id from the response, not the requested one, selects the stored
                        // user. The response is merged into that user, and clearing dummy marks
                        // the placeholder as filled in.
                        ObletecUser user = getUserById(response.getString("id"));
                        user.update(response);
                        user.setDummy(false);
                        obletecUserDAO.insertOrUpdateUser(user);

                        notifyUserUpdate(user);
                    } catch (JSONException e) {
                        ExceptionLogger.getInstance().log(e);
                        Log.severe(this, "Fail to update user from remote with invalid json response " + response);
                    }
                }
            }
        });
    }

    private void notifyUserUpdate(final ObletecUser user) {
        // A delay of 0 queues the loop on the main handler instead of running it on the caller's
        // thread, so listeners always run there.
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (UserUpdateListener onUserUpdateListener : onUserUpdateListeners) {
                    onUserUpdateListener.onUserUpdate(user);
                }
            }
        }, 0);
    }

    public ObletecUser getUserByPhone(String phone) {
        return obletecUserDAO.getUserByPhone(phone);
    }

    /**
     * Called on the main handler's thread with the user that changed.
     */
    public interface UserUpdateListener {
        void onUserUpdate(ObletecUser user);
    }
}
