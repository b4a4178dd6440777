/*
 * Runs a tutorial overlay on the room-creation screen that makes the user pick a required number
 * of contacts before the create button works. start sets that count, builds the overlay and
 * inserts it into the screen, then hooks contact selection and the create button. It needs the
 * constructor that takes a CreateRoomActivity, because its steps read that activity; the Context
 * constructor leaves it null and suits only shouldStart. Each select or unselect re-decides the
 * button state and rewrites the hint, which walks through an optional family list before switching
 * to a count of remaining picks. A successful room creation finishes the lesson and the activity
 * and opens the new room's messages.
 */
package com.obletec.howler.ui.lesson;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obletec.howler.R;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.adapter.ContactListAdapter;
import com.obletec.howler.ui.contacts.ContactSelectFragment;
import com.obletec.howler.ui.room.CreateRoomActivity;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.ui.widget.LessonOverlay;
import com.obletec.howler.util.ScreenUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class CreateRoomLesson extends BaseLesson  {

    private static final String TAG = CreateRoomLesson.class.getSimpleName();
    private final SharedPreferences sharedPreferences;
    private final RoomManager roomManager;
    /**
     * Null when built through the Context constructor.
     */
    private CreateRoomActivity createRoomActivity;

    /**
     * Parsed from familyListTweak only when selectFamilyTweak is on; it stays null when the tweak
     * is off or the JSON fails to parse, and null selects the plain texts throughout.
     */
    private JSONArray familyJSONArray;
    /**
     * Number of selected contacts needed before the create button enables; set by
     * checkMinimumMemberCount.
     */
    private int memberCount;
    private int familyStringIndex = 0;
    /**
     * Zero means the hint layout has not been set up yet, so showLessonHint uses it as a
     * first-call flag as well as the stored tip offset.
     */
    private int hintLessonTipOffset;

    public CreateRoomLesson(SharedPreferences sharedPreferences,
                            Context context, RoomManager roomManager) {
        super(sharedPreferences, context);
        this.sharedPreferences = sharedPreferences;
        this.roomManager = roomManager;
    }

    public CreateRoomLesson(SharedPreferences sharedPreferences,
                            CreateRoomActivity createRoomActivity, RoomManager roomManager) {
        super(sharedPreferences, createRoomActivity);
        this.sharedPreferences = sharedPreferences;
        this.createRoomActivity = createRoomActivity;
        this.roomManager = roomManager;
    }


    @Override
    public void start() {
        super.start();

        // A parse failure is logged and leaves familyJSONArray null, so the lesson falls back to
        // the plain texts instead of failing.
        if (CreateRoomActivity.selectFamilyTweak.get()) {
            try {
                familyJSONArray = new JSONArray(CreateRoomActivity.familyListTweak.get());
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
                ExceptionLogger.getInstance().log(e);
            }
        }

        // memberCount must be set first, because initSelectMembersLesson reports it to the event
        // tracker and the selection listeners compare against it.
        checkMinimumMemberCount();
        initSelectMembersLesson();
        addLessonToCreateRoomActivity();
        handleLimitMemberCount();
        handleButtonsEvent();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.Welcome;
    }

    @Override
    public boolean shouldStart() {
        // Count of app opens read from the "Howler" preferences file, defaulting to 0 when never
        // written.
        int openAppTimes = getContext()
                .getSharedPreferences("Howler", Context.MODE_PRIVATE)
                .getInt("open_app_times", 0);
        // Built with the Context constructor only so its isFinished can be asked.
        InvitedUserLesson invitedUserLesson = new InvitedUserLesson(sharedPreferences, getContext());

        // && binds tighter than ||, so this starts when there are no rooms, or when the open count
        // reached appOpenCountTweak and the invited-user lesson is done; for example, 1 room, 3
        // opens and a tweak of 5 gives false.
        return super.shouldStart()
                && (roomManager.getRooms().size() == 0
                || openAppTimes >= CreateRoomActivity.appOpenCountTweak.get() && invitedUserLesson.isFinished());
    }

    private void initSelectMembersLesson() {
        Point position = new Point();
        // Centres the bubble horizontally: a 1080px screen and a 900px lesson give x = 540 - 450 =
        // 90.
        position.x = getDeviceWidth() / 2 - getLessonWidth() / 2;
        position.y = 0;

        getLessonOverlay().setLessonPosition(position)
                .setLessonWidth(getLessonWidth())
                .setIcon(R.drawable.ic_tutorial_heart)
                .setConfirmButtonVisibility(View.GONE)
                .setDividerVisibility(View.GONE)
                .setLessonTipPosition(
                        BubbleFrameLayout.TipPosition.Bottom)
                .setBackgroundClickable(true);

        // The first family entry is used here, so the first selection hint starts at entry 1. A
        // family list that did not parse leaves the plain texts.
        if(familyJSONArray != null) {
            getLessonOverlay().setTitleVisibility(View.GONE)
                    .setDesc(getFamilyString(true, familyStringIndex));
            familyStringIndex++;
        } else {
            getLessonOverlay().setTitle(
                    createRoomActivity.getString(R.string.tutorial_contact_create_room_title))
                    .setDesc(createRoomActivity.getString(R.string.tutorial_contact_create_room_desc));
        }

        EventTracker.getInstance().lessonStart("select lesson");
        EventTracker.getInstance().selectMemberLessonStart("select lesson", memberCount);
    }

    /**
     * Finds a string resource named "tutorial.family." plus the array entry and formats it into
     * the opening template or the "add" template; a JSON error is logged and returns an empty
     * string.
     */
    private String getFamilyString(boolean firstDescString, int position) {
        Context context = getContext();
        String s = "";
        try {
            String family = familyJSONArray.getString(position);
            int id = context.getResources().getIdentifier("tutorial.family." + family,
                    "string", context.getPackageName());
            if (firstDescString) {
                s = String.format(context.getString(R.string.tutorial_contact_create_room_family_desc),
                        context.getString(id));
            } else {
                s = String.format(context.getString(R.string.tutorial_family_add),
                        context.getString(id));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
            ExceptionLogger.getInstance().log(e);
        }
        return s;
    }

    private void addLessonToCreateRoomActivity() {

        final LinearLayout mainLayout =
                (LinearLayout) createRoomActivity.getWindow().findViewById(R.id.main_layout);
        final LessonOverlay lessonOverlay = getLessonOverlay();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Index 1 places the overlay as the second child of main_layout, between its first child
        // and the rest.
        mainLayout.addView(lessonOverlay, 1, params);

        // pad the lesson overlay once, after the layout pass
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int dimension =
                                ScreenUtils.dp2px(createRoomActivity, 16);
                        lessonOverlay.setPadding(0, dimension, 0, dimension);
                        mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    private void handleLimitMemberCount() {
        // Both selecting and unselecting re-decide the button state and advance or refresh the
        // hint text.
        createRoomActivity.getContactSelectFragment().setOnUsersSelectedListener(
                new ContactSelectFragment.OnUsersSelectedListener() {
                    @Override
                    public void onUserSelected(ContactListAdapter.UserInfo user) {
                        decideEnableCreateRoomButton();
                        showLessonHint();
                    }

                    @Override
                    public void onUserUnselected(ContactListAdapter.UserInfo user) {
                        decideEnableCreateRoomButton();
                        showLessonHint();
                    }

                    @Override
                    public void onAllUsersUnSelected() {
                        //do nothing
                    }
                });
    }

    /**
     * With memberCount 3, two selections leave the button disabled at half opacity and the third
     * enables it at full opacity.
     */
    private void decideEnableCreateRoomButton() {
        Button createRoomButton = createRoomActivity.getCreateRoomButton();
        int selectedMemberSize = createRoomActivity.getContactSelectFragment()
                .getSelectedUsers().size();

        if (selectedMemberSize >= memberCount) {
            createRoomButton.setEnabled(true);
            createRoomButton.setAlpha(1f);
        } else {
            createRoomButton.setEnabled(false);
            createRoomButton.setAlpha(0.5f);
        }
    }

    private void showLessonHint() {
        final LessonOverlay lessonOverlay = getLessonOverlay();

        // On the first selection change the bubble moves to the top right with its tip pointing up
        // toward the create button; later calls only change the text.
        if (hintLessonTipOffset == 0) {
            int dimension = ScreenUtils.dp2px(createRoomActivity, 16);
            Point position = new Point();
            // Right-aligned with a 16dp margin: 1080px wide, a 900px lesson and 48px of margin
            // give x = 132.
            position.x = getDeviceWidth() - getLessonWidth() - dimension;
            position.y = dimension;

            Button createRoomButton = createRoomActivity.getCreateRoomButton();
            // Shifts the tip from the bubble's centre to a third of the way into the button: a
            // button at x 900 and 150px wide gives 900 - 132 - 450 + 50 = 368.
            hintLessonTipOffset = (int) createRoomButton.getX()
                    - position.x - getLessonWidth() / 2 + createRoomButton.getWidth() / 3;

            lessonOverlay.showLessonLayoutWithAnimation();

            lessonOverlay.setLessonPosition(position)
                    .setIconVisibility(View.GONE)
                    .setTitleVisibility(View.GONE)
                    .setLessonTipPosition(BubbleFrameLayout.TipPosition.Top)
                    .setLessonTipOffset(hintLessonTipOffset);

            // The create button becomes visible here, on the first selection change.
            createRoomButton.setVisibility(View.VISIBLE);
        }

        String desc;
        if (familyJSONArray != null) {
            // Every selection change uses up one family entry; once all are used the text turns
            // into the remaining-count hint.
            if (familyStringIndex >= familyJSONArray.length()) {
                desc = getLimitString();
            } else {
                desc = getFamilyString(false, familyStringIndex);
                familyStringIndex++;
            }
        } else {
            desc = getLimitString();
        }

        lessonOverlay.setDesc(desc);
    }

    /**
     * With memberCount 3 and one selected, the hint is formatted with 2; at three or more
     * selected, the "next" text is returned instead.
     */
    private String getLimitString() {
        int selectedMemberSize =
                createRoomActivity.getContactSelectFragment().getSelectedUsers().size();
        if (selectedMemberSize >= memberCount) {
            return createRoomActivity.getString(R.string.tutorial_contact_create_room_next);
        } else {
            return String.format(
                    createRoomActivity.getString(R.string.tutorial_contact_create_room_hint),
                    memberCount - selectedMemberSize);
        }
    }

    private void handleButtonsEvent() {
        Button createRoomButton = createRoomActivity.getCreateRoomButton();
        // Starts disabled; only decideEnableCreateRoomButton turns it on after a selection change.
        createRoomButton.setEnabled(false);
        createRoomButton.setOnClickListener(v -> {
            createRoomActivity.showProcessing(false);
            String roomName = CreateRoomActivity.roomNameTweak.get();
            // Creation is asynchronous; the processing indicator shown above is hidden first in
            // the callback, whatever the result.
            roomManager.createRoom(
                    createRoomActivity.getContactSelectFragment().getSelectedUsers(),
                    roomName, (error, room) -> {
                        createRoomActivity.hideProcessingDialog();
                        // On success the lesson is recorded and finished before the activity
                        // closes and the new room's message screen opens; on error only a dialog
                        // appears, so the lesson stays active and the user can try again.
                        if (error == null) {
                            int selectedUserCount = createRoomActivity
                                    .getContactSelectFragment().getSelectedUsers().size();
                            EventTracker.getInstance()
                                    .lessonFinished("select lesson");
                            EventTracker.getInstance()
                                    .finishSelectMemberLesson("select finish lesson",
                                            selectedUserCount);
                            finish();
                            createRoomActivity.finish();
                            createRoomActivity.startMessageActivity(room.getId());
                        } else {
                            createRoomActivity.showErrorDialog(error.getLocalizedMessage());
                        }
                    });
        });

        // Hides the action bar's Up arrow.
        createRoomActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    private void checkMinimumMemberCount() {
        // Caps the requirement at the number of available contacts: 2 contacts and a tweak of 3
        // give 2, so the button can still be enabled.
        memberCount = Math.min(
                createRoomActivity.getContactSelectFragment().getAllUsersSize(),
                CreateRoomActivity.memberCountTweak.get());
    }

}
