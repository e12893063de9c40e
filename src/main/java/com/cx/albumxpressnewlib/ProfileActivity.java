/*
 * Fills four fields from SettingPreferenceInfo and, on Save, writes their trimmed text back and
 * closes. Only the name is required.
 */
package com.cx.albumxpressnewlib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the saved profile: reg_name, reg_email, reg_mobile and reg_country.
 */
public class ProfileActivity extends AppCompatActivity {

    private EditText myEditTextName, myEditTextEmail, myEditTextMobile, myEditTextCountry;
    /**
     * Put before each error number, so a missing name is reported as "11001".
     */
    private String mySpErrorPrefix = "11";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        CommonUtils.closeOnCrashApp(this);
        myEditTextName = (EditText) findViewById(R.id.editTextProfileName);
        myEditTextEmail = (EditText) findViewById(R.id.editTextProfileEmail);
        myEditTextMobile = (EditText) findViewById(R.id.editTextProfileMobile);
        myEditTextCountry = (EditText) findViewById(R.id.editTextProfileCountry);
        // Keys absent from the settings show as empty fields.
        SettingPreferenceInfo spi = CommonUtils.getPropertiesSettingPreference(this);
        myEditTextName.setText(spi.getmProfileName());
        myEditTextEmail.setText(spi.getmProfileEMail());
        myEditTextMobile.setText(spi.getmProfileMobile());
        myEditTextCountry.setText(spi.getmProfileCountry());
        findViewById(R.id.buttonProfileSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        String name = myEditTextName.getText().toString().trim();
        // The text is trimmed first, so a name of only spaces is refused too; nothing is saved and
        // save returns.
        if (name.isEmpty()) {
            CommonUtils.showAlertDialogWithFinishActivity(this, mySpErrorPrefix + "001 - Error : Please enter name.", CommonUtils.AlertTitle, false, -5, null);
            return;
        }
        // Each key is written by its own call, and email, mobile and country may be saved empty.
        CommonUtils.setSettingPreference(this, "reg_name", name);
        CommonUtils.setSettingPreference(this, "reg_email", myEditTextEmail.getText().toString().trim());
        CommonUtils.setSettingPreference(this, "reg_mobile", myEditTextMobile.getText().toString().trim());
        CommonUtils.setSettingPreference(this, "reg_country", myEditTextCountry.getText().toString().trim());
        finish();
    }
}
