/*
 * Shows a chat room's details (its name, avatar and member list) and lets the user rename the
 * room, change its avatar, invite people, leave, kick members and add members as contacts.
 * onCreate reads the Room from the intent extra and sets the views up differently for group and
 * direct rooms. It then loads the avatar twice: sharp in the header and blurred in the background.
 * Each onResume reloads the room from RoomManager, maps its members to users and hands them to
 * MemberListAdapter. Server calls go through RoomManager or Me with a callback that hides the
 * processing dialog, and on success some of them replace the shared room field. A scroll listener
 * moves the avatar and name layout in parallax, clamped by pixel bounds computed after the first
 * layout pass.
 */
package com.obletec.howler.ui.room;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.room.RoomMember;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.ui.DialogFactory;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.widget.ExpandableListView;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.ActivityUtils;
import com.obletec.howler.util.BlurTransform;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.ImageCropUtils;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.SoftKeyboardUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import roboguice.inject.InjectView;

/**
 * Show the basic information about the room.
 * <p/>
 * Direct Room : Show the member list.<br/>
 * Group Room : Can change room name and avatar, show group members list.
 * Can do the operation to the member.
 */
public class RoomDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "RoomDetailActivity";

    /**
     * Intent extra
     */
    public static final String ROOM = "room";

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.scrollView)
    ScrollView scrollView;

    @InjectView(R.id.avatar_layout)
    View avatarLayout;

    @InjectView(R.id.group_name_layout)
    View groupNameLayout;

    @InjectView(R.id.avatar_image_view)
    ImageView avatarImageView;

    @InjectView(R.id.avatar_bg_image_view)
    ImageView avatarBgImageView;

    @InjectView(R.id.group_name_text_view)
    TextView groupNameTextView;

    @InjectView(R.id.list_title_text_view)
    TextView listTitleTextView;

    @InjectView(R.id.members_list_view)
    ExpandableListView membersListView;

    /**
     * Group rooms invite through this floating button; direct rooms hide it and use
     * invitePeopleLayout instead.
     */
    @InjectView(R.id.invite_people_fab)
    View invitePeopleFab;

    /**
     * Hidden in direct rooms, together with the avatar header it sits over.
     */
    @InjectView(R.id.scrollView_transparent_layout)
    View scrollViewTransparentLayout;

    /**
     * Row-style invite entry, used only by direct rooms; group rooms hide it.
     */
    @InjectView(R.id.invite_people_layout)
    View invitePeopleLayout;

    @InjectView(R.id.leave_group_layout)
    View leaveGroupLayout;

    @InjectView(R.id.leave_group_text_view)
    TextView leaveGroupTextView;

    @Inject
    Me me;

    @Inject
    RoomManager roomManager;

    @Inject
    ObletecUserManager obletecUserManager;

    @Inject
    Session session;

    /**
     * Created in onCreate and kept for the activity's life, because it holds the cropped avatar
     * file that onActivityResult and updateRoomToServer read later.
     */
    private ImageCropUtils imageCropUtils;

    /**
     * Comes from the intent first, then is replaced by refreshMemberList and by the room returned
     * from successful rename or kick calls.
     */
    private Room room;

    private MemberListAdapter memberListAdapter;


    /**
     * Pixel bounds for the name layout's on-screen position while scrolling: the Y bounds include
     * the status bar height, and the largest X is the position that centres the layout on the
     * screen.
     */
    private float groupNameLayoutMinYOffset;
    private float groupNameLayoutMaxYOffset;
    private float groupNameLayoutMinXOffset;
    private float groupNameLayoutMaxXOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_detail);

        setSupportActionBar(toolbar);
        // The listener fires on every scroll of the ScrollView. The clamp bounds it relies on are
        // only filled in once the first layout pass has measured the name layout.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(()-> {
            int scrollY = scrollView.getScrollY();
            handleScrollChanged(scrollY);
        });
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        if(intent != null) {
            room = (Room) intent.getSerializableExtra(ROOM);
        }

        // Group rooms get a transparent toolbar over the avatar header and an editable name.
        // Direct rooms get a plain coloured toolbar, with no avatar and no name row.
        if(isGroupRoom()) {
            // Set Title bar
            actionBar.setDisplayShowTitleEnabled(false);

            // Set Invite people button
            listTitleTextView.setText(getString(R.string.group_members));
            invitePeopleFab.setOnClickListener(this);
            // Hidden because group rooms invite through the floating button instead.
            invitePeopleLayout.setVisibility(View.GONE);

            leaveGroupTextView.setText(getString(R.string.room_info_leave_group));
            toolbar.setBackgroundColor(Color.TRANSPARENT);
        } else {
            actionBar.setTitle(getString(R.string.room_info_action_bar_title));
            scrollViewTransparentLayout.setVisibility(View.GONE);
            avatarLayout.setVisibility(View.GONE);
            avatarImageView.setVisibility(View.GONE);
            toolbar.setBackgroundColor(getResources().getColor(R.color.primary_color));
            listTitleTextView.setText(getString(R.string.direct_room_list_title));
            invitePeopleLayout.setOnClickListener(this);
            invitePeopleFab.setVisibility(View.GONE);
            leaveGroupTextView.setText(getString(R.string.room_info_direct_leave_group));

            // In direct rooms the name row is disabled and gone, so its click listener set below
            // cannot fire.
            groupNameTextView.setEnabled(false);
            groupNameLayout.setVisibility(View.GONE);
        }
        // Created with a null list, but the list view only gets the adapter in refreshMemberList
        // after setMemberList, so getCount is not called on null.
        memberListAdapter = new MemberListAdapter(this, null);
        membersListView.setExpanded(true);

        leaveGroupLayout.setOnClickListener(this);
        avatarImageView.setOnClickListener(this);
        groupNameLayout.setOnClickListener(this);

        // Fills the name view; it posts to the UI thread, so the text appears after onCreate
        // returns.
        updateRoomInfoData();
        imageCropUtils = new ImageCropUtils(this);

        // Load room photos
        Picasso.with(this)
                .load(room.getAvatarURL())
                .placeholder(R.drawable.avatar_group)
                .fit()
                .centerInside()
                .into(avatarImageView);

        // Same image again, blurred, as the header background, with a solid colour shown until it
        // loads.
        Picasso.with(this)
                .load(room.getAvatarURL())
                .placeholder(new ColorDrawable(Color.parseColor("#009275")))
                .fit()
                .centerInside()
                .transform(new BlurTransform(this))
                .into(avatarBgImageView);

        // Run after the first layout pass, when the name layout's width is known.
        groupNameLayout.post(this::initGroupLayoutOffsetVars);
    }

    /**
     * Needs the measured width of groupNameLayout, which is why onCreate posts it. Example: on a
     * 1080-pixel-wide screen with a 400-pixel layout, the largest X is 540 - 200 = 340.
     */
    private void initGroupLayoutOffsetVars() {
        float statusBarHeight = getResources()
                .getDimension(R.dimen.status_bar_height);

        groupNameLayoutMinYOffset = ScreenUtils.dp2px(this, 15) + statusBarHeight;
        groupNameLayoutMaxYOffset = ScreenUtils.dp2px(this, 168) + statusBarHeight;

        groupNameLayoutMinXOffset = ScreenUtils.dp2px(this, 61);
        groupNameLayoutMaxXOffset = ScreenUtils.getDeviceWidth(this) / 2
                - groupNameLayout.getWidth() / 2;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, so a cancelled pick or crop leaves the avatar and
        // the server unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Image picked
                case ImageCropUtils.PICK_IMAGE:
                    // Nothing is uploaded yet; the upload waits for the CROP_IMAGE result.
                    imageCropUtils.handlePickImage(data);
                    break;
                // Crop finished
                case ImageCropUtils.CROP_IMAGE:
                    // handleCropResult updates the sharp avatar view. The blurred background is
                    // then reloaded from the same file so both match before the upload starts.
                    imageCropUtils.handleCropResult(data, avatarImageView);
                    Picasso.with(this)
                            .load(imageCropUtils.getAvatarFile())
                            .placeholder(new ColorDrawable(Color.parseColor("#009275")))
                            .fit()
                            .centerInside()
                            .transform(new BlurTransform(this))
                            .into(avatarBgImageView);
                    updateRoomToServer();
                    break;
            }
        }
    }

    /**
     * Sends the name currently shown together with the cropped avatar file. Unlike a rename, a
     * successful update here does not replace the room field.
     */
    private void updateRoomToServer() {
        showProcessing(false);
        // The name is read back from the text view, so the current name is resent unchanged along
        // with the new avatar.
        roomManager.updateRoom(room.getId(), groupNameTextView.getText().toString(), imageCropUtils.getAvatarFile(),
                (err, updateRoom) -> {
                    hideProcessingDialog();
                    if (err != null) {
                        showErrorDialog(err.getLocalizedMessage());
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar's up button is handled; the method returns true for every item either
        // way.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the screen, so changes made in AddMemberActivity show up in the
        // list.
        refreshMemberList();
    }

    private boolean isGroupRoom() {
        // A missing room counts as not a group room.
        return room != null && room.getType().equals("group");
    }

    private void updateRoomInfoData() {
        // Posted to the UI thread so it can also be called from server callbacks. Direct rooms
        // show the name that roomManager.getDisplayName works out, not room.getName.
        getUIThreadHandler().post(() -> {
            if (isGroupRoom()) {
                groupNameTextView.setText(room.getName());
            } else {
                String roomName = roomManager.getDisplayName(room);
                groupNameTextView.setText(roomName);
            }
        });
    }

    private void refreshMemberList() {
        // Reloads the room by id from RoomManager, so the member list reflects what the manager
        // holds rather than the copy from the intent.
        room = roomManager.getRoom(room.getId(), false);
        List<ObletecUser> memberList = roomMembersToUsers(room.getMembers());

        memberListAdapter.setMemberList(memberList);
        // The adapter is set again on each refresh, which also attaches it the first time.
        membersListView.setAdapter(memberListAdapter);
        memberListAdapter.notifyDataSetChanged();
    }

    /**
     * Makes one getUserById lookup per member and keeps the members' order, so the list holds
     * whatever each lookup returns.
     */
    private List<ObletecUser> roomMembersToUsers(List<RoomMember> roomMembers) {
        List<ObletecUser> memberList = new ArrayList<>(roomMembers.size());
        for (RoomMember roomMember : roomMembers) {
            memberList.add(obletecUserManager.getUserById(roomMember.getUserId()));
        }
        return memberList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar_image_view:
                imageCropUtils.selectProfileImage();
                break;
            // Both invite controls lead to the same screen; only one of them is visible for a
            // given room type.
            case R.id.invite_people_layout:
            case R.id.invite_people_fab:
                startAddMemberActivity();
                break;
            case R.id.leave_group_layout:
                leaveRoom();
                break;
            case R.id.group_name_layout:
                // A new EditText for each dialog, prefilled with the current name; append leaves
                // the cursor at the end of the text.
                final EditText groupNameEditText = new EditText(this);
                if(!TextUtils.isEmpty(room.getName())) {
                    groupNameEditText.append(room.getName());
                }
                groupNameEditText.setSingleLine(true);
                SoftKeyboardUtils.showKeyboard(this, groupNameEditText);
                getDialogFactory().createEditableDialog(this,
                        getString(R.string.room_info_group_name), groupNameEditText,
                        (dialog, which) -> {
                            showProcessing(false);
                            String newGroupName = groupNameEditText.getText().toString();
                            // Passing null as the avatar file sends a rename only. On success the
                            // returned room replaces the field and the header text is redrawn.
                            roomManager.updateRoom(room.getId(), newGroupName, null, (err, updateRoom) -> {
                                hideProcessingDialog();
                                if (err == null) {
                                    room = updateRoom;
                                    updateRoomInfoData();
                                } else {
                                    showErrorDialog(err.getLocalizedMessage());
                                }
                            });
                        },
                        getDialogFactory().defaultClickListener()
                ).show();
                break;
        }
    }

    private void startAddMemberActivity() {
        Bundle bundle = new Bundle();
        // The current room goes to AddMemberActivity under the same ROOM key this activity reads.
        bundle.putSerializable(ROOM, room);
        ActivityUtils.startOtherActivity(this, AddMemberActivity.class, bundle, false);
        overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
    }

    /**
     * Asks for confirmation first. The leave request is only sent when the positive button is
     * pressed.
     */
    private void leaveRoom() {
        DialogFactory dialogFactory = getDialogFactory();
        dialogFactory.createConfirmDialog(
                this,
                getString(R.string.room_info_leave_group_confirm_title),
                getString(R.string.room_info_leave_group_confirm_message),
                R.string.leave,
                R.string.cancel,
                false,
                (dialog, which) -> {
                    showProcessing(false);
                    roomManager.leaveRoom(room.getId(), (err, roomId) -> {
                        hideProcessingDialog();
                        if (err == null) {
                            // The caller receives RESULT_EXIT only after a successful leave.
                            setResult(MessageActivity.RESULT_EXIT);
                            finish();
                        } else {
                            showErrorDialog(err.getLocalizedMessage());
                        }
                    });

                },
                dialogFactory.defaultClickListener()
        ).show();
    }

    /**
     * After confirmation, kicks the user and rebuilds the list from the members in the returned
     * room, without reloading it from RoomManager.
     */
    private void kickMember(String userId) {
        DialogFactory dialogFactory = getDialogFactory();
        dialogFactory.createConfirmDialog(
                this,
                getString(R.string.room_info_delete_member_confirm_title),
                getString(R.string.room_info_delete_member_confirm_message),
                R.string.delete,
                R.string.cancel,
                false,
                (dialog, which) -> {
                    showProcessing(false);
                    roomManager.kickMemberInRoom(room.getId(), userId, (err, updateRoom) -> {
                        hideProcessingDialog();
                        if (err == null) {
                            room = updateRoom;
                            memberListAdapter.setMemberList(roomMembersToUsers(updateRoom.getMembers()));
                            memberListAdapter.notifyDataSetChanged();
                        } else {
                            showErrorDialog(err.getLocalizedMessage());
                        }
                    });
                },
                dialogFactory.defaultClickListener()
        ).show();
    }

    /**
     * On success, notifyDataSetChanged re-runs fillValues, which checks canAddToContact again for
     * each row. A JSONException from addContact is rethrown unchecked.
     */
    private void addToContact(ObletecUser user) {
        showProcessing(false);
        try {
            me.addContact(user, (err) -> {
                hideProcessingDialog();
                if(err == null) {
                    memberListAdapter.notifyDataSetChanged();
                } else {
                    showErrorDialog(err.getLocalizedMessage());
                }
            });
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * False for the signed-in user and for anyone already returned by me.getContact, so those rows
     * show no add button.
     */
    private boolean canAddToContact(ObletecUser user) {
        return !me.getMyUser().getId().equals(user.getId())
                && me.getContact(user.getId()) == null;
    }

    /**
     * This adapter lists room members as ObletecUser rows. In group rooms, swiping a row other
     * than the user's own reveals a delete button that kicks that member. In direct rooms the
     * current user's own entry is dropped from the list.
     */
    public class MemberListAdapter extends BaseSwipeAdapter {
        private final Context context;
        /**
         * Starts as null and is changed in place by removeSelfIfDirectRoom each time it is set.
         */
        private List<ObletecUser> memberList;

        public MemberListAdapter(Context context, List<ObletecUser> memberList) {
            this.context = context;
            this.memberList = memberList;
            removeSelfIfDirectRoom();
        }

        /**
         * In direct rooms, removes the first entry whose id matches the signed-in user, from the
         * list it was given, then stops. Nothing happens for group rooms or a null list.
         */
        private void removeSelfIfDirectRoom() {
            if(room.getType().equals("direct") && memberList != null) {
                Iterator<ObletecUser> iter = memberList.iterator();
                while(iter.hasNext()) {
                    ObletecUser user = iter.next();
                    if(user.getId().equals(me.getUserId())) {
                        iter.remove();
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return memberList.size();
        }

        @Override
        public ObletecUser getItem(int position) {
            // Returns null past the end of the list instead of throwing.
            return position < memberList.size() ? memberList.get(position)
                    : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Tells BaseSwipeAdapter which view in each row is the swipe layout.
            return R.id.swipe_layout;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Inflated without a parent; the row's contents are filled in later by fillValues.
            return LayoutInflater.from(context).inflate(
                    R.layout.room_member_item, null);
        }

        @Override
        public void fillValues(int position, View convertView) {
            // Binds one row, whether its view was just generated or reused.
            ObletecUser member = memberList.get(position);

            ViewHolder holder = null;
            // The ViewHolder is stored in the view's tag, so the findViewById lookups run only
            // once per row view.
            if(convertView.getTag() == null) {
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Adds the session token as a query parameter to the small-photo URL. For example, if
            // generateSmallPhoto returns "p/s.jpg", the loaded URL is "p/s.jpg?access_token="
            // followed by the token.
            String photoURL = FileUtils.generateSmallPhoto(member.getAvatarURL());
            photoURL = String.format("%s?access_token=%s", photoURL, session.getAccessToken());

            Picasso.with(context)
                    .load(photoURL)
                    .fit()
                    .placeholder(R.drawable.default_photo)
                    .into(holder.avatarImageView);

            if(canAddToContact(member)) {
                holder.addContactButton.setVisibility(View.VISIBLE);
                holder.addContactButton.setOnClickListener((v) -> addToContact(member));
            } else {
                holder.addContactButton.setVisibility(View.GONE);
            }

            // It's direct room, can't swipe.
            if (room.getType().equals("direct")) {
                holder.swipeLayout.setSwipeEnabled(false);
            } else {
                // The member is the login user,
                // it can't delete himself from the group
                boolean isLoginUser = me.getMyUser().getId().equals(member.getId());
                holder.swipeLayout.setSwipeEnabled(!isLoginUser);
                // The listener is set to null for the user's own row, so a reused view cannot keep
                // the kick handler of the member it showed before.
                final View.OnClickListener deleteMemberListener = isLoginUser ?
                        null
                        : view -> kickMember(member.getId());
                holder.deleteButton.setOnClickListener(deleteMemberListener);
            }

            holder.nameTextView.setText(member.getName());
            // Closes the swipe so a reused row does not appear already open.
            holder.swipeLayout.close();
        }

        /**
         * Replaces the list and removes the signed-in user again for direct rooms. The caller
         * still has to call notifyDataSetChanged.
         */
        public void setMemberList(List<ObletecUser> memberList) {
            this.memberList = memberList;
            removeSelfIfDirectRoom();
        }

        private class ViewHolder {
            RoundedImageView avatarImageView;
            TextView nameTextView;
            Button deleteButton;
            SwipeLayout swipeLayout;
            ImageButton addContactButton;

            public ViewHolder(View itemView) {
                swipeLayout = itemView.findViewById(R.id.swipe_layout);
                // Picks how SwipeLayout shows the hidden delete button as the row is swiped.
                swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                avatarImageView = itemView.findViewById(R.id.avatar_image_view);
                nameTextView = itemView.findViewById(R.id.name_text_view);
                deleteButton = itemView.findViewById(R.id.delete_button);
                addContactButton = itemView.findViewById(R.id.add_contact_image_button);
            }
        }
    }

    /**
     * Moves the header views by amounts derived from scrollY using integer division. For scrollY =
     * 100: the background moves up 25, the avatar and name move up 100, and the name moves left
     * 50. For scrollY = 10, the background moves only 2 (10 / 4 truncates).
     */
    public void handleScrollChanged(int scrollY) {
        avatarBgImageView.setTranslationY(-scrollY / 4);
        avatarImageView.setTranslationY(-scrollY);

        groupNameLayout.setTranslationY(-scrollY);
        // getY is the layout's top plus its translation, so this clamp keeps the name between the
        // pinned toolbar position and its resting position.
        if (groupNameLayout.getY() < groupNameLayoutMinYOffset) {
            groupNameLayout.setY(groupNameLayoutMinYOffset);
        }
        if (groupNameLayout.getY() > groupNameLayoutMaxYOffset) {
            groupNameLayout.setY(groupNameLayoutMaxYOffset);
        }

        groupNameLayout.setTranslationX(-scrollY / 2);
        // Keeps the name's X between the left inset and the centred position computed in
        // initGroupLayoutOffsetVars.
        if (groupNameLayout.getX() < groupNameLayoutMinXOffset) {
            groupNameLayout.setX(groupNameLayoutMinXOffset);
        }
        if (groupNameLayout.getX() > groupNameLayoutMaxXOffset) {
            groupNameLayout.setX(groupNameLayoutMaxXOffset);
        }
    }
}
