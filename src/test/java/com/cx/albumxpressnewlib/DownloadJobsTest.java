/*
 * Drives AlbumNewMainActivity end to end against the server started by the base class. Each test
 * reaches an album through the key screen (request 108), a grid tap or a notification, and most
 * then wait for the download-type dialog. A test that downloads picks a type and waits until the
 * activity's queue is empty and its download flag is clear. It then checks the project file and
 * the files on the device against the store folder. Activities started for a result are run by
 * starting the target and handing its result intent back through receiveResult. The private fields
 * read by reflection tie these tests to those field names.
 */
package com.cx.albumxpressnewlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import albumserver.AlbumServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The download jobs of the album grid: fetching an album by key, downloading its files, updating it. */
public class DownloadJobsTest extends AppTestBase {

    /**
     * This is the same folder the base class serves. It is used to restart the server and to read
     * the expected bytes.
     */
    private static final File STORE = new File(System.getProperty("basedir", "."), "stubs/server/store");

    @Test
    public void getNewFetchesAndDownloadsEveryFileThenTheAlbumOpens() throws Exception {
        // With registration set, tapping an album goes on to download instead of starting
        // RegistrationActivity, as the unregistered test shows.
        setSetting("registration", "true");
        AlbumNewMainActivity main = main(new Intent());
        Dialog types = getNew(main, "DEMO-0001");
        // The store's files are small enough that every type rounds to 0.0 MB.
        assertTrue(texts(types.getWindow().getDecorView()).containsAll(List.of("Web (0.0 MB)", "Full (0.0 MB)", "Minimum (0.0 MB)")));
        download(main, types, R.id.relativeLayoutFullDownload);

        // The counter reads done over total; the three files checked below make up the total.
        assertEquals("3/3", ((TextView) main.findViewById(R.id.textViewCatalogDownloadNoFiles)).getText().toString());
        JSONObject project = project("DEMO-0001", ".complete");
        assertEquals("1", project.getString("CompleteDownload"));
        for (String file : new String[]{"Page1.jpg", "Page2.jpg", "Shelf_400X400.dgpng"}) {
            // Each file must match its store copy byte for byte. The file name serves as the
            // failure message.
            assertArrayEquals(file, storeBytes("DEMO-0001/" + file), Files.readAllBytes(albumFile("DEMO-0001", file).toPath()));
        }
        // After the download, the first grid entry's shelf path names a real file.
        assertTrue(new File(ReflectionHelpers.<ArrayList<AlbumData>>getField(main, "myArrayListAlbum").get(0).bookShelfUrl).isFile());
        assertOpensDetails(main, "DEMO-0001");
    }

    @Test
    public void getNewRefusesUnknownPresentAndOfflineKeys() throws Exception {
        writeAlbum("DEMO-0001", downloadedProject("Demo"), 1_600_000_000_000L);
        AlbumNewMainActivity main = main(new Intent());
        getNewKey(main, "XYZ-9999");
        // The check runs through background work, so the test polls for it. alertText gives ""
        // while no alert exists, so the lambda is safe before then.
        waitFor(() -> alertText().equals("Album key XYZ-9999 is not valid."));
        getNewKey(main, "DEMO-0001");
        waitFor(() -> alertText().startsWith("4005 - Error : Album configuration file of 'DEMO-0001' already exists"));
        // Setting a null active network leaves the device with no connection. The 1007 alert is
        // asserted without waiting, so it is shown while the key result is handled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        getNewKey(main, "DATA-0003");
        assertTrue(alertText().startsWith("1007 - Error"));
    }

