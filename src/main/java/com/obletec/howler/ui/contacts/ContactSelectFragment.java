/*
 * Lists the signed-in user's app contacts together with local phone-book contacts in a
 * sticky-header list. It lets the user toggle selections and reports each change to an
 * OnUsersSelectedListener, falling back to the host activity when it implements that interface.
 * Contacts are fetched once while the view is built, and again in the background whenever the Me
 * or local-user listeners registered in onCreate fire. Updates that arrive while paused only set a
 * flag that onResume acts on. A search keyword filters the adapter and shows a button that opens
 * AddUserByPhoneActivity with the keyword prefilled as the name.
 */
package com.obletec.howler.ui.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Authenticator;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.ui.DialogFactory;
import com.obletec.howler.ui.adapter.ContactListAdapter;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.LocalUser;
import com.obletec.howler.user.LocalUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.Phone;
import com.obletec.howler.user.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactSelectFragment extends RoboFragment implements LocalUserManager.LocalUserUpdateListener, Me.UpdateUsersListener {

    public static final String TAG = "ContactSelectFragment";

    /**
     * Argument key for user ids to hide; only app contacts are checked against it, local contacts
     * are always kept.
     */
    public static final String EXCLUDE_USERS = "exclude_users";

    /**
     * Argument key whose value is handed to the adapter's setShowUserStatus.
     */
    public static final String SHOW_USER_STATUS = "show_user_status";

    @Inject
    ObletecUserManager obletecUserManager;

    @Inject
    LocalUserManager localUserManager;

    @Inject
    DialogFactory dialogFactory;

    @Inject
    Authenticator authenticator;

    @Inject
    Me me;

    @InjectView(R.id.add_contact_button)
    Button addContactButton;

    private boolean showUserStatus;

    /**
     * Set when an update arrives while paused; cleared only after a background reload has
     * finished.
     */
    private boolean shouldUpdateContactList;

    /**
     * True between onPause and onResume, so reloads in that window are deferred.
     */
    private boolean isPausing;

    private StickyListHeadersListView contactListView;

    private View emptyHintView;

    /**
     * Null when the fragment was created without an exclusion list, in which case every app
     * contact is kept.
     */
    private List<String> excludeUserIds;

    private ContactListAdapter contactListAdapter;

    /**
     * Either set explicitly or taken lazily from the host activity on the first selection change.
     */
    private OnUsersSelectedListener listener;

    private NewContactsListener newContactsListener;

    /**
     * Latest keyword passed to filter, null until then; it is reapplied after each reload and
     * handed to AddUserByPhoneActivity as the preset name.
     */
    private String searchKeyword;

    public static ContactSelectFragment newInstance(boolean showUserStatus) {
        ContactSelectFragment fragment = new ContactSelectFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_USER_STATUS, showUserStatus);
        fragment.setArguments(args);
        return fragment;
    }

    public static ContactSelectFragment newInstance(ArrayList<String> userIds, boolean showUserStatus) {
        ContactSelectFragment fragment = new ContactSelectFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_USER_STATUS, showUserStatus);
        args.putStringArrayList(EXCLUDE_USERS, userIds);
        fragment.setArguments(args);
        return fragment;
    }

    public ContactSelectFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            excludeUserIds = args.getStringArrayList(EXCLUDE_USERS);
            showUserStatus = args.getBoolean(SHOW_USER_STATUS);
        }
        // Both listeners stay registered until onDestroy, so updates keep arriving while the
        // fragment is paused; isPausing decides whether they reload at once or wait.
        me.addUsersUpdateListener(this);
        localUserManager.addLocalUserUpdateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isPausing = false;
        // Catches up on any update that arrived while paused.
        if (shouldUpdateContactList) {
            refreshContactList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPausing = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        me.removeUsersUpdateListener(this);
        localUserManager.removeLocalUserUpdateListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact_select, container, false);
        contactListView = v.findViewById(R.id.contact_list_view);
        // The hint view is kept in a field because filter removes it as the empty view and later
        // restores it.
        emptyHintView = v.findViewById(R.id.empty_hint);
        contactListView.setEmptyView(emptyHintView);

        setupContactListView();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString(AddUserByPhoneActivity.PRESET_NAME, searchKeyword);
                // The request goes through the activity with
                // ContactActivity.REQUEST_CODE_ADD_CONTACT, so the activity's onActivityResult
                // receives the new room id rather than this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), AddUserByPhoneActivity.class)
                        .putExtras(extras), ContactActivity.REQUEST_CODE_ADD_CONTACT);
                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);

            }
        });
    }

    private void setupContactListView() {
        // Any failure while loading contacts or wiring the list shows a toast instead of
        // propagating. The contacts are loaded last, so a failed load leaves the wired, empty list
        // for a later reload to fill.
        try {
            contactListView.setDivider(null);
            // The adapter starts empty and is filled by the synchronous fetch at the end of this
            // block.
            contactListAdapter = new ContactListAdapter(getActivity(), new ArrayList<User>());
            contactListAdapter.setShowUserStatus(showUserStatus);
            contactListAdapter.setMe(me);

            contactListView.setAdapter(contactListAdapter);
            contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Local contacts can have several numbers, so selecting one first asks which
                    // number to use, while a selected one toggles straight off; app users toggle
                    // directly either way.
                    ContactListAdapter.UserInfo userInfo = contactListAdapter.getItem(position);
                    if (userInfo.getUser().isLocal()) {
                        if (userInfo.isSelected()) {
                            selectedItem(userInfo);
                        } else {
                            showPhonesDialog(userInfo);
                        }
                    } else {
                        selectedItem(userInfo);
                    }
                }
            });

            contactListView.setOnStickyHeaderChangedListener(new StickyListHeadersListView.OnStickyHeaderChangedListener() {
                @Override
                public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
                    // hide divider below section header
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.contact_section_header_background));
                    header.findViewById(R.id.divider_view).setVisibility(View.GONE);
                }
            });
            // This first fetch runs on the main thread, unlike later reloads, which go through
            // refreshContactList's background task.
            contactListAdapter.setupUserList(fetchUsers());
            contactListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.get_contact_error, Toast.LENGTH_LONG).show();
        }
    }

    public void setNewContactsListener(NewContactsListener listener) {
        this.newContactsListener = listener;
    }

    private List<User> fetchUsers() {
        // App contacts come first and local contacts follow. The counts sent to EventTracker are
        // taken before exclusion. For example, with 5 app contacts (2 of them excluded) and 3
        // local ones, the tracker gets (5, 3) and the returned list holds 3 + 3 = 6 users.
        List<ObletecUser> obletecUsers = obletecUserManager.getContactUser(authenticator.getMe().getUserId());
        List<LocalUser> localUserList = localUserManager.getLocalUsers();

        EventTracker.getInstance().updateContactCount(obletecUsers.size(), localUserList.size());

        excludeUsers(obletecUsers);
        List<User> userList = new ArrayList<>(obletecUsers);
        userList.addAll(localUserList);
        return userList;
    }

    private void excludeUsers(List<ObletecUser> obletecUsers) {
        if (excludeUserIds != null) {
            // Removing through the iterator lets entries be dropped during the walk without a
            // ConcurrentModificationException; the list returned by getContactUser is changed in
            // place.
            Iterator<ObletecUser> iterator = obletecUsers.iterator();
            while (iterator.hasNext()) {
                ObletecUser obletecUser = iterator.next();
                if (excludeUserIds.contains(obletecUser.getId())) {
                    iterator.remove();
                }
            }
        }
    }

    private void selectedItem(ContactListAdapter.UserInfo userInfo) {
        // Toggling comes first so that handleUsersSelectedListener reads the new selection state.
        userInfo.toggleSelect();
        contactListAdapter.notifyDataSetChanged();
        handleUsersSelectedListener(userInfo);
    }

    private void showPhonesDialog(final ContactListAdapter.UserInfo userInfo) {
        final List<Phone> phones = ((LocalUser)userInfo.getUser()).getPhonesWithLabel();
        // Each label is the number with a leading plus, e.g. 4412345 shows as "+4412345"; the
        // transformed list keeps the phones' order, so the clicked position indexes straight into
        // phones.
        ListAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, Lists.transform(phones, new Function<Phone, String>() {
            @Override
            public String apply(Phone p) {
                return "+" + p.getNumber();
            }
        }));

        // Choosing an entry stores that number on the local user before toggling it on, so the
        // selection carries the chosen number; notification then follows the same steps as
        // selectedItem.
        dialogFactory.createListDialog(getActivity(), getString(R.string.select_user), adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((LocalUser)userInfo.getUser()).setPhone(phones.get(which).getNumber());
                userInfo.toggleSelect();
                contactListAdapter.notifyDataSetChanged();
                handleUsersSelectedListener(userInfo);
            }
        }).show();
    }

    private void handleUsersSelectedListener(ContactListAdapter.UserInfo userInfo) {
        if (listener == null) {
            // The host activity is used only when no listener was set explicitly, and it is cached
            // after the first lookup.
            if (getActivity() instanceof OnUsersSelectedListener) {
                listener = (OnUsersSelectedListener) getActivity();
            }
        }

        if (listener != null) {
            // Each toggle fires onUserSelected or onUserUnselected. When nothing remains selected,
            // onAllUsersUnSelected also fires, so deselecting the last contact gives
            // onUserUnselected followed by onAllUsersUnSelected.
            if (userInfo.isSelected()) {
                listener.onUserSelected(userInfo);
            } else {
                listener.onUserUnselected(userInfo);
            }

            if (!contactListAdapter.isUsersSelected()) {
                listener.onAllUsersUnSelected();
            }
        }
    }

    public void setOnUsersSelectedListener(OnUsersSelectedListener listener) {
        this.listener = listener;
    }

    public List<User> getSelectedUsers() {
        return contactListAdapter.getSelectedUsers();
    }

    public boolean isUsersSelected() {
        return contactListAdapter.isUsersSelected();
    }

    public void clearAllSelected() {
        contactListAdapter.clearAllSelected();
    }

    public void update() {
        contactListAdapter.notifyDataSetChanged();
    }

    public void filter(String keyword) {
        searchKeyword = keyword;
        // An empty keyword hides the add button and restores the empty hint. A non-empty keyword
        // shows the button titled with the keyword and removes the empty view, so a search with no
        // matches shows no hint.
        if (TextUtils.isEmpty(keyword)) {
            addContactButton.setVisibility(View.GONE);
            contactListView.setEmptyView(emptyHintView);
        }
        else {
            addContactButton.setVisibility(View.VISIBLE);
            addContactButton.setText(String.format(getString(R.string.add_new_contact_button_title), keyword));
            contactListView.setEmptyView(null);
        }

        contactListAdapter.filter(keyword);
    }

    @Override
    public void onUsersUpdated(List<User> users) {
        reloadContactListIfNotPausing();
    }

    @Override
    public void onLocalUserUpdate(List<LocalUser> nowList) {
        reloadContactListIfNotPausing();
    }

    public void reloadContactListIfNotPausing() {
        // Deferred reloads collapse into one: any number of updates while paused lead to a single
        // reload on resume.
        if (isPausing) {
            shouldUpdateContactList = true;
        } else {
            refreshContactList();
        }
    }

    private void refreshContactList() {
        // Contacts are fetched off the main thread; the adapter update, the count callback and the
        // reapplied filter run in onPostExecute on the main thread.
        new AsyncTask<Void, Void, Void>() {
            public List<User> users;

            @Override
            protected Void doInBackground(Void... voids) {
                users = fetchUsers();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                contactListAdapter.setupUserList(users);
                if (newContactsListener != null) {
                    // The count comes from the adapter after setupUserList has replaced its list,
                    // so it reflects the freshly fetched users.
                    newContactsListener.onNewContactsCountChanged(contactListAdapter.getNewObletecUserCount());
                }
                contactListAdapter.notifyDataSetChanged();
                //update filter
                if (!TextUtils.isEmpty(searchKeyword)) {
                    filter(searchKeyword);
                }
                shouldUpdateContactList = false;
            }
        }.execute();
    }

    public int getAllUsersSize() {
        return contactListAdapter.getAllUserListSize();
    }

    /**
     * Selection callbacks fired after every toggle made in this fragment.
     */
    public interface OnUsersSelectedListener {
        void onUserSelected(ContactListAdapter.UserInfo userInfo);
        void onUserUnselected(ContactListAdapter.UserInfo userInfo);
        void onAllUsersUnSelected();
    }

    /**
     * Callbacks for new contacts.
     */
    public interface NewContactsListener {
        /**
         * Receives the adapter's new app-user count after each background reload.
         */
        void onNewContactsCountChanged(int count);
    }
}
