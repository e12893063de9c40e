package com.cx.albumxpressnewlib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for an album key (a typed key stands in for the camera scan) and returns it split at its
 * first "-" as firstCouponPart and SecondCouponPart.
 */
public class ReadQrCodeActivty extends AppCompatActivity implements View.OnClickListener {

    private EditText myEditTextAlbumKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_qr_code);
        CommonUtils.closeOnCrashApp(this);
        myEditTextAlbumKey = (EditText) findViewById(R.id.editTextReadQrCodeAlbumKey);
        String albumId = getIntent().getStringExtra("AlbumId");
        myEditTextAlbumKey.setText(albumId == null ? "" : albumId);
        findViewById(R.id.buttonReadQrCodeOk).setOnClickListener(this);
        findViewById(R.id.buttonReadQrCodeCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonReadQrCodeOk) {
            setResult(RESULT_OK, couponResult(myEditTextAlbumKey.getText().toString().trim()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The key split at its first "-": the text before and after it ("" after when there is none). */
    static Intent couponResult(String theKey) {
        int dash = theKey.indexOf('-');
        Intent data = new Intent();
        data.putExtra("firstCouponPart", dash < 0 ? theKey : theKey.substring(0, dash));
        data.putExtra("SecondCouponPart", dash < 0 ? "" : theKey.substring(dash + 1));
        return data;
    }
}
