/*
 * Runs a tip on the message screen that highlights the first message in the list and ends when the
 * list is touched. start() turns the proximity listener off and hooks a touch listener into the
 * RecyclerView, which calls finish() and logs the finish. stop() turns the proximity listener back
 * on and unhooks the touch listener. initLesson() builds the highlight box, and a one-shot layout
 * listener places the bubble after the first layout pass.
 */
package com.obletec.howler.ui.lesson;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.util.ScreenUtils;

public class ClickMessageLesson extends MessageLesson {

  private final MessageActivity messageActivity;
  private final SharedPreferences sharedPreferences;

  /**
   * Sees each touch the list gets while it is hooked in. Any such touch ends the lesson and is
   * recorded, and returning false means the list does not hand the gesture over to this listener.
   */
  private final RecyclerView.OnItemTouchListener messageItemTouchListener =
      new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
          finish();
          EventTracker.getInstance().lessonFinished("click message lesson");
          return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {}
      };

  public ClickMessageLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
    super(sharedPreferences, messageActivity);
    this.sharedPreferences = sharedPreferences;
    this.messageActivity = messageActivity;
  }

  @Override
  public void start() {
    super.start();
    // The proximity listener stays off for the whole lesson until stop() registers it again.
    getMessageActivity().getProximityListener().unregister();
    getMessageActivity().getRecyclerView().addOnItemTouchListener(messageItemTouchListener);
  }

  @Override
  public void stop() {
    // Undoes start() only while isRunning() is true, and that is checked before super.stop() runs.
    if (isRunning()) {
      getMessageActivity().getProximityListener().register();
      getMessageActivity().getRecyclerView().removeOnItemTouchListener(messageItemTouchListener);
    }
    super.stop();
  }

  @Override
  public LessonSeries getSeries() {
    return LessonSeries.Record;
  }

  @Override
  public boolean shouldStart() {
    // A new InvitedUserLesson over the same preferences is built only to ask whether that lesson
    // is finished; all three conditions must hold.
    InvitedUserLesson invitedUserLesson = new InvitedUserLesson(sharedPreferences, getContext());
    return super.shouldStart()
        && invitedUserLesson.isFinished()
        && MessageActivity.skipInvitedUserLessonTweak.get();
  }

  protected void addLessonToMessageActivity() {
    super.addLessonToMessageActivity();

    // The bubble is placed on the first global layout, and the listener then removes itself so it
    // runs once. Example: a 1080 px screen and a 600 px lesson width give x = 540 - 300 = 240; y
    // is always 310 dp.
    getMainLayout()
        .getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                MessageActivity activity = getMessageActivity();
                Point lessonPoint = new Point();
                lessonPoint.x = getDeviceWidth() / 2 - getLessonWidth() / 2;
                lessonPoint.y = ScreenUtils.dp2px(activity, 310);
                getLessonOverlay().setLessonPosition(lessonPoint);
                getMainLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
              }
            });
  }

  void initLesson() {
    MessageActivity activity = getMessageActivity();
    // Centres a box one message wide: a 1080 px screen and a 900 px message_width give a margin of
    // 90, so the box spans 90 to 990. Its top is the list's Y plus 95 dp plus the status bar
    // height, and its height is message_height.
    int leftMargin =
        (int) ((getDeviceWidth() - activity.getResources().getDimension(R.dimen.message_width))
            / 2);
    int recyclerViewY = (int) activity.getRecyclerView().getY();
    int left = leftMargin;
    int top =
        recyclerViewY
            + ScreenUtils.dp2px(activity, 95)
            + (int) activity.getResources().getDimension(R.dimen.status_bar_height);
    int right = left + (int) activity.getResources().getDimension(R.dimen.message_width);
    int bottom = top + (int) activity.getResources().getDimension(R.dimen.message_height);

    Rect rect = new Rect(left, top, right, bottom);

    getLessonOverlay()
        .setLessonWidth(getLessonWidth())
        .setHighlightRect(rect)
        .setIcon(R.drawable.ic_tutorial_bubbles)
        .setLessonTipPosition(BubbleFrameLayout.TipPosition.Top)
        .setDesc(activity.getString(R.string.tutorial_message_click_message_desc))
        .setLayoutBackgroundColor(0)
        .setHighLightRectClickable(true)
        .setBackgroundClickable(true)
        .setTitleVisibility(View.GONE)
        .setDividerVisibility(View.GONE)
        .setConfirmButtonVisibility(View.GONE);

    EventTracker.getInstance().lessonStart("click message lesson");
  }

  String getLessonName() {
    return "click message lesson";
  }
}
