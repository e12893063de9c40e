/*
 * Runs the main album shelf screen. It lists the album folders found under the SD card album
 * directory in a grid, lets the user filter, search, categorise and delete them, and drives the
 * download of an album's files. Startup reads intent extras and preferences, may unzip a shared
 * album file or open a linked album, and rebuilds the list with showAlbums. It then opens a detail
 * or QR screen for a notification, or offers the upgrade and update prompts. Each album's state
 * lives in its .complete or .xcomplete JSON file, whose Files array holds a Downloaded flag per
 * file: addAlbumsInQueue fills myDownloadQueueArrayList from it, callQueueDownload skips finished
 * entries and starts one LongRunningDownload, and that task's onPostExecute records the file,
 * drops the queue head and calls callQueueDownload again until the queue is empty. Service results
 * come back through the handler callbacks, and categories are kept apart in category.json as
 * Category/Album pairs.
 */
package com.cx.albumxpressnewlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback target for the fetch, update and registration services and for the five
 * buttons of ButtonsFragment, which hand their results back by calling the matching methods on
 * this instance. State is shared through fields read and written by UI listeners, dialog buttons
 * and the AsyncTask callbacks; only the doInBackground methods run off the main thread.
 */
public class AlbumNewMainActivity extends AppCompatActivity implements View.OnClickListener, LongRunningFetchAlbumService.LongRunningFetchCatalogServiceHandler, LongRunningUpdateAlbumService.LongRunningUpdateCatalogServiceHandler, ButtonsFragment.FragmentButtonClickHandler, LongRunningRegistrationService.LongRunningRegistrationServiceHandler {

    private GridView myGridViewContentCatalogMain;
    private GridView myGridViewContentExploreMain;
    private FrameLayout myFrameLayoutContainer;
    private RelativeLayout myRelativeLayoutCatalogProgressBar, myRelativeLayoutExploreFilter;
    private TextView myTextViewCatalogDownloadPercent, myTextViewCatalogDownloadNoFiles, myTextViewSelectedCategory;
    private ProgressBar myProgressBarCatalogLineDownload;
    private EditText myEditTextCatalogPercent;
    private AlbumAdapter myAlbumAdapter;
    private ExploreAdapter myExploreAdapter;
    private CustomPageNumberAdapter myCustomPageNumberAdapter;
    /**
     * Path or link passed in the launching intent under "SendAlbumFileString". showCatalogFromZip
     * rewrites it to a plain file path when it ends with the send-album extension. It stays empty
     * on a normal launch, which also allows the upgrade prompt at the end of onCreate.
     */
    private String mySendAlbumPathUriString = "";
    private String myAccessCodeFromNotification = "";
    /**
     * Title sent with a notification; when it is present together with an access code,
     * addCatalogFromNotification asks whether to update that album instead of opening it.
     */
    private String myAlbumTitleFromNotification = "";
    private String myAccessCodeFromCatalogUrl = "";
    /**
     * Album id handed over by the notification screen; onCreate uses it, together with
     * myIsFromNotificationActivity, to open that album's details or the QR screen.
     */
    private String myAlbumIdFromNotificationActivity = "";
    /**
     * myRegistration holds the stored registration flag as text and is compared with "true", so
     * any other value, including empty, counts as not registered. myDownloadType becomes "01" for
     * a Web download and "" otherwise, and is written into the album's DownloadOption.
     */
    private String myRegistration = "", myProfileName = "", myProfileCity = "", myProfileCountry = "", myDownloadType = "";
    private String myDownloadAlbumMessage = "", mySelectedCategoryItem = "", myProfileEmail , myProfileMobile, mySelectedcategoryAccessCode = "", myGetFragmentString = "";
    /**
     * Prepended to the three-digit codes in user messages, so "001 - Error" is shown as "1001 -
     * Error".
     */
    private String mySpErrorPrefix = "1";
    /**
     * Collects the keys of albums whose upgrade fetch failed, separated by ", ", for the summary
     * alert shown after the last old album.
     */
    private StringBuilder myV1ToV2ErrorAlbums = new StringBuilder();
    /**
     * myGridColumns and myGridRows come from onOrientationChange and size the padded adapter. The
     * visible indexes come from findCurrentVisibleCell, myNormalVisibleItemsCount is the page size
     * for the jump dialog, and mySelectedDownloadType holds the dialog choice: 1 Web, 2 Full, 3
     * Minimal, 0 Minimal while greyed.
     */
    private int myGridColumns = 2, myGridRows = 1, myRequestedColumnWidth = 100, myFirstVisibleItem = -1, myLastVisibleItem = -1, myNormalVisibleItemsCount = 0, myTotalPages = 0, myCurrentOrientation = -1, mySelectedDownloadType = 1;
    /**
     * myDownloadingFileNo is the 1-based number of the file being fetched, shown as "n/total"
     * against myTotalFilesToDownload. myOldArrayPosition indexes myArrayListOldAlbum during an
     * upgrade; it is -1 when idle and is incremented before each use.
     */
    private int myTotalFilesToDownload = 0, myDownloadingFileNo = 1, myOldArrayPosition = -1;
    /**
     * Progress is (myCompleteFileDownloadedBytes + bytes of the current file) * 100 /
     * myTotalBytesToDownload. The first is the sum of FileSizeBytes over the whole queue; the
     * second grows as files finish or are skipped.
     */
    private long myTotalBytesToDownload = 0, myCompleteFileDownloadedBytes = 0;
    /**
     * myIsDownloadOn is true from a download task's onPreExecute until its onPostExecute, and
     * while it is set callQueueDownload starts nothing new. myIsMinimalDownload and myIsNoDownload
     * are set by the download dialog and reset by addAlbumsInQueue once they are applied.
     * myIsFromCatalogUrl makes the next selectDownloadTypeDialog skip the dialog.
     */
    private boolean myIsUpdateServiceSuccess = false, myIsFromOnCreate = true, myIsMinimalDownload = false, myIsNoDownload = false, myIsDownloadOn = false, myIsUpdateCategory = false, myIsFromCatalogUrl = false, myIsHomeButtonUnable = false, myIsFromNotificationActivity = false, myIsDownloadCatalogFromNotification = false;
    /**
     * Set in the LongRunningDownload constructor and cleared when a download ends, fails or is
     * cancelled. onDestroy, onBackPressed and the update request in onActivityResult read it to
     * decide whether a download is under way.
     */
    private Boolean myIsLongRunningDownloadProcess = false;
    private boolean myV1ToV2Error = false;
    /**
     * Holds the task started last by callQueueDownload, so that back and destroy can cancel it.
     */
    private AsyncTask myLongRunningDownloadAsyncTask;
    /**
     * myArrayListAlbum is what the grid shows and what every adapter position indexes; showAlbums
     * replaces it each time it runs. myArrayListOldAlbum holds albums routed to the upgrade prompt
     * and is rebuilt by every showAlbums.
     */
    private ArrayList<AlbumData> myArrayListAlbum, myArrayListOldAlbum;
    /**
     * Files of the album being downloaded, in the order of its Files array. The head is the file
     * in progress and stays in the list until its task finishes.
     */
    private ArrayList<DownloadQueue> myDownloadQueueArrayList = null;
    /**
     * Last list returned by the update service; onBackPressed derives myIsUpdateServiceSuccess
     * from whether it is non-empty.
     */
    private ArrayList<UpdatedAlbumData> myUpdateCatalogDataArrayList = null;
    private ArrayList<ExploreData> myArrayListExploreData = null;
    private ArrayList<String> myPageNoArrayList = null;
    /**
     * Category/Album pairs read from category.json, plus a trailing synthetic "All" entry.
     * showAlbums uses it to filter by category.
     */
    private ArrayList<CategoryData> myCategoryDataArrayList = null;
    /**
     * One progress dialog shared by the whole sequential upgrade; each step only changes its
     * message.
     */
    private ProgressDialog progressDlgUpgrade = null;
    /**
     * Cell sizes in pixels computed by onOrientationChange; the values here hold only until that
     * first runs.
     */
    private int myAlbumCoverImageViewWidth = 200, myColumnWidth = 200, myViewPadding = 20;

    //<editor-fold desc="Activity Life Cycle Methods">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog_main);
        progressDlgUpgrade = new ProgressDialog(this);
        // Runs before the first use of CommonUtils paths and values further down.
        CommonUtils.setCommonVariables(this);
        CommonUtils.closeOnCrashApp(this);
        // Bundle.getString without a default returns null for a missing key, so every field here
        // except mySendAlbumPathUriString may become null; the later checks handle that, for
        // example by testing myIsFromNotificationActivity first.
        Bundle getBundle = this.getIntent().getExtras();
        if (getBundle != null) {
            mySendAlbumPathUriString = getBundle.getString("SendAlbumFileString", "");
            myAccessCodeFromNotification = getBundle.getString("AlbumId");
            myAlbumTitleFromNotification = getBundle.getString("AlbumTitle");
            myAccessCodeFromCatalogUrl = getBundle.getString("AlbumIdFull");
            myAlbumIdFromNotificationActivity = getBundle.getString("AlbumIdNotification");
            myIsFromNotificationActivity = getBundle.getBoolean("fromNotificationActivity");
            myIsDownloadCatalogFromNotification = getBundle.getBoolean("downloadFromNotification");
        }
        // The order matters. The controls must exist before readFilePreference touches the
        // progress layout, showCatalogFromZip needs the registration flag read by
        // readFilePreference, and showAlbums needs the grid.
        initializeAllControls();
        readFilePreference();
        showCatalogFromZip();
        // Fills myArrayListAlbum, which the notification lookup below searches, and
        // myArrayListOldAlbum, which decides whether the upgrade prompt appears.
        showAlbums(false,"");
        // The flag is tested first, so the id is only read when the notification screen launched
        // this activity. Without the download flag, the local album whose access code matches
        // case-insensitively opens in details (request 101), and nothing opens when none matches.
        // With the flag, the QR screen opens pre-filled with the id (request 108).
        if (myIsFromNotificationActivity != false && !myAlbumIdFromNotificationActivity.isEmpty()){
            if (myIsDownloadCatalogFromNotification == false){
                for (AlbumData album : myArrayListAlbum){
                    if (album.accessCode.equalsIgnoreCase(myAlbumIdFromNotificationActivity)){
                        Intent intent = new Intent(this, AlbumDetailsActivity.class);
                        intent.putExtra("album_data", album);
                        intent.putExtra("content_type", "");
                        intent.putExtra("update_successful", myIsUpdateServiceSuccess);
                        startActivityForResult(intent, 101);
                        break;
                    }
                }
            }else{
                Intent intent = new Intent(this, ReadQrCodeActivty.class);
                intent.putExtra("AlbumId", myAlbumIdFromNotificationActivity);
                startActivityForResult(intent, 108);
            }
        }

