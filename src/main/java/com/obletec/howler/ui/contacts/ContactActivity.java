/*
 * Runs the app's main two-tab screen: a contact picker page and a recent-rooms page in a view
 * pager, with a toolbar search field, a floating create button and tutorial lessons. onCreate
 * builds the pager before the tab layout, picks the opening page from whether any rooms exist,
 * then schedules lessons, may jump to room creation or to a room named in the intent, and arms the
 * rating prompt. Choosing a contact, checking a room or getting a room back from the add-contact
 * screen all end in startMessageActivity. Between onStart and onStop the activity listens to the
 * message and room managers, and each event recomputes the unread count that the inner pager
 * adapter shows in the recent tab's title.
 */
package com.obletec.howler.ui.contacts;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import com.apptentive.android.sdk.Apptentive;
import com.facebook.appevents.AppEventsLogger;
import com.obletec.howler.AppError;
import com.obletec.howler.R;
import com.obletec.howler.auth.Authenticator;
import com.obletec.howler.gcm.ParseNotificationService;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.SettingActivity;
import com.obletec.howler.ui.adapter.ContactListAdapter;
import com.obletec.howler.ui.lesson.ContactLesson;
import com.obletec.howler.ui.lesson.CreateRoomLesson;
import com.obletec.howler.ui.lesson.InvitedUserLesson;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.room.CreateRoomActivity;
import com.obletec.howler.ui.widget.CustomViewPager;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.User;
import com.obletec.howler.util.ActivityUtils;
import com.obletec.howler.util.SoftKeyboardUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Implements the search icon's click handler, the message and room listeners that refresh the
 * unread badge, and the callbacks through which the contact fragment and the room list report a
 * selection.
 */
