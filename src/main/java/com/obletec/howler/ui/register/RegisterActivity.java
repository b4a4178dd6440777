/*
 * Runs a two-step phone sign-up in a ViewFlipper: a phone page where the user picks a country by
 * name or by dialing code and types a number, then an SMS code page. The country name field and
 * the "+code" field are kept in step by two TextWatchers, each of which detaches the other field's
 * watcher while writing to it. Both watchers set selectedCountry, which register() needs before it
 * formats the number and sends it through the injected Authenticator. When that call succeeds the
 * SMS page is shown. A four-character code or the next button then calls verifyPhone(), which
 * starts RegisterProfileActivity when the code is accepted, and the home arrow flips back to the
 * phone page.
 */
package com.obletec.howler.ui.register;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.common.primitives.Ints;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.inject.Inject;
import com.obletec.howler.AppError;
import com.obletec.howler.R;
import com.obletec.howler.auth.Authenticator;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.util.ActivityUtils;
import com.obletec.howler.util.Country;
import com.obletec.howler.util.CountryUtils;
import com.obletec.howler.util.SoftKeyboardUtils;
import com.obletec.howler.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = RegisterActivity.class.getSimpleName();

    /**
     * Maps each country's display name to its Country, filled once in
     * setupCountryAutoCompleteTextView; the name watcher uses it to resolve only exact names, and
     * a repeated name keeps the last country put.
     */
    private final Map<String, Country> countryMap = new HashMap<>();
    /**
     * Set by both watchers and by setDefaultCountry; null means the fields do not resolve to a
     * country, and register() will not send anything then.
     */
    private Country selectedCountry;
    /**
     * Cached in setupToolbar so the SMS page and the home action can switch the title and up
     * arrow.
     */
    private ActionBar actionBar;

    @Inject
    Authenticator authenticator;

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    @InjectView(R.id.next_button)
    private Button nextButton;

    @InjectView(R.id.register_view_flipper)
    ViewFlipper registerViewFlipper;

    @InjectView(R.id.register_phone_edit_text)
    private EditText phoneEditText;

    @InjectView(R.id.register_code_edit_text)
    private EditText codeEditText;

    @InjectView(R.id.register_verify_title_text_view)
    private TextView verifyTitleTextView;

    @InjectView(R.id.register_country_code_edit_text)
    private EditText registerCountryCodeEditText;

    @InjectView(R.id.country_auto_complete_text_view)
    AutoCompleteTextView countryAutoCompleteTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        setupToolbar();
        setupCountryAutoCompleteTextView();

        setDefaultCountry();

        nextButton.setOnClickListener(this);
        registerCountryCodeEditText.setOnClickListener(this);

        // Only key-down of Enter submits, so one press does not call register() twice; returning
        // true consumes the key.
        phoneEditText.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                register();
                return true;
            }
            return false;
        });

        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires when the text length becomes exactly 4, e.g. on typing the last digit of
                // "1234"; pasting five characters does not fire, and deleting back down to four
                // fires again.
                if (s.length() == 4) {
                    verifyPhone();
                }
            }
        });

        // Attached only after setDefaultCountry, so the default "+code" written there does not
        // start a code lookup that would overwrite the chosen name.
        registerCountryCodeEditText.addTextChangedListener(countryCodeEditTextWatcher);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_activity_register));
    }

    private void setupCountryAutoCompleteTextView() {
        List<Country> countryList = CountryUtils.getCountryList();
        List<String> countryStringList = new ArrayList<>();

        for (Country country : countryList) {
            countryStringList.add(country.name);
            countryMap.put(country.name, country);
        }

        // Creating adapter for the country list
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, countryStringList);
        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countryAutoCompleteTextView.setAdapter(dataAdapter);
        countryAutoCompleteTextView.addTextChangedListener(countryAutoCompleteTextViewWatcher);
    }

    private void setDefaultCountry() {
        Country defaultCountry = CountryUtils.getCurrentSIMCountry(RegisterActivity.this);

        // When the SIM gives no country name, the "TW" region is used instead.
        if(TextUtils.isEmpty(defaultCountry.name)) {
            defaultCountry = CountryUtils.getCountryByRegion("TW");
        }

        // Setting the name also fires the name watcher, which writes the code field; the next two
        // lines then set the same values directly.
        countryAutoCompleteTextView.setText(defaultCountry.name);
        registerCountryCodeEditText.setText("+" + defaultCountry.countryCode);
        selectedCountry = defaultCountry;
    }

    /**
     * Keeps a leading "+" in the code field and turns the digits after it into a country.
     */
    private TextWatcher countryCodeEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String countryCode = registerCountryCodeEditText.getText().toString();

            // If the user deleted the sign, e.g. leaving "886", it becomes "+886"; the watcher is
            // removed around setText so it does not run again on its own change.
            if (!countryCode.startsWith("+")) {
                registerCountryCodeEditText.removeTextChangedListener(countryCodeEditTextWatcher);
                registerCountryCodeEditText.setText("+" + countryCode);
                registerCountryCodeEditText.addTextChangedListener(countryCodeEditTextWatcher);
            }

            // Every "+" is stripped, so a lone "+" gives an empty code and clears the selection,
            // while the name field keeps its text.
            String countryCodeWithoutSign = countryCode.replace("+", "");

            if (TextUtils.isEmpty(countryCodeWithoutSign)) {
                selectedCountry = null;
            } else {
                updateCountryAutoCompleterTextView(countryCodeWithoutSign);
            }
        }

        @Override
        public void afterTextChanged(Editable s) { /* do nothing */ }

    };

    /**
     * Shows the country for a dialing code in the name field and selects it; the name watcher is
     * detached during setText so it does not rewrite the code field the user is typing in.
     */
    private void updateCountryAutoCompleterTextView(String countryCode) {
        // A code that is no number, e.g. "1-868" or too many digits for an int, is looked up as 0,
        // which no country has, so it shows the unknown region as any unused code does.
        Integer code = Ints.tryParse(countryCode);
        Country country = CountryUtils.getCountryByCountryCode(code == null ? 0 : code);
        this.countryAutoCompleteTextView.removeTextChangedListener(countryAutoCompleteTextViewWatcher);
        this.countryAutoCompleteTextView.setText(country.name);
        this.countryAutoCompleteTextView.addTextChangedListener(countryAutoCompleteTextViewWatcher);
        selectedCountry = country;
    }

    private TextWatcher countryAutoCompleteTextViewWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String countryString = countryAutoCompleteTextView.getText().toString();

            // Only an exact name matches: partial input such as "Tai" resets the code field to "+"
            // and clears the selection.
            if (countryMap.containsKey(countryString)) {
                Country country = countryMap.get(countryString);
                registerCountryCodeEditText.removeTextChangedListener(countryCodeEditTextWatcher);
                registerCountryCodeEditText.setText("+" + country.countryCode);
                registerCountryCodeEditText.addTextChangedListener(countryCodeEditTextWatcher);
                selectedCountry = country;
            } else {
                // The code watcher is still attached here, so it also runs; it sees an empty code
                // and sets selectedCountry to null as well.
                registerCountryCodeEditText.setText("+");
                selectedCountry = null;
            }
        }

        @Override
        public void afterTextChanged(Editable s) { /* do nothing */ }
    };

    /**
     * Checks the phone, then the country, and then parses the number for the selected country. It
     * sends the country code digits followed by the national number with no "+", e.g. 886 and
     * 912345678 give "886912345678". The region is the device language plus the country's region,
     * e.g. "en_TW".
     */
    private void register() {
        String phone = phoneEditText.getText().toString();
        String country = countryAutoCompleteTextView.getText().toString();

        if (StringUtils.isEmpty(phone)) {
            Toast.makeText(RegisterActivity.this, getString(R.string.phone_must), Toast.LENGTH_LONG).show();
        } else if (selectedCountry!=null && !country.equals(getString(R.string.unknown_region))) {
            Phonenumber.PhoneNumber parsedPhone;
            try {
                parsedPhone = CountryUtils.getFormattedPhone(phone, selectedCountry);
            } catch (NumberParseException e) {
                // On a parse failure the user stays on the phone page and nothing is sent.
                Toast.makeText(RegisterActivity.this, R.string.register_phone_parse_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            String internationalPhoneNumber = String.valueOf(parsedPhone.getCountryCode()) + parsedPhone.getNationalNumber();

            String region = Locale.getDefault().getLanguage() + "_" + selectedCountry.region;
            registerToAppServer(internationalPhoneNumber, region);

        } else {
            Toast.makeText(RegisterActivity.this, getString(R.string.unknown_region), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the processing dialog, and the callback hides it whether or not the request failed.
     */
    private void registerToAppServer(String phone, String region) {
        showProcessing(false);
        authenticator.registerPhone(phone, region, error -> {
            if(error == null) {
                // The number is shown back with a "+" added in front of the digits that were sent.
                verifyTitleTextView.setText(String.format(getString(R.string.register_sms_hint), "+"+phone));
                // The SMS page is found by its view id, so the flipper's child order does not
                // matter.
                registerViewFlipper.setDisplayedChild(registerViewFlipper.indexOfChild(findViewById(R.id.register_sms_verify)));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(getString(R.string.title_activity_sms_verification));

                // request focus to verify code edit text
                codeEditText.requestFocus();
                SoftKeyboardUtils.showKeyboard(RegisterActivity.this, codeEditText);

            } else {
                AppError appError = new AppError("Register Phone Fail", error, getString(R.string.register_phone_fail));
                handleProcessException(appError);
            }
            hideProcessingDialog();
        });
    }

    /**
     * Called both by the four-character watcher and by the next button on the SMS page.
     */
    private void verifyPhone() {
        String code = codeEditText.getText().toString();
        if (StringUtils.isEmpty(code)) {
            Toast.makeText(RegisterActivity.this, getString(R.string.register_code_must), Toast.LENGTH_LONG).show();
        } else {
            showProcessing(false);
            authenticator.verifyPhone(code, error -> {
                if (error == null) {
                    // On success the dialog is hidden before RegisterProfileActivity is started.
                    hideProcessingDialog();

                    // switch to register profile activity
                    ActivityUtils.startOtherActivity(RegisterActivity.this,
                            RegisterProfileActivity.class, null, true);

                } else {
                    AppError appError = new AppError("Invalid SMS Code", error, getString(R.string.wrong_sms_code));
                    handleProcessException(appError);
                }
            });
        }
    }

    /**
     * The home arrow is only enabled on the SMS page; it flips back and restores the phone page
     * title, and the item is still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                registerViewFlipper.showPrevious();
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(getString(R.string.title_activity_register));
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The next button acts on whichever flipper page is showing: the phone page registers and the
     * SMS page verifies.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.next_button:
                int currentPageId = registerViewFlipper.getCurrentView().getId();
                switch (currentPageId) {
                    case R.id.register_phone_verify:
                        register();
                        break;
                    case R.id.register_sms_verify:
                        verifyPhone();
                        break;
                    default: // do nothing
                        break;
                }
                break;

            default: // do nothing
        }
    }
}
