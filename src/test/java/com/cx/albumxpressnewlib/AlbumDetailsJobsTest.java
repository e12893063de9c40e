/*
 * Robolectric tests that open an album from the grid in AlbumDetailsActivity and go on to
 * PhotographerDetailsActivity. They cover the details fields, an encrypted project, stored and
 * fetched photographer data, the sample album download, the call, email, messaging and map
 * intents, contact insertion, back results, PDF creation and contact search. Albums are written
 * under CommonUtils.SDCardBasePath before the grid starts, and photographer and album records come
 * from the stub store folder. Results travel between screens only when a test passes them on with
 * receiveResult.
 */
package com.cx.albumxpressnewlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Contacts;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Issue 4: an album's details screen, its photographer screen, PDF and contact search. */
public class AlbumDetailsJobsTest extends AppTestBase {

    /**
     * Resolved against the basedir system property, or against the working directory when that
     * property is unset.
     */
    private static final File STORE = new File(System.getProperty("basedir", "."), "stubs/server/store");
    /**
     * Set by openDetailsFromGrid; tests use them later to hand the details result back to the
     * grid.
     */
    private AlbumNewMainActivity myMain;
    private Intent myDetailsIntent;

    /** Starts the album grid, taps its first album and runs the screen it starts for request 101. */
    private AlbumDetailsActivity openDetailsFromGrid() {
        myMain = start(AlbumNewMainActivity.class, null).get();
        GridView grid = myMain.findViewById(R.id.gridViewContentCatalogMain);
        // Clicks position 0, so a test that writes a single album opens that album.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(myMain).getNextStartedActivityForResult();
        // The grid must start the details screen for result with code 101; the intent is kept so a
        // result can later be delivered against it.
        assertEquals(101, started.requestCode);
        myDetailsIntent = started.intent;
        return start(AlbumDetailsActivity.class, myDetailsIntent).get();
    }

    /** Taps the details screen's photographer button and returns the intent it starts. */
    private static Intent tapPhotographer(AlbumDetailsActivity theDetails) {
        theDetails.findViewById(R.id.buttonAlbumDetailsPhotographer).performClick();
        return shadowOf(theDetails).getNextStartedActivity();
    }

    /** Stores the store's photographer P1 locally (with theMobile) and opens its screen. */
    private PhotographerDetailsActivity storedPhotographerScreen(String theMobile) throws Exception {
        // The stored record is the store's P1 JSON with Mobile replaced, so each test chooses its
        // own number text.
        JSONObject p1 = new JSONObject(CommonUtils.readFile(STORE + "/Photographer/P1.json")).put("Mobile", theMobile);
        CommonUtils.writeFileToSDCard(p1.toString(), CommonUtils.SDCardBasePath + "/Photographer/P1/P1.json");
        // Starts the photographer screen directly, with no details screen behind it.
        return start(PhotographerDetailsActivity.class, new Intent(app, PhotographerDetailsActivity.class)
                .putExtra("photographerId", "P1").putExtra("completeV2JsonString", "{}").putExtra("AlbumId", "DEMO-0001")).get();
    }

    private static String text(Activity theActivity, int theId) {
        return ((TextView) theActivity.findViewById(theId)).getText().toString();
    }

    private static boolean alertShows(String thePart) {
        // All dialog texts are joined with spaces before matching, and the match is false when no
        // dialog is shown.
        return dialog() != null && String.join(" ", dialogTexts()).contains(thePart);
    }

    private static Intent click(Activity theActivity, int theId) {
        theActivity.findViewById(theId).performClick();
        // Idles the main looper so work posted by the click runs before the started intent is
        // read; null means nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(theActivity).getNextStartedActivity();
    }

