/*
 * Collects a name and a phone number, rejects blank input, and asks the room manager to create a
 * direct room for that phone. On success it returns the new room's id to the caller as an OK
 * result and closes. The done button and the Enter key on the phone field both lead to the same
 * addUser path. A name passed in through PRESET_NAME fills the name field and moves focus to the
 * phone field, so the user only has to type the number.
 */
package com.obletec.howler.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obletec.howler.AppError;
import com.obletec.howler.R;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.ui.BaseActivity;

import roboguice.inject.InjectView;

public class AddUserByPhoneActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result extra under which the created room's id is sent back to the activity that started
     * this screen.
     */
    public static final String BACK_EXTRA_KEY_ROOM_ID = "back_extra_key_room_id";

    /**
     * Optional intent extra that prefills the name field; ContactSelectFragment passes its current
     * search keyword here.
     */
    public static final String PRESET_NAME = "preset_name";

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.name_edit_text)
    EditText nameEditText;

    @InjectView(R.id.phone_edit_text)
    EditText phoneEditText;

    @InjectView(R.id.done_button)
    Button doneButton;

    @Inject
    RoomManager roomManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user_by_phone);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_add_contact));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String presetName = getIntent().getStringExtra(PRESET_NAME);
        if (presetName != null) {
            nameEditText.setText(presetName);
            phoneEditText.requestFocus();
        }

        phoneEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is consumed, so one press sends one request; every
                // other key returns false and reaches the field as normal typing.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    addUser();
                    return true;
                }
                return false;
            }
        });
        doneButton.setOnClickListener(this);
    }

    private void addUser() {
        String name = nameEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        // Trimming makes input of only spaces count as missing, but the untrimmed strings are the
        // ones sent to the room manager.
        if (TextUtils.isEmpty(name.trim())) {
            Toast.makeText(this, getString(R.string.name_must), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(phone.trim())) {
            Toast.makeText(this, getString(R.string.phone_must), Toast.LENGTH_SHORT).show();
            return;
        }

        // The processing indicator stays up until the room callback hides it, whether creation
        // succeeds or fails.
        showProcessing(false);
        roomManager.createDirectRoomByPhone(phone, name, new RoomManager.CreateRoomHandler() {
            @Override
            public void onRoomCreate(Exception error, Room room) {
                hideProcessingDialog();
                if (error == null) {
                    Intent backIntent = new Intent();
                    backIntent.putExtra(BACK_EXTRA_KEY_ROOM_ID, room.getId());
                    setResult(RESULT_OK, backIntent);
                    finish();
                } else {
                    // AppError failures go to the dedicated toast helper; any other exception is
                    // shown in a dialog with its localized message.
                    if (error instanceof AppError) {
                        showErrorToast((AppError)error);
                    } else {
                        showErrorDialog(error.getLocalizedMessage());
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes the screen without setting a result, which the caller receives
            // as canceled.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done_button:
                addUser();
                break;
        }
    }
}
