/*
 * Shows a welcome overlay on the contacts screen that points at the recent-rooms list, for users
 * who already have rooms and have not finished the create-room lesson. start configures the bubble
 * and a highlighted strip, adds the overlay over main_layout, animates it in, then swaps the room
 * list's click handlers and turns off view-pager swiping. stop removes the overlay and puts back
 * the normal handlers and swiping, so it relies on start having set mainLayout. Tapping the
 * confirm button, the bubble content or any room row finishes the lesson and opens a room. The
 * ContactActivity constructor is needed for start, stop and shouldStart; the Context one leaves
 * those fields null, as when CreateRoomLesson only asks isFinished.
 */
package com.obletec.howler.ui.lesson;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obletec.howler.R;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.contacts.RecentRoomsFragment;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.util.ScreenUtils;

public class InvitedUserLesson extends BaseLesson {

    private ContactActivity contactActivity;
    private RoomManager roomManager;
    /**
     * Set by addLessonToContactActivity and used by stop to remove the overlay.
     */
    private RelativeLayout mainLayout;

    public InvitedUserLesson(SharedPreferences sharedPreferences, Context context) {
        super(sharedPreferences, context);
    }

    public InvitedUserLesson(SharedPreferences sharedPreferences,
                             ContactActivity contactActivity) {
        super(sharedPreferences, contactActivity);
        this.contactActivity = contactActivity;
        this.roomManager = contactActivity.getRoomManager();
    }

    @Override
    public void start() {
        super.start();
        initUserInvitedLessonOverlay();
        addLessonToContactActivity();
        getLessonOverlay().showLessonLayoutWithAnimation();
        handleRoomListViewItemEvent();
    }

    @Override
    public void stop() {
        super.stop();

        mainLayout.removeView(getLessonOverlay());

        restoreRoomListViewItemEvent();
    }

    @Override
    public boolean shouldStart() {
        // Needs at least one room and an unfinished CreateRoomLesson; together with
        // CreateRoomLesson.shouldStart, this lesson is offered first when rooms already exist.
        return super.shouldStart() && roomManager.getRooms().size() > 0
                && !contactActivity.getCreateRoomLesson().isFinished();
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.Welcome;
    }

    private void initUserInvitedLessonOverlay() {

        // Top bar of 104dp plus the status bar height: at 3x density with a 72px status bar that
        // is 312 + 72 = 384px, giving a highlight from 384 to 624px and a bubble top at 672px.
        int topBarHeightWithWindowTitleBar =
                ScreenUtils.dp2px(contactActivity, 104)
                        + (int) contactActivity.getResources().getDimension(R.dimen.status_bar_height);

        Point position = new Point();
        position.x = getDeviceWidth() / 2 - getLessonWidth() / 2;
        position.y = topBarHeightWithWindowTitleBar + ScreenUtils.dp2px(contactActivity, 96);

        Rect highlightRect = new Rect();
        highlightRect.left = 0;
        highlightRect.top = topBarHeightWithWindowTitleBar;
        highlightRect.right = getDeviceWidth();
        highlightRect.bottom = topBarHeightWithWindowTitleBar
                + ScreenUtils.dp2px(contactActivity, 80);

        getLessonOverlay()
                .setLessonPosition(position)
                .setLessonWidth(getLessonWidth())
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Top)
                .setHighlightRect(highlightRect)
                .setIcon(R.drawable.ic_tutorial_bell)
                .setTitle(contactActivity.getString(R.string.tutorial_contact_welcome_title))
                .setDesc(contactActivity.getString(R.string.tutorial_contact_user_invited_desc))
                .setBackgroundClickable(true)
                .setHighLightRectClickable(true)
                .setDividerVisibility(View.GONE)
                .setConfirmButtonText(getContext().getString(R.string.ok))
                .setConfirmButtonOnClick(v -> openFirstRoom())
                .setLessonContentLayoutOnClick(v -> openFirstRoom());
        EventTracker.getInstance().lessonStart("user invited and click room lesson");
    }

    /**
     * Row 0 is the first entry in the recent-rooms list.
     */
    private void openFirstRoom() {
        finish();
        contactActivity.getRecentRoomsFragment().handleRoomListItemClick(0);
        EventTracker.getInstance().lessonFinished("user invited and click room lesson");
    }

    private void addLessonToContactActivity() {
        mainLayout = (RelativeLayout) contactActivity.getWindow().
                findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mainLayout.addView(getLessonOverlay(), params);
    }

    private void handleRoomListViewItemEvent() {
        RecentRoomsFragment recentRoomsFragment = contactActivity.getRecentRoomsFragment();
        ListView roomListView = recentRoomsFragment.getRoomListView();
        // While the lesson runs, tapping any row finishes it and opens that row's room.
        roomListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                finish();
                recentRoomsFragment.handleRoomListItemClick(position);
                EventTracker.getInstance().lessonFinished("user invited and click room lesson");
        });

        // Returning false leaves long clicks unconsumed, so no long-click action runs during the
        // lesson.
        roomListView.setOnItemLongClickListener(
                (AdapterView<?> parent, View view, int position, long id) -> false);

        // Keeps the user on the rooms page until the lesson ends; restoreRoomListViewItemEvent
        // turns swiping back on.
        contactActivity.getViewPager().setSwipeEnabled(false);
    }

    private void restoreRoomListViewItemEvent() {
        RecentRoomsFragment recentRoomsFragment = contactActivity.getRecentRoomsFragment();
        ListView listView = recentRoomsFragment.getRoomListView();
        // Puts back the normal behaviour: a tap opens the room and a long click runs the
        // fragment's handler and consumes the event by returning true.
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                recentRoomsFragment.handleRoomListItemClick(position));
        listView.setOnItemLongClickListener(
                (AdapterView<?> parent, View view, int position, long id) -> {
                    recentRoomsFragment.handleRoomListItemLongClick(view, position);
                    return true;
                });
        contactActivity.getViewPager().setSwipeEnabled(true);
    }


}