    @Test
    public void tappedAlbumOpensDetailsWithCoverNameAndProjectFields() throws Exception {
        File folder = writeAlbum("DEMO-0001", downloadedProject("Demo").put("Category", "Travel"), 1_700_000_000_000L);
        AlbumDetailsActivity details = openDetailsFromGrid();

        BitmapDrawable cover = (BitmapDrawable) ((ImageView) details.findViewById(R.id.imageViewAlbumDetailsCover)).getDrawable();
        // The cover is checked by the file its bitmap was decoded from: Shelf_400X400.dgpng in the
        // album folder.
        assertEquals(folder + "/Shelf_400X400.dgpng", shadowOf(cover.getBitmap()).getCreatedFromPath());
        assertEquals("Demo", text(details, R.id.textViewAlbumDetailsName));
        assertEquals("Album Id: DEMO-0001", text(details, R.id.textViewAlbumDetailsAlbumId));
        assertEquals("Category: Travel", text(details, R.id.textViewAlbumDetailsCategory));
        assertEquals("Updated On: 2020-01-01 10:00:00", text(details, R.id.textViewAlbumDetailsUpdatedOn));
    }

    @Test
    public void privateAlbumOpensThroughItsEncryptedProjectFile() throws Exception {
        String folder = CommonUtils.SDCardBasePath + "/Album/PRIV-0002";
        // The private album is written by hand: the project goes through getEncryptedKeyAndData
        // into PRIV-0002.xcomplete, next to a cover file.
        CommonUtils.writeFileToSDCard(CommonUtils.getEncryptedKeyAndData(downloadedProject("Private").put("AlbumId", "PRIV-0002")
                .put("Category", "Secret").toString()), folder + "/PRIV-0002.xcomplete");
        CommonUtils.writeFileToSDCard("cover", folder + "/Shelf_400X400.dgpng");
        AlbumDetailsActivity details = openDetailsFromGrid();

        // Seeing the project's fields shows that the details screen read the encrypted .xcomplete
        // project.
        assertEquals("Private", text(details, R.id.textViewAlbumDetailsName));
        assertEquals("Album Id: PRIV-0002", text(details, R.id.textViewAlbumDetailsAlbumId));
        assertEquals("Category: Secret", text(details, R.id.textViewAlbumDetailsCategory));
    }

    @Test
    public void photographerScreenShowsStoredFetchedOrUnknownPhotographer() throws Exception {
        writeAlbum("DEMO-0001", downloadedProject("Demo").put("PhotographerId", "P1"), 1_700_000_000_000L);
        Intent started = tapPhotographer(openDetailsFromGrid());
        // The photographer intent carries the photographer id, the album id and the whole project
        // JSON.
        assertEquals(PhotographerDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("P1", started.getStringExtra("photographerId"));
        assertEquals("DEMO-0001", started.getStringExtra("AlbumId"));
        assertEquals("Demo", new JSONObject(started.getStringExtra("completeV2JsonString")).getString("AlbumName"));

        // No local file: fetched from the server, stored with its photo, then drawn.
        PhotographerDetailsActivity fetched = start(PhotographerDetailsActivity.class, started).get();
        // Waits until the background fetch fills in the name, then expects the downloaded photo at
        // Photographer/P1/P1.png.
        waitFor(() -> text(fetched, R.id.textViewPhotographerDetailsName).equals("Ravi Kumar"));
        assertTrue(new File(CommonUtils.SDCardBasePath + "/Photographer/P1/P1.png").exists());
        fetched.onBackPressed();
        // Back after a fetch reports photographerUpdated as true.
        assertTrue(shadowOf(fetched).getResultIntent().getBooleanExtra("photographerUpdated", false));

        // Stored now: drawn at once from Photographer/P1/P1.json, nothing fetched.
        PhotographerDetailsActivity stored = start(PhotographerDetailsActivity.class, started).get();
        // No dialog at all means no progress dialog, so nothing was fetched.
        assertNull(dialog());
        assertEquals("Ravi Kumar", text(stored, R.id.textViewPhotographerDetailsName));
        assertEquals("Lens & Light Studio", text(stored, R.id.textViewPhotographerDetailsCompanyName));
        assertEquals("Wedding and event albums.", text(stored, R.id.textViewPhotographerDetailsProfileNote));
        // The phone text is shown as stored, with its commas and slash.
        assertEquals("111, 222/333", text(stored, R.id.textViewPhotographerDetailsPhone));
        assertEquals("ravi@example.com", text(stored, R.id.textViewPhotographerDetailsEmail));
        assertEquals("12 Park Road\nPune, Maharashtra, India-411001", text(stored, R.id.textViewPhotographerDetailsAddress));
        // Expects the website row hidden, and the sample slots shown up to the second, as the
        // stored record dictates.
        assertEquals(View.GONE, stored.findViewById(R.id.relativeLayoutPhotographerDetailsWebsite).getVisibility());
        assertEquals(View.VISIBLE, stored.findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum2).getVisibility());
        assertEquals(View.GONE, stored.findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum3).getVisibility());

