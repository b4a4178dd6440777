/*
 * Sits in front of LocalUserDAO and forwards most calls to it, adding change notification for
 * inserts. Listeners register in a thread-safe set. After an insert they are called on the main
 * thread through the Handler, receiving either the inserted user or null for a bulk insert.
 * Removals, updates and score changes go straight to the DAO and notify no listener.
 */
package com.obletec.howler.user;

import com.obletec.howler.AppError;
import com.obletec.howler.service.Handler;
import com.obletec.howler.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalUserManager {
    private static final String TAG = "LocalUserManager";
    /**
     * A copy-on-write set lets the posted notifier iterate while listeners are added or removed on
     * other threads. Adding the same listener twice keeps only one entry.
     */
    private final Set<LocalUserUpdateListener> onLocalUserUpdateListeners = new CopyOnWriteArraySet<>();
    private final Handler mainThreadHandler;
    private LocalUserDAO localUserDAO;

    public LocalUserManager(LocalUserDAO localUserDAO, Handler mainThreadHandler) {
        this.localUserDAO = localUserDAO;
        this.mainThreadHandler = mainThreadHandler;
    }

    /**
     * Calls made after this go to the new DAO.
     */
    public void setLocalUserDAO(LocalUserDAO localUserDAO) {
        this.localUserDAO = localUserDAO;
    }

    public LocalUserDAO getLocalUserDAO() {
        return localUserDAO;
    }

    /**
     * An empty list does nothing. Otherwise listeners receive null rather than the inserted users.
     */
    public void addLocalUsers(List<LocalUser> localUsers) {
        if (localUsers.size() > 0) {
            localUserDAO.insert(localUsers);
            notifyUserUpdate(null);
        }
    }

    public Long addLocalUser(LocalUser localUser) throws AppError {
        try {
            // get() waits for the insert to finish so the new entity id can be returned. Any
            // failure is rethrown as AppError.
            Long entityId = localUserDAO.insert(localUser).get();
            List<LocalUser> localUserList = new ArrayList<>();
            localUserList.add(localUser);
            // Listeners receive a one-element list holding only this user.
            notifyUserUpdate(localUserList);
            return entityId;
        } catch (Exception e) {
            throw new AppError(e);
        }
    }

    public List<LocalUser> getLocalUsers() {
        return localUserDAO.getLocalUsers();
    }

    public Boolean removeLocalUserByContactId(String contactId) {
        return localUserDAO.removeLocalUserByContactId(contactId);
    }

    public LocalUser getLocalUserByContactId(String contactId) {
        return localUserDAO.getLocalUserByContactId(contactId);
    }

    public void updateScore(String contactId, long score) {
        localUserDAO.updateScore(contactId, score);
    }

    public void addLocalUserUpdateListener(LocalUserUpdateListener listener) {
        onLocalUserUpdateListeners.add(listener);
    }

    public void removeLocalUserUpdateListener(LocalUserUpdateListener listener) {
        onLocalUserUpdateListeners.remove(listener);
    }

    /**
     * Captures the calling thread's stack before posting, so the finest-level log line on the main
     * thread shows where the update came from. Listeners then run one after another on that
     * thread.
     */
    private void notifyUserUpdate(final List<LocalUser> localUserList) {
        final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.finest(this, "Stack trace " + Arrays.toString(stackTraceElements));
                for (LocalUserUpdateListener listener : onLocalUserUpdateListeners) {
                    listener.onLocalUserUpdate(localUserList);
                }
            }
        });
    }

    public List<LocalUser> getDirtyLocalUsers() {
        return localUserDAO.getDirtyUsers();
    }

    public void updateLocalUsers(List<LocalUser> localUsers) {
        localUserDAO.update(localUsers);
    }

    /**
     * Reads the "phone" value, which throws JSONException if it is absent, and loads every local
     * user to scan them. Only the first user whose containMD5Phone matches is removed, and no
     * listener is notified.
     */
    public void removeLocalUser(JSONObject userJson) throws JSONException {
        String md5Phone = userJson.getString("phone");
        List<LocalUser> localUserList = getLocalUsers();
        for (LocalUser localUser : localUserList) {
            if (localUser.containMD5Phone(md5Phone)) {
                localUserDAO.remove(localUser);
                break;
            }
        }
    }

    public List<LocalUser> getSuggestionLocalUsers() {
        return localUserDAO.getSuggestionLocalUsers();
    }

    public interface LocalUserUpdateListener {
        void onLocalUserUpdate(List<LocalUser> localUsers);
    }
}
