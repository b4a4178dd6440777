/*
 * Shows and edits the signed-in user's profile settings: avatar, display name, phone number and a
 * fast-playback preference. onCreate fills the views from Me and the session, loads the avatar
 * through an access-token URL, and sends clicks on the avatar, done and logout buttons to onClick.
 * Avatar picking and cropping run through ImageCropUtils, whose results come back in
 * onActivityResult. updateMe then sends the trimmed name and any chosen avatar file to Me and
 * closes the screen on success. Logout does not sign out here; it returns RESULT_USER_DID_LOGOUT
 * to the launching activity and finishes.
 */
package com.obletec.howler.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.ImageCropUtils;
import com.obletec.howler.util.StringUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import roboguice.inject.InjectView;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result code set by the logout dialog's confirm button before finishing, so the launching
     * activity can tell a logout apart from an ordinary close.
     */
    public static final int RESULT_USER_DID_LOGOUT = 10000;

    @Inject Me me;
    @Inject Session session;
    @Inject SharedPreferences sharedPreferences;

    @InjectView(R.id.avatar_image_view) RoundedImageView avatarImageView;
    @InjectView(R.id.phone_text_view) TextView phoneTextView;
    @InjectView(R.id.name_edit_text) EditText nameEditText;
    @InjectView(R.id.done_button) Button doneButton;
    @InjectView(R.id.playback_switch) Switch playbackSwitch;
    @InjectView(R.id.setting_logout_button) Button logoutButton;
    @InjectView(R.id.toolbar) Toolbar toolbar;

    /**
     * Keeps pick and crop state between the request and onActivityResult, so the same instance
     * must serve both; it is created in onCreate.
     */
    private ImageCropUtils imageCropUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.settings));
        actionBar.setDisplayHomeAsUpEnabled(true);

        ObletecUser myUser = me.getMyUser();

        // Uses the small-photo variant of the avatar URL, with the session access token appended
        // as a query parameter.
        String url = String.format("%s?access_token=%s", FileUtils.generateSmallPhoto(myUser.getAvatarURL()), session.getAccessToken());
        Picasso.with(this).load(url)
                .fit()
                .placeholder(R.drawable.default_photo)
                .into(avatarImageView);

        playbackSwitch.setChecked(sharedPreferences.getBoolean("pref_fast_playback"));
        // Saves on click rather than on checked-change, so only user taps store a value; the
        // initial setChecked above runs before any listener is attached.
        playbackSwitch.setOnClickListener(v -> sharedPreferences.put("pref_fast_playback", playbackSwitch.isChecked()));

        // The stored phone is shown with a leading plus, e.g. 15551234567 is displayed as
        // +15551234567.
        phoneTextView.setText(String.format("+%s", me.getPhone()));

        nameEditText.setText(myUser.getName());

        imageCropUtils = new ImageCropUtils(this);
        avatarImageView.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // Only shown outside production builds
        if (!"production".equalsIgnoreCase("production")) {
            logoutButton.setVisibility(View.VISIBLE);
            logoutButton.setOnClickListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed pick and crop results are dropped without touching the current
        // avatar.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case ImageCropUtils.CROP_IMAGE:
                imageCropUtils.handleCropResult(intent, avatarImageView);
                break;
            // Picking and cropping come back under separate request codes; only CROP_IMAGE passes
            // the avatar view to be updated.
            case ImageCropUtils.PICK_IMAGE:
                imageCropUtils.handlePickImage(intent);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_button:
                updateMe();
                break;
            case R.id.avatar_image_view:
                imageCropUtils.selectProfileImage();
                break;
            case R.id.setting_logout_button:
                logoutAction();
                break;
            default:
                break;
        }
    }

    private void logoutAction() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.setting_logout_dialog_title);
        alert.setMessage(R.string.setting_logout_dialog_content);

        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> {
            // do nothing
        });

        // Confirming only sets the result code and closes; no session state is cleared in this
        // activity.
        alert.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
            setResult(RESULT_USER_DID_LOGOUT);
            finish();
        });

        alert.show();
    }

    private void updateMe() {
        // The trimmed name is written back so the field shows exactly what will be saved; a name
        // of only spaces becomes empty and is rejected.
        String text = nameEditText.getText().toString().trim();
        nameEditText.setText(text);
        if (StringUtils.isEmpty(text)) {
            Toast.makeText(this, getString(R.string.name_must), Toast.LENGTH_LONG).show();
        } else if (!text.equals(me.getMyUser().getName()) || imageCropUtils.isSelectedAvatar()) {
            showProcessing(false);
            // The callback hides the processing dialog on both outcomes; on failure the activity
            // stays open with the edited values so the user can try again.
            me.updateMe(text, imageCropUtils.getAvatarFile(), (error, myId) -> {
                if (error == null) {
                    hideProcessingDialog();
                    finish();
                } else {
                    hideProcessingDialog();
                    showErrorDialog(getString(R.string.fail_to_update_me));
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen; with no break the switch falls through to
            // returning the superclass result.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
