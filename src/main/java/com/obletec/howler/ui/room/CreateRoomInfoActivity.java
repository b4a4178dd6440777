/*
 * This is the second step of group room creation, naming a room whose members come from a
 * RoomInfoProcessor passed in the intent. onCreate reads the processor, prefills the name from its
 * room, and lays out one chip per member with an avatar and a name. Either the create button or
 * Enter in the name field calls handleCreate. handleCreate gives the name and the avatar file held
 * by ImageCropUtils to the processor's save, and closes the screen on success. A
 * CreateRoomInfoLesson may start after the first layout pass, and public getters expose the name
 * field and the create button.
 */
package com.obletec.howler.ui.room;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obletec.howler.AppError;
import com.obletec.howler.R;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.ui.lesson.CreateRoomInfoLesson;
import com.obletec.howler.user.User;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.ImageCropUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import roboguice.inject.InjectView;

public class CreateRoomInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key. CreateRoomActivity.addRoomName stores its processor here, and
     * handleIntentData reads it back as a RoomInfoProcessor.
     */
    public static final String PROCESSOR = "processor";

    private static final String TAG = "UpdateRoomActivity";

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.members_layout)
    LinearLayout membersLayout;

    @InjectView(R.id.name_edit_text)
    EditText nameEditText;

    @InjectView(R.id.create_button)
    Button createButton;

    @InjectView(R.id.main_layout)
    ViewGroup mainLayout;

    private ImageCropUtils imageCropUtils;

    private Room room;

    private CreateRoomInfoLesson createRoomInfoLesson;

    private RoomInfoProcessor roomInfoProcessor;

    @Inject
    RoomManager roomManager;

    @Inject
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_room_info);

        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.create_room_info_title));

        // handleIntentData must run first, because handleMembersLayout reads the roomInfoProcessor
        // it sets.
        handleIntentData();
        handleMembersLayout();

        imageCropUtils = new ImageCropUtils(this);

        createButton.setOnClickListener(this);

        nameEditText.setOnKeyListener((v, keyCode, keyEvent) -> {
            // Only the down event of Enter triggers a create, so one key press saves once.
            // Consuming that event keeps Enter from reaching the field.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                // save the input result
                handleCreate();
                return true;
            }
            return false;
        });

        // Runs once after the first layout pass; the listener removes itself so the lesson is not
        // rebuilt on later layouts.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                createRoomInfoLesson = new CreateRoomInfoLesson(sharedPreferences, CreateRoomInfoActivity.this);
                if (createRoomInfoLesson.shouldStart()) {
                    createRoomInfoLesson.start();
                }
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void handleCreate() {

        String roomName = nameEditText.getText().toString();

        showProcessing(false);
        // The callback always hides the dialog. It then finishes on success, or routes the error
        // through AppError to handleProcessException, leaving the screen open for another try.
        roomInfoProcessor.save(this, roomManager, roomName, imageCropUtils.getAvatarFile(), (error) -> {
            hideProcessingDialog();
            if (error == null) {
                finish();
            } else {
                handleProcessException(new AppError(error));
            }
        });

    }

    private void handleMembersLayout() {
        // The same margin is applied to all four sides of every chip.
        int margin = getResources().getDimensionPixelSize(R.dimen.contact_chip_margin);

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        List<User> roomMemberList = roomInfoProcessor.getMemberList();
        for (User roomMember : roomMemberList) {
            // The chip is inflated without a parent, so its XML root layout params are dropped;
            // that is why LayoutParams are set explicitly below.
            View chipLayout = layoutInflater.inflate(R.layout.contact_chip, null);

            RoundedImageView roundedImageView = chipLayout.findViewById(R.id.avatar_image_view);
            TextView nameTextView = chipLayout.findViewById(R.id.name_text_view);

            // Loads the small-photo URL built by FileUtils, fitted to the view, showing the
            // default photo while it loads.
            Picasso.with(this)
                    .load(FileUtils.generateSmallPhoto(roomMember.getAvatarURL()))
                    .fit()
                    .placeholder(R.drawable.default_photo)
                    .into(roundedImageView);
            nameTextView.setText(roomMember.getName());

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);

            chipLayout.setLayoutParams(params);
            membersLayout.addView(chipLayout);
        }
    }

    private void handleIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            roomInfoProcessor = (RoomInfoProcessor) intent.getSerializableExtra(PROCESSOR);
            // The processor's room supplies the name that prefills the field.
            room = roomInfoProcessor.getRoom();

            nameEditText.setText(room.getName());
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.create_button:
                handleCreate();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen, and the slide-right-out animation mirrors the slide-right-in
        // that CreateRoomActivity used to open it.
        super.onBackPressed();
        overridePendingTransition(R.anim.nothing, R.anim.slide_right_out);
    }

    public EditText getNameEditText() {
        return nameEditText;
    }

    public Button getCreateButton() {
        return createButton;
    }
}