    @Test
    public void webFetchesOnlyShelfAndDataJsonMinimalSkipsVideos() throws Exception {
        setSetting("registration", "true");
        // An album on the device whose listed video is big enough to make Minimal selectable, and
        // three of whose files arrive shorter than listed.
        JSONArray files = new JSONArray();
        String[][] listed = {{"Page1.jpg", "285"}, {"Page2.jpg", "99999"}, {"album.json", "99999"},
                {"DEMO-0001.complete", "99999"}, {"Clip1.mp4", "5000000"}, {"Shelf_400X400.dgpng", "1060"}};
        for (String[] file : listed) {
            files.put(new JSONObject().put("FileName", file[0]).put("FileSizeBytes", file[1]).put("Downloaded", "0"));
        }
        writePartAlbum(files);
        AlbumNewMainActivity main = main(new Intent());

        // Web is stored as DownloadOption "01" and counts as a complete download.
        download(main, getNew(main, "DATA-0003"), R.id.relativeLayoutWebDownload);
        JSONObject project = project("DATA-0003", ".complete");
        assertEquals("01", project.getString("DownloadOption"));
        assertEquals("1", project.getString("CompleteDownload"));
        // Web leaves page images unfetched, while Data.json below is fetched and matches the
        // store.
        assertFalse(albumFile("DATA-0003", "Page1.jpg").exists());
        assertArrayEquals(storeBytes("DATA-0003/Data.json"), Files.readAllBytes(albumFile("DATA-0003", "Data.json").toPath()));

        tapAlbum(main, "PART-0005");
        Dialog types = shown("Download");
        // The figures fit the listed sizes counted in units of 1,048,576 bytes and rounded to one
        // place. All six files sum to 5,301,342 bytes, about 5.06, shown as 5.1. Without the video
        // they sum to 301,342, about 0.29, shown as 0.3.
        assertTrue(texts(types.getWindow().getDecorView()).containsAll(List.of("Full (5.1 MB)", "Minimum (0.3 MB)")));
        download(main, types, R.id.relativeLayoutMinimalDownload);
        project = project("PART-0005", ".complete");
        assertFalse(albumFile("PART-0005", "Clip1.mp4").exists());
        // Row 4 is Clip1.mp4. Minimal marks it Downloaded although the file is never written.
        assertEquals("1", project.getJSONArray("Files").getJSONObject(4).getString("Downloaded"));
        // Three files pending: not complete, but complete enough to open.
        assertEquals("0", project.getString("CompleteDownload"));
        assertEquals("1", project.getString("CompleteAllowedDownload"));
        assertOpensDetails(main, "PART-0005");
    }

    @Test
    public void privateAlbumStaysEncryptedAndItsVideoIsKeyTransformed() throws Exception {
        setSetting("registration", "true");
        AlbumNewMainActivity main = main(new Intent());
        Dialog types = getNew(main, "PRIV-0002");
        // The store's 3000-byte video leaves the MB figures equal, so Minimal is greyed: choosing it
        // (type 0) keeps a full download.
        assertEquals(main.getResources().getColor(R.color.disabled_color),
                ((TextView) types.findViewById(R.id.textViewMinimalDownload)).getCurrentTextColor());
        download(main, types, R.id.relativeLayoutMinimalDownload);

        String path = CommonUtils.SDCardBasePath + "/Album/PRIV-0002/PRIV-0002.xcomplete";
        // The private album's project file is kept encrypted as .xcomplete, not as plain JSON.
        // getDecryptData recovers the JSON.
        assertFalse(CommonUtils.readFile(path).trim().startsWith("{"));
        assertEquals("1", new JSONObject(CommonUtils.getDecryptData(path)).getString("CompleteDownload"));
        assertFalse(albumFile("PRIV-0002", "Clip1.mp4").exists());
        // The video is saved as .axv1, not .mp4. Its first 1024 bytes are unchanged. Each later
        // byte is XORed with the UTF-8 bytes of an MD5 hash string built from MId and the key,
        // cycling from offset 1024. For example, byte 1024 uses key byte 0.
        byte[] expected = storeBytes("PRIV-0002/Clip1.mp4");
        byte[] key = CommonUtils.computeMD5Hash("dgFlick-" + CommonUtils.MId + "PRIV-0002" + "-axMP").getBytes("UTF-8");
        for (int i = 1024; i < expected.length; i++) {
            expected[i] ^= key[(i - 1024) % key.length];
        }
        assertArrayEquals(expected, Files.readAllBytes(albumFile("PRIV-0002", "Clip1.axv1").toPath()));
        assertOpensDetails(main, "PRIV-0002");
    }

