/*
 * Collects name, email and mobile and refuses to continue until all three are filled. It then
 * stores them under both the coupon_code_* and the reg_* setting keys, marks registration as
 * "true" and finishes with RESULT_OK, carrying the extras it was started with.
 */
package com.cx.albumxpressnewlib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Registers the person (name, email, mobile) and hands add_album and access_code back unchanged.
 */
public class RegistrationActivity extends AppCompatActivity {

    private EditText myEditTextName, myEditTextEmail, myEditTextMobile;
    private boolean myIsAddAlbum;
    /**
     * Put before each error number, so a missing name is reported as "9001".
     */
    private String myAccessCode, mySpErrorPrefix = "9";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        CommonUtils.closeOnCrashApp(this);
        Intent intent = getIntent();
        myIsAddAlbum = intent.getBooleanExtra("add_album", false);
        myAccessCode = intent.getStringExtra("access_code");
        // The message view shows only when the caller passes show_reg_msg as true.
        if (!intent.getBooleanExtra("show_reg_msg", false)) {
            findViewById(R.id.textViewRegistrationMessage).setVisibility(View.GONE);
        }
        myEditTextName = (EditText) findViewById(R.id.editTextRegistrationName);
        myEditTextEmail = (EditText) findViewById(R.id.editTextRegistrationEmail);
        myEditTextMobile = (EditText) findViewById(R.id.editTextRegistrationMobile);
        findViewById(R.id.buttonRegistrationRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        String name = myEditTextName.getText().toString().trim();
        String email = myEditTextEmail.getText().toString().trim();
        String mobile = myEditTextMobile.getText().toString().trim();
        // Fields are checked in the order name, email, mobile, and only the first empty one is
        // reported; empty email and mobile together give "9002".
        String message = name.isEmpty() ? "001 - Error : Please enter name."
                : email.isEmpty() ? "002 - Error : Please enter email."
                : mobile.isEmpty() ? "003 - Error : Please enter mobile." : "";
        if (!message.isEmpty()) {
            CommonUtils.showAlertDialogWithFinishActivity(this, mySpErrorPrefix + message, CommonUtils.AlertTitle, false, -5, null);
            return;
        }
        // The same three values go under two key sets, which SettingPreferenceInfo reads through
        // separate getters.
        CommonUtils.setSettingPreference(this, "coupon_code_name", name);
        CommonUtils.setSettingPreference(this, "coupon_code_email", email);
        CommonUtils.setSettingPreference(this, "coupon_code_mobile", mobile);
        CommonUtils.setSettingPreference(this, "reg_name", name);
        CommonUtils.setSettingPreference(this, "reg_email", email);
        CommonUtils.setSettingPreference(this, "reg_mobile", mobile);
        // Written after the six values, and only when all three fields passed the check.
        CommonUtils.setSettingPreference(this, "registration", "true");
        Intent data = new Intent();
        data.putExtra("add_album", myIsAddAlbum);
        data.putExtra("access_code", myAccessCode);
        setResult(RESULT_OK, data);
        finish();
    }
}