        // Unknown id: the server refuses it and there is no local file.
        PhotographerDetailsActivity unknown = start(PhotographerDetailsActivity.class, started.putExtra("photographerId", "P9")).get();
        // The server refuses P9 and the screen reports 6002; tapping OK must finish the screen.
        waitFor(() -> alertShows("6002 - Error : "));
        tapInDialog("OK");
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void sampleAlbumSlotEndsInTheSampleFullyDownloaded() throws Exception {
        writeAlbum("DEMO-0001", downloadedProject("Demo").put("PhotographerId", "P1"), 1_700_000_000_000L);
        AlbumDetailsActivity details = openDetailsFromGrid();
        Intent started = tapPhotographer(details);
        PhotographerDetailsActivity screen = start(PhotographerDetailsActivity.class, started).get();
        // A non-null tag on slot 1 shows that the fetch has finished and filled that slot.
        waitFor(() -> screen.findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum1).getTag() != null);

        screen.findViewById(R.id.imageButtonPhotographerDetailsSampleAlbum1).performClick();
        assertNotNull(dialog().findViewById(R.id.buttonDialogSampleAlbumYes));
        tapInDialog("Yes");
        Intent sample = shadowOf(screen).getResultIntent();
        assertTrue(sample.getBooleanExtra("downloadSampleAlbum", false));
        // The photographer result is handed to details by hand; details must then finish with the
        // sample's full id SMPL-0004.
        shadowOf(details).receiveResult(started, Activity.RESULT_OK, sample);
        Intent chosen = shadowOf(details).getResultIntent();
        assertEquals("SMPL-0004", chosen.getStringExtra("AlbumIdFull"));
        assertTrue(details.isFinishing());

