/*
 * Shows one album that the caller passes as a serialized AlbumData. It reads the album's project
 * file into a JSON object, which fills the labels and is handed on to the photographer screen. The
 * album folder, the parent of completeFilePath, is the root for the cover, the page images, the
 * PDF path and Data.json. Results go back to the caller only through setResult, either from the
 * Update button or from a chosen sample album. PDF creation and contact search run as background
 * tasks and report back through the two handler callbacks.
 */
package com.cx.albumxpressnewlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One downloaded album (request 101 of AlbumNewMainActivity): its cover, name and project file
 * details, an Update button, the photographer's screen, a PDF of chosen pages and, when the album
 * holds Data.json, a contact search. Back finishes with no result data.
 */
public class AlbumDetailsActivity extends AppCompatActivity implements LongRunningCreatePdf.LongRunningCreatePdfHandler,
        LongRunningSearch.LongRunningSearchHandler {

    /**
     * Request code for the photographer screen; onActivityResult acts only on results that carry
     * it.
     */
    private static final int PHOTOGRAPHER_REQUEST = 1;

    private AlbumData myAlbumData;
    /**
     * mySpErrorPrefix starts every error code this screen shows, so "8" + "001" is shown as 8001.
     */
    private String myAlbumFolder, myCompleteJsonString, myAlbumId, mySpErrorPrefix = "8";
    /**
     * myDataJsonObject stays null unless showSearch parsed Data.json, and the search views are
     * looked up only in that case.
     */
    private JSONObject myCompleteJsonObject, myDataJsonObject;
    /**
     * Sorted page file names; position i here matches row i of myListViewPages, and the PDF click
     * relies on that.
     */
    private ArrayList<String> myPageNames = new ArrayList<>();
    private ListView myListViewPages, myListViewContacts;
    private EditText myEditTextSearch;
    private TextView myTextViewNoContacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_details);
        // Any uncaught exception then finishes this activity; onResume installs the handler again.
        CommonUtils.closeOnCrashApp(this);
        // The caller must pass album_data; without it, reading completeFilePath on the next line
        // throws NullPointerException.
        myAlbumData = (AlbumData) getIntent().getSerializableExtra("album_data");
        boolean isUpdateSuccessful = getIntent().getBooleanExtra("update_successful", false);
        // Every other path on this screen is built from this folder, so /x/Albums/A1/A1.xcomplete
        // gives /x/Albums/A1.
        myAlbumFolder = new File(myAlbumData.completeFilePath).getParent();

        // An .xcomplete file holds Base64 of a key, an IV and AES cipher text, and is decrypted;
        // any other file is read as plain JSON. Both reads give "" on failure.
        myCompleteJsonString = myAlbumData.completeFilePath.endsWith(".xcomplete")
                ? CommonUtils.getDecryptData(myAlbumData.completeFilePath) : CommonUtils.readFile(myAlbumData.completeFilePath);
        // An unreadable project file leaves the object null, which getStringFromJson reads as "".
        try {
            myCompleteJsonObject = new JSONObject(myCompleteJsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The same id feeds the id label, the PDF file name and the Update result.
        myAlbumId = CommonUtils.getStringFromJson(myCompleteJsonObject, "AlbumId", "");

        // The cover is always Shelf_400X400.dgpng in the album folder. It is a local path, so it
        // is decoded on this thread.
        CommonUtils.loadImageWithGlide(this, (ImageView) findViewById(R.id.imageViewAlbumDetailsCover), CommonUtils.getImageUrl(myAlbumFolder));
        ((TextView) findViewById(R.id.textViewAlbumDetailsName)).setText(CommonUtils.getStringFromJson(myCompleteJsonObject, "AlbumName", ""));
        ((TextView) findViewById(R.id.textViewAlbumDetailsAlbumId)).setText(getString(R.string.album_details_album_id, myAlbumId));
        ((TextView) findViewById(R.id.textViewAlbumDetailsCategory)).setText(getString(R.string.album_details_category,
                CommonUtils.getStringFromJson(myCompleteJsonObject, "Category", "")));
        ((TextView) findViewById(R.id.textViewAlbumDetailsUpdatedOn)).setText(getString(R.string.album_details_updated_on,
                CommonUtils.getStringFromJson(myCompleteJsonObject, "UpdatedOn", "")));

        // Ends the screen without a result, the same as the system Back key.
        findViewById(R.id.buttonAlbumDetailsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View updateButton = findViewById(R.id.buttonAlbumDetailsUpdate);
        // The button is shown only when the album is flagged as having a newer server version and
        // the caller passed update_successful true; the click listener is attached in every case.
        if (myAlbumData.isGetShowUpdateCatalog() && isUpdateSuccessful) {
            updateButton.setVisibility(View.VISIBLE);
        }
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result carries the album id under update_album with download_update_album
                // true; the sample-album result uses false and AlbumIdFull instead.
                Intent intent = new Intent();
                intent.putExtra("download_update_album", true);
                intent.putExtra("update_album", myAlbumId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.buttonAlbumDetailsPhotographer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the raw project text rather than the parsed object, because intent extras
                // carry strings; the answer arrives in onActivityResult.
                Intent intent = new Intent(AlbumDetailsActivity.this, PhotographerDetailsActivity.class);
                intent.putExtra("photographerId", CommonUtils.getStringFromJson(myCompleteJsonObject, "PhotographerId", ""));
                intent.putExtra("completeV2JsonString", myCompleteJsonString);
                intent.putExtra("AlbumId", myAlbumId);
                startActivityForResult(intent, PHOTOGRAPHER_REQUEST);
            }
        });

        showPages();
        findViewById(R.id.buttonAlbumDetailsCreatePdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds one ImageData per listed page, in list order, each with its full path and
                // whether its row is checked.
                ArrayList<ImageData> imageList = new ArrayList<>();
                for (int i = 0; i < myPageNames.size(); i++) {
                    imageList.add(new ImageData(myAlbumFolder + "/" + myPageNames.get(i), myListViewPages.isItemChecked(i)));
                }
                // The PDF goes to <album folder>/<AlbumId>.pdf, and LongRunningCreatePdfComplete
                // receives the outcome.
                new LongRunningCreatePdf(AlbumDetailsActivity.this, imageList, myAlbumFolder + "/" + myAlbumId + ".pdf").execute();
            }
        });

        showSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.closeOnCrashApp(this);
    }

    /**
     * Lists the album folder's image files by name, for choosing the PDF's pages.
     */
    private void showPages() {
        // listFiles gives null for a missing or unreadable folder, which leaves the page list
        // empty.
        File[] files = new File(myAlbumFolder).listFiles();
        if (files != null) {
            for (File file : files) {
                // The name is lower-cased only for the test, so PAGE1.JPG matches. The original
                // name is stored because it is used to build the file path.
                String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                        || name.endsWith(".dgpng") || name.endsWith(".dgjpg"))) {
                    myPageNames.add(file.getName());
                }
            }
        }
        // Names are sorted as plain strings, so page10.jpg comes before page2.jpg.
        Collections.sort(myPageNames);
        myListViewPages = (ListView) findViewById(R.id.listViewAlbumDetailsPages);
        // Multiple-choice mode is what lets isItemChecked report each row when the PDF is built.
        myListViewPages.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        myListViewPages.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, myPageNames));
    }

    /**
     * Shows the contact search only when the album folder holds a readable Data.json.
     */
    private void showSearch() {
        try {
            // readFile gives "" for a missing file, and parsing "" throws, so the method returns
            // and the search stays hidden.
            myDataJsonObject = new JSONObject(CommonUtils.readFile(myAlbumFolder + "/Data.json"));
        } catch (Exception e) {
            return;
        }
        findViewById(R.id.linearLayoutAlbumDetailsSearch).setVisibility(View.VISIBLE);
        myEditTextSearch = (EditText) findViewById(R.id.editTextAlbumDetailsSearch);
        myTextViewNoContacts = (TextView) findViewById(R.id.textViewAlbumDetailsNoContacts);
        myListViewContacts = (ListView) findViewById(R.id.listViewAlbumDetailsContacts);
        findViewById(R.id.buttonAlbumDetailsSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing SpecificSearch gives null, which LongRunningSearch reads as no specific search.
                new LongRunningSearch(AlbumDetailsActivity.this, "Searching...", myEditTextSearch.getText().toString(),
                        myDataJsonObject, CommonUtils.getStringFromJson(myDataJsonObject, "SpecificSearch", null)).execute();
            }
        });
    }

    /**
     * Expects a JSON result with a SearchedContacts array and turns each contact into one row of
     * its values. A parse failure keeps the rows already built and still shows the list. With no
     * rows, the no-contacts text naming SearchText is shown.
     */
    @Override
    public void LongRunningSearchComplete(String result, String SearchText) {
        ArrayList<String> rows = new ArrayList<>();
        try {
            // For example, {"Name":"A","Phone":"1"} becomes the row "A, 1", with values in the
            // object's key order.
            JSONArray contacts = new JSONObject(result).getJSONArray("SearchedContacts");
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                StringBuilder row = new StringBuilder();
                Iterator<String> keys = contact.keys();
                while (keys.hasNext()) {
                    // The separator goes only between values, so a contact with a single key gives
                    // its bare value.
                    if (row.length() > 0) row.append(", ");
                    row.append(CommonUtils.getStringFromJson(contact, keys.next(), ""));
                }
                rows.add(row.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // myListViewContacts is set only in showSearch, which is the only place a search can
        // start.
        myListViewContacts.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        myTextViewNoContacts.setText(getString(R.string.album_details_no_contacts, SearchText));
        myTextViewNoContacts.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void LongRunningCreatePdfComplete(Boolean success, String pdfFilePath) {
        // Both outcomes only show a dialog. false together with -5 leaves the activity open and
        // its result unchanged.
        if (success) {
            CommonUtils.showAlertDialogWithFinishActivity(this, "PDF saved at " + pdfFilePath, CommonUtils.AlertTitle, false, -5, null);
        } else {
            CommonUtils.showAlertDialogWithFinishActivity(this, mySpErrorPrefix + "001 - Error : No pages selected, PDF was not created.", CommonUtils.AlertTitle, false, -5, null);
        }
    }

    /**
     * PhotographerDetailsActivity always returns data; only a chosen sample album is passed on,
     * as AlbumIdFull, for the main screen to fetch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancel with no data, is ignored and this screen stays
        // open.
        if (requestCode == PHOTOGRAPHER_REQUEST && data != null && data.getBooleanExtra("downloadSampleAlbum", false)) {
            try {
                // A missing or malformed sampleAlbumJsonString lands in the catch and shows error
                // 8002.
                JSONObject sampleAlbum = new JSONObject(data.getStringExtra("sampleAlbumJsonString"));
                Intent intent = new Intent();
                intent.putExtra("download_update_album", false);
                // The sample album's AccessCode goes back as AlbumIdFull; when the key is absent,
                // "" is sent.
                intent.putExtra("AlbumIdFull", CommonUtils.getStringFromJson(sampleAlbum, "AccessCode", ""));
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                CommonUtils.showAlertDialogWithFinishActivity(this, mySpErrorPrefix + "002 - Error : Unable to read the sample album, please try again.", CommonUtils.AlertTitle, false, -5, null);
            }
        }
    }

    /**
     * No result data: data without AlbumIdFull would make the main screen start a fetch.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
