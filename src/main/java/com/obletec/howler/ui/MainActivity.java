package com.obletec.howler.ui;

import android.content.Intent;
import android.os.Bundle;

import com.obletec.howler.ui.contacts.ContactActivity;
import com.obletec.howler.ui.register.RegisterActivity;

/**
 * The launcher entry, also opened by notification taps and after logout. It shows nothing: a
 * logged-in user goes to the contact screen, anyone else to registration.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        if (getHowlerService().getAuthenticator().isLoggedIn()) {
            intent = new Intent(this, ContactActivity.class);
            // A contact screen already in the task is brought back instead of stacking a second.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(this, RegisterActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
