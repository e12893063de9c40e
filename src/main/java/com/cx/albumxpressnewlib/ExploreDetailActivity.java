/*
 * Displays one Explore entry received as the "explore_data" extra: its image, name and type. When
 * Download is tapped, the screen finishes with RESULT_OK, and the entry's album id is split into
 * coupon parts by ReadQrCodeActivty.couponResult.
 */
package com.cx.albumxpressnewlib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one Explore album (image, name, type); Download returns its AlbumId split into coupon parts.
 */
public class ExploreDetailActivity extends AppCompatActivity {

    private ExploreData myExploreData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_detail);
        CommonUtils.closeOnCrashApp(this);
        // The extra must be present: without it myExploreData is null and the next line throws.
        myExploreData = (ExploreData) getIntent().getSerializableExtra("explore_data");
        // The image path joins base path and file name with "/", so base "a/b" and file "c.png"
        // give "a/b/c.png".
        CommonUtils.loadImageWithGlide(this, (ImageView) findViewById(R.id.imageViewExploreDetail), myExploreData.mBasePath + "/" + myExploreData.mFileName);
        ((TextView) findViewById(R.id.textViewExploreDetailName)).setText(myExploreData.mAlbumName);
        ((TextView) findViewById(R.id.textViewExploreDetailType)).setText(myExploreData.mAlbumType);
        findViewById(R.id.buttonExploreDetailDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id such as "AB-12" comes back as firstCouponPart "AB" and SecondCouponPart
                // "12"; an id without a dash gives an empty second part.
                setResult(RESULT_OK, ReadQrCodeActivty.couponResult(myExploreData.mAlbumId));
                finish();
            }
        });
    }
}
