/*
 * Walks the user through the room-info screen in two tips: one over the name field, then one
 * pointing at the create button once a name is typed. start() fills and places the name tip, adds
 * a full-screen overlay to the main layout and shows it. It then hooks a text watcher on the name
 * field and a click listener on the create button. The watcher switches between the two tips as
 * the field goes from empty to one character and back. Tapping create finishes the lesson before
 * the activity creates the room.
 */
package com.obletec.howler.ui.lesson;

import android.graphics.Point;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.room.CreateRoomInfoActivity;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.ui.widget.LessonOverlay;
import com.obletec.howler.util.ScreenUtils;

public class CreateRoomInfoLesson extends BaseLesson {
  private CreateRoomInfoActivity createRoomInfoActivity;
  private TextWatcher nameTextWatcher;

  public CreateRoomInfoLesson(
      SharedPreferences sharedPreferences, CreateRoomInfoActivity createRoomInfoActivity) {
    super(sharedPreferences, createRoomInfoActivity);
    this.createRoomInfoActivity = createRoomInfoActivity;
  }

  public void start() {
    super.start();
    // Here the tip is placed before the overlay has been laid out, so the bubble height can still
    // be 0. The layout listener added next places it again.
    initAddNameLesson();
    addLessonToCreateRoomInfoActivity();
    getLessonOverlay().showLessonLayoutWithAnimation();
    addNameEditTextEvent();
    addCreateButtonEvent();
  }

  public void stop() {
    super.stop();
    // Takes the tips off the screen and stops the name field from bringing them back.
    ((ViewGroup) createRoomInfoActivity.getWindow().findViewById(R.id.main_layout))
        .removeView(getLessonOverlay());
    createRoomInfoActivity.getNameEditText().removeTextChangedListener(nameTextWatcher);
  }

  public LessonSeries getSeries() {
    return LessonSeries.Welcome;
  }

  private void initAddNameLesson() {
    setAddNameLessonPosition();
    getLessonOverlay()
        .setLessonWidth(getLessonWidth())
        .setIcon(R.drawable.ic_tutorial_pencil)
        .setTitle(
            createRoomInfoActivity.getString(
                R.string.tutorial_contact_create_room_info_group_name_title))
        .setDesc(
            createRoomInfoActivity.getString(
                R.string.tutorial_contact_create_room_info_group_name_desc))
        .setConfirmButtonVisibility(View.GONE)
        .setDividerVisibility(View.GONE)
        .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
        .setBackgroundClickable(false)
        .setLayoutBackgroundColor(0)
        .setLessonTipOffset(0.0F);
    // Runs each time the name tip is rebuilt, so clearing the name field logs another start event.
    EventTracker.getInstance().lessonStart("create room lesson");
  }

  private void addLessonToCreateRoomInfoActivity() {
    LessonOverlay lessonOverlay = getLessonOverlay();
    RelativeLayout mainLayout =
        (RelativeLayout) createRoomInfoActivity.getWindow().findViewById(R.id.main_layout);
    RelativeLayout.LayoutParams layoutParams =
        new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mainLayout.addView(lessonOverlay, layoutParams);

    // Places the tip again once layout has given the bubble its real height, then removes itself
    // so later layouts leave the position alone.
    mainLayout
        .getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              public void onGlobalLayout() {
                setAddNameLessonPosition();
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              }
            });
  }

  private void setAddNameLessonPosition() {
    EditText nameEditText = createRoomInfoActivity.getNameEditText();

    Point lessonPoint = new Point();
    // Centres the bubble and puts its bottom 16 dp above the field's top. A 1080 px screen and a
    // 600 px lesson give x = 240; a field at Y 500, a 200 px bubble and a 48 px margin give y =
    // 252.
    lessonPoint.x = getDeviceWidth() / 2 - getLessonWidth() / 2;
    lessonPoint.y =
        (int) nameEditText.getY()
            - getLessonOverlay().getLessonBubbleLayout().getHeight()
            - ScreenUtils.dp2px(createRoomInfoActivity, 16);
    getLessonOverlay().setLessonPosition(lessonPoint);
  }

  private void addNameEditTextEvent() {
    EditText nameEditText = createRoomInfoActivity.getNameEditText();
    nameTextWatcher =
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            int nameLength = nameEditText.getText().toString().length();

            // Only lengths 1 and 0 cause a change, so further typing leaves the create tip as it
            // is. Pasting several characters into an empty field never hits length 1 and keeps the
            // name tip.
            if (nameLength == 1) {
              initCreateRoomLesson();
              getLessonOverlay().showLessonLayoutWithAnimation();
            } else if (nameLength == 0) {
              initAddNameLesson();
              getLessonOverlay().showLessonLayoutWithAnimation();
            }
          }

          @Override
          public void afterTextChanged(Editable s) {}
        };
    nameEditText.addTextChangedListener(nameTextWatcher);
  }

  private void initCreateRoomLesson() {
    Button createButton = createRoomInfoActivity.getCreateButton();

    final int margin = ScreenUtils.dp2px(createRoomInfoActivity, 16);

    Point lessonPoint = new Point();
    // The bubble sits top-right, one margin below the action bar, and its tip points a third of
    // the way across the button. Example: a 1080 px screen, lesson width 600 and a 48 px margin
    // give x = 432; a button at X 900, 150 px wide, gives 900 - 432 - 300 + 50 = 218.
    lessonPoint.x = getDeviceWidth() - getLessonWidth() - margin;
    lessonPoint.y = createRoomInfoActivity.getSupportActionBar().getHeight() + margin;

    int tipOffset =
        (int) createButton.getX() - lessonPoint.x - getLessonWidth() / 2
            + createButton.getWidth() / 3;

    // Width, confirm button visibility and background settings are not set here.
    getLessonOverlay()
        .setLessonPosition(lessonPoint)
        .setIcon(R.drawable.ic_tutorial_rock)
        .setTitle(
            createRoomInfoActivity.getString(R.string.tutorial_contact_create_room_info_create_title))
        .setDesc(
            createRoomInfoActivity.getString(R.string.tutorial_contact_create_room_info_create_desc))
        .setLessonTipPosition(BubbleFrameLayout.TipPosition.Top)
        .setLessonTipOffset(tipOffset);
  }

  private void addCreateButtonEvent() {
    Button createButton = createRoomInfoActivity.getCreateButton();
    // Replaces whatever listener the button had. finish() runs before handleCreate(), and the
    // finish is logged only after handleCreate() returns.
    createButton.setOnClickListener(
        view -> {
          finish();
          createRoomInfoActivity.handleCreate();
          EventTracker.getInstance().lessonFinished("create room lesson");
        });
  }
}
