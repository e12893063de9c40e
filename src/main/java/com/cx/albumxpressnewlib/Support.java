package com.cx.albumxpressnewlib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The support screen: a short text and a button that writes an email to support.
 */
public class Support extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        CommonUtils.closeOnCrashApp(this);
        findViewById(R.id.buttonSupportEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.sendEmail(Support.this, getString(R.string.support_email));
            }
        });
    }
}