    @Test
    public void partialFileResumesAndAFailedDownloadIsRetried() throws Exception {
        setSetting("registration", "true");
        AlbumNewMainActivity main = main(new Intent());
        Dialog types = getNew(main, "DEMO-0001");
        // A marked 100-byte start left by an earlier run: only the rest may be fetched and appended.
        byte[] marker = new byte[100];
        Arrays.fill(marker, (byte) 'X');
        // A .myTmp file next to the target is taken as the partial file of an earlier run.
        Files.write(new File(albumFile("DEMO-0001", "Page1.jpg") + ".myTmp").toPath(), marker);
        // With the server down, the first attempt fails and the Retry/Close dialog is shown.
        server.stop();
        download(main, types, R.id.relativeLayoutFullDownload);

        assertTrue(dialogTexts().containsAll(List.of("Retry", "Close")));
        // The field is reassigned so that @After stops this new server.
        server = new AlbumServer(STORE, app.getString(R.string.service_base_path));
        server.start();
        tapInDialog("Retry");
        // Runs main-looper tasks scheduled up to 6 s ahead, so delayed work after Retry can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> downloadDone(main));
        assertEquals("1", project("DEMO-0001", ".complete").getString("CompleteDownload"));
        byte[] expected = storeBytes("DEMO-0001/Page1.jpg");
        // The expected bytes keep the 100-byte marker followed by the store file's own bytes from
        // offset 100 on. A resume that refetched from zero, or appended the whole file, would not
        // match.
        System.arraycopy(marker, 0, expected, 0, marker.length);
        assertArrayEquals(expected, Files.readAllBytes(albumFile("DEMO-0001", "Page1.jpg").toPath()));
    }

