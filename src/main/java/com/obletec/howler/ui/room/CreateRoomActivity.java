/*
 * Starts a new room from contacts chosen in a ContactSelectFragment that is found by its layout
 * id. Its selection callbacks show the create button and switch its label. Exactly one pick
 * creates the room at once and opens its messages. More than one pick goes first to
 * CreateRoomInfoActivity for naming, and a RESULT_OK carrying a room_id from that screen also
 * opens messages. Back and Up first clear a non-empty selection and close the screen only when
 * nothing is picked. After the first layout pass a CreateRoomLesson may start, and public getters
 * expose the button, fragment and room manager.
 */
package com.obletec.howler.ui.room;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.google.inject.Inject;
import com.obletec.howler.AppError;
import com.obletec.howler.R;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.ui.adapter.ContactListAdapter;
import com.obletec.howler.ui.contacts.ContactSelectFragment;
import com.obletec.howler.ui.lesson.CreateRoomLesson;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.user.User;
import com.obletec.howler.util.ActivityUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;

import java.util.List;

import roboguice.inject.InjectView;

public class CreateRoomActivity extends BaseActivity
        implements View.OnClickListener, ContactSelectFragment.OnUsersSelectedListener {

    /**
     * Request code for the naming screen; onActivityResult matches on it.
     */
    public static final int CREATE_ROOM_CODE = 1111;
    public static final String ROOM = "ROOM";
    private static final String TAG = "CreateRoomActivity";

    /**
     * These are remotely tunable values read through MixpanelAPI tweaks, and each one falls back
     * to the default given here.
     */
    public static Tweak<Integer> memberCountTweak = MixpanelAPI
            .intTweak("selected member count in lesson", 3);

    public static Tweak<Integer> appOpenCountTweak = MixpanelAPI
            .intTweak("selected open app count in lesson", 3);

    public static Tweak<String> roomNameTweak = MixpanelAPI
            .stringTweak("room name in lesson", "家庭客廳");

    public static Tweak<Boolean> selectFamilyTweak = MixpanelAPI
            .booleanTweak("start select family lesson", false);

    /**
     * The default is a JSON array string with two entries.
     */
    public static Tweak<String> familyListTweak = MixpanelAPI
            .stringTweak("family list string", "[\"parents\",\"grandparents\"]");

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.main_layout)
    ViewGroup mainLayout;

    @InjectView(R.id.create_room_button)
    Button createRoomButton;

    /**
     * Set once in onCreate by id. Every click, cancel and label update reads the selection from
     * it.
     */
    private ContactSelectFragment contactSelectFragment;

    private CreateRoomLesson createRoomLesson;

    @Inject
    RoomManager roomManager;

    @Inject
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_room);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.new_room_title));

        // Get a support ActionBar corresponding to this toolbar
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowTitleEnabled(true);
        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);

        createRoomButton.setOnClickListener(this);

        contactSelectFragment = (ContactSelectFragment) getSupportFragmentManager().
                findFragmentById(R.id.contact_selected_fragment);

        // Tracks an attempt on every onCreate, including recreation after a configuration change.
        EventTracker.getInstance().tryToCreateRoom();

        // Waits for the first layout pass, when the views have their sizes, before building the
        // lesson. The listener removes itself, so this runs once per onCreate.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                createRoomLesson = new CreateRoomLesson(sharedPreferences, CreateRoomActivity.this, roomManager);
                if (createRoomLesson.shouldStart()) {
                    createRoomLesson.start();
                }
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.create_room_button:
                List<User> memberList = contactSelectFragment.getSelectedUsers();
                // With more than one pick the room needs a name first; for example, 3 picks go to
                // addRoomName. A single pick is created straight away, and so is an empty list.
                if (memberList.size() > 1) {
                    addRoomName();
                } else {
                    createRoom();
                }
                break;
        }
    }


    public void addRoomName() {
        Intent intent = new Intent(this, CreateRoomInfoActivity.class);

        CreateRoomInfoProcessor processor = new CreateRoomInfoProcessor();
        // The processor gets the picks and the current user's id, and is passed on as a
        // Serializable intent extra.
        processor.setRoom(contactSelectFragment.getSelectedUsers(), getHowlerService().getMe().getUserId());

        intent.putExtra(CreateRoomInfoActivity.PROCESSOR, processor);
        // The outcome returns to onActivityResult under CREATE_ROOM_CODE.
        startActivityForResult(intent, CREATE_ROOM_CODE);
        overridePendingTransition(R.anim.slide_right_in, R.anim.nothing);
    }


    private void createRoom() {

        List<User> memberList = contactSelectFragment.getSelectedUsers();

        showProcessing(false);
        // The callback always hides the dialog. It then either opens the new room's messages or
        // wraps the error in AppError for the base class handler.
        getHowlerService().getRoomManager().createRoom(memberList, null, (error, room) -> {
            hideProcessingDialog();
            if (error == null) {
                // room created successfully, goto message activity.
                startMessageActivity(room.getId());
            } else {
                // handle error
                handleProcessException(new AppError(error));
            }
        });

    }

    public void startMessageActivity(String roomId) {
        Bundle bundle = new Bundle();
        bundle.putString("room_id", roomId);
        ActivityUtils.startOtherActivity(this, MessageActivity.class, bundle, true);
        overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
    }

    @Override
    public void onBackPressed() {
        // Back is overridden so the system back key clears a selection before it ever leaves the
        // screen.
        handleCancel();
    }

    public void handleCancel() {

        // The list is refreshed after clearing. INVISIBLE keeps the button's layout space, the
        // same as in onAllUsersUnSelected.
        if (contactSelectFragment.isUsersSelected()) {
            contactSelectFragment.clearAllSelected();
            contactSelectFragment.update();
            createRoomButton.setVisibility(View.INVISIBLE);
        } else {
            finish();
            overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                handleCancel();
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or other results are ignored, and the picker stays open.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case CREATE_ROOM_CODE:
                    // The naming screen's result must carry the new room's id under "room_id".
                    String roomId = data.getStringExtra("room_id");
                    startMessageActivity(roomId);
                    break;
            }
        }

    }

    @Override
    public void onUserSelected(ContactListAdapter.UserInfo u) {
        // Any pick makes the button visible before its label is set.
        createRoomButton.setVisibility(View.VISIBLE);
        updateActionButtonText();
    }

    @Override
    public void onUserUnselected(ContactListAdapter.UserInfo u) {
        updateActionButtonText();
    }

    @Override
    public void onAllUsersUnSelected() {
        createRoomButton.setVisibility(View.INVISIBLE);
    }

    private void updateActionButtonText() {
        // The label matches what a click will do. Exactly one pick shows done, because the click
        // creates the room directly; any other count, such as 2, shows next, because the click
        // opens the naming screen.
        if (contactSelectFragment.getSelectedUsers().size() == 1) {
            createRoomButton.setText(getString(R.string.done_button));
        } else {
            createRoomButton.setText(getString(R.string.next));
        }
    }

    public Button getCreateRoomButton() {
        return createRoomButton;
    }

    public ContactSelectFragment getContactSelectFragment() {
        return contactSelectFragment;
    }

    public RoomManager getRoomManager() {
        return roomManager;
    }


}