        // Starting range before the grid is laid out; for 5 albums it is 0..4.
        // findCurrentVisibleCell then probes the grid, which reports -1 when no cell lies under
        // the probe point yet.
        myFirstVisibleItem = (myArrayListAlbum.size() > 0)?0:-1;
        myLastVisibleItem = myArrayListAlbum.size() - 1;
        findCurrentVisibleCell();
        setFragment(savedInstanceState);
        setListenerToAllControls();
        // Must follow setListenerToAllControls, because it may simulate a tap on a grid cell that
        // the item click listener has to handle.
        addCatalogFromNotification();
        String source = mySendAlbumPathUriString;
        // The upgrade or update prompt runs only on a plain launch, neither from the notification
        // screen nor with a shared file or link.
        if (myIsFromNotificationActivity != false || source != null && !source.isEmpty()){

        }else{
            showUpgreedCatalogDialog();
        }
    }

    /**
     * Offers the bundled help album when the shelf is empty. Yes copies the named asset folder
     * into the album directory and rebuilds the grid so the copy appears; No just closes the
     * dialog.
     */
    private void askForHelpCatalog() {
        if (myArrayListAlbum.size() <= 0) {
            final Dialog gethelpDialog = new Dialog(this);
            gethelpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            gethelpDialog.setContentView(R.layout.dialog_get_help_catalog);
            gethelpDialog.setCancelable(false);
            Button buttonYes = (Button) gethelpDialog.findViewById(R.id.buttonGetHelpCatalogYes);
            Button buttonNo = (Button) gethelpDialog.findViewById(R.id.buttonGetHelpCatalogNo);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gethelpDialog.dismiss();
                    String zipFolderName = "NPWO-3286";
                    getHelpCatalog(zipFolderName);
                    showAlbums(false,"");
                }
            });
            buttonNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gethelpDialog.dismiss();
                }
            });
            gethelpDialog.show();
        }
    }

    /**
     * When old-format albums were found, asks whether to upgrade them. Never leads to a
     * confirmation and then deletion; Skip runs the update check and the help offer; Ok shows the
     * shared progress dialog and starts the one-by-one upgrade. With no old albums, the update
     * check and help offer run at once.
     */
    private void showUpgreedCatalogDialog() {
        if (myArrayListOldAlbum.size() > 0) {
            final Dialog selectDialog = new Dialog(this);
            selectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectDialog.setContentView(R.layout.dialog_upgred);
            selectDialog.setCancelable(false);
            Button buttonNever = (Button) selectDialog.findViewById(R.id.buttonNeverUpgreed);
            Button buttonSkip = (Button) selectDialog.findViewById(R.id.buttonUpgreedSkipNow);
            Button buttonOk = (Button) selectDialog.findViewById(R.id.buttonUpgreedOk);

            buttonNever.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDialog.dismiss();
                    // Posts the follow-up dialog to run after this click has been handled, so the
                    // dismissed dialog is gone first.
                    AlbumNewMainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            neverUpgradeCatalogDialog();
                        }
                    });
                }
            });
            buttonSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDialog.dismiss();
                    callUpdateCatalogService();
                    askForHelpCatalog();
                }
            });
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDialog.dismiss();
                    myV1ToV2ErrorAlbums.append("");
                    progressDlgUpgrade.show();
                    // upgradeV1ToV2SingleCatalog increments myOldArrayPosition before using it, so
                    // from the idle value -1 the first album processed is index 0.
                    upgradeV1ToV2SingleCatalog();
                    askForHelpCatalog();
                }
            });
            selectDialog.show();
        } else {
            callUpdateCatalogService();
            askForHelpCatalog();
        }
    }

    /**
     * Confirmation step before the old albums are removed for good; only Yes deletes.
     */
    private void neverUpgradeCatalogDialog() {
        final Dialog neverUpgrade = new Dialog(this);
        neverUpgrade.requestWindowFeature(Window.FEATURE_NO_TITLE);
        neverUpgrade.setContentView(R.layout.dialog_never_upgrade);
        neverUpgrade.setCancelable(false);
        Button buttonYes = (Button) neverUpgrade.findViewById(R.id.buttonNeverUpgradeYes);
        Button buttonNo = (Button) neverUpgrade.findViewById(R.id.buttonNeverUpgradeNo);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                neverUpgrade.dismiss();
                neverUpgradeCatalog();
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                neverUpgrade.dismiss();
            }
        });
        neverUpgrade.show();
    }

    /**
     * Deletes the folder of every old album that still exists on the card, then empties the list
     * so later code sees no albums left to upgrade.
     */
    private void neverUpgradeCatalog() {
        for (AlbumData v1Album : myArrayListOldAlbum){
            String myAlbumAccessCode = v1Album.accessCode;
            String completeFilePath =  CommonUtils.SDCardBasePath + "/Album/" + myAlbumAccessCode;
            File sourceFile = new File(completeFilePath);
            if (sourceFile.exists()) {
                CommonUtils.DeleteRecursiveFolder(sourceFile, true, true);
            }
        }
        myArrayListOldAlbum.clear();
    }

    /**
     * With a connection, myIsUpdateServiceSuccess is set true before the result arrives and
     * corrected later in LongRunningUpdateCatalogServiceComplete. Without one it stays false,
     * which the detail screen receives as "update_successful".
     */
    private void callUpdateCatalogService() {
        if (CommonUtils.isConnected(this)){
            myIsUpdateServiceSuccess = true;
            LongRunningUpdateAlbumService longRunningUpdateCatalogService = new LongRunningUpdateAlbumService(this, myArrayListAlbum, myProfileName, myProfileEmail, myProfileMobile, myProfileCity, myProfileCountry);
            longRunningUpdateCatalogService.execute();
        }else{
            myIsUpdateServiceSuccess = false;
        }
    }

    /**
     * Finds which album indexes are on screen by probing the grid at two fixed pixel points: (50,
     * 100) near the top-left corner for the first cell, and 50 px in from the right and 100 px up
     * from the bottom for the last. The adapter's getItem returns the position itself, so each
     * result is a cell index, or -1 when no cell lies under the point.
     */
    private void findCurrentVisibleCell() {
        int oldLastVisibleItem = myLastVisibleItem;

        Point positionGrid = new Point(50, 100);
        int positionInList = myGridViewContentCatalogMain.pointToPosition(positionGrid.x, positionGrid.y);
        myFirstVisibleItem = (Integer) myAlbumAdapter.getItem(positionInList);

        int lastVisibleItemX = myGridViewContentCatalogMain.getMeasuredWidth() - 50;
        int lastVisibleItemY = myGridViewContentCatalogMain.getMeasuredHeight() - 100;
        Point positionGrid2 = new Point(lastVisibleItemX, lastVisibleItemY);
        int lastVisibleItemInList = myGridViewContentCatalogMain.pointToPosition(positionGrid2.x, positionGrid2.y);
        myLastVisibleItem = (Integer) myAlbumAdapter.getItem(lastVisibleItemInList);

        // Padding cells beyond the list, or a miss, map to the last real album; for example, 7
        // albums in 3 columns are padded to 9 cells, so a hit on cell 8 becomes 6.
        if (myLastVisibleItem == -1) {
            myLastVisibleItem = myArrayListAlbum.size() - 1;
        } else if (myLastVisibleItem >= myArrayListAlbum.size()) {
            myLastVisibleItem = myArrayListAlbum.size() - 1;
        }
        if (myFirstVisibleItem >= myArrayListAlbum.size()) {
            myFirstVisibleItem = myArrayListAlbum.size() - 1;
        }
        // The page size is measured only while the top of the list is visible and the last index
        // has changed, so it counts a full screen from the start; first 0 and last 5 give 6 items
        // per page for callJumpClick.
        if (myFirstVisibleItem <= 0) {
            if (oldLastVisibleItem != myLastVisibleItem) {
                myNormalVisibleItemsCount = myLastVisibleItem - myFirstVisibleItem + 1;
            }
        }
    }

    /**
     * Removes any local copy of the album before fetching it again. The caller sets
     * myIsFromCatalogUrl first, so the later selectDownloadTypeDialog queues a full download
     * without asking. A null key does nothing.
     */
    private void downloadFromCatalogUrl(String theAccessCode) {
        if (theAccessCode != null) {
            File sourceFile = new File(CommonUtils.SDCardBasePath + "/Album/" + theAccessCode);
            if (sourceFile.exists()) {
                CommonUtils.DeleteRecursiveFolder(sourceFile, true, false);
                showAlbums(false,"");
            }
            // The key is split at '-' into the two halves that callDownloadCatalog joins again, so
            // "ABCD-1234" becomes "ABCD" and "1234".
            String[] arrayAccessCode = theAccessCode.split("-");
            String firstString = arrayAccessCode[0];
            String secondString = arrayAccessCode[1];
            if (!firstString.isEmpty() && !secondString.isEmpty()) {
                callDownloadCatalog(firstString, secondString, "", false);
            } else {
                CommonUtils.showAlertDialogWithFinishActivity(this, mySpErrorPrefix + "001 - Error : Album key is required to fetch album.", CommonUtils.AlertTitle, false, -5, null);
            }
        }
    }

    /**
     * Sizes the bottom container from CommonUtils.cuBottomViewHeight, which onOrientationChange
     * computed during initializeAllControls. The screen width in dp is written into the fragment's
     * layout JSON as FragmentWidth and passed as its "fragmentString" argument.
     */
    private void setFragment(Bundle savedInstanceState) {
        myFrameLayoutContainer = (FrameLayout) findViewById(R.id.frameLayoutContainer);
        ViewGroup.LayoutParams params = myFrameLayoutContainer.getLayoutParams();
        params.height = CommonUtils.cuBottomViewHeight;
        myFrameLayoutContainer.setLayoutParams(params);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = CommonUtils.pixalToDps(this, metrics.widthPixels);
        // When the activity is recreated the fragment manager restores the earlier fragment, so a
        // new one is added only on a fresh start; without this check the buttons would be stacked
        // twice.
        if (savedInstanceState == null) {
            myGetFragmentString = CommonUtils.readFileFromAssets("CatalogMainActivityFragmentJson.json", this);
            myGetFragmentString = CommonUtils.updateView(myGetFragmentString, "Id", "", "FragmentWidth", "", width + "");
            ButtonsFragment buttonsFragment = new ButtonsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("fragmentString", myGetFragmentString);
            buttonsFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(R.id.frameLayoutContainer, buttonsFragment).commit();
        }
    }

    private void initializeAllControls() {
        Window window = getWindow();
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.activity_theme_color));
        }
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Created here, before any listener can run, so later code can call size() on the queue
        // without a null check.
        myDownloadQueueArrayList = new ArrayList<>();
        myGridViewContentCatalogMain = (GridView) findViewById(R.id.gridViewContentCatalogMain);
        myGridViewContentExploreMain = (GridView) findViewById(R.id.gridViewContentExploreMain);
        myRelativeLayoutCatalogProgressBar = (RelativeLayout) findViewById(R.id.relativeLayoutCatalogProgressBar);
        myProgressBarCatalogLineDownload = (ProgressBar) findViewById(R.id.progressBarCatalogLineDownload);
        myTextViewCatalogDownloadPercent = (TextView) findViewById(R.id.textViewCatalogDownloadPercent);
        myTextViewCatalogDownloadNoFiles = (TextView) findViewById(R.id.textViewCatalogDownloadNoFiles);
        myEditTextCatalogPercent = (EditText) findViewById(R.id.editTextCatalogPercent);
        myTextViewSelectedCategory = (TextView) findViewById(R.id.textViewSelectedCategory);
        myRelativeLayoutExploreFilter = (RelativeLayout) findViewById(R.id.relativeLayoutExploreFilter);
        myProgressBarCatalogLineDownload.setIndeterminate(false);
        myProgressBarCatalogLineDownload.setMax(100);
        // The layout's requested column width drives the row and column counts in
        // onOrientationChange, so it must be read before that call.
        myRequestedColumnWidth = myGridViewContentCatalogMain.getRequestedColumnWidth();
        onOrientationChange();
    }

    /**
     * Computes the bottom bar height and the grid cell size from the screen. For the bar, taking
     * 250 and 1052 px as the two ratio widths on a 1080 px wide screen: 1080-20 = 1060 is capped
     * to 1052, then (1052-24+6)/4 = 258, which is not below 250, so 250 is used and the bar gets
     * the full height for 100 dp. On a 720 px screen: 700, then 682/4 = 170, so the bar shrinks to
     * 170/250 of that height. The result is a static value on CommonUtils and is read by
     * setFragment.
     */
    private void onOrientationChange() {
        //<editor-fold desc="Gridview Grid OnOrientation Change">
        int minRatioWidth = CommonUtils.dpsToPixal(this, 125);
        int maxRatioWidth = CommonUtils.dpsToPixal(this, 526);

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int tempDpWidth = Math.min(metrics.widthPixels, metrics.heightPixels) - 20;
        if (tempDpWidth > maxRatioWidth) {
            tempDpWidth = maxRatioWidth;
        }
        tempDpWidth = tempDpWidth - 24 + 6;
        tempDpWidth = tempDpWidth / 4;

        int requiredColumnWidth = 0;
        if (tempDpWidth < minRatioWidth) {
            requiredColumnWidth = tempDpWidth;
        } else {
            requiredColumnWidth = minRatioWidth;
        }

        CommonUtils.cuBottomViewHeight = CommonUtils.dpsToPixal(this, 100);
        CommonUtils.cuBottomViewHeight = (CommonUtils.cuBottomViewHeight * requiredColumnWidth) / minRatioWidth;
        CommonUtils.cuBottomViewHeight = Math.min(CommonUtils.dpsToPixal(this, 100), CommonUtils.cuBottomViewHeight);

        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // For a 1080x1920 screen and a 300 px requested column: 1920/300+1 = 7 rows and 1080/300 =
        // 3 columns. Cells become 360 px wide with (int)(360*0.058441557) = 21 px padding, leaving
        // 339 px for the cover. A narrow screen still gets at least 2 columns.
        myGridRows = (screenHeight / myRequestedColumnWidth) + 1;
        myGridColumns = (screenWidth / myRequestedColumnWidth);
        if (myGridColumns < 2) myGridColumns = 2;
        myColumnWidth = screenWidth / myGridColumns;
        myViewPadding = (int) (myColumnWidth * 0.058441557f);
        myAlbumCoverImageViewWidth = myColumnWidth - myViewPadding;
        myGridViewContentCatalogMain.setNumColumns(myGridColumns);
        //</editor-fold>
    }

    private void setListenerToAllControls() {
        findViewById(R.id.imageViewCatalogMainSettings).setOnClickListener(this);
        findViewById(R.id.imageViewCatalogMainSupport).setOnClickListener(this);
        myGridViewContentExploreMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An explore item opens its detail screen with request 115; that result may return
                // coupon parts, which start a download in onActivityResult.
                ExploreData exploreData = myArrayListExploreData.get(position);
                Intent exploreDetailIntent = new Intent(AlbumNewMainActivity.this, ExploreDetailActivity.class);
                exploreDetailIntent.putExtra("explore_data", exploreData);
                startActivityForResult(exploreDetailIntent, 115);
            }
        });
        myGridViewContentCatalogMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the album count are the blank padding cells added by
                // AlbumAdapter.getCount, and taps on them are ignored.
                if (position - myArrayListAlbum.size() < 0) {
                    if (isAlbumNotInQueue(position)) {
                        AlbumData albumData = myArrayListAlbum.get(position);
                        String completeFileContent = "";
                        // Files ending in .xcomplete are read through CommonUtils.getDecryptData
                        // and plain .complete files as text; every reader of a complete file in
                        // this class makes the same choice.
                        if (albumData.completeFilePath.endsWith(".xcomplete")) {
                            completeFileContent = CommonUtils.getDecryptData(albumData.completeFilePath);
                        } else {
                            completeFileContent = CommonUtils.readFile(albumData.completeFilePath);
                        }
                        try {
                            JSONObject completeDataJSON = new JSONObject(completeFileContent);
                            String albumName = "";
                            albumName = CommonUtils.getStringFromJson(completeDataJSON, "AlbumId", "");
                            // A file without AlbumId cannot be used. The user sees error 1002, the
                            // complete file is deleted and the grid is rebuilt without that album.
                            if(albumName.isEmpty()){
                                CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "002 - Error : Album is not properly downloaded, please try downloading again.", CommonUtils.AlertTitle, false, -5, null);
                                File sdCardFile = new File(albumData.completeFilePath);
                                CommonUtils.DeleteRecursiveFolder(sdCardFile, true, true);
                                showAlbums(false, "");
                            } else {
                                String photographerId = CommonUtils.getStringFromJson(completeDataJSON, "PhotographerId", "");
                                String basePath = CommonUtils.getStringFromJson(completeDataJSON, "BasePath", "");
                                String contentType = CommonUtils.getStringFromJson(completeDataJSON, "ContentType", "");
                                String updatedOn = CommonUtils.getStringFromJson(completeDataJSON, "UpdatedOn", "");
                                String catalogUrl = CommonUtils.getStringFromJson(completeDataJSON, "Catalogurl", "");
                                String status = CommonUtils.getStringFromJson(completeDataJSON, "Status", "");
                                String category = CommonUtils.getStringFromJson(completeDataJSON, "Category", "");
                                String keywords = CommonUtils.getStringFromJson(completeDataJSON, "Keywords", "");
                                String company = CommonUtils.getStringFromJson(completeDataJSON, "Company", "");
                                String publisher = CommonUtils.getStringFromJson(completeDataJSON, "Publisher", "");
                                // An empty BasePath means the album has metadata but no server
                                // path yet. When nothing else is queued it goes through
                                // registration or the QR screen, with the AlbumId value as the
                                // access code; otherwise error 1003 is shown.
                                if (basePath.isEmpty()) {
                                    if (myDownloadQueueArrayList.size() > 0) {
                                        CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "003 - Error : Album is not properly downloaded, please try downloading later.", CommonUtils.AlertTitle, false, -5, null);
                                    } else {
                                        checkRegistrationAndCallDownload(albumName);
                                    }
                                } else {
                                    String completeDownload = CommonUtils.getStringFromJson(completeDataJSON, "CompleteDownload", "");
                                    String allowCompleteDownload = CommonUtils.getStringFromJson(completeDataJSON, "CompleteAllowedDownload", "");
                                    // The album counts as not yet downloaded unless
                                    // CompleteDownload or CompleteAllowedDownload is "1".
                                    // writeCompleteFileToSdCard sets these: CompleteDownload when
                                    // no file is still "0", and CompleteAllowedDownload when at
                                    // most three are, so an album with two files missing already
                                    // opens its details.
                                    boolean isDownloadAllFiles = !(completeDownload.equals("1") || allowCompleteDownload.equals("1"));
                                    if (isDownloadAllFiles) {
                                        if (myDownloadQueueArrayList.size() > 0) {
                                            CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "004 - Error : Album is not present currently, Please try downloading again.", CommonUtils.AlertTitle, false, -5, null);
                                        } else {
                                            // When registration is required, an unregistered user
                                            // goes to RegistrationActivity first, and the download
                                            // waits until they tap the album again.
                                            if(CommonUtils.IsShowRegistration){
                                                if (myRegistration.equals("true")) {
                                                    setVisibility(false);
                                                    String downloadTypeAsked = CommonUtils.getStringFromJson(completeDataJSON, "DownloadTypeAsked", "");
                                                    // An empty DownloadTypeAsked means the user has
                                                    // never chosen a download type for this album, so
                                                    // the dialog is shown. Otherwise the album is queued
                                                    // again with the current myDownloadType, and files
                                                    // already marked "1" are skipped by
                                                    // callQueueDownload.
                                                    if (downloadTypeAsked.isEmpty()) {
                                                        selectDownloadTypeDialog(AlbumNewMainActivity.this, albumData.completeFilePath, photographerId, basePath, updatedOn, status, category, keywords, company, publisher, false, catalogUrl);
                                                    } else {
                                                        addAlbumsInQueue(albumData.completeFilePath, photographerId, basePath, updatedOn, status);
                                                    }
                                                }else{
                                                    setVisibility(true);
                                                    callRegistration(true, true, "");
                                                }
                                            }else{
                                                setVisibility(false);
                                                String downloadTypeAsked = CommonUtils.getStringFromJson(completeDataJSON, "DownloadTypeAsked", "");
                                                if (downloadTypeAsked.isEmpty()) {
                                                    selectDownloadTypeDialog(AlbumNewMainActivity.this, albumData.completeFilePath, photographerId, basePath, updatedOn, status, category, keywords, company, publisher, false, catalogUrl);
                                                } else {
                                                    addAlbumsInQueue(albumData.completeFilePath, photographerId, basePath, updatedOn, status);
                                                }
                                            }
                                        }
                                    } else {
                                        // An album that is complete, or close enough, opens its
                                        // details with request 101; the result can ask for an
                                        // update or a catalog-URL download.
                                        Intent albumDetailsIntent = new Intent(AlbumNewMainActivity.this, AlbumDetailsActivity.class);
                                        albumDetailsIntent.putExtra("album_data", albumData);
                                        albumDetailsIntent.putExtra("content_type", contentType);
                                        albumDetailsIntent.putExtra("update_successful", myIsUpdateServiceSuccess);
                                        startActivityForResult(albumDetailsIntent, 101);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "005 : Please wait.. Album is currently downloading.", CommonUtils.AlertTitle, false, -5, null);
                    }
                }
            }
        });
        // A long press opens the delete/category dialog unless the album is downloading. Returning
        // true consumes the press, so the normal click does not fire as well.
        myGridViewContentCatalogMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position - myArrayListAlbum.size() < 0) {
                    if (isAlbumNotInQueue(position)) {
                        deleteDialogCall(AlbumNewMainActivity.this, position);
                    } else {
                        CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "006 : Please wait.. Album is currently downloading.", CommonUtils.AlertTitle, false, -5, null);
                    }
                }
                return true;
            }
        });
        // Both scroll callbacks recompute the visible range; onScroll fires on every scroll step,
        // so the page size used by the jump dialog stays current.
        myGridViewContentCatalogMain.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                findCurrentVisibleCell();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                findCurrentVisibleCell();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // myCurrentOrientation starts at -1, so the first configuration change is always treated
        // as a new orientation, and later changes recompute the sizes only when the orientation
        // really differs.
        if (newConfig.orientation != myCurrentOrientation) {
            myCurrentOrientation = newConfig.orientation;
            onOrientationChange();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageViewCatalogMainSettings) {
            onPopupButtonClick(v);
        } else if (v.getId() == R.id.imageViewCatalogMainSupport) {
            // The support icon acts as Home only after the explore view has set the flag; clearing
            // it makes a second tap do nothing until explore is opened again.
            if (myIsHomeButtonUnable){
                myIsHomeButtonUnable = false;
                CommonUtils.goToHome(this);
            }
        }
    }

    private void onPopupButtonClick(View button) {
        PopupMenu popup = new PopupMenu(this, button);
        popup.getMenuInflater().inflate(R.menu.popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                // Menu items are matched by their visible title against string resources, so a
                // title and its resource string must stay the same text.
                if (item.getTitle().equals(getResources().getString(R.string.menu_samples))){
                } else if(item.getTitle().equals(getResources().getString(R.string.menu_support))){
                    startActivity(new Intent(AlbumNewMainActivity.this, Support.class));
                } else if(item.getTitle().equals(getResources().getString(R.string.menu_profile))){
                    startActivityForResult(new Intent(AlbumNewMainActivity.this, ProfileActivity.class), 110);
                } else if(item.getTitle().equals(getResources().getString(R.string.menu_notifications))){
                    ArrayList<NotificationData> notificationDataList = getValueFromPreference();
                    Intent notificationIntent = new Intent(AlbumNewMainActivity.this, NotificationActivity.class);
                    notificationIntent.putExtra("notification_data_list", notificationDataList);
                    startActivityForResult(notificationIntent, 111);
                } else if(item.getTitle().equals(getResources().getString(R.string.menu_share_app))){
                    String bodyText = getResources().getString(R.string.text_share_app_message);
                    // The share image is copied from assets into the Category folder on first use
                    // and then shared as a URI built by CommonUtils.getUriFromFile together with
                    // the share text.
                    String imgPath = CommonUtils.SDCardBasePath + "/Category/AlbumXpressApp.jpg";
                    File imageFileToShare = new File(imgPath);
                    if (!imageFileToShare.exists()) {
                        CommonUtils.copyFilefromAsset(getApplicationContext().getAssets(), "AlbumXpressApp.jpg", imgPath, "Data");
                    }
                    imageFileToShare = new File(imgPath);
                    Uri uri = CommonUtils.getUriFromFile(AlbumNewMainActivity.this, imageFileToShare);
                    CommonUtils.shareDefaultAndroid(AlbumNewMainActivity.this, uri, bodyText);
                } else if(item.getTitle().equals(getResources().getString(R.string.menu_help))){
                    String zipFolderName = "ALBM-0000";
                    getHelpCatalog(zipFolderName);
                    showAlbums(false,"");
                }
                return true;
            }
        });
        popup.show();
    }

    //</editor-fold>

    private void getHelpCatalog(String zipFolderName){
        // Copies the asset folder with the given name into the album directory; callers rebuild
        // the grid afterwards so the copy appears.
        CommonUtils.copyFolderFromAsset(this, zipFolderName, CommonUtils.SDCardBasePath + "/Album");
    }

    /**
     * Turns the stored notification JSON, shaped {"Notification":[...]}, into NotificationData
     * items for the notification screen. A null or empty string gives an empty list, and a parse
     * error keeps the items read before it.
     */
    private ArrayList<NotificationData> getValueFromPreference() {
        ArrayList<NotificationData> notificationDataList = new ArrayList<>();
        String jsonString = "";
        String basePath = "";
        SettingPreferenceInfo spi = CommonUtils.getPropertiesSettingPreference(this);
        jsonString = spi.getmNotificationJsonString();
        ArrayList<String> albumList = CommonUtils.listFoldersFromSDCard(CommonUtils.SDCardBasePath + "/Album");
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                JSONObject rootJSONObject = new JSONObject(jsonString);
                JSONArray notificationList = rootJSONObject.getJSONArray("Notification");
                for (int i = 0; i < notificationList.length(); i++) {
                    JSONObject notification = notificationList.getJSONObject(i);
                    String albumKey = CommonUtils.getStringFromJson(notification, "AlbumKey", "");
                    String title = CommonUtils.getStringFromJson(notification, "Title", "");
                    String message = CommonUtils.getStringFromJson(notification, "Message", "");
                    String date = CommonUtils.getStringFromJson(notification, "Date", "");
                    String alertTime = CommonUtils.getStringFromJson(notification, "AlertTime", "");
                    // The thumbnail path is set only when a local album folder name equals the
                    // AlbumKey, ignoring case. The loop clears it on each miss and stops at a hit,
                    // so a key with no local folder ends with "".
                    if (albumList!=null && albumList.size()>0) {
                        for (String album : albumList) {
                            if (albumKey.equalsIgnoreCase(album)) {
                                basePath = CommonUtils.SDCardBasePath + "/Album/" + albumKey + "/Shelf_400X400.dgpng";
                                break;
                            } else {
                                basePath = "";
                            }
                        }
                    } else {
                        basePath = "";
                    }
                    NotificationData notificationData = new NotificationData(albumKey, title, message, date, alertTime, basePath);
                    notificationDataList.add(notificationData);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return notificationDataList;
    }

    /**
     * Reads the registration flag again, because RegistrationActivity may have changed it. A
     * registered user, or any user when registration is not shown, goes to the QR screen
     * pre-filled with the code (request 108). Otherwise registration opens with add_album set, and
     * its result in onActivityResult continues to the QR screen.
     */
    private void checkRegistrationAndCallDownload(String accessCode) {
        SettingPreferenceInfo spi = CommonUtils.getPropertiesSettingPreference(this);
        myRegistration = spi.getmRegistration();
        if(CommonUtils.IsShowRegistration){
            if (myRegistration.equals("true")) {
                Intent intent = new Intent(this, ReadQrCodeActivty.class);
                intent.putExtra("AlbumId", accessCode);
                startActivityForResult(intent, 108);
            }else{
                callRegistration(true, true, accessCode);
            }
        }else{
            Intent intent = new Intent(this, ReadQrCodeActivty.class);
            intent.putExtra("AlbumId", accessCode);
            startActivityForResult(intent, 108);
        }
    }

    /**
     * Compares complete file paths because queue entries carry no album index. addAlbumsInQueue
     * clears the queue before filling it, so at most one album's files are in it at a time.
     */
    private boolean isAlbumNotInQueue(int position) {
        AlbumData albumDataIsDownload = myArrayListAlbum.get(position);
        boolean isAlbumInQueue = false;
        for (int i = 0; i < myDownloadQueueArrayList.size(); i++) {
            DownloadQueue queue = myDownloadQueueArrayList.get(i);
            if (queue.completeFileSdCardPath.equals(albumDataIsDownload.completeFilePath)) {
                isAlbumInQueue = true;
                break;
            }
        }
        return !isAlbumInQueue;
    }

    /**
     * Prepares and starts a download choice. It first sums FileSizeBytes over the Files array: all
     * files for Full, .mp4 files (any case) for the size that Minimal leaves out, and files whose
     * names start with "Shelf" for Web. A size that is not a number ends the summation through the
     * catch, leaving the totals reached so far.
     */
    private void selectDownloadTypeDialog(final Context context, final String theCompleteFileSdCardPath, final String thePhotographerId, final String theHttpBasePath, final String theUpdateDate, final String theStatus, final String theCategory, final String theKeywords, String theCompany, String thePublisher, boolean isForUpgrade, final String theCatalogUrl) {
        long webFileSize = 0, mp4FileSize = 0, fullFileSize = 0;
        String contentType = "";
        String albumName = "";
        String profileNote = "";
        String albumId = "";

        String completeFileContent = "";
        JSONObject completeDataJSON = null;
        if (theCompleteFileSdCardPath.endsWith(".xcomplete")) {
            completeFileContent = CommonUtils.getDecryptData(theCompleteFileSdCardPath);
        } else {
            completeFileContent = CommonUtils.readFile(theCompleteFileSdCardPath);
        }
        try {
            completeDataJSON = new JSONObject(completeFileContent);
            albumId = CommonUtils.getStringFromJson(completeDataJSON, "AlbumId", "");
            albumName = CommonUtils.getStringFromJson(completeDataJSON, "AlbumName", "");
            contentType =  CommonUtils.getStringFromJson(completeDataJSON, "ContentType", "");
            JSONArray filesList = completeDataJSON.getJSONArray("Files");
            for (int i = 0; i < filesList.length(); i++) {
                JSONObject downloadQueueFiles = filesList.getJSONObject(i);
                String fileName = CommonUtils.getStringFromJson(downloadQueueFiles, "FileName", "");
                String fileSizeBytes = CommonUtils.getStringFromJson(downloadQueueFiles, "FileSizeBytes", "0");
                fullFileSize += Long.parseLong(fileSizeBytes);
                if (fileName.toLowerCase().endsWith(".mp4")) {
                    mp4FileSize += Long.parseLong(fileSizeBytes);
                }
                if(fileName.startsWith("Shelf")){
                    webFileSize += Long.parseLong(fileSizeBytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty category with myIsFromOnCreate already false opens the category picker instead
        // of writing anything; see addOrUpdateCategory.
        addOrUpdateCategory(theCategory, albumId, false);
        // Writes the server values back into the complete file, encrypting again when it is an
        // .xcomplete file. DownloadOption is cleared here and set by addAlbumsInQueue once a type
        // is chosen. Company and Publisher arrive as JSON text, and the registration callback
        // sends "{}".
        try {
            //Update JSON data then.
            completeDataJSON = new JSONObject(completeFileContent);
            CommonUtils.putStringToJson(completeDataJSON, "PhotographerId", thePhotographerId);
            CommonUtils.putStringToJson(completeDataJSON, "BasePath", theHttpBasePath);
            CommonUtils.putStringToJson(completeDataJSON, "UpdatedDate", theUpdateDate);
            CommonUtils.putStringToJson(completeDataJSON, "UpdatedOn", theUpdateDate);
            CommonUtils.putStringToJson(completeDataJSON, "DownloadOption", "");
            CommonUtils.putStringToJson(completeDataJSON, "Status", theStatus);
            CommonUtils.putStringToJson(completeDataJSON, "Category", theCategory);
            CommonUtils.putStringToJson(completeDataJSON, "Keywords", theKeywords);
            CommonUtils.putStringToJson(completeDataJSON, "Catalogurl", theCatalogUrl);
            if (theCompany != null) {
                JSONObject companyJSON = new JSONObject(theCompany);
                completeDataJSON.put("Company", companyJSON);
            }
            if (thePublisher != null) {
                JSONObject publisherJSON = new JSONObject(thePublisher);
                completeDataJSON.put("Publisher", publisherJSON);
            }
            String completeFile = completeDataJSON.toString();
            CommonUtils.writeFileToSDCard(theCompleteFileSdCardPath.endsWith(".xcomplete") ? CommonUtils.getEncryptedKeyAndData(completeDataJSON.toString()) : completeFile, theCompleteFileSdCardPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // getJSONObject throws when Company is missing; the catch then leaves the profile note
        // empty in the dialog.
        try {
            profileNote = CommonUtils.getStringFromJson(completeDataJSON != null ? completeDataJSON.getJSONObject("Company") : null, "ProfileNote", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // In upgrade mode the v1 file in the same folder, <AlbumId>.complete, gives its download
        // state to the new file. It is then renamed to .completeOldV1 so it is no longer found as
        // an album file, and the next old album is started, with no dialog.
        if (isForUpgrade) {
            String upgradeCompleteFileName = new File(theCompleteFileSdCardPath).getParent() + "/" + albumId + ".complete";
            // Update OLD v1 Data with newly added v2 data!
            replaceV1DataToV2(upgradeCompleteFileName, theCompleteFileSdCardPath);
            // Rename the OLD v1 .complete file to a .completeOldV1 file.
            File f = new File(upgradeCompleteFileName);
            File fileNew = new File(new File(theCompleteFileSdCardPath).getParent() + "/" + albumId + ".completeOldV1");
            f.renameTo(fileNew);
            upgradeV1ToV2SingleCatalog();
        } else if(myIsFromCatalogUrl){
            myIsFromCatalogUrl = false;
            mySelectedDownloadType = 2;
            myIsMinimalDownload = false;
            myIsNoDownload = false;
            myDownloadType = "";
            addAlbumsInQueue(theCompleteFileSdCardPath, thePhotographerId, theHttpBasePath, theUpdateDate, theStatus);
        } else {
            final Dialog selectDialog = new Dialog(context);
            selectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectDialog.setContentView(R.layout.dialog_select_download);
            selectDialog.setCancelable(false);

            ImageButton imageButtonHeader = (ImageButton) selectDialog.findViewById(R.id.imageButtonDownloadHeader);
            RelativeLayout relAllDownload = (RelativeLayout) selectDialog.findViewById(R.id.relativeLayoutFullDownload);
            RelativeLayout relMinDownload = (RelativeLayout) selectDialog.findViewById(R.id.relativeLayoutMinimalDownload);

            TextView textViewWebDownload = (TextView) selectDialog.findViewById(R.id.textViewWebDownload);
            TextView textViewAllDownload = (TextView) selectDialog.findViewById(R.id.textViewFullDownload);
            TextView textViewMinDownload = (TextView) selectDialog.findViewById(R.id.textViewMinimalDownload);
            TextView textViewMinDownloadDetail = (TextView) selectDialog.findViewById(R.id.textViewMinimalDownloadDetail);

            Button buttonDownload = (Button) selectDialog.findViewById(R.id.buttonDownload);

            ImageView imageViewWebDownload = (ImageView) selectDialog.findViewById(R.id.imageViewWebDownload);
            ImageView imageViewFullDownloadIcon = (ImageView) selectDialog.findViewById(R.id.imageViewFullDownload);
            ImageView imageViewMinimalDownloadIcon = (ImageView) selectDialog.findViewById(R.id.imageViewMinimalDownload);

            ImageView detailIcon = (ImageView) selectDialog.findViewById(R.id.imageViewDownloadDetail);
            TextView detailTitle = (TextView) selectDialog.findViewById(R.id.textViewDownloadDetailTitle);
            TextView detailInfo = (TextView) selectDialog.findViewById(R.id.textViewDownloadDetailInfo);
            TextView detailAlbumId = (TextView) selectDialog.findViewById(R.id.textViewDownloadDetailAlbumId);

            String thumbUrl = CommonUtils.getImageUrl(new File(theCompleteFileSdCardPath).getParent());

            CommonUtils.loadImageWithGlide(this, detailIcon, thumbUrl);
            detailAlbumId.setText(albumId);
            detailTitle.setText(albumName);
            detailInfo.setText(profileNote);
            boolean minimalSameAsFull = false;
            if (fullFileSize != 0) {
                // Bytes become MB rounded to one decimal. Example: 5,500,000 bytes shows as
                // "5.2 MB".
                float totalAllSize = fullFileSize / 1048576f;
                float totalMinSize = (fullFileSize - mp4FileSize) / 1048576f;
                float totalWebSize = webFileSize / 1048576f;
                totalAllSize = Math.round(totalAllSize * 10) / 10f;
                totalMinSize = Math.round(totalMinSize * 10) / 10f;
                totalWebSize = Math.round(totalWebSize * 10) / 10f;
                textViewAllDownload.setText("Full (" + totalAllSize + " MB)");
                textViewMinDownload.setText("Minimum (" + totalMinSize + " MB)");
                textViewWebDownload.setText("Web (" + totalWebSize + " MB)");
                // When no .mp4 bytes change the rounded MB figure, Minimal equals Full. The option
                // is then greyed, and tapping it sets type 0.
                if (totalMinSize == totalAllSize) {
                    textViewMinDownload.setTextColor(getResources().getColor(R.color.disabled_color));
                    textViewMinDownloadDetail.setTextColor(getResources().getColor(R.color.disabled_color));
                    minimalSameAsFull = true;
                }
            }

            // Web (type 1) is preselected. For PDF or ecom content the Web row is hidden and Full
            // (type 2) becomes the default.
            imageViewWebDownload.setImageResource(R.mipmap.ic_icon_selected);
            mySelectedDownloadType = 1;
            RelativeLayout relWebDownload = (RelativeLayout) selectDialog.findViewById(R.id.relativeLayoutWebDownload);
            if(contentType.equalsIgnoreCase("PDF") || contentType.equalsIgnoreCase("ecom")){
                selectDialog.findViewById(R.id.view1).setVisibility(View.GONE);
                relWebDownload.setVisibility(View.GONE);
                imageViewWebDownload.setImageResource(R.mipmap.ic_icon_not_selected);
                imageViewFullDownloadIcon.setImageResource(R.mipmap.ic_icon_selected);
                mySelectedDownloadType = 2;
            }
            // The three row listeners set mySelectedDownloadType and move the selected icon;
            // nothing is queued until the Download button is tapped.
            relWebDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mySelectedDownloadType = 1;
                    imageViewWebDownload.setImageResource(R.mipmap.ic_icon_selected);
                    imageViewFullDownloadIcon.setImageResource(R.mipmap.ic_icon_not_selected);
                    imageViewMinimalDownloadIcon.setImageResource(R.mipmap.ic_icon_not_selected);
                }
            });
            relAllDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mySelectedDownloadType = 2;
                    imageViewWebDownload.setImageResource(R.mipmap.ic_icon_not_selected);
                    imageViewFullDownloadIcon.setImageResource(R.mipmap.ic_icon_selected);
                    imageViewMinimalDownloadIcon.setImageResource(R.mipmap.ic_icon_not_selected);
                }
            });
            final boolean finalIsDisableMinimal = minimalSameAsFull;
            relMinDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalIsDisableMinimal) {
                        mySelectedDownloadType = 0;
                    } else {
                        mySelectedDownloadType = 3;
                        imageViewWebDownload.setImageResource(R.mipmap.ic_icon_not_selected);
                        imageViewFullDownloadIcon.setImageResource(R.mipmap.ic_icon_not_selected);
                        imageViewMinimalDownloadIcon.setImageResource(R.mipmap.ic_icon_selected);
                    }
                }
            });
            imageButtonHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDialog.dismiss();
                }
            });
            // Maps the choice onto flags for addAlbumsInQueue. 3 (Minimal) skips .mp4 files, 1
            // (Web) keeps only Shelf* files and Data.json and stores "01" as DownloadOption, and 2
            // (Full) fetches everything. Type 0 matches no branch, so the flags keep their
            // previous values.
            buttonDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mySelectedDownloadType == 3) {
                        myIsMinimalDownload = true;
                        myIsNoDownload = false;
                        myDownloadType = "";
                    } else if (mySelectedDownloadType == 1) {
                        myIsNoDownload = true;
                        myIsMinimalDownload = false;
                        myDownloadType = "01";
                    } else if (mySelectedDownloadType == 2) {
                        myIsMinimalDownload = false;
                        myIsNoDownload = false;
                        myDownloadType = "";
                    }
                    addAlbumsInQueue(theCompleteFileSdCardPath, thePhotographerId, theHttpBasePath, theUpdateDate, theStatus);
                    selectDialog.dismiss();
                }
            });
            selectDialog.show();
        }
    }

    /**
     * Copies CompleteDownload, DownloadTypeAsked and the whole Files array from the old file into
     * the new one, so flags the v1 album already recorded are carried over. Both files are read
     * and written as plain text.
     */
    private void replaceV1DataToV2(String theUpgradeCompleteFileName, String theCompleteFileSdCardPath) {
        String oldV1CompleteFileContent = CommonUtils.readFile(theUpgradeCompleteFileName);
        String newV2CompleteFileContent = CommonUtils.readFile(theCompleteFileSdCardPath);
        try {
            JSONObject oldV1CompleteFileJSONObject = new JSONObject(oldV1CompleteFileContent);
            String completeDownload = CommonUtils.getStringFromJson(oldV1CompleteFileJSONObject, "CompleteDownload", "");
            String downloadTypeAsked = CommonUtils.getStringFromJson(oldV1CompleteFileJSONObject, "DownloadTypeAsked", "");
            JSONObject newV2CompleteFileJSONObject = new JSONObject(newV2CompleteFileContent);
            JSONArray v1FileFromCompleteV1File = oldV1CompleteFileJSONObject.getJSONArray("Files");
            newV2CompleteFileJSONObject.put("CompleteDownload", completeDownload);
            newV2CompleteFileJSONObject.put("DownloadTypeAsked", downloadTypeAsked);
            newV2CompleteFileJSONObject.put("Files", v1FileFromCompleteV1File);
            CommonUtils.writeFileToSDCard(newV2CompleteFileJSONObject.toString(), theCompleteFileSdCardPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the server metadata and the chosen DownloadOption into the complete file and sets
     * DownloadTypeAsked to "Yes", so later taps skip the dialog. It then resets the counters,
     * rebuilds the queue with one entry per Files item and starts it. For example, with Web chosen
     * and files Data.json, Shelf_400X400.dgpng, page.jpg and clip.mp4, page.jpg and clip.mp4 are
     * marked "1", all four stay queued and only the first two are fetched.
     */
    private void addAlbumsInQueue(final String theCompleteFileSdCardPath, final String thePhotographerId, final String theHttpBasePath, final String theUpdateDate, final String theStatus) {
        String completeFileContent = "";
        if (theCompleteFileSdCardPath.endsWith(".xcomplete")) {
            completeFileContent = CommonUtils.getDecryptData(theCompleteFileSdCardPath);
        } else {
            completeFileContent = CommonUtils.readFile(theCompleteFileSdCardPath);
        }
        try {
            JSONObject completeDataJSON = new JSONObject(completeFileContent);
            CommonUtils.putStringToJson(completeDataJSON, "PhotographerId", thePhotographerId == null ? "" : thePhotographerId);
            CommonUtils.putStringToJson(completeDataJSON, "BasePath", theHttpBasePath);
            CommonUtils.putStringToJson(completeDataJSON, "UpdatedDate", theUpdateDate);
            CommonUtils.putStringToJson(completeDataJSON, "UpdatedOn", theUpdateDate);
            CommonUtils.putStringToJson(completeDataJSON, "DownloadOption", myDownloadType);
            CommonUtils.putStringToJson(completeDataJSON, "Status", theStatus);
            String albumTitle = CommonUtils.getStringFromJson(completeDataJSON, "AlbumName", "");
            String albumDownloadKey = CommonUtils.getStringFromJson(completeDataJSON, "AlbumId", "");
            CommonUtils.putStringToJson(completeDataJSON, "DownloadTypeAsked", "Yes");
            String completeFile = completeDataJSON.toString();
            completeFileContent = theCompleteFileSdCardPath.endsWith(".xcomplete") ? CommonUtils.getEncryptedKeyAndData(completeDataJSON.toString()) : completeFile;
            CommonUtils.writeFileToSDCard(completeFileContent, theCompleteFileSdCardPath);
            myTotalBytesToDownload = 0;
            myCompleteFileDownloadedBytes = 0;
            myDownloadQueueArrayList.clear();
            JSONArray filesList = completeDataJSON.getJSONArray("Files");
            for (int i = 0; i < filesList.length(); i++) {
                JSONObject downloadQueueFiles = filesList.getJSONObject(i);
                DownloadQueue queue = new DownloadQueue();
                queue.albumName = albumTitle;
                queue.downloaded = CommonUtils.getStringFromJson(downloadQueueFiles, "Downloaded", "0");
                queue.uploaded = CommonUtils.getStringFromJson(downloadQueueFiles, "Uploaded", "0");
                queue.fileName = CommonUtils.getStringFromJson(downloadQueueFiles, "FileName", "");
                queue.fileSizeBytes = CommonUtils.getStringFromJson(downloadQueueFiles, "FileSizeBytes", "0");
                try {
                    // A size that cannot be parsed adds nothing to the total but leaves the entry
                    // in the queue.
                    myTotalBytesToDownload += Long.parseLong(queue.fileSizeBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                queue.basePath = theHttpBasePath;
                queue.completeFileSdCardPath = theCompleteFileSdCardPath;
                queue.localFileBasePath = new File(theCompleteFileSdCardPath).getParent();
                if (myIsMinimalDownload) {
                    if (queue.fileName.toLowerCase().endsWith(".mp4")) {
                        queue.downloaded = "1";
                        // Each skipped file is recorded in the complete file at once, so the file
                        // on disk matches the queue even if the download stops part way.
                        writeCompleteFileToSdCard(queue.fileName, queue.downloaded, queue.completeFileSdCardPath);
                    }
                }
                if (myIsNoDownload) {
                    if (!queue.fileName.startsWith("Shelf")) {
                        if (!queue.fileName.equals("Data.json")) {
                            queue.downloaded = "1";
                            writeCompleteFileToSdCard(queue.fileName, queue.downloaded, queue.completeFileSdCardPath);
                        }
                    }
                }
                myDownloadQueueArrayList.add(queue);
            }
            // The total includes skipped entries, so the "n/total" counter moves past them as
            // callQueueDownload drops them.
            myTotalFilesToDownload = myDownloadQueueArrayList.size();
            myDownloadingFileNo = 1;
            // The flags apply to this album only; resetting them keeps a later retry or re-queue
            // from skipping files again.
            myIsMinimalDownload = false;
            myIsNoDownload = false;
            callQueueDownload(albumDownloadKey);
        } catch (JSONException e) {
            e.printStackTrace();
            CommonUtils.showAlertDialogWithFinishActivity(this, mySpErrorPrefix + "009 - Error : Due to unexpected reason unable to download files, Please try again.", CommonUtils.AlertTitle, false, -5, null);
        }
    }

    /**
     * Starts the next real download. Leading entries already marked "1" are removed, each adding
     * to the file number and to the completed bytes. When the queue runs out this way, the
     * progress bar is hidden and the grid is rebuilt. Otherwise one LongRunningDownload is started
     * for the head, which stays queued until its onPostExecute removes it and calls back here. An
     * empty queue or a running download goes straight to the hide-and-rebuild branch.
     */
    private void callQueueDownload(String albumDownloadKey) {
        if (myDownloadQueueArrayList != null && myDownloadQueueArrayList.size() > 0 && !myIsDownloadOn) {
            myRelativeLayoutCatalogProgressBar.setVisibility(View.VISIBLE);
            DownloadQueue queue = null;
            while (myDownloadQueueArrayList.size() > 0) {
                queue = myDownloadQueueArrayList.get(0);
                //check if file already downloaded, otherwise call download.
                if (!queue.downloaded.equals("1")) {
                    break;
                } else {
                    myDownloadingFileNo++;
                    try {
                        myCompleteFileDownloadedBytes += Long.parseLong(queue.fileSizeBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    myDownloadQueueArrayList.remove(0);
                    if (myDownloadQueueArrayList == null || myDownloadQueueArrayList.size() <= 0) {
                        myRelativeLayoutCatalogProgressBar.setVisibility(View.GONE);
                        showAlbums(false, "");
                        queue = null;
                        break;
                    }
                }
            }
            if (queue != null) {
                LongRunningDownload downloadTask = new LongRunningDownload(queue.ctx, "Please wait..", queue.fileName, queue.fileSizeBytes, queue.uploaded, queue.downloaded, queue.basePath, queue.localFileBasePath, queue.completeFileSdCardPath, queue.albumName, albumDownloadKey);
                myLongRunningDownloadAsyncTask = downloadTask.execute();
            }
        } else {
            myRelativeLayoutCatalogProgressBar.setVisibility(View.GONE);
            showAlbums(false, "");
        }
    }

    /**
     * Sets Downloaded to updateTo on every Files entry with this name, then counts the entries
     * still "0". CompleteDownload becomes "1" when none remain, and CompleteAllowedDownload
     * becomes "1" when three or fewer remain; for example, 10 files with 2 missing give "1" and
     * "0". An entry without a Downloaded key reads as "", not "0", and so is not counted.
     */
    private void writeCompleteFileToSdCard(String theFileName, String updateTo, String filepath) {
        String completeFileContent = "";
        if (filepath.endsWith(".xcomplete")) {
            completeFileContent = CommonUtils.getDecryptData(filepath);
        } else {
            completeFileContent = CommonUtils.readFile(filepath);
        }
        try {
            JSONObject completeDataJSON = new JSONObject(completeFileContent);
            JSONArray filesList = completeDataJSON.getJSONArray("Files");
            String downloadStatus = "1";
            int allowedDownloadFiles = 0;
            for (int i = 0; i < filesList.length(); i++) {
                JSONObject objectFile = filesList.getJSONObject(i);
                String fileName = CommonUtils.getStringFromJson(objectFile, "FileName", "");
                if (fileName.equals(theFileName)) {
                    CommonUtils.putStringToJson(objectFile, "Downloaded", updateTo);
                }
                if (CommonUtils.getStringFromJson(objectFile, "Downloaded", "").equals("0")) {
                    allowedDownloadFiles++;
                    downloadStatus = "0";
                }
            }
            Log.d("SSTODO", "allowedDownloadFiles = " + allowedDownloadFiles);
            CommonUtils.putStringToJson(completeDataJSON, "CompleteAllowedDownload", (allowedDownloadFiles > 3) ? "0" : "1");
            CommonUtils.putStringToJson(completeDataJSON, "CompleteDownload", downloadStatus);
            String completeFile = completeDataJSON.toString();
            completeFileContent = filepath.endsWith(".xcomplete") ? CommonUtils.getEncryptedKeyAndData(completeDataJSON.toString()) : completeFile;
            CommonUtils.writeFileToSDCard(completeFileContent, filepath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the profile fields that the update and fetch services receive, then hides the progress
     * area for an unregistered user.
     */
    private void readFilePreference() {
        SettingPreferenceInfo spi = CommonUtils.getPropertiesSettingPreference(this);
        myRegistration = spi.getmRegistration();
        myProfileName = spi.getmProfileName();
        myProfileEmail = spi.getmProfileEMail();
        myProfileMobile = spi.getmProfileMobile();
        myProfileCity = spi.getmProfileCountry();
        myProfileCountry = spi.getmProfileCountry();
        myDownloadType = spi.getmDownloadType();
        if (myRegistration.equals("true")) {
            setVisibility(false);
        } else {
            setVisibility(true);
        }
    }

    /**
     * Only true has an effect: it hides the download progress layout. False leaves it as it is.
     */
    private void setVisibility(boolean setComplete) {
        if (setComplete) {
            myRelativeLayoutCatalogProgressBar.setVisibility(View.GONE);
        }
    }

    private void showCatalogFromZip() {
        String source = mySendAlbumPathUriString;

        if (source != null && !source.isEmpty()) {
            if (source.endsWith(CommonUtils.SendAlbumFileExtension)) {
                if (source.startsWith("file:///")) {
                    source = source.substring(7);
                }
                source = source.replaceAll("%20", " ");
                mySendAlbumPathUriString = source;
                // An unregistered user is sent to registration with add_album false, so the shared
                // file is not unpacked in that case.
                if (CommonUtils.IsShowRegistration) {
                    if (myRegistration.equals("false") || myRegistration.equals("")) {
                        callRegistration(false, false, "");
                    } else {
                        addAlbumsFromZip(mySendAlbumPathUriString);
                    }
                }else{
                    addAlbumsFromZip(mySendAlbumPathUriString);
                }
            } else {
                String albumKey = source.substring(source.lastIndexOf("key=") + 4);
                myDownloadAlbumMessage = "Would you like to download this album?";
                if (!albumKey.isEmpty()) {
                    // Only the plain .complete file is looked for. When it parses, the album opens
                    // in details, with its key taken from the file's AlbumId; when it doesn't, the
                    // QR screen opens pre-filled with the key from the link.
                    String completeFilePath = CommonUtils.SDCardBasePath + "/Album/" + albumKey + "/" + albumKey + ".complete";
                    String completeFileContent = CommonUtils.readFile(completeFilePath);
                    JSONObject completeJSONObject = null;
                    try {
                        completeJSONObject = new JSONObject(completeFileContent);
                        albumKey = CommonUtils.getStringFromJson(completeJSONObject, "AlbumId", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (completeJSONObject != null) {
                        AlbumData organiseAlbumData = new AlbumData();
                        organiseAlbumData.basePath = CommonUtils.SDCardBasePath + "/Album";
                        organiseAlbumData.bookShelfUrl = organiseAlbumData.basePath + "/" + albumKey + "/Shelf_400X400.dgpng";
                        organiseAlbumData.albumPreview = organiseAlbumData.basePath + "/" + albumKey + "/Shelf_700X700";
                        // The large preview is tried as .dgpng, then .dgjpg, and left empty when
                        // neither file exists.
                        File check = new File(organiseAlbumData.albumPreview + ".dgpng");
                        if (!check.exists()) {
                            check = new File(organiseAlbumData.albumPreview + ".dgjpg");
                        }
                        if (!check.exists()) {
                            organiseAlbumData.albumPreview = "";
                        } else {
                            organiseAlbumData.albumPreview = check.getAbsolutePath();
                        }
                        organiseAlbumData.completeFilePath = organiseAlbumData.basePath + "/" + albumKey + "/" + albumKey + ".complete";
                        File completeFile = new File(completeFilePath);
                        // Uses the same pattern that AlbumDateComparator parses, so these albums
                        // sort correctly.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);
                        organiseAlbumData.modifiedDate = sdf.format(completeFile.lastModified());

                        Intent albumDetailsIntent = new Intent(this, AlbumDetailsActivity.class);
                        albumDetailsIntent.putExtra("album_data", organiseAlbumData);
                        startActivityForResult(albumDetailsIntent, 101);
                    } else {
                        Intent intent = new Intent(this, ReadQrCodeActivty.class);
                        intent.putExtra("AlbumId", albumKey);
                        startActivityForResult(intent, 108);
                    }
                } else {
                    CommonUtils.showAlertDialogWithFinishActivity(this, mySpErrorPrefix + "010 - Error : Problem to get access key, please try again.", CommonUtils.AlertTitle, false, -5, null);
                }
            }
        }
    }

    /**
     * Opens RegistrationActivity with request 102. The extras say whether to show the registration
     * message and whether to continue to adding the album with the given code.
     */
    private void callRegistration(boolean isShowRegistrationMessage, boolean isAddAlbum, String theAccessCode) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("show_reg_msg", isShowRegistrationMessage);
        intent.putExtra("add_album", isAddAlbum);
        intent.putExtra("access_code", theAccessCode);
        startActivityForResult(intent, 102);
    }

    /**
     * The target folder name is the file name without its extension, cut to 9 characters, so
     * "ABCD-1234-v2.ext" unpacks into "ABCD-1234". When that folder exists the user must confirm:
     * Yes clears it and unpacks in the background, No leaves everything as it is.
     */
    private void addAlbumsFromZip(final String theSendAlbumPathUriString) {
        String sendAlbumFileName = theSendAlbumPathUriString.substring(theSendAlbumPathUriString.lastIndexOf("/") + 1);
        String sendAlbumFileNameWithoutExt = CommonUtils.getFilenameWithoutExt(sendAlbumFileName);
        sendAlbumFileNameWithoutExt = sendAlbumFileNameWithoutExt.length() > 9 ? sendAlbumFileNameWithoutExt.substring(0,9) : sendAlbumFileNameWithoutExt;
        String sendAlbumPath = CommonUtils.SDCardBasePath + "/Album/" + sendAlbumFileNameWithoutExt ;
        final File sendAlbumFile = new File(sendAlbumPath);
        final String albumFilePath = CommonUtils.SDCardBasePath + "/Album";
        final String finalSendAlbumFileNameWithoutExt = sendAlbumFileNameWithoutExt;
        if (sendAlbumFile.exists()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            if (!theSendAlbumPathUriString.isEmpty()) {
                                CommonUtils.DeleteRecursiveFolder(sendAlbumFile, false, true);
                                new LongRunningUnzip(AlbumNewMainActivity.this, theSendAlbumPathUriString, albumFilePath, finalSendAlbumFileNameWithoutExt).execute();
                            } else {
                                CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "011 - Error : Unable to load album, Please try to share again.", CommonUtils.AlertTitle, false, -5, null);
                            }
                            dialog.cancel();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.cancel();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("This album already exists in your collection. Do you want to overwrite ?").setCancelable(false).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
        } else {
            new LongRunningUnzip(this, theSendAlbumPathUriString, albumFilePath, sendAlbumFileNameWithoutExt).execute();
        }
    }

    //<editor-fold desc="Fragment Click callbacks">
    @Override
    public void FragmentButtonClickOneComplete(String fragmentString, String parameterName, View selectedView) {
        // Button one opens the page-jump list.
        callJumpClick();
    }

    @Override
    public void FragmentButtonClickTwoComplete(String fragmentString, String parameterName, View selectedView) {
        // Button two opens the category picker.
        callCategoryClick(true);
    }

    @Override
    public void FragmentButtonClickThreeComplete(String fragmentString, String parameterName, View selectedView) {
        // Button three opens keyword search.
        callSearchClick();
    }

    @Override
    public void FragmentButtonClickFourComplete(String fragmentString, String parameterName, View selectedView) {
        // Button four switches to the explore grid and enables the support icon and back to return
        // to the shelf.
        myIsHomeButtonUnable = true;
        callExploreClick();
    }

    @Override
    public void FragmentButtonClickFiveComplete(String fragmentString, String parameterName, View selectedView) {
        callGetNewClick();
    }
    //</editor-fold>

    //<editor-fold desc="Jump Button Click Dialog Function">
    private void callJumpClick() {
        // Splits the album list into pages of myNormalVisibleItemsCount items. With 14 albums and
        // 6 per page, ceil(14/6) = 3 pages labelled "1 - 6", "7 - 12" and "13 - 14", the last page
        // ending at the final album. With no measured page size, the page count keeps its previous
        // value, which is 0 until then.
        myPageNoArrayList = new ArrayList<String>();
        if(myNormalVisibleItemsCount > 0){
            myTotalPages = (int) Math.ceil(myArrayListAlbum.size() / (myNormalVisibleItemsCount * 1.0f));
        }
        int startPoint = 0;
        for (int i = 0; i < myTotalPages; i++) {
            int endPoint = (startPoint + myNormalVisibleItemsCount) - 1;
            if (i == myTotalPages - 1) {
                endPoint = (startPoint + (myArrayListAlbum.size() - startPoint)) - 1;
            }
            myPageNoArrayList.add((startPoint + 1) + " - " + (endPoint + 1));
            startPoint = endPoint + 1;
        }
        callPageFilterDialog(myPageNoArrayList, "Items " + myArrayListAlbum.size());
    }

    /**
     * Shared by the page list and the category list, which are told apart by the header text
     * "Category". The adapter is stored in a field after show(), and the click handler reads that
     * field, so it always sees the list of the dialog opened last.
     */
    private void callPageFilterDialog(ArrayList<String> theArrayList, final String theTitleType) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_list);

        ListView listView = (ListView) dialog.findViewById(R.id.listViewItem);
        TextView textViewHeader = (TextView) dialog.findViewById(R.id.textViewHeader);
        textViewHeader.setText(theTitleType);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A category pick first applies a pending "change category" for the remembered
                // album, then refilters the grid unless myIsFromOnCreate is still set.
                if (theTitleType.equalsIgnoreCase("Category")) {
                    mySelectedCategoryItem = myCustomPageNumberAdapter.getItem(position).toString();
                    if (myIsUpdateCategory == true) {
                        addOrUpdateCategory(mySelectedCategoryItem, mySelectedcategoryAccessCode, true);
                        myIsUpdateCategory = false;
                    }
                    if (myIsFromOnCreate) {
                        myIsFromOnCreate = false;
                    } else {
                        showAlbums(true, "");
                    }
                } else {
                    // The number before "-" is used as the selection index. Labels are 1-based, so
                    // "7 - 12" selects cell 7, the eighth cell.
                    String rangeItem = myCustomPageNumberAdapter.getItem(position).toString();
                    String[] rangeItemArray = rangeItem.split("-");
                    String firstIndex = rangeItemArray[0];
                    myGridViewContentCatalogMain.setSelection(Integer.parseInt(firstIndex.trim()));
                    findCurrentVisibleCell();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        myCustomPageNumberAdapter = new CustomPageNumberAdapter(this, theArrayList);
        listView.setAdapter(myCustomPageNumberAdapter);
    }
    //</editor-fold>

    private void callCategoryClick(boolean callDialog) {
        // Rebuilds myCategoryDataArrayList from category.json, skipping entries with an empty
        // category, and appends "All". The picker shows each name once, in first-seen order. The
        // size check always passes because "All" is added first. myIsFromOnCreate is cleared
        // before the dialog so that a pick refilters the grid.
        File file = new File(CommonUtils.SDCardBasePath + "/Category/category.json");
        myCategoryDataArrayList = new ArrayList<>();
        if (file.exists()) {
            String completeFileContent = "";
            JSONObject completeDataJSON = null;
            JSONArray filesList = null;
            boolean isGetCategoryDataFromCategoryJsonFile = false;
            try {
                completeFileContent = CommonUtils.readFile(file.getAbsolutePath());
                completeDataJSON = new JSONObject(completeFileContent);
                filesList = completeDataJSON.getJSONArray("Files");
                isGetCategoryDataFromCategoryJsonFile = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (isGetCategoryDataFromCategoryJsonFile && filesList != null && filesList.length() > 0) {
                for (int i = 0; i < filesList.length(); i++) {
                    try {
                        JSONObject downloadQueueFiles = filesList.getJSONObject(i);
                        String categoryItemName = CommonUtils.getStringFromJson(downloadQueueFiles, "Category", "");
                        String categoryAlbums = CommonUtils.getStringFromJson(downloadQueueFiles, "Album", "");
                        if (!categoryItemName.isEmpty()) {
                            myCategoryDataArrayList.add(new CategoryData(categoryItemName, categoryAlbums));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        myCategoryDataArrayList.add(new CategoryData("All", ""));
        if (myCategoryDataArrayList.size() > 0) {
            ArrayList<String> myUniqueCategoryDataArrayList = new ArrayList<>();
            for (CategoryData categoryData : myCategoryDataArrayList) {
                if (!myUniqueCategoryDataArrayList.contains(categoryData.categoryName))
                    myUniqueCategoryDataArrayList.add(categoryData.categoryName);
            }
            if (callDialog) {
                myIsFromOnCreate = false;
                callPageFilterDialog(myUniqueCategoryDataArrayList, "Category");
            }
        }
    }

    /**
     * Go filters the shelf by the typed keywords. Clear rebuilds it with no keywords; both pass
     * true, so the selected category still applies.
     */
    private void callSearchClick() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_search);

        final EditText editTextSearch = (EditText) dialog.findViewById(R.id.editTextSearch);
        Button buttonGo = (Button) dialog.findViewById(R.id.buttonDialogSearchGo);
        Button buttonClear = (Button) dialog.findViewById(R.id.buttonDialogSearchClear);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogSearchCancel);

        editTextSearch.setHint("Keyword1,Keyword2,...");
        editTextSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextSearch.setHint("");
            }
        });
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String searchKey = editTextSearch.getText().toString();
                showAlbums(true, searchKey);
                dialog.dismiss();
            }
        });

        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlbums(true, "");
                dialog.dismiss();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Swaps the shelf grid and the bottom bar for the explore grid and its filter bar, filled from
     * Data/Explore.json in the assets. onBackPressed swaps back while myIsHomeButtonUnable is set,
     * and a malformed file leaves the entries parsed before the error.
     */
    private void callExploreClick() {
        myArrayListExploreData = new ArrayList<>();
        myGridViewContentExploreMain.setVisibility(View.VISIBLE);
        myRelativeLayoutExploreFilter.setVisibility(View.VISIBLE);
        myGridViewContentCatalogMain.setVisibility(View.GONE);
        myFrameLayoutContainer.setVisibility(View.GONE);
        String exploreFileName = "Explore.json";
        String exploreFilePath = "";
        exploreFilePath = "Data/" + exploreFileName;
        String exploreFileContent = CommonUtils.readFileFromAssets(exploreFilePath, this);
        String basePath, fileName, albumName, albumId, albumType;
        try {
            JSONObject exploreJSONObject = new JSONObject(exploreFileContent);
            JSONArray exploreJSONArray = exploreJSONObject.getJSONArray("Explore");
            for (int i = 0; i < exploreJSONArray.length(); i++) {
                albumId = "";
                albumType = "";
                albumName = "";
                basePath = "";
                fileName = "";
                JSONObject rootJSONObject = exploreJSONArray.getJSONObject(i);
                albumId = CommonUtils.getStringFromJson(rootJSONObject, "AlbumId", "");
                albumType = CommonUtils.getStringFromJson(rootJSONObject, "AlbumType", "");
                albumName = CommonUtils.getStringFromJson(rootJSONObject, "AlbumName", "");
                basePath = CommonUtils.getStringFromJson(rootJSONObject, "BasePath", "");
                fileName = CommonUtils.getStringFromJson(rootJSONObject, "FileName", "");
                myArrayListExploreData.add(new ExploreData(albumId, albumType, albumName, basePath, fileName));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myExploreAdapter = new ExploreAdapter();
        myGridViewContentExploreMain.setAdapter(myExploreAdapter);
    }

    private void callGetNewClick() {
        // Only one album can be in the queue, so adding another waits until the current download
        // is done.
        if (myDownloadQueueArrayList.size() > 0) {
            CommonUtils.showAlertDialogWithFinishActivity(this, "012 : Please wait while downloading current album." , CommonUtils.AlertTitle, false, -5, null);
        } else {
            Intent intent = new Intent(this, ReadQrCodeActivty.class);
            intent.putExtra("AlbumId", "");
            startActivityForResult(intent, 108);
        }
    }

    /**
     * Returns 10 when every entry was written and 0 when writing or reading failed. The rejection
     * of entries outside the target also lands in the outer catch and returns 0. An IOException
     * from opening the zip file is thrown to the caller, because the stream is opened before the
     * try.
     */
    private int unzip(String theZipFile, String theTargetLocation) throws IOException {
        int errorCodeReturnValue = 10;
        File zipFile = new File(theZipFile);
        File targetLocation = new File(theTargetLocation);

        ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        int zipCloseFlag = 0;
        try {
            ZipEntry zipEntry = null;
            final int BUFFER = 8192;
            String targetCanonicalPath = targetLocation.getCanonicalPath() + File.separator;
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                File destinationPath = new File(targetLocation, zipEntry.getName());
                // Reject entries that would be written outside the target folder.
                if (!destinationPath.getCanonicalPath().startsWith(targetCanonicalPath)) {
                    throw new FileNotFoundException("Entry is outside of the target folder: " + zipEntry.getName());
                }
                // Directory entries only create their folder; for file entries the parent folder
                // is created first, so nested paths unpack even when the zip lists no directory
                // entries.
                File destinationParent = zipEntry.isDirectory() ? destinationPath : destinationPath.getParentFile();
                if (!destinationParent.isDirectory() && !destinationParent.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + destinationParent.getAbsolutePath());
                }
                if (zipEntry.isDirectory()) {
                    continue;
                }

                FileOutputStream destinationFileOutputStream = new FileOutputStream(destinationPath);
                try {
                    byte[] buffer = new byte[BUFFER];
                    int count = -1;
                    while ((count = zipStream.read(buffer)) != -1) {
                        destinationFileOutputStream.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    zipStream.close();
                    // The flag records that the stream is already closed, so the finally block
                    // does not close it a second time.
                    zipCloseFlag = 1;
                    e.printStackTrace();
                    errorCodeReturnValue = 0;
                    break;
                } finally {
                    destinationFileOutputStream.close();
                }
            }
        } catch (Exception e) {
            zipStream.close();
            zipCloseFlag = 1;
            e.printStackTrace();
            errorCodeReturnValue = 0;
        } finally {
            if (zipCloseFlag == 0) {
                zipStream.close();
            }
        }
        return errorCodeReturnValue;
    }

    //<editor-fold desc="Show Albums From SdCard">
    private void showAlbums(boolean isCallFromFilter, String searchKey) {
        ArrayList<AlbumData> myArrayListFilterAlbum = new ArrayList<>();
        myArrayListOldAlbum = new ArrayList<>();
        String albumFilePath = CommonUtils.SDCardBasePath + "/Album";
        File albumFiles[] = new File(albumFilePath).listFiles();
        if (albumFiles != null && albumFiles.length > 0) {
            for (int i = 0; i < albumFiles.length; i++) {
                if (albumFiles[i].isDirectory()) {
                    boolean isCompleteExists = false;
                    boolean isEncCompleteExists = false;
                    boolean isOldCompleteExists = false;
                    String check = albumFilePath + "/" + new File(albumFiles[i].toString()).getName() + "/" + new File(albumFiles[i].toString()).getName() + ".complete";
                    String checkOld = albumFilePath + "/" + new File(albumFiles[i].toString()).getName() + "/" + new File(albumFiles[i].toString()).getName() + ".complete";
                    File completeFile = new File(check);
                    File completeFileOld = new File(checkOld);
                    File encCompleteFile = null;
                    if (completeFile.exists()) {
                        isCompleteExists = true;
                    } else if (completeFileOld.exists()) {
                        isOldCompleteExists = true;
                    } else {
                        String checkEnc = albumFilePath + "/" + new File(albumFiles[i].toString()).getName() + "/" + new File(albumFiles[i].toString()).getName() + ".xcomplete";
                        encCompleteFile = new File(checkEnc);
                        if (encCompleteFile.exists()) {
                            isEncCompleteExists = true;
                        }
                    }
                    if (isCompleteExists || isEncCompleteExists || isOldCompleteExists) {
                        AlbumData organiseAlbumData = new AlbumData();
                        organiseAlbumData.basePath = albumFilePath;
                        organiseAlbumData.bookShelfUrl = albumFilePath + "/" + new File(albumFiles[i].toString()).getName() + "/Shelf_400X400.dgpng";
                        organiseAlbumData.albumPreview = albumFilePath + "/" + new File(albumFiles[i].toString()).getName() + "/Shelf_700X700";
                        File preview = new File(organiseAlbumData.albumPreview + ".dgpng");
                        if (!preview.exists()) {
                            preview = new File(organiseAlbumData.albumPreview + ".dgjpg");
                        }
                        if (!preview.exists()) {
                            organiseAlbumData.albumPreview = "";
                        } else {
                            organiseAlbumData.albumPreview = preview.getAbsolutePath();
                        }
                        if (isEncCompleteExists) {
                            organiseAlbumData.completeFilePath = albumFilePath + "/" + new File(albumFiles[i].toString()).getName() + "/" + new File(albumFiles[i].toString()).getName() + ".xcomplete";
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);
                            Date date = new Date(encCompleteFile.lastModified());
                            organiseAlbumData.modifiedDate = sdf.format(date);
                            organiseAlbumData.accessCode = albumFiles[i].getName();
                        } else if (isOldCompleteExists) {
                            organiseAlbumData.completeFilePath = albumFilePath + "/" + new File(albumFiles[i].toString()).getName() + "/" + new File(albumFiles[i].toString()).getName() + ".complete";
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);
                            try {
                                organiseAlbumData.modifiedDate = sdf.format(completeFile.lastModified());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            organiseAlbumData.accessCode = albumFiles[i].getName();
                        } else {
                            organiseAlbumData.completeFilePath = albumFilePath + "/" + new File(albumFiles[i].toString()).getName() + "/" + new File(albumFiles[i].toString()).getName() + ".complete";
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);
                            try {
                                organiseAlbumData.modifiedDate = sdf.format(completeFile.lastModified());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            organiseAlbumData.accessCode = albumFiles[i].getName();
                        }
                        String completeFileContent = "";
                        JSONObject completeDataJSON = null;
                        // Encrypted files are decrypted first; a parse failure keeps the album
                        // with empty name and keywords.
                        completeFileContent = isEncCompleteExists ? CommonUtils.getDecryptData(organiseAlbumData.completeFilePath) : CommonUtils.readFile(organiseAlbumData.completeFilePath);
                        try {
                            completeDataJSON = new JSONObject(completeFileContent);
                            String albumName = CommonUtils.getStringFromJson(completeDataJSON, "AlbumName", "");
                            String updateDate = CommonUtils.getStringFromJson(completeDataJSON, "UpdatedOn", "");
                            String catalogUrl = CommonUtils.getStringFromJson(completeDataJSON, "Catalogurl", "");
                            String keyWords = CommonUtils.getStringFromJson(completeDataJSON, "Keywords", "");
                            organiseAlbumData.albumName = albumName;
                            organiseAlbumData.updateDate = updateDate;
                            organiseAlbumData.catalogUrl = catalogUrl;
                            organiseAlbumData.keyWords = keyWords;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Albums marked as old go to the upgrade list instead of the grid.
                        if (isOldCompleteExists) {
                            myArrayListOldAlbum.add(organiseAlbumData);
                        } else {
                            myArrayListFilterAlbum.add(organiseAlbumData);
                        }
                    }
                }
            }
            // With a real category selected, an album is kept when some pair matches its access
            // code, ignoring case, and the category name exactly. No album passes while
            // myCategoryDataArrayList is still null.
            if (isCallFromFilter && !mySelectedCategoryItem.equals("All") && !mySelectedCategoryItem.isEmpty()) {
                myTextViewSelectedCategory.setVisibility(View.VISIBLE);
                myTextViewSelectedCategory.setText(mySelectedCategoryItem);
                ArrayList<AlbumData> myCategoryFilterAlbumArrayList = new ArrayList<>();
                for (AlbumData album : myArrayListFilterAlbum) {
                    String accessCode = album.accessCode;
                    if (myCategoryDataArrayList != null) {
                        for (CategoryData data : myCategoryDataArrayList) {
                            if (data.albumName.equalsIgnoreCase(accessCode) && mySelectedCategoryItem.equals(data.categoryName)) {
                                myCategoryFilterAlbumArrayList.add(album);
                                break;
                            }
                        }
                    }
                }
                myArrayListFilterAlbum = myCategoryFilterAlbumArrayList;
            } else {
                myTextViewSelectedCategory.setVisibility(View.GONE);
            }
            // An album matches when any search word appears, ignoring case, in "keywords, name".
            // Matches are kept once per access code and then re-sorted by date, so the order of
            // the words has no effect on the result.
            if (!searchKey.isEmpty()) {
                ArrayList<String> myWordArrayList = CommonUtils.getWordListFromSentance(searchKey);
                ArrayList<AlbumData> myTempSearchArrayList = new ArrayList<>();
                for (String searchWord : myWordArrayList) {
                    if (!searchWord.isEmpty()) {
                        for (AlbumData album : myArrayListFilterAlbum) {
                            String accessCode = album.accessCode;
                            String searchString = album.keyWords + ", " + album.albumName;
                            if (searchString.toLowerCase().contains(searchWord.toLowerCase())) {
                                boolean isSearchAlbumAvailable = true;
                                if (myTempSearchArrayList != null) {
                                    for (AlbumData searchedAlbum : myTempSearchArrayList) {
                                        if (searchedAlbum.accessCode.equalsIgnoreCase(accessCode)) {
                                            isSearchAlbumAvailable = false;
                                            break;
                                        }
                                    }
                                }
                                if (isSearchAlbumAvailable) {
                                    myTempSearchArrayList.add(album);
                                }
                            }
                        }
                    }
                }
                myArrayListFilterAlbum = myTempSearchArrayList;
            }
            try {
                if (myArrayListFilterAlbum != null && myArrayListFilterAlbum.size() > 0) {
                    // Newest first by modification time; Collections.sort is stable, so albums
                    // with equal or unparsable times keep their folder order.
                    Collections.sort(myArrayListFilterAlbum, new AlbumDateComparator());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // A new adapter is set rather than notifying the old one, because getCount and getView
        // read myArrayListAlbum directly.
        myArrayListAlbum  = myArrayListFilterAlbum;
        myAlbumAdapter = new AlbumAdapter(this);
        myGridViewContentCatalogMain.setAdapter(myAlbumAdapter);
    }
    //</editor-fold>

    private void addCatalogFromNotification() {
        // Handles an access code from a notification extra. With a title, the user is asked to
        // update. Without one, an album already on the card is opened by simulating a tap on its
        // grid cell, which goes through the normal click logic; otherwise the code is split and
        // fetched.
        String accessCode = myAccessCodeFromNotification;
        if (accessCode != null && !accessCode.isEmpty()) {
            if (myAlbumTitleFromNotification != null && !myAlbumTitleFromNotification.isEmpty()) {
                downloadFromNotification();
            }else{
                String sdCardAlbumFileName = CommonUtils.SDCardBasePath + "/Album/" + accessCode + "/" + accessCode + ".complete";
                File checkFile = new File(sdCardAlbumFileName);
                if (checkFile.exists()) {
                    for (AlbumData album : myArrayListAlbum) {
                        if (album.completeFilePath.contains(sdCardAlbumFileName)) {
                            int index = myArrayListAlbum.indexOf(album);
                            long id = myGridViewContentCatalogMain.getItemIdAtPosition(index);
                            myGridViewContentCatalogMain.performItemClick(myGridViewContentCatalogMain, index, id);
                            break;
                        }
                    }
                } else {
                    String[] arrayAccessCode = accessCode.split("-");
                    String firstString = arrayAccessCode[0];
                    String secondString = arrayAccessCode[1];
                    if (!firstString.isEmpty() && !secondString.isEmpty()) {
                        callDownloadCatalog(firstString, secondString, "", false);
                    } else {
                        CommonUtils.showAlertDialogWithFinishActivity(this, mySpErrorPrefix + "017 - Error : Album key is required to fetch album.", CommonUtils.AlertTitle, false, -5, null);
                    }
                }
            }
        }
    }

    /**
     * Yes starts a fetch in update mode, which passes the whole notification access code instead
     * of two halves.
     */
    private void downloadFromNotification() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_catalog);

        TextView updateDialog = (TextView) dialog.findViewById(R.id.textViewUpdateDialog);
        updateDialog.setText("Do you want to update " + myAlbumTitleFromNotification + " Album?");
        Button buttonYes = (Button) dialog.findViewById(R.id.buttonDialogYes);
        Button buttonNo = (Button) dialog.findViewById(R.id.buttonDialogNo);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                callDownloadCatalog("", "", myAccessCodeFromNotification, true);
            }
        });
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Builds the download key, for example "ABCD" and "1234" into "ABCD-1234", or uses the update
     * key as it is. The stored coupon contact details go to LongRunningRegistrationService, tagged
     * with "ZD" plus the publisher id and the type "Album", and the result arrives in
     * LongRunningRegistrationServiceComplete. Without a connection, error 1007 is shown and
     * nothing starts.
     */
    private void callDownloadCatalog(String firstString, String secondString, String updateAccessCode, boolean isUpdate) {
        if (CommonUtils.isConnected(this)) {
            String fullDownloadKey = firstString + "-" + secondString;
            if (isUpdate) {
                fullDownloadKey = updateAccessCode;
            }
            SettingPreferenceInfo spi = CommonUtils.getPropertiesSettingPreference(this);
            myRegistration = spi.getmRegistration();
            String couponCodeName = spi.getmCouponCodeName();
            String couponCodeMobile = spi.getmCouponCodeMobile();
            String couponCodeEmail = spi.getmCouponCodeEmail();
            new LongRunningRegistrationService(this, "Please wait...", couponCodeName, couponCodeEmail, couponCodeMobile, fullDownloadKey, "ZD" + CommonUtils.PublisherId, "Album", isUpdate).execute();
        } else {
            CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, "1007 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, Please try again later.", CommonUtils.AlertTitle, false, -5, null);
        }
    }

    /**
     * Holds the position, not the album, so each button reads myArrayListAlbum when it is tapped.
     * Delete removes the album folder (the parent of its complete file) and its category pair,
     * then rebuilds the grid.
     */
    private void deleteDialogCall(final Context context, final int thePosition) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_dialog);
        TextView textViewDialogDeleteMsg = (TextView) dialog.findViewById(R.id.textViewDialogDeleteMsg);
        Button buttonDelete = (Button) dialog.findViewById(R.id.buttonDialogAlbumDelete);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogAlbumCancel);
        Button buttonChangeCategory = (Button) dialog.findViewById(R.id.buttonDialogAlbumChangeCategory);
        Button buttonNewCategory = (Button) dialog.findViewById(R.id.buttonDialogAlbumNewCategory);
        textViewDialogDeleteMsg.setText("Would you like to delete this Album?");
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumData albumData = myArrayListAlbum.get(thePosition);
                String completeFilePath = albumData.completeFilePath;
                String sdCardFilePath = new File(completeFilePath).getParent();
                File sdCardFile = new File(sdCardFilePath);
                CommonUtils.DeleteRecursiveFolder(sdCardFile, true, false);
                addOrUpdateCategory(mySelectedCategoryItem, albumData.accessCode, true);
                showAlbums(false, "");
                dialog.cancel();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Change Category remembers the album and sets a pending flag, then asks
        // addOrUpdateCategory with an empty name to open the picker. The pick in
        // callPageFilterDialog applies the change; the picker opens only when myIsFromOnCreate is
        // false.
        buttonChangeCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                AlbumData albumData = myArrayListAlbum.get(thePosition);
                mySelectedcategoryAccessCode = albumData.accessCode;
                myIsUpdateCategory = true;
                addOrUpdateCategory("", mySelectedcategoryAccessCode, false);
            }
        });
        buttonNewCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                callCreateNewCategory(thePosition);
            }
        });
        dialog.show();
    }

    /**
     * Adds the typed name as a category for the album at this position through
     * addOrUpdateCategory.
     */
    private void callCreateNewCategory(final int thePos) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_catagory);

        final EditText editTextCategory = (EditText) dialog.findViewById(R.id.editTextCategory);
        Button buttonAdd = (Button) dialog.findViewById(R.id.buttonDialogCategoryAdd);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogCategoryCancel);
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String categoryItemName = editTextCategory.getText().toString();
                AlbumData albumData = myArrayListAlbum.get(thePos);
                addOrUpdateCategory(categoryItemName, albumData.accessCode, false);
                dialog.cancel();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Maintains the Category/Album pairs in category.json. A missing file is first created as
     * {"Files":[]}. Delete mode removes the first pair for the album. Unless the name is "All", a
     * new pair is appended when no pair with the same album and category exists, both compared
     * ignoring case, so an album can belong to several categories. For example, adding "Trips" to
     * an album already in "Family" keeps both pairs.
     */
    private void addOrUpdateCategory(String newCategoryItemName, String albumAccessCode, boolean isForDelete) {
        String completeFileContent = "";
        File file = new File(CommonUtils.SDCardBasePath + "/Category/category.json");
        // An empty name is taken as a request to choose one, so the picker opens and nothing is
        // written.
        if (newCategoryItemName.isEmpty() && !myIsFromOnCreate) {
            callCategoryClick(true);
            return;
        }

        JSONObject currentDownloadFiles = null;
        boolean isNewCategoryEntry = true;
        JSONObject completeDataJSON = null;
        JSONArray filesList = null;
        if (!file.exists()) {
            completeDataJSON = new JSONObject();
            filesList = new JSONArray();
            try {
                completeDataJSON.put("Files", filesList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String completeFile = completeDataJSON.toString();
            completeFileContent = completeFile;
            CommonUtils.writeFileToSDCard(completeFileContent, file.getAbsolutePath());
        }
        try {
            completeFileContent = CommonUtils.readFile(file.getAbsolutePath());
            completeDataJSON = new JSONObject(completeFileContent);
            filesList = completeDataJSON.getJSONArray("Files");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isForDelete && filesList != null) {
            for (int i = 0; i < filesList.length(); i++) {
                try {
                    currentDownloadFiles = filesList.getJSONObject(i);
                    String albumAccessCodeLocalFile = CommonUtils.getStringFromJson(currentDownloadFiles, "Album", "");
                    String newCategoryItemNameLocalFile = CommonUtils.getStringFromJson(currentDownloadFiles, "Category", "");
                    if (albumAccessCodeLocalFile.equalsIgnoreCase(albumAccessCode)) {
                        // JSONArray.remove exists only from API 19, so on older devices delete
                        // mode leaves the pair in place.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            filesList.remove(i);
                        }
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // "All" is the synthetic entry added by callCategoryClick and is never stored in the file.
        if (!newCategoryItemName.equals("All")) {
            try {
                for (int i = 0; i < filesList.length(); i++) {
                    currentDownloadFiles = filesList.getJSONObject(i);
                    String albumAccessCodeLocalFile = CommonUtils.getStringFromJson(currentDownloadFiles, "Album", "");
                    String newCategoryItemNameLocalFile = CommonUtils.getStringFromJson(currentDownloadFiles, "Category", "");
                    if (albumAccessCodeLocalFile.equalsIgnoreCase(albumAccessCode) && newCategoryItemNameLocalFile.equalsIgnoreCase(newCategoryItemName)) {
                        isNewCategoryEntry = false;
                        break;
                    }
                }
                if (isNewCategoryEntry) {
                    currentDownloadFiles = new JSONObject();
                    currentDownloadFiles.put("Category", newCategoryItemName);
                    currentDownloadFiles.put("Album", albumAccessCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (filesList != null) {
                if (isNewCategoryEntry) filesList.put(currentDownloadFiles);
                if (completeDataJSON != null) {
                    try {
                        completeDataJSON.put("Files", filesList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (completeDataJSON != null) {
                    completeFileContent = completeDataJSON.toString();
                    CommonUtils.writeFileToSDCard(completeFileContent, file.getAbsolutePath());
                }
            }
        }
        // Reloads the category list without showing the dialog, so the next filter sees the
        // change.
        callCategoryClick(false);
    }

    /**
     * Retry closes the dialog and shows a spinner at once; it is created when the Runnable is
     * built, not when it runs. After 5 seconds, unless the activity is finishing, the stored
     * PhotographerId, BasePath, UpdatedOn and Status are read back and the album is queued again.
     * Files already marked "1" are skipped, and a partial .myTmp file resumes through the Range
     * header.
     */
    private void callRetryDownloadDialog(final Context context, final String theCompleteFileSdCardPath) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.retry_dialog);

        Button buttonRetry = (Button) dialog.findViewById(R.id.buttonDialogAlbumRetry);
        Button buttonCancel = (Button) dialog.findViewById(R.id.buttonDialogAlbumClose);
        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                new Handler().postDelayed(new Runnable() {
                    final ProgressDialog progressDialog = ProgressDialog.show(AlbumNewMainActivity.this, "Please Wait", " ", false, true);

                    @Override
                    public void run() {
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        if (!isFinishing()) {
                            progressDialog.cancel();
                            String completeFileContent = "";
                            JSONObject completeDataJSON = null;
                            String thePhotographerId = "";
                            String theHttpBasePath = "";
                            String theUpdateDate = "";
                            String theStatus = "";
                            if (theCompleteFileSdCardPath.endsWith(".xcomplete")) {
                                completeFileContent = CommonUtils.getDecryptData(theCompleteFileSdCardPath);
                            } else {
                                completeFileContent = CommonUtils.readFile(theCompleteFileSdCardPath);
                            }
                            try {
                                completeDataJSON = new JSONObject(completeFileContent);
                                thePhotographerId = CommonUtils.getStringFromJson(completeDataJSON, "PhotographerId", "");
                                theHttpBasePath = CommonUtils.getStringFromJson(completeDataJSON, "BasePath", "");
                                theUpdateDate = CommonUtils.getStringFromJson(completeDataJSON, "UpdatedOn", "");
                                theStatus = CommonUtils.getStringFromJson(completeDataJSON, "Status", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            addAlbumsInQueue(theCompleteFileSdCardPath, thePhotographerId, theHttpBasePath, theUpdateDate, theStatus);
                        }
                    }
                }, 5000);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    //<editor-fold desc="Fetch Catalog Data Service Callback">
    @Override
    public void LongRunningFetchCatalogServiceComplete(boolean success, String theName, String theEmailId, String theMobileNumber, String albumKey, boolean theDgStatus, String theMessage, String theErrorCode, String expiryDate, String completeFileSdCardPath, String photographerId, String basePath, String updatedOn, String status, String category, String keywords, JSONObject companyObject, JSONObject publisherObject, boolean isForUpgrade, String theCatalogUrl) {
        boolean isV1ToV2Error = false;
        String theServiceMessage = theMessage;
        if (theMessage.contains("Catalog")) {
            theServiceMessage = theMessage.replace("Catalog", "Album");
        }
        if (!success) {
            if (theErrorCode.equals("2")) {
                CommonUtils.setSettingPreference(this, "reg_email", theEmailId);
                CommonUtils.setSettingPreference(this, "reg_mobile", theMobileNumber);
                if (!isForUpgrade) {
                    CommonUtils.showAlertDialogWithFinishActivity(this, theServiceMessage, CommonUtils.AlertTitle, true, -5, null);
                }else{
                    isV1ToV2Error = true;
                }
            } else if (theErrorCode.equals("11")) {
                if (!isForUpgrade)
                    CommonUtils.showAlertDialogWithFinishActivity(this, theServiceMessage, CommonUtils.AlertTitle, success, -5, null);
                else isV1ToV2Error = true;
            } else if (!isForUpgrade) {
                CommonUtils.showAlertDialogWithFinishActivity(this, theServiceMessage, CommonUtils.AlertTitle, success, -5, null);
            } else isV1ToV2Error = true;
        } else {
            // On success the registration details are saved and, outside an upgrade, the grid is
            // rebuilt. selectDownloadTypeDialog then either asks for a download type or, in
            // upgrade mode, merges the old file and moves on to the next album itself.
            CommonUtils.setSettingPreference(this, "registration", success + "");
            CommonUtils.setSettingPreference(this, "reg_name", theName);
            CommonUtils.setSettingPreference(this, "reg_email", theEmailId);
            CommonUtils.setSettingPreference(this, "reg_mobile", theMobileNumber);
            CommonUtils.setSettingPreference(this, "reg_expiry_date", expiryDate);
            if (!isForUpgrade) {
                showAlbums(false, "");
            }
            selectDownloadTypeDialog(this, completeFileSdCardPath, photographerId, basePath, updatedOn, status, category, keywords, companyObject.toString(), publisherObject.toString(), isForUpgrade, theCatalogUrl);
        }
        if (isV1ToV2Error) {
            myV1ToV2Error = true;
            // No separator is added before the album at index 0, so two failures read "K1, K2".
            if (myOldArrayPosition > 0) {
                myV1ToV2ErrorAlbums.append(", ");
            }
            myV1ToV2ErrorAlbums.append(albumKey);
            // A message that is literally "false" is replaced by error 1022 in the progress
            // dialog.
            if (theServiceMessage.equalsIgnoreCase("false")) {
                progressDlgUpgrade.setMessage(mySpErrorPrefix + "022 - Missing Album Information..");
            } else {
                progressDlgUpgrade.setMessage(theServiceMessage);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    upgradeV1ToV2SingleCatalog();
                }
            }, 1000);
        }
    }

    /**
     * Upgrades the old albums one per call. Each fetch result calls back here, through
     * selectDownloadTypeDialog on success or after a 1 s delay on failure, until the index passes
     * the end. The progress message shows the 0-based index, for example "( 0 of 3 )". At the end
     * the dialog closes, an alert shows error 1023 with the failed keys or message 1024, the index
     * returns to -1 and the grid is rebuilt.
     */
    final void upgradeV1ToV2SingleCatalog() {
        myOldArrayPosition++;
        if (myOldArrayPosition < myArrayListOldAlbum.size()) {
            progressDlgUpgrade.setMessage("Please wait upgrading album..  ( " + myOldArrayPosition + " of " + myArrayListOldAlbum.size() + " ) ");
            LongRunningFetchAlbumService longRunningFetchCatalogService = new LongRunningFetchAlbumService(this, "", myProfileName, myProfileEmail, myProfileMobile, myProfileCity, myProfileCountry, myArrayListOldAlbum.get(myOldArrayPosition).accessCode, "ZD" + CommonUtils.PublisherId, "Album", false, true);
            longRunningFetchCatalogService.execute();
        } else {
            progressDlgUpgrade.dismiss();
            if (myV1ToV2Error) {
                CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "023 - There were errors upgrading albums.\n" + myV1ToV2ErrorAlbums + "\n\nPlease try upgrading later.", "Upgrade", false, -5, null);
            } else {
                CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "024 -Please restart the app.", "Upgrade", false, -5, null);
            }
            myOldArrayPosition = -1;
            showAlbums(false,"");
        }
    }
    //</editor-fold>

    @Override
    public void LongRunningUpdateCatalogServiceComplete(ArrayList<UpdatedAlbumData> theUpdateCatalogDataArrayList) {
        // A non-empty server list fills in missing catalog URLs, marks albums that have newer
        // server versions and redraws the grid. An empty or null list clears the success flag.
        myUpdateCatalogDataArrayList = new ArrayList<>();
        if (theUpdateCatalogDataArrayList != null && theUpdateCatalogDataArrayList.size() > 0) {
            myIsUpdateServiceSuccess = true;
            myUpdateCatalogDataArrayList = theUpdateCatalogDataArrayList;
            addCatalogUrlToCompleteFile();
            checkCatalogIsUpdatedOrNot();
            myAlbumAdapter.notifyDataSetChanged();
        } else {
            myIsUpdateServiceSuccess = false;
        }
    }

    /**
     * For each server album, the first local album with the same access code (compared
     * case-sensitively) and no catalog URL gets Catalogurl written into its complete file. The
     * AlbumData in memory keeps its old value until the next showAlbums.
     */
    private void addCatalogUrlToCompleteFile() {
        for (UpdatedAlbumData serverDataAlbum : myUpdateCatalogDataArrayList) {
            String accessCode = serverDataAlbum.mAccessCode;
            String catalogUrl = serverDataAlbum.mAlbumUrl;
            for (AlbumData localdataAlbum : myArrayListAlbum) {
                String localFileAccesscode = localdataAlbum.accessCode;
                String existingCatalogUrl = localdataAlbum.catalogUrl;
                if (localFileAccesscode.equals(accessCode) && existingCatalogUrl.isEmpty()) {
                    String completeFilePath = localdataAlbum.completeFilePath;
                    String fileContent = CommonUtils.readFile(completeFilePath);
                    try {
                        JSONObject completeFileJSON = new JSONObject(fileContent);
                        CommonUtils.putStringToJson(completeFileJSON, "Catalogurl", catalogUrl);
                        CommonUtils.writeFileToSDCard(completeFileJSON.toString(), completeFilePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Marks every local album whose UpdatedOn is earlier than the server's update time for the
     * same access code, ignoring case, and copies the server status either way; for local 09:00:00
     * and server 10:00:00 on the same day the marker is shown. Both sides parse "yyyy-MM-dd
     * hh:mm:ss" first and fall back to "MM/dd/yyyy hh:mm:ss aa". A server time that fails both
     * stays at the current time set just before parsing, and a local one that fails both stays at
     * the current time too.
     */
    private void checkCatalogIsUpdatedOrNot() {
        if (myUpdateCatalogDataArrayList != null && myUpdateCatalogDataArrayList.size() > 0) {
            myIsUpdateServiceSuccess = true;
            Date dateServerData = null;
            Date dateLocalData = null;
            for (int i = 0; i < myUpdateCatalogDataArrayList.size(); i++) {
                String serverUpdateDate = myUpdateCatalogDataArrayList.get(i).mUpdateDate;
                String serverAccessCode = myUpdateCatalogDataArrayList.get(i).mAccessCode;
                if (serverUpdateDate != null && !serverUpdateDate.isEmpty()) {
                    SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
                    dateServerData = new Date();
                    try {
                        dateServerData = parserSDF.parse(serverUpdateDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        SimpleDateFormat parserSDF1 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                        try {
                            dateServerData = parserSDF1.parse(serverUpdateDate);
                        } catch (ParseException e1) {
                            e.printStackTrace();
                        }
                    }
                }
                for (int j = 0; j < myArrayListAlbum.size(); j++) {
                    String updateDate = myArrayListAlbum.get(j).updateDate;
                    String accessCodeLocal = myArrayListAlbum.get(j).accessCode;
                    dateLocalData = null;
                    if (updateDate != null && !updateDate.isEmpty()) {
                        SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
                        dateLocalData = new Date();
                        try {
                            dateLocalData = parserSDF.parse(updateDate);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            SimpleDateFormat parserSDF1 = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                            try {
                                dateLocalData = parserSDF1.parse(updateDate);
                            } catch (ParseException e1) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (serverAccessCode.equalsIgnoreCase(accessCodeLocal)) {
                        if (dateLocalData != null && dateServerData != null) {
                            AlbumData localdataAlbum = myArrayListAlbum.get(j);
                            if (dateLocalData.compareTo(dateServerData) < 0) {
                                localdataAlbum.isSetShowUpdateCatalog(true);
                                localdataAlbum.status = myUpdateCatalogDataArrayList.get(i).mStatus;
                            } else {
                                localdataAlbum.isSetShowUpdateCatalog(false);
                                localdataAlbum.status = myUpdateCatalogDataArrayList.get(i).mStatus;
                            }
                        }
                        // Only the first local album with the matching code is checked for each
                        // server entry.
                        break;
                    }
                }
            }
        } else {
            myIsUpdateServiceSuccess = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonUtils.closeOnCrashApp(this);
    }

    @Override
    protected void onDestroy() {
        // A running download is cancelled so it stops between blocks instead of writing after the
        // activity is gone, and the queue is emptied so its onPostExecute starts nothing further.
        if (myIsLongRunningDownloadProcess) {
            myLongRunningDownloadAsyncTask.cancel(true);
            myDownloadQueueArrayList.clear();
            myIsDownloadOn = false;
            myRelativeLayoutCatalogProgressBar.setVisibility(View.GONE);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first cancels a running download while the shelf is shown. Otherwise it sends the
        // whole task to the background from the shelf, or returns from explore to the shelf. The
        // success flag is then derived again from the last server list.
        if (myIsLongRunningDownloadProcess && myGridViewContentExploreMain.getVisibility() == View.GONE) {
            myLongRunningDownloadAsyncTask.cancel(true);
            myDownloadQueueArrayList.clear();
            myRelativeLayoutCatalogProgressBar.setVisibility(View.GONE);
            myIsDownloadOn = false;
        } else {
            if (myGridViewContentCatalogMain.getVisibility() == View.VISIBLE){
                this.moveTaskToBack(true);
            } else if (myIsHomeButtonUnable){
                myIsHomeButtonUnable = false;
                myGridViewContentExploreMain.setVisibility(View.GONE);
                myRelativeLayoutExploreFilter.setVisibility(View.GONE);
                myGridViewContentCatalogMain.setVisibility(View.VISIBLE);
                myFrameLayoutContainer.setVisibility(View.VISIBLE);
            }
        }
        myIsUpdateServiceSuccess = myUpdateCatalogDataArrayList != null && myUpdateCatalogDataArrayList.size() > 0;
    }

    //<editor-fold desc="On Activity Result">
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From details (101): an update request fetches the album again unless a download is under
        // way. Any other result treats AlbumIdFull as a catalog-URL key, and a null key does
        // nothing. AutoCloseApp passes on to this activity's caller and finishes.
        if (requestCode == 101) {
            if (data != null) {
                boolean isToDownloadUpdateCatalog = data.getBooleanExtra("download_update_album", false);
                String fullAccessKey = data.getStringExtra("AlbumIdFull");
                if (isToDownloadUpdateCatalog) {
                    String myAccessCodeFromIntent = data.getStringExtra("update_album");
                    if(myIsLongRunningDownloadProcess){
                        CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "007 : Please wait.. Album is currently downloading.", CommonUtils.AlertTitle, false, -5, null);
                    }else {
                        callDownloadCatalog("", "", myAccessCodeFromIntent, true);
                    }
                }else{
                    myIsFromCatalogUrl = true;
                    downloadFromCatalogUrl(fullAccessKey);
                }
                if (data.getBooleanExtra("AutoCloseApp", false)){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("AutoCloseApp",true);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    return;
                }
            }
        }else if (requestCode == 102){
            // From registration (102): continues to the QR screen with the code when nothing is
            // queued and the stored flag now reads "true".
            if (data != null){
                boolean isAddAlbum = data.getBooleanExtra("add_album", false);
                if (isAddAlbum){
                    String albumAccessCode = data.getStringExtra("access_code");
                    if (myDownloadQueueArrayList.size() > 0){
                        CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "008 : Please wait till downloading current album.", CommonUtils.AlertTitle, false, -5, null);
                    }else {
                        SettingPreferenceInfo spi = CommonUtils.getPropertiesSettingPreference(this);
                        myRegistration = spi.getmRegistration();
                        if (myRegistration.equals("true")) {
                            Intent intent = new Intent(this, ReadQrCodeActivty.class);
                            intent.putExtra("AlbumId", albumAccessCode);
                            startActivityForResult(intent, 108);
                        }
                    }
                }
            }
        } else if (requestCode == 108) {
            // From the QR screen (108): the two coupon halves start a fetch unless both are empty.
            if (data != null) {
                String partOne = data.getStringExtra("firstCouponPart");
                String partTwo = data.getStringExtra("SecondCouponPart");
                if (!(partOne.isEmpty() && partTwo.isEmpty())) {
                    callDownloadCatalog(partOne, partTwo, "", false);
                }
            }
        }
        // Tested separately from the chain above; a 105 result carrying AutoCloseApp closes this
        // activity as well.
        if (requestCode == 105) {
            if (data != null) {
                if (data.getBooleanExtra("AutoCloseApp", false)){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("AutoCloseApp",true);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    return;
                }
            }
        }
        else if(requestCode == 115) {
            if (data != null) {
                String partOne = data.getStringExtra("firstCouponPart");
                String partTwo = data.getStringExtra("SecondCouponPart");
                if (!(partOne.isEmpty() && partTwo.isEmpty())) {
                    callDownloadCatalog(partOne, partTwo, "", false);
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Extent For Custom Spinner">
    private class CustomPageNumberAdapter extends BaseAdapter {
        /**
         * Lists plain strings, page ranges or category names, for callPageFilterDialog; getItem
         * returns the string that the click handler parses or stores.
         */
        private ArrayList<String> mArrayList;
        private View mView = null;
        private LayoutInflater mInflater;

        public CustomPageNumberAdapter(Context context, ArrayList<String> theArrayList) {
            mInflater = LayoutInflater.from(context);
            this.mArrayList = theArrayList;
        }

        @Override
        public int getCount() {
            return mArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return mArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            mView = null;
            mView = convertView;
            if (mView == null) {
                mView = mInflater.inflate(R.layout.page_spinner_item_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.mTextViewPageNoSpinner = (TextView) mView.findViewById(R.id.textViewPageNoSpinner);
                mView.setTag(holder);
            }
            if (mView != null) {
                ViewHolder holder = (ViewHolder) mView.getTag();
                String pageItem = mArrayList.get(position);
                holder.mTextViewPageNoSpinner.setText(pageItem);
            }
            return mView;
        }

        class ViewHolder {
            private TextView mTextViewPageNoSpinner;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Album Adapter">
    public class AlbumAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private View mView;

        private AlbumAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Pads the list to full rows and to at least myGridRows rows, so the grid fills the
         * screen. With 7 albums, 3 columns and 7 rows: remainder 1 gives 9 cells, or 3 rows, and
         * the 4 extra rows add 12, for 21 cells. Positions from the album count upward are blank
         * cells.
         */
        @Override
        public int getCount() {
            int totalRecords = myArrayListAlbum.size();
            int remainder = totalRecords % myGridColumns;
            if(remainder > 0) {
                totalRecords += myGridColumns - remainder;
            }
            int completeRows = totalRecords / myGridColumns;
            int extraRows = myGridRows - completeRows;

            if(extraRows > 0)
                totalRecords += extraRows * myGridColumns;
            Log.d("ASTODO", "totalRecords + myArrayListAlbum.size() : " + totalRecords + " " + myArrayListAlbum.size());
            return totalRecords;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; findCurrentVisibleCell casts it to Integer to get a
            // cell index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            mView = convertView;
            if (mView == null) {
                mView = mInflater.inflate(R.layout.album_item_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.imageViewAlbumItemCover = (ImageView) mView.findViewById(R.id.imageViewAlbumItemCover);
                holder.textViewAlbumItemName = (TextView) mView.findViewById(R.id.textViewAlbumItemName);
                holder.imageViewAlbumItemUpdateNotification = (ImageView) mView.findViewById(R.id.imageViewAlbumItemUpdateNotification);
                mView.setTag(holder);
            }
            if (mView != null) {
                ViewHolder holder = (ViewHolder) mView.getTag();
                // Every cell is a square of myColumnWidth with padding on the top, right and
                // bottom only. A recycled view is resized each time, because the column width
                // changes with orientation.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(myColumnWidth, myColumnWidth);
                mView.setPadding(0, myViewPadding, myViewPadding, myViewPadding);
                mView.setLayoutParams(params);
                mView.setTag(R.string.position, position);
                holder.imageViewAlbumItemCover.setTag(R.string.position, position);
                Log.d("ASTODO", "Position: " + position);
                // Blank padding cells use INVISIBLE rather than GONE, so they keep their space and
                // the rows stay aligned.
                if(position - myArrayListAlbum.size() >= 0) {
                    holder.textViewAlbumItemName.setVisibility(View.GONE);
                    holder.imageViewAlbumItemCover.setImageBitmap(null);
                    holder.imageViewAlbumItemCover.setVisibility(View.INVISIBLE);
                    Log.d("ASTODO", "ImageBitMapNull_Position: " + position);
                } else {
                    holder.textViewAlbumItemName.setVisibility(View.GONE);
                    holder.textViewAlbumItemName.setText(myArrayListAlbum.get(position).albumName);
                    holder.imageViewAlbumItemCover.setVisibility(View.VISIBLE);
                    String imageUrl = CommonUtils.getImageUrl(new File(myArrayListAlbum.get(position).completeFilePath).getParent());
                    CommonUtils.loadImageWithGlide(AlbumNewMainActivity.this, holder.imageViewAlbumItemCover, imageUrl);
                    Log.d("ASTODO", "imageUrl_Position: " + position + " " + imageUrl);
                    // The update marker comes from checkCatalogIsUpdatedOrNot and is set again on
                    // each bind, because views are reused.
                    if (myArrayListAlbum.get(position).isGetShowUpdateCatalog()) {
                        holder.imageViewAlbumItemUpdateNotification.setVisibility(View.VISIBLE);
                    } else {
                        holder.imageViewAlbumItemUpdateNotification.setVisibility(View.GONE);
                    }
                }
            }
            return mView;
        }


        class ViewHolder {
            private TextView textViewAlbumItemName;
            private ImageView imageViewAlbumItemCover, imageViewAlbumItemUpdateNotification;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Explore Adapter">
    private class ExploreAdapter extends BaseAdapter {
        /**
         * Shows the explore entries from Explore.json; each image is loaded from BasePath + "/" +
         * FileName.
         */
        private LayoutInflater mInflater;
        private View mView = null;

        @Override
        public int getCount() {
            return myArrayListExploreData.size();
        }

        @Override
        public Object getItem(int position) {
            return myArrayListExploreData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            mInflater = LayoutInflater.from(AlbumNewMainActivity.this);
            mView = convertView;
            if (mView == null) {
                mView = mInflater.inflate(R.layout.album_item_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.imageViewAlbumItemCover = (ImageView) mView.findViewById(R.id.imageViewAlbumItemCover);
                holder.textViewAlbumItemName = (TextView) mView.findViewById(R.id.textViewAlbumItemName);
                holder.imageViewAlbumItemUpdateNotification = (ImageView) mView.findViewById(R.id.imageViewAlbumItemUpdateNotification);
                mView.setTag(holder);
            }
            if (mView != null) {
                ViewHolder holder = (ViewHolder) mView.getTag();
                mView.setTag(R.string.position, position);
                holder.imageViewAlbumItemCover.setTag(R.string.position, position);
                if (position - myArrayListExploreData.size() >= 0) {
                    holder.textViewAlbumItemName.setVisibility(View.GONE);
                    holder.imageViewAlbumItemCover.setImageBitmap(null);
                } else {
                    holder.textViewAlbumItemName.setVisibility(View.GONE);
                    holder.textViewAlbumItemName.setText(myArrayListExploreData.get(position).mAlbumName);
                    CommonUtils.loadImageWithGlide(AlbumNewMainActivity.this, holder.imageViewAlbumItemCover, myArrayListExploreData.get(position).mBasePath + "/" + myArrayListExploreData.get(position).mFileName);
                }
            }
            return mView;
        }

        class ViewHolder {
            private TextView textViewAlbumItemName;
            private ImageView imageViewAlbumItemCover, imageViewAlbumItemUpdateNotification;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Asynctask For Service Call">
    private class LongRunningUnzip extends AsyncTask<Void, Void, Boolean> {
        /**
         * Unpacks a shared album file in the background behind a dialog that cannot be cancelled.
         * On success the grid is rebuilt; on failure the message set in doInBackground is shown.
         */
        private ProgressDialog dialog;
        String mySendAlbumPath, mySendAlbumDestPath, mySendAlbumId, myMessage = "";

        public LongRunningUnzip(Context context, String theSendAlbumPath, String theSendAlbumDestPath, String theSendAlbumId) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            this.mySendAlbumPath = theSendAlbumPath;
            this.mySendAlbumDestPath = theSendAlbumDestPath;
            this.mySendAlbumId = theSendAlbumId;
        }

        @Override
        protected void onPreExecute() {
            if (dialog != null) {
                dialog.setMessage("Please wait ...");
                dialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(final Void... args) {
            String sendAlbumId = mySendAlbumId;
            CommonUtils.createExDirectory(sendAlbumId, AlbumNewMainActivity.this, mySendAlbumDestPath);
            if (!mySendAlbumDestPath.isEmpty()) {
                try {
                    String albumFilePath = mySendAlbumDestPath + "/" + sendAlbumId;
                    String completeFilePath = mySendAlbumDestPath + "/" + sendAlbumId + "/" + sendAlbumId + ".complete";
                    // Unpacks into <album dir>/<id>; only the return value 10 from unzip counts as
                    // success, anything else gives error 1013.
                    int errorCodeFromUnzip = unzip(mySendAlbumPath, albumFilePath);
                    if (errorCodeFromUnzip == 10) {
                        String completeFileContent = CommonUtils.readFile(completeFilePath);
                        JSONObject completeDataJSON = new JSONObject(completeFileContent);

                        String photographerIdFromLocalFile = CommonUtils.getStringFromJson(completeDataJSON, "PhotographerId", "");
                        if (photographerIdFromLocalFile.isEmpty()) {
                            photographerIdFromLocalFile = "";
                            CommonUtils.putStringToJson(completeDataJSON, "PhotographerId", photographerIdFromLocalFile);
                        }
                        // A photographer folder shipped inside the album is copied to the shared
                        // Photographer directory and then removed from the album.
                        if (!photographerIdFromLocalFile.isEmpty()) {
                            String photographerSrcPath = albumFilePath + "/" + photographerIdFromLocalFile;
                            File sourcePhotographerFile = new File(photographerSrcPath);
                            String photographerDestPath = CommonUtils.SDCardBasePath + "/Photographer/" + photographerIdFromLocalFile;
                            File destPhotographerFile = new File(photographerDestPath);
                            if (sourcePhotographerFile.exists()) {
                                CommonUtils.copyDirectoryOrFile(sourcePhotographerFile, destPhotographerFile);
                            }
                            CommonUtils.DeleteRecursiveFolder(sourcePhotographerFile, true, true);
                        }
                        // Counts how many times the album arrived by sharing: "2" becomes "3", and
                        // a missing value becomes "1". Return codes 1 and 2 from writeFileToSDCard
                        // count as failures.
                        int shareCount = Integer.parseInt(CommonUtils.getStringFromJson(completeDataJSON, "Share", "0"));
                        shareCount++;
                        CommonUtils.putStringToJson(completeDataJSON, "Share", shareCount + "");
                        int errorCodeFromWriteFileToSdCard = CommonUtils.writeFileToSDCard(completeDataJSON.toString(), completeFilePath);
                        if (errorCodeFromWriteFileToSdCard == 1 || errorCodeFromWriteFileToSdCard == 2) {
                            myMessage = mySpErrorPrefix + "012 - Error : Unable to load album, Please try again.";
                            return false;
                        } else {
                            return true;
                        }
                    } else {
                        myMessage = mySpErrorPrefix + "013 - Error : Unable to open album, Please try again.";
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    myMessage = mySpErrorPrefix + "014 - Error : Unable to load album, Please try again.";
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    myMessage = mySpErrorPrefix + "015 - Error : Unable to load album, Please try again.";
                    return false;
                }
            } else {
                myMessage = mySpErrorPrefix + "016 - Error : Unable to load album, Please try again.";
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (dialog != null) {
                dialog.dismiss();
            }
            if (success) {
                showAlbums(false, "");
            } else {
                CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, myMessage, CommonUtils.AlertTitle, false, -5, null);
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Long Running Download File">
    public class LongRunningDownload extends AsyncTask<String, Long, Boolean> {
        /**
         * Downloads one file into <name>.<ext>.myTmp, resuming when that file exists, and renames
         * it onto the real name once the download completes. In encrypted albums an .mp4 is stored
         * with the extension axv1 and transformed while it is written. The key is an MD5 hash over
         * a string built from CommonUtils.MId and the album id. The constructor sets
         * myIsLongRunningDownloadProcess before the task is even started.
         */
        private long myFileLength = 0;
        private String mySrcUrl;
        private float myPercentValue = 0;
        private String myPercentString = "";
        private File myLocalFile, myTempFile;
        private String myEncFileType = "n";
        private String myDecryptKey;
        String myFileName, myErrorMessage = "", myDownloadStatus, myCompleteFileSdCardPath, myAlbumName, myAlbumId;
        long myFileSizeBytes = 0;

        public LongRunningDownload(Context ctx, String theTitle, String theFileName, String theFileSizeBytes, String theUploaded, String theDownloaded, String theBasePath, String theLocalFileBasePath, String theCompleteFileSdCardPath, String theAlbumName, String theAlbumId) {
            myIsLongRunningDownloadProcess = true;
            myFileName = theFileName;
            try {
                myFileSizeBytes = Long.parseLong(theFileSizeBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
            myDownloadStatus = theDownloaded;
            myCompleteFileSdCardPath = theCompleteFileSdCardPath;
            myAlbumName = theAlbumName;
            myAlbumId = theAlbumId;
            mySrcUrl = theBasePath + "/" + myFileName;
            File srcFile = new File(mySrcUrl);
            String lastFileExt = CommonUtils.getExtension(myFileName);
            String lastFileName = CommonUtils.getFilenameWithoutExt(myFileName);

            if (srcFile.getAbsolutePath().toLowerCase().endsWith(".mp4")) {
                if (myCompleteFileSdCardPath.endsWith(".xcomplete")) {
                    myEncFileType = "y";
                    lastFileExt = "axv1";
                }
            }
            myLocalFile = new File(theLocalFileBasePath + "/" + lastFileName + "." + lastFileExt);
            String tmpLocalFile = myLocalFile.getAbsolutePath() + ".myTmp";
            myTempFile = new File(tmpLocalFile);
            myDecryptKey = CommonUtils.computeMD5Hash("dgFlick-" + CommonUtils.MId + myAlbumId + "-axMP");
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myIsDownloadOn = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                byte[] inKey = myDecryptKey.getBytes("UTF-8");
                int blockSize = 1024;
                mySrcUrl = CommonUtils.dgEncodeUrlString(mySrcUrl);
                URL url = new URL(mySrcUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                long total = 0;
                InputStream inputStream;
                // A resumed download asks only for the bytes after those already in the temp file
                // and appends to it; a new one asks from byte 0 and truncates. content-length is
                // then the remaining part, so the bytes already held are added to get the full
                // length.
                if (myTempFile.exists()) {
                    total = myTempFile.length();
                    String range = "bytes=" + total + "-";
                    connection.setRequestProperty("Range", range);
                } else {
                    total = 0;
                    String range = "bytes=" + 0 + "-";
                    connection.setRequestProperty("Range", range);
                }
                inputStream = connection.getInputStream();
                String fileLength = connection.getHeaderField("content-length");
                try {
                    myFileLength = Long.parseLong(fileLength);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                OutputStream output;
                if (total == 0)
                    output = new FileOutputStream(myTempFile);
                else
                    output = new FileOutputStream(myTempFile, true);
                myFileLength += total;
                // xOffset starts 1024 bytes before the resume point, so the first 1024 bytes of
                // the file are written unchanged. The byte at file position p >= 1024 is XORed
                // with key byte (p - 1024) mod key length. A resumed download starts at that key
                // index, so the result is the same whether the file arrives in one pass or
                // several.
                long xOffset = (total - blockSize);

                try {
                    byte data[] = new byte[blockSize];
                    int count;
                    while ((count = inputStream.read(data, 0, blockSize)) != -1) {
                        // Cancellation is checked once per 1024-byte block; the partial temp file
                        // is kept so a later retry can resume from it.
                        if (isCancelled()) {
                            output.close();
                            myIsLongRunningDownloadProcess = false;
                            return false;
                        } else {
                            if (myEncFileType.equals("y") && count > 0 && (xOffset + count) > 0) {
                                int currIndex = (int) (xOffset % inKey.length);
                                if (currIndex < 0) {
                                    currIndex = 0;
                                }
                                for (int i = 0; i < count; i++) {
                                    if ((xOffset + i) >= 0) {
                                        if (currIndex == inKey.length) {
                                            currIndex = 0;
                                        }
                                        data[i] = (byte) (data[i] ^ inKey[currIndex]);
                                        currIndex++;
                                    }
                                }
                            }
                            xOffset += count;
                            output.write(data, 0, count);
                            total += count;
                            publishProgress(total);
                        }
                    }
                    output.close();
                    return true;
                } catch (Exception w) {
                    // Only socket errors and connection failures set an error message; an empty
                    // message later means the queue simply moves on without offering a retry.
                    if (w instanceof SocketException || w instanceof SocketTimeoutException) {
                        myErrorMessage = mySpErrorPrefix + "019 - Error :  Unable to Connect to the Server as there might be problem with the internet connection or the server may be down.";
                    }
                    output.close();
                    w.printStackTrace();
                } finally {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                myErrorMessage = mySpErrorPrefix + "020 - Error :  Unable to Connect to the Server as there might be problem with the internet connection or the server may be down.";
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            super.onProgressUpdate(progress);
            // Progress covers the whole album: with 50,000,000 bytes in total, 20,000,000 finished
            // and 5,000,000 of this file, it shows 50.00%. The percentage is capped at 100 for the
            // bar and at 99.99 for the text, so the text never reads 100%.
            myPercentValue = (myCompleteFileDownloadedBytes + progress[0]) * 100.0f / myTotalBytesToDownload;
            if (myPercentValue > 100) myPercentValue = 100;
            myPercentString = String.format(myDownloadingFileNo + "/" + myTotalFilesToDownload);
            if (myAlbumName.isEmpty()) {
                myTextViewCatalogDownloadPercent.setText("Downloading file:" + myFileName);
            } else {
                myTextViewCatalogDownloadPercent.setText("Downloading album:" + myAlbumName);
            }
            myProgressBarCatalogLineDownload.setProgress((int) myPercentValue);
            myEditTextCatalogPercent.setText(String.format(Locale.US, "%.2f%%.", !(myPercentValue >= 99.99) ? myPercentValue : 99.99));
            myTextViewCatalogDownloadNoFiles.setText(myPercentString);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success any old file is replaced by the finished temp file.
            if (result) {
                if (myLocalFile.exists())
                    myLocalFile.delete();
                myTempFile.renameTo(myLocalFile);
                myIsLongRunningDownloadProcess = false;
            } else {
                // A failure with a message stops the whole queue and offers a retry, except for
                // .mp3 files, which fall through and let the queue continue.
                if (!myErrorMessage.isEmpty()) {
                    if (!myLocalFile.getName().endsWith(".mp3")) {
                        myDownloadQueueArrayList.clear();
                        myIsDownloadOn = false;
                        myRelativeLayoutCatalogProgressBar.setVisibility(View.GONE);
                        callRetryDownloadDialog(AlbumNewMainActivity.this, myCompleteFileSdCardPath);
                        myIsLongRunningDownloadProcess = false;
                        return;
                    }
                }
            }
            try {
                // The file counts as downloaded when the local file holds at least the expected
                // number of bytes; a failed file has not been renamed and stays "0". The head is
                // removed and the counters advanced, then the next file starts.
                if (myLocalFile.length() >= myFileSizeBytes) {
                    myDownloadStatus = "1";
                } else {
                    myDownloadStatus = "0";
                }
                writeCompleteFileToSdCard(myFileName, myDownloadStatus, myCompleteFileSdCardPath);
                if (myDownloadQueueArrayList != null && myDownloadQueueArrayList.size() > 0) {
                    myDownloadQueueArrayList.remove(0);
                } else {
                    myRelativeLayoutCatalogProgressBar.setVisibility(View.GONE);
                }
                myIsDownloadOn = false;
                myDownloadingFileNo++;
                myCompleteFileDownloadedBytes = myCompleteFileDownloadedBytes + myFileSizeBytes;
                callQueueDownload(myAlbumId);
            } catch (Exception e) {
                myDownloadQueueArrayList.clear();
                myIsDownloadOn = false;
                myRelativeLayoutCatalogProgressBar.setVisibility(View.GONE);
                myIsLongRunningDownloadProcess = false;
                CommonUtils.showAlertDialogWithFinishActivity(AlbumNewMainActivity.this, mySpErrorPrefix + "021 - Error : Unable to download album files, Please try again.", CommonUtils.AlertTitle, false, -5, null);
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            // Only hides the progress bar; emptying the queue is left to the code that called
            // cancel.
            myRelativeLayoutCatalogProgressBar.setVisibility(View.GONE);
            myDownloadStatus = "0";
            super.onCancelled(result);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Comparator">
    private class AlbumDateComparator implements Comparator<AlbumData> {
        /**
         * Orders albums newest first by their "yyyy-MM-dd-HH:mm:ss" modification time; if either
         * time cannot be parsed, the pair counts as equal.
         */
        @Override
        public int compare(AlbumData lhs, AlbumData rhs) {
            SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss", Locale.US);
            try {
                Date date1 = parserSDF.parse(lhs.modifiedDate);
                Date date2 = parserSDF.parse(rhs.modifiedDate);
                return date2.compareTo(date1);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Internal Class & Interface">
    private class CategoryData {
        /**
         * albumName holds the album's access code read from the "Album" key, and showAlbums
         * compares it with AlbumData.accessCode.
         */
        String categoryName;
        String albumName;

        private CategoryData(String categoryName, String albumName) {
            this.categoryName = categoryName;
            this.albumName = albumName;
        }
    }
    //</editor-fold>

    @Override
    public void LongRunningRegistrationServiceComplete(boolean success, String theName, String theEmailId, String theMobileNumber, String albumKey, boolean theDgStatus, String theMessage, String theErrorCode, String expiryDate, String completeFileSdCardPath, String photographerId, String basePath, String updatedOn, String status) {
        // Handles the result of callDownloadCatalog. On success the registration details are
        // stored, the grid is rebuilt and the download-type dialog opens with empty category,
        // keywords and catalog URL and "{}" for company and publisher. Error "2" also stores the
        // returned email and mobile and passes true to the alert. Any other failure just shows the
        // service message, with "Catalog" shown as "Album".
        String theServiceMessage = theMessage;
        if (theMessage.contains("Catalog")) {
            theServiceMessage = theMessage.replace("Catalog", "Album");
        }
        if (success) {
            CommonUtils.setSettingPreference(this, "registration", success + "");
            CommonUtils.setSettingPreference(this, "reg_name", theName);
            CommonUtils.setSettingPreference(this, "reg_email", theEmailId);
            CommonUtils.setSettingPreference(this, "reg_mobile", theMobileNumber);
            CommonUtils.setSettingPreference(this, "reg_expiry_date", expiryDate);

            showAlbums(false, "");
            JSONObject companyObject = new JSONObject();
            JSONObject publisherObject = new JSONObject();

            selectDownloadTypeDialog(this, completeFileSdCardPath, photographerId, basePath, updatedOn, status, "", "", companyObject.toString(), publisherObject.toString(), false, "");

        } else if (theErrorCode.equals("2")) {
            CommonUtils.setSettingPreference(this, "reg_email", theEmailId);
            CommonUtils.setSettingPreference(this, "reg_mobile", theMobileNumber);
            CommonUtils.showAlertDialogWithFinishActivity(this, theServiceMessage, CommonUtils.AlertTitle, true, -5, null);
        } else if (theErrorCode.equals("11")) {
            CommonUtils.showAlertDialogWithFinishActivity(this, theServiceMessage, CommonUtils.AlertTitle, success, -5, null);
        } else {
            CommonUtils.showAlertDialogWithFinishActivity(this, theServiceMessage, CommonUtils.AlertTitle, success, -5, null);
        }
    }
}