public class ContactActivity extends BaseActivity
        implements View.OnClickListener, MessageManager.MessageArriveEventListener,
        MessageManager.MessageUpdateListener, RoomManager.RoomDeleteListener,
        RoomManager.RoomUpdateListener,
        ContactSelectFragment.OnUsersSelectedListener, OnRoomCheckedListener {
    public static final String TAG = "ContactActivity";

    /**
     * Remotely adjustable values. When the first is true, the invited-user lesson is finished at
     * once and the first room is opened instead. The other two set the rating prompt's
     * install-days and launch-count thresholds, defaulting to 3 days and 10 launches.
     */
    public static Tweak<Boolean> skipInvitedUserLessonTweak = MixpanelAPI.booleanTweak("skip InvitedUserLesson", false);
    public static Tweak<Integer> usesDaysTweak = MixpanelAPI.intTweak("days to rate", 3);
    public static Tweak<Integer> usesTimesTweak = MixpanelAPI.intTweak("uses count to rate", 10);

    @Inject
    Authenticator authenticator;
    @Inject
    Me me;
    @Inject
    RoomManager roomManager;
    @InjectView(R.id.view_pager)
    CustomViewPager viewPager;
    @InjectView(R.id.search_edit_text)
    EditText searchEditText;
    @InjectView(R.id.search_layout)
    View searchLayout;
    @InjectView(R.id.search_image_view)
    ImageView searchImageView;
    @InjectView(R.id.view_pager_tab_layout)
    TabLayout viewPagerTabLayout;
    @InjectView(R.id.toolbar)
    Toolbar toolbar;
    @InjectView(R.id.create_button)
    FloatingActionButton createButton;
    @InjectView(R.id.main_layout)
    ViewGroup mainLayout;
    @Inject
    ParseNotificationService parseNotificationService;
    @Inject
    MessageManager messageManager;
    @Inject
    SharedPreferences sharedPreferences;

    /**
     * Set when this screen opens straight after registration. It makes onResume show a contact
     * sync progress dialog, and it makes onCreate leave openCreateRoomIfNeeded to the end of that
     * sync.
     */
    public static final String EXTRA_FROM_REGISTER = "from_register";
    /**
     * Intent flag asking onCreate to open the room whose id is in the "room_id" extra.
     */
    public static final String OPEN_ROOM = "open_room";
    /**
     * Request codes that onActivityResult tells apart; the add-contact code is package-visible.
     */
    private static final int REQUEST_CODE_SETTINGS_ACTIVITY = 9000;
    static final int REQUEST_CODE_ADD_CONTACT = 9001;
    /**
     * Read once from the intent in onCreate and cleared by the first finished contact sync, so
     * later resumes don't show the progress dialog again.
     */
    private boolean fromRegister;
    private CreateRoomLesson createRoomLesson;
    private InvitedUserLesson invitedUserLesson;
    private ContactLesson contactLesson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        setSupportActionBar(toolbar);

        // The adapter must be set before setupViewPagerTabLayout, which reads it back from the
        // pager and ties the tabs to it.
        setupViewPager();
        setupViewPagerTabLayout();
        handleSearchEditTextEvent();

        fromRegister = getIntent().getBooleanExtra(EXTRA_FROM_REGISTER, false);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCreateButton();
            }
        });
        // Animates size changes inside the main layout, such as the search field appearing or
        // going.
        mainLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        searchImageView.setOnClickListener(this);
        Apptentive.engage(this, "Contact View");
        // Opens on the recent-rooms page when at least one room exists, otherwise on contacts; a
        // new user with zero rooms lands on contacts.
        viewPager.setCurrentItem(roomManager.getRooms().size() > 0
                ? ContactActivityPagerAdapter.RECENT_ROOM_POSITION
                : ContactActivityPagerAdapter.CONTACT_SELECT_POSITION);

        //lessons
        invitedUserLesson = new InvitedUserLesson(sharedPreferences, this);
        // The lessons must exist before startLessonIfNeeded and openCreateRoomIfNeeded, which both
        // call shouldStart on them.
        contactLesson = new ContactLesson(sharedPreferences, this);
        createRoomLesson = new CreateRoomLesson(sharedPreferences, this, roomManager);

        startLessonIfNeeded();
        // After registration, the room-creation jump waits for the contact sync callback in
        // onResume instead.
        if (!fromRegister)
            openCreateRoomIfNeeded();
        openRoomIfNeed();
        openAppRater();
    }

    /**
     * Configures the rating library with the tweak thresholds and calls monitor, then shows the
     * dialog only if those thresholds are met. A negative answer opens the suggestion message
     * center rather than just closing the dialog.
     */
    private void openAppRater() {
        AppRate.with(this)
                .setInstallDays(usesDaysTweak.get())
                .setLaunchTimes(usesTimesTweak.get())
                .setShowNeutralButton(false)
                .setOnClickButtonListener(new OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            showSuggestionDialog();
                        }
                    }
                })
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);
    }


    /**
     * When no room is found for the id, nothing happens and the user stays on this screen.
     */
    private void openRoomIfNeed() {
        if (getIntent().getBooleanExtra(OPEN_ROOM, false)) {
            String roomId = getIntent().getStringExtra("room_id");
            Room room = roomManager.getRoom(roomId, false);
            if (room != null) {
                startMessageActivity(room);
            }
        }
    }

    /**
     * Sends a user with no rooms straight to room creation. This happens only when neither the
     * invited-user lesson nor the contact lesson is still due and the create-room lesson is, so
     * those two lessons come first.
     */
    private void openCreateRoomIfNeeded() {
        if (!invitedUserLesson.shouldStart() && !contactLesson.shouldStart()
                && createRoomLesson.shouldStart() && roomManager.getRooms().size() == 0) {
            ActivityUtils.startOtherActivity(this, CreateRoomActivity.class, false);
            overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
        }
    }

    private void setupViewPagerTabLayout() {
        // Unselected tab text is white at alpha 0x88, about half opacity; the selected tab is
        // solid white.
        viewPagerTabLayout.setTabTextColors(0x88ffffff, Color.WHITE);
        viewPagerTabLayout.setupWithViewPager(viewPager);
        ContactActivityPagerAdapter adapter = (ContactActivityPagerAdapter) viewPager.getAdapter();
        // This seeds the unread count. onStart reads it again, for changes made while the screen
        // was stopped, and registers the message and room listeners that bring later changes.
        adapter.setUnreadMessageCount(messageManager.getUnreadMessageCount());
    }

    /**
     * Waits for the first layout pass so the lesson overlays can work on laid-out views, then runs
     * at most one lesson: invited-user first, on the recent page, otherwise contact. The listener
     * removes itself after its first call, so it fires once per onCreate.
     */
    private void startLessonIfNeeded() {
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (invitedUserLesson.shouldStart()) {
                            viewPager.setCurrentItem(ContactActivityPagerAdapter.RECENT_ROOM_POSITION, true);

                            // With the tweak on, the lesson is marked finished and the first room
                            // is opened directly, as if the user had checked it.
                            if (skipInvitedUserLessonTweak.get()) {
                                invitedUserLesson.finish();
                                onRoomChecked(roomManager.getRooms().get(0));
                            } else {
                                invitedUserLesson.start();
                            }
                        } else if (contactLesson.shouldStart()) {
                            contactLesson.start();
                        }
                        mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    private void handleSearchEditTextEvent() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke with the whole current text, not just the changed
                // range.
                ContactSelectFragment fragment = getContactSelectFragment();
                fragment.filter(searchEditText.getText().toString());
                //listen text changed and filter contactListView;
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setupViewPager() {
        ContactActivityPagerAdapter adapter =
                new ContactActivityPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // Two page listeners: the first keeps the tab indicator in step with swipes, and the
        // second resets search and the button icon for each page.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewPagerTabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Hides the keyboard on every page change so it doesn't stay up over the other
                // page.
                SoftKeyboardUtils.hideKeyboard(ContactActivity.this, getWindow().getDecorView()
                        .getRootView());
                switch (position) {
                    case ContactActivityPagerAdapter.CONTACT_SELECT_POSITION:
                        searchLayout.setVisibility(View.VISIBLE);
                        // Clearing the text fires onTextChanged, so the contact list is filtered
                        // again with an empty string.
                        searchEditText.setText("");
                        createButton.setImageResource(R.drawable.ic_add_white_18dp);
                        createButtonScaleAnimation();
                        break;
                    case ContactActivityPagerAdapter.RECENT_ROOM_POSITION:
                        // Leaving contacts also hides the search field and the up arrow, because
                        // search filters only the contact list.
                        searchLayout.setVisibility(View.GONE);
                        createButton.setImageResource(R.drawable.ic_create_white);
                        setSearchEditTextVisibility(false);
                        createButtonScaleAnimation();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Pops the button from zero to full size. Both animate() calls return the view's single
     * property animator, so X and Y scale together.
     */
    private void createButtonScaleAnimation() {
        createButton.setScaleX(0.0F);
        createButton.setScaleY(0.0F);
        createButton.animate().scaleX(1.0F);
        createButton.animate().scaleY(1.0F);
    }

    /**
     * The button's action depends on the current page: add a contact by phone, whose result can
     * name a room to open, or create a room.
     */
    public void handleCreateButton() {
        switch (viewPager.getCurrentItem()) {
            case ContactActivityPagerAdapter.CONTACT_SELECT_POSITION:
                Intent intent = new Intent();
                intent.setClass(this, AddUserByPhoneActivity.class);
                startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT);
                overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                break;
            case ContactActivityPagerAdapter.RECENT_ROOM_POSITION:
                ActivityUtils.startOtherActivity(this, CreateRoomActivity.class,
                        false);
                overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                break;
        }
    }


    /**
     * Passes only the room id, under "room_id", and slides the message screen up from below.
     */
    private void startMessageActivity(Room room) {
        Bundle bundle = new Bundle();
        bundle.putString("room_id", room.getId());
        ActivityUtils.startOtherActivity(ContactActivity.this, MessageActivity.class, bundle, false);
        overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When settings finishes with RESULT_USER_DID_LOGOUT, the service is stopped, reset and
        // started again in that order, and then MainActivity is started.
        if (requestCode == REQUEST_CODE_SETTINGS_ACTIVITY
                && resultCode == SettingActivity.RESULT_USER_DID_LOGOUT) {
            getHowlerService().stopService();
            getHowlerService().reset();
            getHowlerService().startService();
            ActivityUtils.startOtherActivity(this, MainActivity.class, true);
        } else if (requestCode == REQUEST_CODE_ADD_CONTACT && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            String roomId = extras.getString("back_extra_key_room_id");
            Room room = roomManager.getRoom(roomId, false);
            if (room != null) {
                startMessageActivity(room);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Push registration is checked, and contacts are synced, on every resume, not only after
        // registration.
        parseNotificationService.registerNotificationIfNeeded(authenticator.getMe().getUserId());
        if (fromRegister) {
            // check over all contacts and upload to server
            showProcessing(R.string.syncing_contacts);
            EventTracker.getInstance().initPushHandling(getString(R.string.gcm_sender_id));
        }
        me.updateAndUploadContacts(new Me.UpdateAndUploadContactsHandler() {
            @Override
            public void onGetContactsCompleted(Exception localException, boolean finished, boolean contactListUpdated) {
                // Callbacks with finished false are ignored. The first finished callback after
                // registration closes the progress dialog, reports any error, clears fromRegister
                // and only then tries the room-creation jump that onCreate skipped.
                if (finished) {
                    if (fromRegister) {
                        fromRegister = false;
                        hideProcessingDialog();
                        if (localException != null) {
                            showErrorDialog(localException.getLocalizedMessage());
                        }

                        openCreateRoomIfNeeded();
                    }
                    // The contact list reloads only after a successful sync that changed it. The
                    // fragment is null if the pager hasn't created that page yet.
                    if (localException == null && contactListUpdated) {
                        ContactSelectFragment fragment = getContactSelectFragment();
                        if (fragment != null)
                            fragment.reloadContactListIfNotPausing();
                    }
                }

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!"dev".contentEquals("production")) {
            AppEventsLogger.deactivateApp(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Apptentive.onStart(this);
        updateUnreadMessageCount();
        // These registrations pair with the removals in onStop, so the managers hold no reference
        // to a stopped activity.
        messageManager.addMessageUpdateListener(this);
        messageManager.addMessageArriveEventListener(this);
        roomManager.addRoomUpdateListener(this);
        roomManager.addRoomDeleteListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Apptentive.onStop(this);
        messageManager.removeMessageUpdateListener(this);
        messageManager.removeMessageArriveEventListener(this);
        roomManager.removeRoomUpdateListener(this);
        roomManager.removeRoomDeleteListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so each matched case reports the item as handled; only unmatched items take
        // the superclass result.
        boolean handled = true;
        switch (item.getItemId()) {
            // The home arrow shows only while search is open, so here it closes search rather than
            // navigating up.
            case android.R.id.home:
                closeSearchView();
                break;
            case R.id.action_settings:
                Intent intent = new Intent();
                intent.setClass(this, SettingActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SETTINGS_ACTIVITY);
                break;
            case R.id.action_share_obletec:
                shareObletecLink();
                break;
            case R.id.action_suggestion:
                showSuggestionDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Attaches the user's phone and id to the message center as custom data.
     */
    private void showSuggestionDialog() {
        final Map<String, String> customData = new HashMap<String, String>();
        customData.put("phone", me.getPhone());
        customData.put("userId", me.getUserId());
        Apptentive.showMessageCenter(this, customData);
    }

    private void closeSearchView() {
        searchEditText.setText("");
        setSearchEditTextVisibility(false);
        SoftKeyboardUtils.hideKeyboard(this, searchEditText);
    }

    /**
     * Back first closes an open search; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (searchEditText.getVisibility() == View.VISIBLE) {
            closeSearchView();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRoomChecked(Room room) {
        startMessageActivity(room);
    }

    /**
     * Opens search only when it is hidden; tapping the icon while search is open does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_image_view:
                if (searchEditText.getVisibility() == View.GONE) {
                    setSearchEditTextVisibility(true);
                    searchEditText.requestFocus();
                    SoftKeyboardUtils.showKeyboard(this, searchEditText);
                }
                break;
        }
    }

    /**
     * The field's visibility and the toolbar up arrow always change together, which makes the
     * arrow the on-screen way to close search.
     */
    private void setSearchEditTextVisibility(boolean visibility) {
        if (visibility) {
            searchEditText.setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            searchEditText.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onUserUnselected(ContactListAdapter.UserInfo userInfo) {

    }

    @Override
    public void onAllUsersUnSelected() {
    }

    /**
     * A local user, known only by phone, needs an asynchronous room creation behind a progress
     * dialog. A user with a server id gets a room back at once. Both paths open the message
     * screen. The selection is cleared straight away, before the asynchronous path returns.
     */
    @Override
    public void onUserSelected(ContactListAdapter.UserInfo userInfo) {
        SoftKeyboardUtils.hideKeyboard(this, searchEditText);
        // Uses the service's room manager, not the injected field.
        final RoomManager roomManager = getHowlerService().getRoomManager();
        final User user = userInfo.getUser();
        if (user.isLocal()) {
            String phone = user.getPhone();
            String contactName = user.getName();
            showProcessing(false);
            roomManager.createDirectRoomByPhone(phone, contactName, new RoomManager.CreateRoomHandler() {
                @Override
                public void onRoomCreate(Exception e, Room room) {
                    hideProcessingDialog();
                    if (e == null) {
                        startMessageActivity(room);
                    } else {
                        handleProcessException(new AppError(e));
                    }
                }
            });
        } else {
            String userId = user.getId();
            Room room = roomManager.createDirectRoomByUserId(userId);
            startMessageActivity(room);
        }
        getContactSelectFragment().clearAllSelected();
    }

    /**
     * Finds the pager's page by the tag FragmentPagerAdapter gives it. findFragmentByTag returns
     * null until the pager has created that page.
     */
    private ContactSelectFragment getContactSelectFragment() {
        return (ContactSelectFragment) getSupportFragmentManager()
                .findFragmentByTag(getFragmentTag(R.id.view_pager, ContactActivityPagerAdapter.CONTACT_SELECT_POSITION));

    }

    public RecentRoomsFragment getRecentRoomsFragment() {
        return (RecentRoomsFragment) getSupportFragmentManager()
                .findFragmentByTag(getFragmentTag(R.id.view_pager, ContactActivityPagerAdapter.RECENT_ROOM_POSITION));
    }

    @Override
    public void onMessageUpdate(Message message) {
        // All four manager events just recompute the badge from the message manager; the event's
        // own data is not used.
        updateUnreadMessageCount();
    }

    @Override
    public void onMessageArrive(Message message) {
        updateUnreadMessageCount();
    }

    @Override
    public void onRoomUpdate(Room room) {
        updateUnreadMessageCount();
    }

    @Override
    public void onRoomDelete(Room room, boolean isMe) {
        updateUnreadMessageCount();
    }

    private void updateUnreadMessageCount() {
        // The null check covers events that arrive before setupViewPager has set an adapter.
        ContactActivityPagerAdapter pagerAdapter = (ContactActivityPagerAdapter) viewPager.getAdapter();
        if (pagerAdapter != null) {
            pagerAdapter.setUnreadMessageCount(messageManager.getUnreadMessageCount());
        }
    }

    private String getFragmentTag(int viewPagerId, int fragmentPosition) {
        // Rebuilds FragmentPagerAdapter's tag format from the default item id, which is the
        // position. For example, pager id 42 and position 1 give "android:switcher:42:1".
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }

    public CustomViewPager getViewPager() {
        return viewPager;
    }

    public FloatingActionButton getCreateButton() {
        return createButton;
    }

    public RoomManager getRoomManager() {
        return roomManager;
    }

    public InvitedUserLesson getInvitedUserLesson() {
        return invitedUserLesson;
    }

    public CreateRoomLesson getCreateRoomLesson() {
        return createRoomLesson;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    private void shareObletecLink() {
        EventTracker.getInstance().tryToShareObletecLink();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.contact_activity_share_message_content));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.contact_activity_share_message_app_chooser_title)));
    }

    /**
     * Serves the two pages at fixed positions and keeps count badges in the tab titles. As an
     * inner class it uses the activity's strings and tab layout.
     */
    public class ContactActivityPagerAdapter extends FragmentPagerAdapter implements ContactSelectFragment.NewContactsListener {

        public static final int CONTACT_SELECT_POSITION = 0;
        public static final int RECENT_ROOM_POSITION = 1;
        private int newContactsCount;
        private int unreadMessageCount;

        public ContactActivityPagerAdapter(FragmentManager fm) {
            super(fm);
            newContactsCount = 0;
            unreadMessageCount = 0;
        }

        @Override
        public Fragment getItem(int position) {
            RoboFragment fragment = null;
            switch (position) {
                case CONTACT_SELECT_POSITION:
                    ContactSelectFragment contactFragment = ContactSelectFragment.newInstance(true);
                    contactFragment.setNewContactsListener(this);
                    fragment = contactFragment;
                    break;
                case RECENT_ROOM_POSITION:
                    fragment = RecentRoomsFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title;
            switch (position) {
                case CONTACT_SELECT_POSITION:
                    title = getString(R.string.title_fragment_contact)
                            + (newContactsCount == 0 ? "" : " (" + newContactsCount + ")");
                    break;
                case RECENT_ROOM_POSITION:
                    title = getString(R.string.title_fragment_recent)
                            + (unreadMessageCount == 0 ? "" : " (" + unreadMessageCount + ")");
                    break;

                default:
                    title = super.getPageTitle(position);
                    break;
            }
            return title;
        }

        /**
         * Does nothing when the count is unchanged. Otherwise it rewrites the tab text directly,
         * in the same format as getPageTitle.
         */
        public void setNewContactsCount(int count) {
            if (count != this.newContactsCount) {
                this.newContactsCount = count;
                updateContactTab();
            }
        }

        public void setUnreadMessageCount(int count) {
            if (count != this.unreadMessageCount) {
                this.unreadMessageCount = count;
                updateRoomTab();
            }
        }

        @Override
        public void onNewContactsCountChanged(int newContactsCount) {
            setNewContactsCount(newContactsCount);
        }

        /**
         * Uses the same format as getPageTitle, so the text stays the same if the tab layout reads
         * the titles again.
         */
        private void updateContactTab() {
            viewPagerTabLayout.getTabAt(CONTACT_SELECT_POSITION).setText(getString(R.string.title_fragment_contact)
                    + (newContactsCount == 0 ? "" : " (" + newContactsCount + ")"));
        }

        private void updateRoomTab() {
            viewPagerTabLayout.getTabAt(RECENT_ROOM_POSITION).setText(getString(R.string.title_fragment_recent)
                    + (unreadMessageCount == 0 ? "" : " (" + unreadMessageCount + ")"));
        }
    }
}
