/*
 * Shows a tip on the contacts screen that points at the floating create button and ends when that
 * button is used. start() adds a full-screen overlay to the main layout. When
 * onlyShowCreateRoomLesson() holds, the first layout pass switches the pager to the recent-room
 * page and fills the overlay with the compose tip. While the tip is up, the create button sits
 * above the overlay with a listener that finishes the lesson. stop() removes the overlay and, if
 * the button was fetched, gives it back a plain listener and a 6 dp elevation.
 */
package com.obletec.howler.ui.lesson;

import android.content.Context;
import android.graphics.Point;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.obletec.howler.R;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.contacts.ContactActivity.ContactActivityPagerAdapter;
import com.obletec.howler.ui.room.CreateRoomActivity;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.ui.widget.LessonOverlay;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

public class ContactLesson extends BaseLesson {
  private ContactActivity contactActivity;
  private RelativeLayout mainLayout;
  private RoomManager roomManager;
  private FloatingActionButton createButton;

  public ContactLesson(SharedPreferences sharedPreferences, ContactActivity contactActivity) {
    super(sharedPreferences, contactActivity);
    this.contactActivity = contactActivity;
    this.roomManager = contactActivity.getRoomManager();
  }

  public void start() {
    super.start();
    addLessonToContactActivity();
    getLessonOverlay().showLessonLayoutWithAnimation();
  }

  public void stop() {
    super.stop();
    mainLayout.removeView(getLessonOverlay());
    // createButton stays null unless the compose tip was built, so the button is changed back only
    // if the lesson changed it. The restored listener still calls finish() but logs nothing.
    if (createButton != null) {
      createButton.setOnClickListener(
          view -> {
            finish();
            contactActivity.handleCreateButton();
          });
      ViewUtils.setElevation(createButton, ScreenUtils.dp2px(contactActivity, 6));
    }
  }

  public boolean shouldStart() {
    return super.shouldStart() && onlyShowCreateRoomLesson();
  }

  /**
   * True when the count stored under open_app_times in the Howler preferences (0 if absent) has
   * reached the tweak's value, the invited-user lesson is finished, and the room manager has a
   * group-type room.
   */
  private boolean onlyShowCreateRoomLesson() {
    android.content.SharedPreferences configs =
        contactActivity.getSharedPreferences("Howler", Context.MODE_PRIVATE);
    int openAppTimes = configs.getInt("open_app_times", 0);
    return openAppTimes >= CreateRoomActivity.appOpenCountTweak.get()
        && contactActivity.getInvitedUserLesson().isFinished()
        && roomManager.hasGroupTypeRoom();
  }

  public LessonSeries getSeries() {
    return LessonSeries.Welcome;
  }

  private void addLessonToContactActivity() {
    mainLayout = (RelativeLayout) contactActivity.getWindow().findViewById(R.id.main_layout);
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mainLayout.addView(getLessonOverlay(), params);

    // Repeats the shouldStart() check. The compose tip reads the button's laid-out position, so it
    // is built in a layout listener that removes itself after one call.
    if (onlyShowCreateRoomLesson()) {
      mainLayout
          .getViewTreeObserver()
          .addOnGlobalLayoutListener(
              new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  gotoComposeLesson();
                  mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
              });
    }
  }

  private void gotoComposeLesson() {
    showRecentRoomList();
    initComposeLessonOverlay();
    getLessonOverlay().showLessonLayoutWithAnimation();
  }

  private void showRecentRoomList() {
    contactActivity.getViewPager().setCurrentItem(ContactActivityPagerAdapter.RECENT_ROOM_POSITION);
  }

  private void initComposeLessonOverlay() {
    LessonOverlay overlay = getLessonOverlay();
    createButton = contactActivity.getCreateButton();

    int deviceWidth = getDeviceWidth();
    int lessonWidth = getLessonWidth();

    Point lessonPoint = new Point();
    // The bubble is right-aligned 16 dp from the screen edge, and its bottom sits 16 dp above the
    // button's top. Example: width 1080, lesson width 600 and 16 dp = 48 px give x = 1080 - 648 =
    // 432.
    lessonPoint.x = deviceWidth - (lessonWidth + ScreenUtils.dp2px(contactActivity, 16));
    lessonPoint.y =
        (int) createButton.getY()
            - (overlay.getLessonBubbleLayout().getHeight()
                + ScreenUtils.dp2px(contactActivity, 16));

    // Moves the tip from the bubble's centre to the button's centre. With x = 432, lesson width
    // 600, button X 960 and button width 168, the offset is 960 - 732 + 84 = 312.
    int tipOffset =
        (((int) createButton.getX()) - (lessonPoint.x + lessonWidth / 2))
            + createButton.getWidth() / 2;

    overlay
        .setLessonPosition(lessonPoint)
        .setIcon(R.drawable.ic_tutorial_bubble)
        .setLessonWidth(lessonWidth)
        .setTitleVisibility(View.GONE)
        .setDividerVisibility(View.GONE)
        .setDesc(contactActivity.getString(R.string.tutorial_contact_compose_desc))
        .setConfirmButtonText(contactActivity.getString(R.string.tutorial_contact_compose_confirm))
        .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
        .setBackgroundClickable(true)
        .setLessonTipOffset(tipOffset)
        .setHighlightRect(null)
        .setConfirmButtonOnClick((View v) -> createButton.callOnClick());
    // The 12 dp elevation and bringToFront() lift the button above the overlay so it shows and
    // takes taps through the tip; stop() sets it back to 6 dp.
    ViewUtils.setElevation(createButton, ScreenUtils.dp2px(contactActivity, 12));

    createButton.bringToFront();
    createButton.setOnClickListener(
        view -> {
          finish();
          contactActivity.handleCreateButton();
          EventTracker.getInstance().lessonFinished("contact compose lesson");
        });
    EventTracker.getInstance().lessonStart("contact compose lesson");
  }
}
