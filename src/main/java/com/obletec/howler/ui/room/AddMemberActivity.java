/*
 * Lets the user invite contacts into an existing room that arrives in the intent under ROOM.
 * onCreate shows a ContactSelectFragment seeded with the room's current member ids, and the add
 * button appears once something is picked and disappears when every pick is cleared. On click,
 * addMember reads the picks back from that fragment by tag. For a "direct" room it creates a new
 * room from the picks plus the room's other member and opens its messages; otherwise it adds the
 * picks to the room itself and closes. A processing dialog covers the server call and is hidden in
 * every callback branch.
 */
package com.obletec.howler.ui.room;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.room.RoomMember;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.ui.adapter.ContactListAdapter;
import com.obletec.howler.ui.contacts.ContactSelectFragment;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.User;
import com.obletec.howler.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class AddMemberActivity extends BaseActivity {

    /**
     * Intent extra key. The value must be a Serializable Room, because both onCreate and addMember
     * read the room field.
     */
    public static final String ROOM = "room";

    @InjectView(R.id.add_member_button)
    Button addMemberButton;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @Inject
    RoomManager roomManager;

    @Inject
    ObletecUserManager obletecUserManager;

    @Inject
    Me me;

    private Room room;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.room_info_invite_people_title);

        Intent intent = getIntent();
        if (intent != null) {
            room = (Room) intent.getSerializableExtra(ROOM);

        }

        // Clicking this button is the only path into addMember.
        addMemberButton.setOnClickListener((view) -> {
            addMember();
        });

        // The room's current member ids are passed to the picker. After a configuration change
        // the restored picker is kept and gets the listener again.
        ContactSelectFragment contactSelectFragment =
                (ContactSelectFragment) getSupportFragmentManager().findFragmentByTag(ContactSelectFragment.TAG);
        if (contactSelectFragment == null) {
            contactSelectFragment = ContactSelectFragment.newInstance(roomMembersToUserIds(room.getMembers()), true);
        }
        contactSelectFragment.setOnUsersSelectedListener(new ContactSelectFragment.OnUsersSelectedListener() {
            @Override
            public void onUserSelected(ContactListAdapter.UserInfo u) {
                // Any pick shows the button. Unselecting one user leaves it visible; only
                // onAllUsersUnSelected hides it.
                addMemberButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onUserUnselected(ContactListAdapter.UserInfo u) {

            }

            @Override
            public void onAllUsersUnSelected() {
                addMemberButton.setVisibility(View.GONE);
            }
        });

        // The fragment is added only on first creation. On recreation the fragment manager
        // restores it under TAG, so adding it again would stack a second picker.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_layout, contactSelectFragment, ContactSelectFragment.TAG).commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only Up is handled, and it is routed to back. Returning true for every item keeps all
        // items from falling through to default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    /**
     * Maps each member to its user id, keeping their order; an empty list yields an empty list.
     * The capacity is presized to the member count.
     */
    private ArrayList<String> roomMembersToUserIds(List<RoomMember> members) {
        ArrayList<String> userIds = new ArrayList<>(members.size());
        for (RoomMember roomMember : members) {
            userIds.add(roomMember.getUserId());
        }

        return userIds;
    }

    private void addMember() {
        showProcessing(false);

        ContactSelectFragment contactSelectFragment =
                (ContactSelectFragment) getSupportFragmentManager().findFragmentByTag(ContactSelectFragment.TAG);

        // The fragment is found by the same TAG used when it was added in onCreate.
        List<User> members = contactSelectFragment.getSelectedUsers();

        // A "direct" room is not extended in place. Instead a new room is created from the picks
        // plus the other member; for example, picking A and B in a direct room with C yields a new
        // room of A, B and C.
        if ("direct".contentEquals(room.getType())) {
            String otherMemberId = room.getOtherMemberId(me);
            ObletecUser user = obletecUserManager.getUserById(otherMemberId);
            members.add(user);

            roomManager.createRoom(members, null, (error, newRoom) -> {
                hideProcessingDialog();
                if (error == null) {
                    // room created successfully, goto message activity.
                    Bundle bundle = new Bundle();
                    // The "room_id" key is the same one CreateRoomActivity.startMessageActivity
                    // uses to open a room.
                    bundle.putString("room_id", newRoom.getId());
                    ActivityUtils.startOtherActivity(AddMemberActivity.this, MessageActivity.class, bundle, true);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                } else {
                    // handle error
                    showErrorDialog(error.getLocalizedMessage());
                }
            });
        } else  {
            // For any other room type, the picks are added to the room by its id, and success
            // simply finishes back to the previous screen.
            roomManager.addRoomMembers(room.getId(), members, (error, newRoom) -> {
                hideProcessingDialog();
                if (error == null) {
                    finish();
                } else {
                    // handle error
                    showErrorDialog(error.getLocalizedMessage());
                }
            });
        }

    }

}