        // Handing that result to the grid starts the download, which counts as complete once the
        // saved project holds CompleteDownload "1"; spaces are removed before matching.
        shadowOf(myMain).receiveResult(myDetailsIntent, Activity.RESULT_OK, chosen);
        String project = CommonUtils.SDCardBasePath + "/Album/SMPL-0004/SMPL-0004.complete";
        waitFor(() -> CommonUtils.readFile(project).replace(" ", "").contains("\"CompleteDownload\":\"1\""));
        // No shown dialog may contain buttonDownload, so the sample must download without asking
        // for a download type.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertNull("no download type dialog", shown.findViewById(R.id.buttonDownload));
        }
    }

    @Test
    public void withoutPhotographerIdTheAlbumsCompanyIsShown() throws Exception {
        // The album gets the sample album's Company object and no PhotographerId.
        writeAlbum("DEMO-0001", downloadedProject("Demo").put("Company", new JSONObject(CommonUtils.readFile(
                STORE + "/SMPL-0004/album.json")).getJSONObject("Company")), 1_700_000_000_000L);
        PhotographerDetailsActivity screen = start(PhotographerDetailsActivity.class, tapPhotographer(openDetailsFromGrid())).get();

        // The company name fills the name field, the company-name field stays empty and the sample
        // album row is hidden.
        assertEquals("Lens & Light Studio", text(screen, R.id.textViewPhotographerDetailsName));
        assertEquals("", text(screen, R.id.textViewPhotographerDetailsCompanyName));
        assertEquals("studio@example.com", text(screen, R.id.textViewPhotographerDetailsEmail));
        assertEquals(View.GONE, screen.findViewById(R.id.linearLayoutPhotographerDetailsSampleAlbum).getVisibility());
    }

    @Test
    public void callAsksForPermissionsThenCallsOneNumberOrThePickedOne() throws Exception {
        PhotographerDetailsActivity one = storedPhotographerScreen("555");
        // Without permissions the click starts nothing and shows an explanation; OK then asks for
        // both phone permissions under code 126.
        assertNull(click(one, R.id.imageButtonPhotographerDetailsCall));
        assertTrue(alertShows("You need to grant access to Get Phone Status, Manage phone calls"));
        tapInDialog("OK");
        ShadowActivity.PermissionsRequest asked = shadowOf(one).getLastRequestedPermission();
        assertEquals(126, asked.requestCode);
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE), List.of(asked.requestedPermissions));
        // Earlier starts are cleared so that the next one read is the call.
        shadowOf(one).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        // The grant is delivered by hand, and with a single number the call starts at once.
        one.onRequestPermissionsResult(126, asked.requestedPermissions, new int[] {0, 0});
        Intent call = shadowOf(one).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555", call.getDataString());

        PhotographerDetailsActivity several = storedPhotographerScreen("111, 222/333");
        assertNull(click(several, R.id.imageButtonPhotographerDetailsCall));
        ListView numbers = dialog().findViewById(R.id.listViewPhoneSelection);
        // The number text is expected as three entries; picking index 2 must dial 333 and close
        // the picker dialog.
        assertEquals(3, numbers.getAdapter().getCount());
        numbers.performItemClick(numbers.getAdapter().getView(2, null, numbers), 2, 2);
        assertEquals("tel:333", shadowOf(several).getNextStartedActivity().getDataString());
        assertNull(dialog());
    }

    @Test
    public void emailWhatsAppAndAddressStartTheirIntents() throws Exception {
        PhotographerDetailsActivity screen = storedPhotographerScreen("111");
        Intent email = click(screen, R.id.imageButtonPhotographerDetailsEmail);
        // Email uses ACTION_SENDTO with a mailto address, and messaging uses ACTION_SEND aimed at
        // a fixed package.
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:ravi@example.com", email.getDataString());
        Intent whatsApp = click(screen, R.id.imageButtonPhotographerDetailsWhatsApp);
        assertEquals(Intent.ACTION_SEND, whatsApp.getAction());
        assertEquals("com.whatsapp", whatsApp.getPackage());
        Intent map = click(screen, R.id.imageButtonPhotographerDetailsAddress);
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
        // The map intent goes to a fixed map app with the address URL-encoded into a geo:0,0
        // query, the newline becoming %0A.
        assertTrue(map.getDataString().startsWith("geo:0,0?q=12%20Park%20Road%0APune"));

        // With checkActivities on, an intent that no activity can handle is not started, so each
        // button must show its toast instead: 6001 for the map and 6003 for messaging.
        shadowOf(app).checkActivities(true);
        assertNull(click(screen, R.id.imageButtonPhotographerDetailsAddress));
        assertEquals("6001 : Please configure a google map application.", ShadowToast.getTextOfLatestToast());
        assertNull(click(screen, R.id.imageButtonPhotographerDetailsWhatsApp));
        assertEquals("6003 : Please install WhatsApp application.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addContactInsertsOneContactPerNumberAndBackReturnsTheFlag() throws Exception {
        PhotographerDetailsActivity screen = storedPhotographerScreen("111, 222/333");
        click(screen, R.id.textViewPhotographerDetailsContact);
        // Without permission one request is made for all three numbers; its grant adds them all.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        tapInDialog("OK");
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(127, asked.requestCode);
        // Grants whatever was requested and then delivers the result by hand.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(127, asked.requestedPermissions, new int[] {0, 0});
        List<String> added = new ArrayList<>();
        // Only inserts into Contacts.People.CONTENT_URI are counted, each recorded as name:number.
        for (ShadowContentResolver.InsertStatement insert : shadowOf(screen.getContentResolver()).getInsertStatements()) {
            if (insert.getUri().equals(Contacts.People.CONTENT_URI)) {
                added.add(insert.getContentValues().getAsString(Contacts.People.NAME) + ":" + insert.getContentValues().getAsString(Contacts.PhonesColumns.NUMBER));
            }
        }
        // Splitting "111, 222/333" keeps the space after the comma, so the second number is
        // expected as " 222".
        assertEquals(List.of("Ravi Kumar:111", "Ravi Kumar: 222", "Ravi Kumar:333"), added);
        assertEquals("Contact Added :Ravi Kumar", ShadowToast.getTextOfLatestToast());

        // The Back button returns RESULT_OK with photographerUpdated false when nothing was
        // fetched; the default true makes a missing extra fail.
        click(screen, R.id.buttonPhotographerDetailsBack);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("photographerUpdated", true));
        // Hardware back also finishes the screen and always includes the extra.
        PhotographerDetailsActivity again = storedPhotographerScreen("111");
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertTrue(shadowOf(again).getResultIntent().hasExtra("photographerUpdated"));
    }

    @Test
    public void photographerBackKeepsDetailsOpenAndDetailsBackReturnsNothing() throws Exception {
        writeAlbum("DEMO-0001", downloadedProject("Demo").put("PhotographerId", "P1"), 1_700_000_000_000L);
        AlbumDetailsActivity details = openDetailsFromGrid();
        Intent started = tapPhotographer(details);
        // A separate stored screen is started; only its result intent is handed to details.
        PhotographerDetailsActivity screen = storedPhotographerScreen("111");
        screen.onBackPressed();
        shadowOf(details).receiveResult(started, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // A plain back result keeps details open with no dialog.
        assertFalse(details.isFinishing());
        assertNull(dialog());

        // The details screen's own Back finishes it with no result intent.
        details.findViewById(R.id.buttonAlbumDetailsBack).performClick();
        assertTrue(details.isFinishing());
        assertNull(shadowOf(details).getResultIntent());
    }

    @Test
    public void createPdfWithNoPageChosenSaysNothingWasMade() throws Exception {
        File folder = writeAlbum("DEMO-0001", downloadedProject("Demo"), 1_700_000_000_000L);
        AlbumDetailsActivity details = openDetailsFromGrid();
        // The page list is not empty, yet with no page chosen Create PDF must alert 8001 and write
        // no DEMO-0001.pdf.
        assertTrue(((ListView) details.findViewById(R.id.listViewAlbumDetailsPages)).getAdapter().getCount() > 0);
        details.findViewById(R.id.buttonAlbumDetailsCreatePdf).performClick();
        waitFor(() -> alertShows("8001 - Error : "));
        assertFalse(new File(folder, "DEMO-0001.pdf").exists());
    }

    @Test
    public void dataAlbumSearchesContactsByWordOrKeyValue() throws Exception {
        File folder = writeAlbum("DATA-0003", downloadedProject("Data"), 1_700_000_000_000L);
        // Copies the store's Data.json into the album folder, which makes the search panel
        // visible.
        Files.copy(new File(STORE, "DATA-0003/Data.json").toPath(), new File(folder, "Data.json").toPath());
        AlbumDetailsActivity details = openDetailsFromGrid();
        assertEquals(View.VISIBLE, details.findViewById(R.id.linearLayoutAlbumDetailsSearch).getVisibility());

        // A bare word is expected to match without regard to case. "Key=value" is expected to
        // match only from the start of that field, so "City=De" finds Delhi and "City=elhi" finds
        // nothing.
        assertEquals(List.of("1, Asha Rao, Pune, 111"), search(details, "pune"));
        assertEquals(List.of("2, Ben Cole, Delhi, 222"), search(details, "City=De"));
        assertEquals(List.of(), search(details, "City=elhi"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.textViewAlbumDetailsNoContacts).getVisibility());
        // An empty result shows the no-contacts text, which names the query.
        assertEquals("No contacts found for City=elhi", text(details, R.id.textViewAlbumDetailsNoContacts));

        // Without SearchFields every field of a contact is searched.
        JSONObject data = new JSONObject(CommonUtils.readFile(folder + "/Data.json"));
        data.remove("SearchFields");
        // The rewritten file is read by a new details screen opened from the grid, so the change
        // takes effect.
        CommonUtils.writeFileToSDCard(data.toString(), folder + "/Data.json");
        assertEquals(List.of("2, Ben Cole, Delhi, 222"), search(openDetailsFromGrid(), "222"));
    }

    /** Types theText, taps Search and returns the listed contacts once LongRunningSearch is done. */
    private static List<String> search(AlbumDetailsActivity theDetails, String theText) throws InterruptedException {
        ListView list = theDetails.findViewById(R.id.listViewAlbumDetailsContacts);
        // The old adapter is kept so that the wait ends when the search installs a new one.
        Adapter before = list.getAdapter();
        ((EditText) theDetails.findViewById(R.id.editTextAlbumDetailsSearch)).setText(theText);
        theDetails.findViewById(R.id.buttonAlbumDetailsSearch).performClick();
        waitFor(() -> list.getAdapter() != before);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are compared by each item's toString text.
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }
}