    @Test
    public void olderAlbumIsFlaggedAndItsUpdateFetchesItAgain() throws Exception {
        writeAlbum("DEMO-0001", downloadedProject("Demo"), 1_600_000_000_000L);
        AlbumNewMainActivity main = main(new Intent());
        // The update flag is set by a background check, so the test polls until it appears on the
        // first album.
        waitFor(() -> ((ArrayList<AlbumData>) ReflectionHelpers.getField(main, "myArrayListAlbum")).get(0).isGetShowUpdateCatalog());
        GridView grid = main.findViewById(R.id.gridViewContentCatalogMain);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageViewAlbumItemUpdateNotification).getVisibility());
        // The project gains a catalogue URL built from the album key.
        assertEquals("http://localhost:8090/album/DEMO-0001", project("DEMO-0001", ".complete").getString("Catalogurl"));

        IntentForResult started = assertOpensDetails(main, "DEMO-0001");
        // Runs the details screen, taps its update entry and hands that result back to main. Main
        // then fetches again and shows the download-type dialog.
        AlbumDetailsActivity details = start(AlbumDetailsActivity.class, started.intent).get();
        tap(details.findViewById(android.R.id.content), details.getString(R.string.album_details_update));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        waitFor(() -> shown("Download") != null);
        // The first-fetch branch would refuse an album already present (4005); the update branch replaced it.
        assertEquals("2024-05-10 10:30:00", project("DEMO-0001", ".complete").getString("UpdatedOn"));
    }

    @Test
    public void unregisteredTapAsksForRegistrationThenTheKey() throws Exception {
        // No registration setting is made here, so both taps first meet the registration path.
        writePartAlbum(new JSONArray());
        writeAlbum("NEWX-0007", new JSONObject().put("AlbumName", "New").put("Files", new JSONArray()), 1_500_000_000_000L);
        AlbumNewMainActivity main = main(new Intent());
        tapAlbum(main, "PART-0005");
        assertEquals(RegistrationActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tapAlbum(main, "NEWX-0007");
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Tapping an album whose project has no BasePath starts registration under request 102,
        // not the plain 101 seen for PART-0005.
        assertEquals(102, started.requestCode);

        RegistrationActivity registration = start(RegistrationActivity.class, started.intent).get();
        registration.findViewById(R.id.buttonRegistrationRegister).performClick();
        // With empty fields the screen shows an alert and stays open.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Please enter name"));
        assertFalse(registration.isFinishing());
        ((EditText) registration.findViewById(R.id.editTextRegistrationName)).setText("Asha");
        ((EditText) registration.findViewById(R.id.editTextRegistrationEmail)).setText("asha@example.com");
        ((EditText) registration.findViewById(R.id.editTextRegistrationMobile)).setText("111");
        registration.findViewById(R.id.buttonRegistrationRegister).performClick();
        // Once registration succeeds, main goes straight to the key screen (108) with the tapped
        // album's id.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(registration).getResultIntent());
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(108, started.requestCode);
        assertEquals("NEWX-0007", started.intent.getStringExtra("AlbumId"));
        // Registered now: the partly downloaded album goes on to the download-type dialog.
        tapAlbum(main, "PART-0005");
        assertTrue(shown("Download") != null);
    }

    @Test
    public void notificationExtrasFetchTheAlbum() throws Exception {
        // With both AlbumId and AlbumTitle, main first asks whether to update, and Yes runs the
        // fetch.
        main(new Intent().putExtra("AlbumId", "DEMO-0001").putExtra("AlbumTitle", "Demo"));
        tap(shown("Do you want to update Demo Album?").getWindow().getDecorView(), "Yes");
        waitFor(() -> shown("Demo Album") != null);
        // AlbumId alone, of an album not on the device.
        main(new Intent().putExtra("AlbumId", "DATA-0003"));
        waitFor(() -> shown("Contacts Album") != null);
        // AlbumId alone, of an album on the device: it opens as a tap would.
        writeAlbum("NOTE-0006", downloadedProject("Noted"), 1_600_000_000_000L);
        IntentForResult opened = shadowOf(main(new Intent().putExtra("AlbumId", "NOTE-0006"))).getNextStartedActivityForResult();
        // Request 101 is the details screen, as in assertOpensDetails.
        assertEquals(101, opened.requestCode);
        assertEquals("NOTE-0006", ((AlbumData) opened.intent.getSerializableExtra("album_data")).accessCode);
    }

    @Test
    public void notificationsMenuOpensThePresentAlbumOrTheKeyScreen() throws Exception {
        writeAlbum("DEMO-0001", downloadedProject("Demo"), 1_600_000_000_000L);
        JSONArray list = new JSONArray();
        for (String key : new String[]{"DEMO-0001", "DATA-0003"}) {
            list.put(new JSONObject().put("AlbumKey", key).put("Title", "New " + key).put("Message", "m").put("Date", "2024-05-10").put("AlertTime", "10:30"));
        }
        // The notification list is read from this setting. Its first entry names an album on the
        // device; its second names one that is not.
        setSetting("notification_json", new JSONObject().put("Notification", list).toString());
        AlbumNewMainActivity main = main(new Intent());
        main.findViewById(R.id.imageViewCatalogMainSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals("Notifications")) {
                // The menu item's listener is called directly, as a user's pick would call it.
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(111, started.requestCode);

        IntentForResult[] opened = new IntentForResult[2];
        for (int row = 0; row < 2; row++) {
            // Each row gets a fresh NotificationActivity. The activity it starts is run as a new
            // main, whose own next started-for-result is recorded.
            NotificationActivity notifications = start(NotificationActivity.class, started.intent).get();
            ((ListView) notifications.findViewById(R.id.listViewNotification)).performItemClick(null, row, row);
            opened[row] = shadowOf(main(shadowOf(notifications).getNextStartedActivity())).getNextStartedActivityForResult();
        }
        assertEquals(AlbumDetailsActivity.class.getName(), opened[0].intent.getComponent().getClassName());
        assertEquals(101, opened[0].requestCode);
        assertEquals(ReadQrCodeActivty.class.getName(), opened[1].intent.getComponent().getClassName());
        assertEquals("DATA-0003", opened[1].intent.getStringExtra("AlbumId"));
    }

    @Test
    public void fetchServiceLandsTheProjectFileAndAsksForTheType() throws Exception {
        AlbumNewMainActivity main = main(new Intent());
        // The service is built and run directly, outside any tap. Its project file lands as
        // .completeV2, not .complete.
        new LongRunningFetchAlbumService(main, "", "Asha", "asha@example.com", "111", "Pune", "India", "DEMO-0001", "ZD0", "Album", false, false).execute();
        waitFor(() -> shown("Full (0.0 MB)") != null);
        assertEquals("DEMO-0001", project("DEMO-0001", ".completeV2").getString("AlbumId"));

        // The company photo lands in the album's own folder under the base folder it was given.
        AsyncTask<String, String, String> other = new LongRunningFetchAlbumService(main, "", "Asha", "asha@example.com", "111", "Pune", "India", "DATA-0003", "ZD0", "Other", false, false).execute();
        waitFor(() -> other.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(new File(CommonUtils.SDCardBasePath + "/Other/DATA-0003/CompanyPhoto.dgpng").exists());
    }

    // ---- helpers -----------------------------------------------------------------------------

    private AlbumNewMainActivity main(Intent theIntent) {
        // setClass points any given intent, notification extras included, at the main activity.
        return start(AlbumNewMainActivity.class, theIntent.setClass(app, AlbumNewMainActivity.class)).get();
    }

    /** PART-0005 on the device, partly downloaded from the store's DEMO-0001 files. */
    private static void writePartAlbum(JSONArray theFiles) throws Exception {
        writeAlbum("PART-0005", new JSONObject().put("AlbumName", "Part").put("BasePath", "http://localhost:8090/files/DEMO-0001")
                .put("CompleteDownload", "0").put("Files", theFiles), 1_600_000_000_000L);
    }

    /** Taps Get New, types theKey on the key screen (request 108) and feeds its result back. */
    private void getNewKey(AlbumNewMainActivity theMain, String theKey) {
        tap(theMain.findViewById(R.id.frameLayoutContainer), "Get New");
        IntentForResult started = shadowOf(theMain).getNextStartedActivityForResult();
        assertEquals(108, started.requestCode);
        ReadQrCodeActivty keyScreen = start(ReadQrCodeActivty.class, started.intent).get();
        ((EditText) keyScreen.findViewById(R.id.editTextReadQrCodeAlbumKey)).setText(theKey);
        keyScreen.findViewById(R.id.buttonReadQrCodeOk).performClick();
        shadowOf(theMain).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(keyScreen).getResultIntent());
    }

    /** getNewKey, then the download-type dialog once the fetch has run. */
    private Dialog getNew(AlbumNewMainActivity theMain, String theKey) throws InterruptedException {
        getNewKey(theMain, theKey);
        // Polls until the dialog shows, then looks it up again to return it.
        waitFor(() -> shown("Download") != null);
        return shown("Download");
    }

    /** Picks a type in the download-type dialog, taps Download and waits for the queue to end. */
    private void download(AlbumNewMainActivity theMain, Dialog theTypes, int theTypeRow) throws InterruptedException {
        // Clicking the row selects the type before Download is tapped.
        theTypes.findViewById(theTypeRow).performClick();
        tap(theTypes.getWindow().getDecorView(), "Download");
        waitFor(() -> downloadDone(theMain));
    }

    private static boolean downloadDone(AlbumNewMainActivity theMain) {
        // The download counts as done only when both hold: the queue is empty and the download
        // flag is off.
        return ((ArrayList<?>) ReflectionHelpers.getField(theMain, "myDownloadQueueArrayList")).isEmpty()
                && !(boolean) ReflectionHelpers.getField(theMain, "myIsDownloadOn");
    }

    private static void tapAlbum(AlbumNewMainActivity theMain, String theKey) {
        ArrayList<AlbumData> albums = ReflectionHelpers.getField(theMain, "myArrayListAlbum");
        for (int i = 0; i < albums.size(); i++) {
            if (albums.get(i).accessCode.equals(theKey)) {
                ((GridView) theMain.findViewById(R.id.gridViewContentCatalogMain)).performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Thrown when theKey is not among the listed albums.
        throw new AssertionError(theKey + " is not listed");
    }

    /** Taps the album and checks AlbumDetailsActivity starts (request 101) for it. */
    private static IntentForResult assertOpensDetails(AlbumNewMainActivity theMain, String theKey) {
        tapAlbum(theMain, theKey);
        IntentForResult started = shadowOf(theMain).getNextStartedActivityForResult();
        assertEquals(AlbumDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(101, started.requestCode);
        assertEquals(theKey, ((AlbumData) started.intent.getSerializableExtra("album_data")).accessCode);
        return started;
    }

    /** The showing dialog with a view whose text is theText, or null. */
    private static Dialog shown(String theText) {
        // Returns the first match in shown order, unlike dialog(), which returns the latest.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(theText)) {
                return dialog;
            }
        }
        return null;
    }

    private static String alertText() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A missing alert gives "", so waitFor lambdas can call equals or startsWith before any
        // alert exists.
        return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    private static JSONObject project(String theKey, String theExt) throws Exception {
        // Reads Album/<key>/<key><ext> under the device base path and parses it as JSON.
        return new JSONObject(CommonUtils.readFile(CommonUtils.SDCardBasePath + "/Album/" + theKey + "/" + theKey + theExt));
    }

    private static File albumFile(String theKey, String theName) {
        return new File(CommonUtils.SDCardBasePath + "/Album/" + theKey + "/" + theName);
    }

    private static byte[] storeBytes(String thePath) throws Exception {
        return Files.readAllBytes(new File(STORE, thePath).toPath());
    }
}
