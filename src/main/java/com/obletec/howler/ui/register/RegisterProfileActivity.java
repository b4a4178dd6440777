/*
 * Collects a display name and an optional avatar after phone verification and registers the user.
 * Tapping the photo or the camera icon starts ImageCropUtils' pick flow, and onActivityResult
 * passes the pick result and then the crop result back to that same instance, which shows the
 * cropped image. The done button or Enter calls done(), which sends the trimmed name and
 * ImageCropUtils' avatar file through Authenticator and then starts ContactActivity with a
 * from_register flag.
 */
package com.obletec.howler.ui.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obletec.howler.AppError;
import com.obletec.howler.R;
import com.obletec.howler.auth.Authenticator;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.ActivityUtils;
import com.obletec.howler.util.ImageCropUtils;
import com.obletec.howler.util.StringUtils;

import roboguice.inject.InjectView;

public class RegisterProfileActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.done_button)
    private Button doneButton;
    @InjectView(R.id.profile_image_view)
    private ImageView profileImageView;
    @InjectView(R.id.camera_image_view)
    private ImageView cameraImageView;
    @InjectView(R.id.profile_name_edit_view)
    private EditText profileNameEditView;

    @Inject
    private Me me;
    @Inject
    private Authenticator authenticator;

    /**
     * Created in onCreate; this one instance handles both activity results and supplies the avatar
     * file used by done().
     */
    private ImageCropUtils imageCropUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

        profileImageView.setOnClickListener(this);
        cameraImageView.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        profileNameEditView.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                done();
                return true;
            }
            return false;
        });

        imageCropUtils = new ImageCropUtils(this);
    }

    /**
     * The trimmed name is written back so the field shows what is sent, e.g. "  Ann " becomes
     * "Ann"; a name of only spaces becomes empty and is rejected with a toast.
     */
    private void done() {
        String name = profileNameEditView.getText().toString().trim();
        profileNameEditView.setText(name);

        if(StringUtils.isEmpty(name)) {
            Toast.makeText(RegisterProfileActivity.this, getString(R.string.name_must), Toast.LENGTH_LONG).show();
        } else {
            showProcessing(false);

            authenticator.registerUser(name, imageCropUtils.getAvatarFile(), error -> {

                // The dialog is hidden first, so both outcomes close it.
                hideProcessingDialog();

                if(error != null){
                    AppError appError = new AppError("Update Me Fail", error, getString(R.string.fail_to_update_me));
                    handleProcessException(appError);
                } else {
                    // register success
                    Bundle bundle = new Bundle();
                    // The "from_register" flag is passed as true to ContactActivity.
                    bundle.putBoolean("from_register", true);
                    ActivityUtils.startOtherActivity(this, ContactActivity.class, bundle, true);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Results that are not RESULT_OK are ignored. A pick result is handed on for cropping, and
        // a crop result fills the profile image and hides the camera icon over it.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                // picked an image
                case ImageCropUtils.PICK_IMAGE:
                    imageCropUtils.handlePickImage(intent);
                    break;
                // cropped the picked image
                case ImageCropUtils.CROP_IMAGE:
                    imageCropUtils.handleCropResult(intent, profileImageView);
                    cameraImageView.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.done_button:

                // Focus is cleared and the keyboard is hidden before done(); the Enter key path
                // calls done() without this step.
                profileNameEditView.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(profileNameEditView.getWindowToken(), 0);

                done();
                break;

            // Both views start the same image pick.
            case R.id.profile_image_view:
            case R.id.camera_image_view:
                imageCropUtils.selectProfileImage();
                break;

            default:
                break;
        }
    }
}
