/*
 * Shows the contact card of one photographer, or of the album's company when no photographer id is
 * passed, and reports the user's choice back to the launching activity. onCreate reads the intent
 * extras and binds the views. It then picks one of two display methods. displayDetails fills the
 * screen from a photographer JSON file on disk and starts LongRunningPhotographerService when that
 * file cannot be parsed. readCompanyForDisplayValue uses the Company object of the passed album
 * JSON. Both write the name, phone and email fields that the call, email and add-contact handlers
 * read later. Calls and contacts go through callOnNumber and addContact, which act only when the
 * runtime permissions are held; otherwise askMarshmallowPermissions requests them, and
 * onRequestPermissionsResult retries with the same fields. The back path and a sample album tap
 * both finish with RESULT_OK and an intent that says whether the photographer was refreshed and
 * which sample album, if any, to download.
 */
package com.cx.albumxpressnewlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the service's handler interface so that a refresh started by refreshCall reports back
 * to this instance through LongRunningPhotographerServiceComplete, which then redraws the screen
 * or shows an alert.
 */
public class PhotographerDetailsActivity extends AppCompatActivity implements LongRunningPhotographerService.LongRunningPhotographerServiceHandler {

    /**
     * A preview image plus five fixed sample album slots. displayDetails stores each album's JSON
     * text as its slot's tag, and the shared click listener parses that tag again when the slot is
     * tapped.
     */
    private ImageView myImageViewPhotographerDetailsPreview,myImageButtonPhotographerDetailsSampleAlbum1,
            myImageButtonPhotographerDetailsSampleAlbum2,myImageButtonPhotographerDetailsSampleAlbum3,
            myImageButtonPhotographerDetailsSampleAlbum4,myImageButtonPhotographerDetailsSampleAlbum5;
    /**
     * Text fields filled by displayDetails or readCompanyForDisplayValue; the company branch sets
     * all of them to empty strings when no Company data can be read.
     */
    private TextView myTextViewPhotographerDetailsName,myTextViewPhotographerDetailsProfileNote,
            myTextViewPhotographerDetailsPhone,myTextViewPhotographerDetailsEmail,myTextViewPhotographerDetailsAddress,
            myTextViewPhotographerDetailsCompanyName,myTextViewPhotographerDetailsWebsite,
            myTextViewPhotographerDetailsSampleAlbum;
    private LinearLayout myLinearLayoutPhotographerDetailsSampleAlbum;
    private RelativeLayout myRelativeLayoutPhotographerDetailsWebsite;
    private View myViewWebsiteSeparator;
    /**
     * Phone, email and name start as empty strings so the click handlers' isEmpty checks return
     * early before any data is loaded. The display methods overwrite them, and the phone selection
     * dialog may narrow myPhotographerPhone to a single number. mySpErrorPrefix is put in front of
     * the three-digit codes in messages, giving 6001, 6002 and 6003.
     */
    private String myPhotographerId,myPhotographerName="",myPhotographerPhone="",myPhotographerEmail="",
            mySpErrorPrefix="6",myAlbumId;
    /**
     * The photographer object is parsed from disk by displayDetails and again by the failure
     * branch of the service callback. The album object comes from the launching intent and stays
     * null when that extra is missing or malformed.
     */
    private JSONObject myPhotographerJsonObject,myCompleteV2JsonObject=null;
    /**
     * Set only after a successful service refresh and sent back in both result intents, so the
     * caller can tell that the stored photographer data changed.
     */
    private boolean isPhotographerUpdated=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photographer_details);
        // Three extras are read: the photographer id, the album JSON text, and the album id that
        // locates the cached company photo.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            myPhotographerId = extras.getString("photographerId");
            String completeV2JsonString=extras.getString("completeV2JsonString");
            myAlbumId=extras.getString("AlbumId");

            // A parse failure is only logged and leaves myCompleteV2JsonObject null; if the
            // company branch runs, readCompanyForDisplayValue then blanks every field.
            try{
                myCompleteV2JsonObject=new JSONObject(completeV2JsonString);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        Window window = getWindow();
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(getResources().getColor(R.color.activity_text_color));
        CommonUtils.closeOnCrashApp(this);
        myImageViewPhotographerDetailsPreview=(ImageView)findViewById(R.id.imageViewPhotographerDetailsPreview);
        myTextViewPhotographerDetailsName=(TextView)findViewById(R.id.textViewPhotographerDetailsName);
        myTextViewPhotographerDetailsProfileNote=(TextView)findViewById(R.id.textViewPhotographerDetailsProfileNote);
        myTextViewPhotographerDetailsPhone= (TextView)findViewById(R.id.textViewPhotographerDetailsPhone);
        myTextViewPhotographerDetailsEmail=(TextView)findViewById(R.id.textViewPhotographerDetailsEmail);
        myTextViewPhotographerDetailsAddress=(TextView)findViewById(R.id.textViewPhotographerDetailsAddress);
        myTextViewPhotographerDetailsCompanyName=(TextView)findViewById(R.id.textViewPhotographerDetailsCompanyName);
        myTextViewPhotographerDetailsWebsite=(TextView)findViewById(R.id.textViewPhotographerDetailsWebsite);
        myImageButtonPhotographerDetailsSampleAlbum1=(ImageView)findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum1);
        myImageButtonPhotographerDetailsSampleAlbum2=(ImageView)findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum2);
        myImageButtonPhotographerDetailsSampleAlbum3=(ImageView)findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum3);
        myImageButtonPhotographerDetailsSampleAlbum4=(ImageView)findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum4);
        myImageButtonPhotographerDetailsSampleAlbum5=(ImageView)findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum5);
        myLinearLayoutPhotographerDetailsSampleAlbum=(LinearLayout)findViewById(R.id.linearLayoutPhotographerDetailsSampleAlbum);
        myTextViewPhotographerDetailsSampleAlbum=(TextView)findViewById(R.id.textViewPhotographerDetailsSampleAlbum);
        myRelativeLayoutPhotographerDetailsWebsite=(RelativeLayout)findViewById(R.id.relativeLayoutPhotographerDetailsWebsite);
        myViewWebsiteSeparator=findViewById(R.id.viewWebsiteSeparator);

        // The sample album strip is sized to 125 percent of CommonUtils.cuBottomViewHeight.
        // Multiplying before dividing keeps integer precision: a value of 80 gives 125*80/100 =
        // 100, while 80/100*125 would give 0.
        ViewGroup.LayoutParams layoutParams=myLinearLayoutPhotographerDetailsSampleAlbum.getLayoutParams();
        layoutParams.height=125*CommonUtils.cuBottomViewHeight/100;
        myLinearLayoutPhotographerDetailsSampleAlbum.setLayoutParams(layoutParams);

        // Without a photographer id the album's Company is shown instead.
        if (myPhotographerId == null || myPhotographerId.isEmpty()) {
            readCompanyForDisplayValue();
        } else {
            displayDetails();
        }
        // One listener serves all five slots; the tapped view is passed on so that its tag selects
        // the album.
        View.OnClickListener mySampleAlbumClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sampleAlbumDownloadCall(PhotographerDetailsActivity.this, view);
            }
        };
        myImageButtonPhotographerDetailsSampleAlbum1.setOnClickListener(mySampleAlbumClickListener);
        myImageButtonPhotographerDetailsSampleAlbum2.setOnClickListener(mySampleAlbumClickListener);
        myImageButtonPhotographerDetailsSampleAlbum3.setOnClickListener(mySampleAlbumClickListener);
        myImageButtonPhotographerDetailsSampleAlbum4.setOnClickListener(mySampleAlbumClickListener);
        myImageButtonPhotographerDetailsSampleAlbum5.setOnClickListener(mySampleAlbumClickListener);

        findViewById(R.id.imageButtonPhotographerDetailsCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myPhotographerPhone.isEmpty())
                    return;

                // The class [,/\/] splits only on commas and slashes, after the ends are trimmed.
                // For "111, 222/333" the pieces are "111", " 222" and "333". Inner pieces keep
                // their spaces, and empty pieces from doubled separators are skipped by the loop
                // below.
                String[] myPhotographerPhones = myPhotographerPhone.trim().split("[,/\\/]");
                // More than one piece opens a chooser. A single piece dials the whole stored
                // string as it is.
                if (myPhotographerPhones.length>1){
                    ArrayList<String> myNumbers=new ArrayList<>();
                    for (String myPhone:myPhotographerPhones){
                        if (!myPhone.isEmpty()){
                            myNumbers.add(myPhone);
                        }
                    }
                    callPhoneSelectionDialog(PhotographerDetailsActivity.this,myNumbers);

                }else {
                    // callOnNumber returns false only when a phone permission is missing. The
                    // grant comes back with request code 126, and that case dials
                    // myPhotographerPhone again.
                    if (!callOnNumber(myPhotographerPhone)) {
                        askMarshmallowPermissions(CommonUtils.PhoneCall);
                    }
                }
            }
        });

        findViewById(R.id.imageButtonPhotographerDetailsEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myPhotographerEmail.isEmpty())
                    return;
                CommonUtils.sendEmail(PhotographerDetailsActivity.this, myPhotographerEmail);
            }
        });
        // Restricting the ACTION_SEND intent to the WhatsApp package makes startActivity throw
        // ActivityNotFoundException when that app is absent. The exception becomes the 6003 toast
        // instead of a chooser or a crash.
        findViewById(R.id.imageButtonPhotographerDetailsWhatsApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setPackage("com.whatsapp");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "This is my text to send."); // put your message body here
                intent.setType("text/plain");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(PhotographerDetailsActivity.this, mySpErrorPrefix + "003 : Please install WhatsApp application.", Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.imageButtonPhotographerDetailsAddress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tries the Google Maps activity first, then any map app, both with the shown
                // address as a geo query. If neither resolves, a "6001" toast is shown.
                Uri location = Uri.parse("geo:0,0?q=" + Uri.encode(myTextViewPhotographerDetailsAddress.getText().toString()));
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, location);
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, location);
                        startActivity(intent);
                    } catch (ActivityNotFoundException innerEx) {
                        Toast.makeText(PhotographerDetailsActivity.this, mySpErrorPrefix + "001 : Please configure a google map application.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        // Uses the same split as the call button, so "111,222" adds two contacts. Both are named
        // with myPhotographerName, which holds the company name when the company view is shown.
        findViewById(R.id.textViewPhotographerDetailsContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myPhotographerPhone.isEmpty())
                    return;

                String[] myPhotographerPhones=myPhotographerPhone.trim().split("[,/\\/]");
                // One contact is added per non-empty piece. Without permission one request is
                // made, and its result adds every piece.
                for (String myPhone:myPhotographerPhones){
                    if (!myPhone.isEmpty()) {
                        if (!addContact(myPhotographerName, myPhone)) {
                            askMarshmallowPermissions(CommonUtils.AddContact);
                            break;
                        }
                    }
                }
            }
        });

        // Goes through the same result path as the system back key, so the refresh flag is always
        // returned.
        findViewById(R.id.buttonPhotographerDetailsBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClick();
            }
        });
    }

    /**
     * Lists the numbers in a dialog without a title. The chosen entry overwrites
     * myPhotographerPhone before dialling. That is why a later permission result in case 126 calls
     * the chosen number, and why the add-contact button afterwards sees only that one number.
     */
    private void callPhoneSelectionDialog(Context activity,ArrayList<String> myNumbers) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_phone_number_selection);
        ListView listViewPhoneSelection = (ListView) dialog.findViewById(R.id.listViewPhoneSelection);

        final ArrayAdapter<String> listAdapterPhoneSelection = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, myNumbers);
        listAdapterPhoneSelection.setDropDownViewResource(android.R.layout.simple_list_item_1);
        listViewPhoneSelection.setAdapter(listAdapterPhoneSelection);

        listViewPhoneSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


              myPhotographerPhone= listAdapterPhoneSelection.getItem(position);
                if (!callOnNumber(myPhotographerPhone)) {
                    askMarshmallowPermissions(CommonUtils.PhoneCall);
                }
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Places the call with ACTION_CALL and returns true only when both CALL_PHONE and
     * READ_PHONE_STATE are granted. Otherwise nothing is started, and false tells the caller to
     * request the permissions.
     */
    private Boolean callOnNumber(String thePhoneNumber) {

        boolean isAllPermittedLocal = false;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
            isAllPermittedLocal = true;
        }

        if (isAllPermittedLocal) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + thePhoneNumber));
            startActivity(callIntent);
            return true;
        }

        return false;
    }

    /**
     * CommonUtils.closeOnCrashApp runs here as well as in onCreate, so it is applied every time
     * the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.closeOnCrashApp(this);
    }
    /**
     * Starts LongRunningPhotographerService for the current id with a wait message, and its
     * outcome arrives in LongRunningPhotographerServiceComplete. displayDetails calls this when
     * the local photographer file gives no object.
     */
    private void refreshCall(){
        new LongRunningPhotographerService(this,"Please wait...",myPhotographerId).execute();
    }
    /**
     * Parses the slot's tag back into the album JSON and reads that album's local file at
     * SDCardBasePath/SampleAlbum/<AccessCode>/<AccessCode>.complete. Only a CompleteDownload value
     * of "1" skips the confirmation dialog. A JSONException from a malformed tag or file leaves
     * the status empty, so the dialog is shown.
     */
    private void sampleAlbumDownloadCall(Context context,final View theSampleAlbumButton){
        String myTag=theSampleAlbumButton.getTag().toString();
        JSONObject theSampleAlbumObject;
        String myCompleteDownloadStatus="";
        try {
            theSampleAlbumObject = new JSONObject(myTag);
            String accessCode = CommonUtils.getStringFromJson(theSampleAlbumObject, "AccessCode", "");
            String sampleCompletePath = CommonUtils.SDCardBasePath + "/SampleAlbum/" + accessCode + "/" + accessCode + ".complete";
            String sampleAlbumCompleteFile = sampleCompletePath.endsWith(".xcomplete") ? CommonUtils.getDecryptData(sampleCompletePath) : CommonUtils.readFile(sampleCompletePath);
            JSONObject sampleCompleteJsonObject = new JSONObject(sampleAlbumCompleteFile);
            myCompleteDownloadStatus=CommonUtils.getStringFromJson(sampleCompleteJsonObject,"CompleteDownload","");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The album is already fully downloaded, so it is handed back to the caller at once.
        if (myCompleteDownloadStatus.equals("1")){
            callSample(theSampleAlbumButton);

        }else {
            // Yes hands the album back through callSample, which finishes the activity. No only
            // closes the dialog and stays on this screen.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dilaog_sample_album_download);
            Button btnSampleAlbumYes = (Button) dialog.findViewById(R.id.buttonDialogSampleAlbumYes);
            Button btnSampleAlbumNo = (Button) dialog.findViewById(R.id.buttonDialogSampleAlbumNo);

            btnSampleAlbumYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callSample(theSampleAlbumButton);
                }
            });

            btnSampleAlbumNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            dialog.show();
        }
    }

    /**
     * Returns the tapped album's JSON with downloadSampleAlbum set to true, plus the refresh flag,
     * then finishes. The result code is RESULT_OK here as in backClick, so the caller tells the
     * two apart by downloadSampleAlbum.
     */
    private void callSample(View theSampleAlbumButton){
        String myJsonString=theSampleAlbumButton.getTag().toString();
        Intent intent = new Intent();
        intent.putExtra("sampleAlbumJsonString", myJsonString);
        intent.putExtra("downloadSampleAlbum", true);
        intent.putExtra("photographerUpdated",isPhotographerUpdated);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    /**
     * An empty album string and a false download flag mark a plain exit. isPhotographerUpdated is
     * still reported, so a refresh done on this screen reaches the caller.
     */
    private void backClick(){
        Intent intent = new Intent();
        intent.putExtra("photographerUpdated",isPhotographerUpdated);
        intent.putExtra("sampleAlbumJsonString", "");
        intent.putExtra("downloadSampleAlbum", false);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Sending the system back key through backClick makes it return RESULT_OK with the result
     * extras instead of the default cancelled result.
     */
    @Override
    public void onBackPressed() {
        backClick();
    }

    /**
     * Loads SDCardBasePath/Photographer/<id>/<id>.json. If parsing fails and no earlier object is
     * held, the method stops and asks the service for fresh data. The service callback calls this
     * method again on success.
     */
    private void displayDetails(){
        String photographerJsonString= CommonUtils.readFile(CommonUtils.SDCardBasePath+"/Photographer/" + myPhotographerId + "/" + myPhotographerId + ".json");
        try{
            myPhotographerJsonObject=new JSONObject(photographerJsonString);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (myPhotographerJsonObject==null){
            refreshCall();
            return;
        }
        try {
            // Only the file name of PhotoPreview is kept, and the image is loaded from the
            // photographer's own folder. For example, "a/b/face.jpg" becomes
            // SDCardBasePath/Photographer/<id>/face.jpg.
            String photographerPreview=CommonUtils.getStringFromJson(myPhotographerJsonObject,"PhotoPreview","");
            File f=new File(photographerPreview);
            String fileName=f.getName();
            photographerPreview=CommonUtils.SDCardBasePath+"/Photographer/" + myPhotographerId + "/" + fileName;

            CommonUtils.loadImageWithGlide(this,myImageViewPhotographerDetailsPreview,photographerPreview);
            // Name, phone and email are stored in fields rather than locals because the contact,
            // call and email handlers read them after this method returns.
            myPhotographerName=CommonUtils.getStringFromJson(myPhotographerJsonObject,"Name","");
            String companyName=CommonUtils.getStringFromJson(myPhotographerJsonObject,"CompanyName","");
            String profileNote=CommonUtils.getStringFromJson(myPhotographerJsonObject,"ProfileNote","");
            myPhotographerPhone=CommonUtils.getStringFromJson(myPhotographerJsonObject,"Mobile","");
            myPhotographerEmail=CommonUtils.getStringFromJson(myPhotographerJsonObject,"Email","");
            String address=CommonUtils.getStringFromJson(myPhotographerJsonObject,"Address","");
            String city=CommonUtils.getStringFromJson(myPhotographerJsonObject,"City","");
            String state=CommonUtils.getStringFromJson(myPhotographerJsonObject,"State","");
            String country=CommonUtils.getStringFromJson(myPhotographerJsonObject,"Country","");
            String zip=CommonUtils.getStringFromJson(myPhotographerJsonObject,"Zip","");
            String website=CommonUtils.getStringFromJson(myPhotographerJsonObject,"Website","");

            // The address parts are joined with fixed separators, and the zip is added only when
            // present. "A St", "Town", "St", "Land" and "100" give "A St", a line break, then
            // "Town, St, Land-100". Empty city or state values still leave their commas.
            String myAddress=address+"\n"+
                    city+", "+state+", "+country;
            if (!zip.isEmpty()){
                myAddress+="-"+zip;
            }

            myTextViewPhotographerDetailsName.setText(myPhotographerName);
            myTextViewPhotographerDetailsProfileNote.setText(profileNote);
            myTextViewPhotographerDetailsPhone.setText(myPhotographerPhone);
            myTextViewPhotographerDetailsEmail.setText(myPhotographerEmail);
            myTextViewPhotographerDetailsAddress.setText(myAddress);
            myTextViewPhotographerDetailsCompanyName.setText(companyName);
            myTextViewPhotographerDetailsWebsite.setText(website);
            // For an empty website, both the row and its separator line are hidden, so no blank
            // row remains.
            if (website.isEmpty()){
                myRelativeLayoutPhotographerDetailsWebsite.setVisibility(View.GONE);
                myViewWebsiteSeparator.setVisibility(View.GONE);
            }
            // getJSONArray throws when SampleAlbums is missing. The outer catch then skips the
            // album strip, but the text fields are already set because they are filled first.
            JSONArray sampleAlbums=myPhotographerJsonObject.getJSONArray("SampleAlbums");
            int albumsCount=sampleAlbums.length();
            if (albumsCount>0){

                // Albums fill slots 1 to 4 by index, and every index from 4 upward lands in slot
                // 5. With seven albums, slot 5 ends up showing the seventh. Each slot's tag
                // receives that album's JSON text for the click listener.
                for (int i=0;i<albumsCount;i++){
                    if (i==0){
                        String previewImage=CommonUtils.getStringFromJson(sampleAlbums.getJSONObject(i),"PreviewImage","");
                        CommonUtils.loadImageWithGlide(this,myImageButtonPhotographerDetailsSampleAlbum1,previewImage);
                        myImageButtonPhotographerDetailsSampleAlbum1.setVisibility(View.VISIBLE);
                        myImageButtonPhotographerDetailsSampleAlbum1.setTag(sampleAlbums.getJSONObject(i).toString());

                    }else if (i==1){
                        String previewImage=CommonUtils.getStringFromJson(sampleAlbums.getJSONObject(i),"PreviewImage","");
                        CommonUtils.loadImageWithGlide(this,myImageButtonPhotographerDetailsSampleAlbum2,previewImage);
                        myImageButtonPhotographerDetailsSampleAlbum2.setVisibility(View.VISIBLE);
                        myImageButtonPhotographerDetailsSampleAlbum2.setTag(sampleAlbums.getJSONObject(i).toString());

                    }else if (i==2){
                        String previewImage=CommonUtils.getStringFromJson(sampleAlbums.getJSONObject(i),"PreviewImage","");
                        CommonUtils.loadImageWithGlide(this,myImageButtonPhotographerDetailsSampleAlbum3,previewImage);
                        myImageButtonPhotographerDetailsSampleAlbum3.setVisibility(View.VISIBLE);
                        myImageButtonPhotographerDetailsSampleAlbum3.setTag(sampleAlbums.getJSONObject(i).toString());

                    }else if (i==3){
                        String previewImage=CommonUtils.getStringFromJson(sampleAlbums.getJSONObject(i),"PreviewImage","");
                        CommonUtils.loadImageWithGlide(this,myImageButtonPhotographerDetailsSampleAlbum4,previewImage);
                        myImageButtonPhotographerDetailsSampleAlbum4.setVisibility(View.VISIBLE);
                        myImageButtonPhotographerDetailsSampleAlbum4.setTag(sampleAlbums.getJSONObject(i).toString());

                    }else {
                        String previewImage=CommonUtils.getStringFromJson(sampleAlbums.getJSONObject(i),"PreviewImage","");
                        CommonUtils.loadImageWithGlide(this,myImageButtonPhotographerDetailsSampleAlbum5,previewImage);
                        myImageButtonPhotographerDetailsSampleAlbum5.setVisibility(View.VISIBLE);
                        myImageButtonPhotographerDetailsSampleAlbum5.setTag(sampleAlbums.getJSONObject(i).toString());
                    }
                }

            }else {
                // With an empty album array, both the strip and its heading are hidden.
                myLinearLayoutPhotographerDetailsSampleAlbum.setVisibility(View.GONE);
                myTextViewPhotographerDetailsSampleAlbum.setVisibility(View.GONE);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Fills the screen from the Company object of the album JSON. isProfile becomes true only
     * after every step in the try succeeds. A null album object, a missing Company key or any
     * other exception therefore falls through to the block below that blanks all fields.
     */
    private void readCompanyForDisplayValue(){
        Boolean isProfile=false;
        String myAlbumImagePreviewPath=CommonUtils.SDCardBasePath+"/Album/"+ myAlbumId;
        if (myCompleteV2JsonObject==null)
            isProfile=false;
        else {

            try{
                JSONObject myCompanyObject=myCompleteV2JsonObject.getJSONObject("Company");
                String companyPhotoUrl=CommonUtils.getStringFromJson(myCompanyObject,"PhotoURL","");
                // The company photo is cached as CompanyPhoto.dgpng in the album's folder. When
                // that file is absent, CommonUtils.downloadFile is asked to write it, and this
                // time the image is shown from PhotoURL, or cleared if the URL is empty. When the
                // file is present, the cached copy is shown.
                if (!new File(myAlbumImagePreviewPath+"/CompanyPhoto.dgpng").exists()){
                    CommonUtils.downloadFile(this,companyPhotoUrl, myAlbumImagePreviewPath + "/CompanyPhoto.dgpng");
                    if (!companyPhotoUrl.isEmpty()){
                        CommonUtils.loadImageWithGlide(this, myImageViewPhotographerDetailsPreview, companyPhotoUrl);
                    }else {
                        myImageViewPhotographerDetailsPreview.setImageBitmap(null);
                    }
                }else {
                    CommonUtils.loadImageWithGlide(this, myImageViewPhotographerDetailsPreview, myAlbumImagePreviewPath + "/CompanyPhoto.dgpng");
                }

                // The company name goes into the name view and into myPhotographerName, so added
                // contacts carry it. The separate company name view is emptied below, and the
                // sample album strip is hidden.
                myPhotographerName=CommonUtils.getStringFromJson(myCompanyObject,"CompanyName","");
                String profileNote=CommonUtils.getStringFromJson(myCompanyObject,"ProfileNote","");
                myPhotographerPhone=CommonUtils.getStringFromJson(myCompanyObject,"Mobile","");
                myPhotographerEmail=CommonUtils.getStringFromJson(myCompanyObject,"Email","");
                String address=CommonUtils.getStringFromJson(myCompanyObject,"Address","");
                String city=CommonUtils.getStringFromJson(myCompanyObject,"City","");
                String state=CommonUtils.getStringFromJson(myCompanyObject,"State","");
                String country=CommonUtils.getStringFromJson(myCompanyObject,"Country","");
                String zip=CommonUtils.getStringFromJson(myCompanyObject,"Zip","");
                String website=CommonUtils.getStringFromJson(myCompanyObject,"Website","");
                String myAddress=address+"\n"+city+", "+state+", "+country;
                if (!zip.isEmpty()){
                    myAddress+="-"+zip;
                }

                myTextViewPhotographerDetailsName.setText(myPhotographerName);
                myTextViewPhotographerDetailsProfileNote.setText(profileNote);
                myTextViewPhotographerDetailsPhone.setText(myPhotographerPhone);
                myTextViewPhotographerDetailsEmail.setText(myPhotographerEmail);
                myTextViewPhotographerDetailsAddress.setText(myAddress);
                myTextViewPhotographerDetailsCompanyName.setText("");
                myTextViewPhotographerDetailsWebsite.setText(website);
                if (website.isEmpty()){
                    myRelativeLayoutPhotographerDetailsWebsite.setVisibility(View.GONE);
                    myViewWebsiteSeparator.setVisibility(View.GONE);
                }
                myLinearLayoutPhotographerDetailsSampleAlbum.setVisibility(View.GONE);
                myTextViewPhotographerDetailsSampleAlbum.setVisibility(View.GONE);
                isProfile=true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Reached when no Company data was read. The preview, every text view, the website row and
        // the album strip are cleared or hidden, which also overwrites views set before a failure
        // inside the try.
        if (!isProfile){
            myImageViewPhotographerDetailsPreview.setImageBitmap(null);

            myTextViewPhotographerDetailsName.setText("");
            myTextViewPhotographerDetailsProfileNote.setText("");
            myTextViewPhotographerDetailsPhone.setText("");
            myTextViewPhotographerDetailsEmail.setText("");
            myTextViewPhotographerDetailsAddress.setText("");
            myTextViewPhotographerDetailsCompanyName.setText("");
            myTextViewPhotographerDetailsWebsite.setText("");
            myRelativeLayoutPhotographerDetailsWebsite.setVisibility(View.GONE);
            myViewWebsiteSeparator.setVisibility(View.GONE);
            myLinearLayoutPhotographerDetailsSampleAlbum.setVisibility(View.GONE);
            myTextViewPhotographerDetailsSampleAlbum.setVisibility(View.GONE);
        }
    }


    /**
     * Needs both READ_CONTACTS and WRITE_CONTACTS; without them it writes nothing and returns
     * false. With them it adds a person named contactName through the android.provider.Contacts
     * API, adds the number as a mobile entry, and shows one toast per added number.
     */
    private Boolean addContact(String contactName,String contactNumber){
        boolean isAllPermittedLocal = false;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED ) {
            isAllPermittedLocal = true;
        }

        if (isAllPermittedLocal) {
            ContentValues values = new ContentValues();
            values.put(Contacts.PhonesColumns.NUMBER, contactNumber);
            values.put(Contacts.PhonesColumns.TYPE, Contacts.PhonesColumns.TYPE_CUSTOM);
            values.put(Contacts.People.LABEL, contactName);
            values.put(Contacts.People.NAME, contactName);

            // The first insert creates the person row. Its returned Uri is the parent of the
            // phones directory used by the second insert, so the two inserts must stay in this
            // order.
            Uri dataUri = getContentResolver().insert(Contacts.People.CONTENT_URI, values);
            Uri updateUri = Uri.withAppendedPath(dataUri, Contacts.People.Phones.CONTENT_DIRECTORY);
            values.clear();
            values.put(Contacts.Phones.TYPE, Contacts.PhonesColumns.TYPE_MOBILE);
            values.put(Contacts.Phones.NUMBER, contactNumber);
            getContentResolver().insert(updateUri, values);
            Toast.makeText(this, "Contact Added :" + contactName, Toast.LENGTH_SHORT).show();

            return true;
        }
        return false;
    }
    /**
     * Collects the permissions still missing for a call when the type is PhoneCall, and for
     * contacts for any other type. Request code 126 or 127 matches the cases in
     * onRequestPermissionsResult. If any missing permission received a label from addPermission,
     * an OK/Cancel dialog comes first and OK sends the request. Otherwise the request goes out
     * directly. When nothing is missing, the method does nothing.
     */
    private void askMarshmallowPermissions(String permissionMsgType) {
        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList<String>();
        if (permissionMsgType.equalsIgnoreCase(CommonUtils.PhoneCall)) {
            if (addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
                permissionsNeeded.add("Get Phone Status");
            if (addPermission(permissionsList, Manifest.permission.CALL_PHONE))
                permissionsNeeded.add("Manage phone calls");

        } else {
            if (addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
                permissionsNeeded.add("Read Contacts");
            if (addPermission(permissionsList, Manifest.permission.WRITE_CONTACTS))
                permissionsNeeded.add("Write Contacts");
        }

        final int requestCodeAskMultiplePermission;

        if (permissionMsgType.equalsIgnoreCase(CommonUtils.PhoneCall)) {
            requestCodeAskMultiplePermission = 126;
        } else {
            requestCodeAskMultiplePermission = 127;
        }

        // On a first call attempt with neither phone permission granted, both get labels, and the
        // message reads "You need to grant access to Get Phone Status, Manage phone calls".
        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                String message = "You need to grant access to " + permissionsNeeded.get(0);
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message = message + ", " + permissionsNeeded.get(i);

                showMessageOKCancel(message, permissionMsgType,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                ActivityCompat.requestPermissions(PhotographerDetailsActivity.this,
                                        permissionsList.toArray(new String[permissionsList.size()]),
                                        requestCodeAskMultiplePermission);
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(PhotographerDetailsActivity.this,
                    permissionsList.toArray(new String[permissionsList.size()]),
                    requestCodeAskMultiplePermission);
            return;
        }
    }
    /**
     * Adds the permission to the list when it is not granted. It returns true only when the system
     * says no rationale should be shown, which holds before the first request and after the user
     * chose not to be asked again. A granted permission returns false and is not added.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            return !ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        }
        return false;
    }
    /**
     * Builds a dialog that cannot be dismissed by cancelling, so the user must pick a button. OK
     * runs the given request listener. Cancel passes a refusal text that names the blocked feature
     * to CommonUtils.showAlertDialogWithFinishActivity.
     */
    private void showMessageOKCancel(String message, String permissionMsgType, DialogInterface.OnClickListener onClickListener) {
        String noteMessage;
        if (permissionMsgType.equalsIgnoreCase(CommonUtils.PhoneCall)) {
            noteMessage = "call photographer from app";
        } else
            noteMessage = "Add contact from app";
        new AlertDialog.Builder(PhotographerDetailsActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setCancelable(false)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonUtils.showAlertDialogWithFinishActivity(PhotographerDetailsActivity.this,
                                "Please grant all required permissions to " + noteMessage, CommonUtils.AlertTitle, true, -5, null);
                    }
                })
                .create()
                .show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Success is judged by retrying callOnNumber or addContact, which check the permissions
        // again, rather than by reading grantResults.
        switch (requestCode) {
            case 126: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.CALL_PHONE, 0);
                perms.put(Manifest.permission.READ_PHONE_STATE, 0);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // With the permissions granted, the call goes to myPhotographerPhone: either the
                // single stored string or the number picked in the selection dialog. A refusal
                // leads to an alert naming the call feature.
                if (callOnNumber(myPhotographerPhone)){

                }else {
                    CommonUtils.showAlertDialogWithFinishActivity(PhotographerDetailsActivity.this,
                            "Please grant all required permissions to call photographer from app.", CommonUtils.AlertTitle, true, -5, null);

                }
            }
            break;
            case 127: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_CONTACTS, 0);
                perms.put(Manifest.permission.WRITE_CONTACTS, 0);
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                // Each non-empty piece is retried; the first that still cannot be added shows one
                // alert.
                String[] myPhotographerPhones=myPhotographerPhone.trim().split("[,/\\/]");
                for (String myPhone:myPhotographerPhones){
                    if (!myPhone.isEmpty()) {
                        if (!addContact(myPhotographerName, myPhone)) {
                            CommonUtils.showAlertDialogWithFinishActivity(PhotographerDetailsActivity.this,
                                    "Please grant all required permissions to " + "Add contact from app.", CommonUtils.AlertTitle, true, -5, null);
                            break;
                        }
                    }
                }
            }
            break;
            // Request codes other than 126 and 127 go to the superclass unchanged.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * On success, the refresh flag is set, the returned id replaces the current one, and
     * displayDetails redraws from the updated file. On failure, the local file is read again. If
     * it still gives no object, the 6002 alert is shown; otherwise the service's own message is
     * shown.
     */
    @Override
    public void LongRunningPhotographerServiceComplete(boolean success, boolean proceed, String message, String additionalData, String photographerId) {
        if (success){
            isPhotographerUpdated=true;
            myPhotographerId=photographerId;
            displayDetails();
        }else {
            String photographerJsonString= CommonUtils.readFile(CommonUtils.SDCardBasePath+"/Photographer/" + myPhotographerId + "/" + myPhotographerId + ".json");
            try{
                myPhotographerJsonObject=new JSONObject(photographerJsonString);
            }catch (Exception e){
                e.printStackTrace();
            }
            if (myPhotographerJsonObject==null){
                CommonUtils.showAlertDialogWithFinishActivity(PhotographerDetailsActivity.this,
                        mySpErrorPrefix + "002 - Error : Due to unexpected reason, unable to load app files, Please try again.", CommonUtils.AlertTitle, true, -5, null);
            }else {
                CommonUtils.showAlertDialogWithFinishActivity(PhotographerDetailsActivity.this, message, CommonUtils.AlertTitle, success, -5, null);
            }
        }
    }
}
