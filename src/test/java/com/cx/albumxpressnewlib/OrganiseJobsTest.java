/*
 * Drives AlbumNewMainActivity under Robolectric through its album-organising actions: each test
 * seeds albums under the SD card base path, starts the activity, then acts on the grid, the bottom
 * buttons, the settings popup or the dialogs, and checks the album list (read by reflection) and
 * the files written. The private helpers share field a, so any helper that reads the grid or
 * dialogs needs a started activity assigned there first. Direct listener calls are followed by
 * idling the main looper so posted work lands before the asserts; work on other threads is awaited
 * with waitFor instead.
 */
package com.cx.albumxpressnewlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The organising jobs of the album grid: delete, categories, search, jump, explore, menu, shared files and links. */
public class OrganiseJobsTest extends AppTestBase {

    /**
     * Base timestamp handed to writeAlbum; later albums get T plus 1000 ms steps, which fixes
     * their grid order, newest first, e.g. BBB-0002 at T + 1000 before AAA-0001 at T.
     */
    private static final long T = 1_600_000_000_000L;
    /**
     * Activity the helpers read; open() does not set it, so tests assign its result when they need
     * it here.
     */
    private AlbumNewMainActivity a;

    @Test
    public void deleteRemovesAlbumAndItsCategoryButNotWhileDownloading() throws Exception {
        // Both albums are listed under Trips, so Delete has a category entry to remove as well as
        // the folder.
        twoAlbums();
        tripsCategory();
        longPress("AAA-0001");
        tapInDialog("Delete");
        assertFalse(album("AAA-0001").exists());
        assertEquals(List.of("BBB-0002"), codes());
        assertEquals(List.of(), categoriesOf("AAA-0001"));

        // A queued download whose complete-file path lies inside BBB-0002's folder marks that
        // album as busy, so its long press gives the alert instead of the options.
        DownloadQueue queue = new DownloadQueue();
        queue.completeFileSdCardPath = album("BBB-0002") + "/BBB-0002.complete";
        // The queue list is private and is reached by reflection; the entry must be added before
        // the long press for the check to see it.
        ReflectionHelpers.<ArrayList<DownloadQueue>>getField(a, "myDownloadQueueArrayList").add(queue);
        longPress("BBB-0002");
        assertEquals("1006 : Please wait.. Album is currently downloading.", alertMessage());
    }

    @Test
    public void newCategoryFiltersAndChangeCategoryMovesTheAlbum() throws Exception {
        twoAlbums();
        newCategory("AAA-0001", "Trips");
        newCategory("BBB-0002", "Home");
        press("Category");
        // The picker puts the header first, then the names in the order they were created, then
        // All last.
        assertEquals(List.of("Category", "Trips", "Home", "All"), choices());
        choose("Trips");
        assertEquals(List.of("AAA-0001"), codes());
        View label = a.findViewById(R.id.textViewSelectedCategory);
        assertEquals(List.of("Trips"), texts(label));
        press("Category");
        choose("All");
        // All brings every album back in its usual newest-first order.
        assertEquals(List.of("BBB-0002", "AAA-0001"), codes());

        longPress("BBB-0002");
        tapInDialog("Change category");
        // Change category reuses the same picker, header first.
        assertEquals("Category", choices().get(0));
        choose("Trips");
        // The old entry is replaced rather than joined, so BBB-0002 ends up in Trips only.
        assertEquals(List.of("Trips"), categoriesOf("BBB-0002"));
        // The grid is still on All, so moving the album changes neither its presence nor its
        // order.
        assertEquals(List.of("BBB-0002", "AAA-0001"), codes());
    }

    /** Also DESIGN §7: an album with an encrypted .xcomplete project gets its code and name. */
    @Test
    public void searchKeepsAlbumsWithAnyWordInKeywordsOrNameEncryptedOnesToo() throws Exception {
        setSetting("registration", "true");
        // Keywords hold several words separated by a comma and a space, as the search text does.
        writeAlbum("AAA-0001", downloadedProject("Alpha").put("Keywords", "beach, zzz sand"), T);
        writeAlbum("BBB-0002", downloadedProject("Beta").put("Keywords", "city"), T + 1000);
        writeAlbum("CCC-0003", downloadedProject("Zzz night"), T + 2000);
        // The encrypted project gives its code and name only through its contents, since it has no
        // plain .complete file.
        JSONObject secret = downloadedProject("Secret").put("AlbumId", "XCMP-0009").put("Keywords", "vault");
        CommonUtils.writeFileToSDCard(CommonUtils.getEncryptedKeyAndData(secret.toString()), album("XCMP-0009") + "/XCMP-0009.xcomplete");
        a = start(AlbumNewMainActivity.class, null).get();
        // With beach, zzz: AAA-0001 matches through its keywords and CCC-0003 through its name Zzz
        // night, so case is ignored; BBB-0002 matches neither word and drops out.
        search("beach, zzz", "Go");
        assertEquals(List.of("CCC-0003", "AAA-0001"), codes());
        // Cancel leaves the previous result in place even though city would match BBB-0002.
        search("city", "Cancel");
        assertEquals(List.of("CCC-0003", "AAA-0001"), codes());
        search("vault", "Go");
        assertEquals(List.of("XCMP-0009"), codes());
        // The name comes from the decrypted project.
        assertEquals("Secret", albums().get(0).albumName);
        search("", "Clear");
        // Clear restores all four albums, the encrypted one included.
        assertEquals(4, codes().size());
    }

    @Test
    public void jumpListsPagesAndScrollsToThePickedOne() throws Exception {
        jumpOverTwentyAlbums();
        // Twenty albums in pages of nine give 1 - 9, 10 - 18 and the short last page 19 - 20,
        // under a header with the total.
        assertEquals(List.of("Items 20", "1 - 9", "10 - 18", "19 - 20"), choices());
        choose("10 - 18");
        GridView grid = a.findViewById(R.id.gridViewContentCatalogMain);
        int selected = grid.getSelectedItemPosition();
        // The page 10 - 18 covers zero-based positions 9 to 17.
        assertTrue(selected >= 9 && selected < 18);
        // The selected cell's bottom edge lies inside the grid, so the grid scrolled it fully into
        // view.
        assertTrue(grid.getChildAt(selected - grid.getFirstVisiblePosition()).getBottom() <= grid.getHeight());
    }

    @Test
    public void exploreTileFetchesItsAlbumAndBackOrHomeReturnToTheGrid() throws Exception {
        twoAlbums();
        press("Explore");
        GridView explore = a.findViewById(R.id.gridViewContentExploreMain);
        GridView grid = a.findViewById(R.id.gridViewContentCatalogMain);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(3, explore.getAdapter().getCount());
        // Three tiles are listed, the first being the demo album.
        assertEquals("Demo Album", ((ExploreData) explore.getAdapter().getItem(0)).mAlbumName);

        explore.performItemClick(null, 0, 0);
        IntentForResult tile = shadowOf(a).getNextStartedActivityForResult();
        // The tile opens its detail screen for a result with request code 115.
        assertEquals(115, tile.requestCode);
        Activity detail = start(ExploreDetailActivity.class, tile.intent).get();
        detail.findViewById(R.id.buttonExploreDetailDownload).performClick();
        Intent coupon = shadowOf(detail).getResultIntent();
        // The two coupon extras joined with a dash give the album key to fetch.
        assertEquals("DEMO-0001", coupon.getStringExtra("firstCouponPart") + "-" + coupon.getStringExtra("SecondCouponPart"));
        shadowOf(a).receiveResult(tile.intent, Activity.RESULT_OK, coupon);
        // Handing the result back leads to the download dialog, which appears later, hence the
        // wait.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.buttonDownload) != null);

        a.onBackPressed();
        assertEquals(View.VISIBLE, grid.getVisibility());
        press("Explore");
        // The support icon on the explore screen restarts the main activity with CLEAR_TOP rather
        // than just hiding the explore grid.
        a.findViewById(R.id.imageViewCatalogMainSupport).performClick();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(AlbumNewMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void menuOpensSupportProfileNotificationsSharesAndAddsHelp() throws Exception {
        twoAlbums();
        menu("Support");
        Activity support = start(Support.class, shadowOf(a).getNextStartedActivity()).get();
        support.findViewById(R.id.buttonSupportEmail).performClick();
        // The email button starts an intent whose data is a mailto URI.
        assertEquals("mailto:support@example.com", shadowOf(support).getNextStartedActivity().getDataString());

        menu("Profile");
        IntentForResult profile = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(110, profile.requestCode);
        Activity p = start(ProfileActivity.class, profile.intent).get();
        p.findViewById(R.id.buttonProfileSave).performClick();
        // Saving with no name entered keeps the profile screen open.
        assertFalse(p.isFinishing());
        ((EditText) p.findViewById(R.id.editTextProfileName)).setText("Ann");
        p.findViewById(R.id.buttonProfileSave).performClick();
        // With a name it finishes and stores the name in the settings.
        assertTrue(p.isFinishing());
        assertEquals("Ann", CommonUtils.getPropertiesSettingPreference(app).getmProfileName());

        menu("Notifications");
        IntentForResult notes = shadowOf(a).getNextStartedActivityForResult();
        // Class name and request code are joined so one assert checks both.
        assertEquals(NotificationActivity.class.getName() + 111, notes.intent.getComponent().getClassName() + notes.requestCode);

        File shared = new File(CommonUtils.SDCardBasePath + "/Category/AlbumXpressApp.jpg");
        menu("Share app");
        try (InputStream asset = app.getAssets().open("Data/AlbumXpressApp.jpg")) {
            // Share app first copies the bundled image into the Category folder byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(shared.toPath()));
        }
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        CommonUtils.writeFileToSDCard("mine", shared.getPath());
        menu("Share app");
        // A file already at that path is left as it is, not overwritten by the asset.
        assertEquals("mine", CommonUtils.readFile(shared.getPath()));

        menu("Help");
        // Help adds the help album to the grid.
        assertTrue(codes().contains("ALBM-0000"));
    }

    @Test
    public void sharedFileIsUnzippedAndOverwritesAnExistingAlbumOnlyAfterYes() throws Exception {
        setSetting("registration", "true");
        // The extra entry P9/P9.json is a photographer folder inside the zip.
        String file = sharedFile("SHAR-0005-trip.axp", "P9/P9.json");
        a = open(file);
        // Unzipping runs off the main thread, so the test waits for the album to show up.
        waitFor(() -> codes().contains("SHAR-0005"));
        assertTrue(new File(CommonUtils.SDCardBasePath + "/Photographer/P9/P9.json").exists());
        // The photographer folder goes to Photographer/P9 and is not kept inside the album folder.
        assertFalse(new File(album("SHAR-0005"), "P9").exists());
        // The zip's Share count of 2 is raised to 3 on import.
        assertEquals("3", project("SHAR-0005").getString("Share"));
        // No extracted file is left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().contains("SHAR-0005"));
        }

        File mine = new File(album("SHAR-0005"), "mine.txt");
        CommonUtils.writeFileToSDCard("x", mine.getPath());
        open(file);
        // No keeps the existing folder, so mine.txt survives.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(mine.exists());
        open(file);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialog() == null);
        // Yes replaces the whole folder, so a file not in the zip is gone.
        assertFalse(mine.exists());
        // The count is again 3, raised from the zip's 2 and not from the previous import.
        assertEquals("3", project("SHAR-0005").getString("Share"));
    }

    @Test
    public void sharedFileEscapingItsFolderIsRefusedAndUnregisteredUserRegistersFirst() throws Exception {
        // The entry ../evil.txt would resolve outside the album folder.
        String file = sharedFile("EVIL-0006.axp", "../evil.txt");
        AlbumNewMainActivity unregistered = open(file);
        assertEquals(RegistrationActivity.class.getName(), shadowOf(unregistered).getNextStartedActivity().getComponent().getClassName());
        // An unregistered user is sent to registration first and nothing is unpacked.
        assertFalse(album("EVIL-0006").exists());

        setSetting("registration", "true");
        open(file);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("1013 - Error : Unable to open album, Please try again.", alertMessage());
        // Album/evil.txt is exactly where ../evil.txt from Album/EVIL-0006 would land.
        assertFalse(album("evil.txt").exists());
    }

    @Test
    public void linkOpensTheLocalAlbumOrTheKeyScreen() throws Exception {
        writeAlbum("LINK-0007", downloadedProject("Linked"), T);
        // The key query parameter names an album on the device, so its details screen opens with
        // request code 101.
        IntentForResult local = shadowOf(open("http://x/y?key=LINK-0007")).getNextStartedActivityForResult();
        assertEquals(101, local.requestCode);
        AlbumData data = (AlbumData) local.intent.getSerializableExtra("album_data");
        assertTrue(data.completeFilePath.endsWith("/LINK-0007/LINK-0007.complete"));
        AlbumDetailsActivity details = start(AlbumDetailsActivity.class, local.intent).get();
        assertEquals("Linked", ((TextView) details.findViewById(R.id.textViewAlbumDetailsName)).getText().toString());

        // An unknown key opens the QR code screen with that key passed as AlbumId.
        IntentForResult other = shadowOf(open("http://x/y?key=NONE-0008")).getNextStartedActivityForResult();
        assertEquals(ReadQrCodeActivty.class.getName(), other.intent.getComponent().getClassName());
        assertEquals("NONE-0008", other.intent.getStringExtra("AlbumId"));
    }

    private void twoAlbums() throws Exception {
        setSetting("registration", "true");
        writeAlbum("AAA-0001", downloadedProject("Alpha"), T);
        writeAlbum("BBB-0002", downloadedProject("Beta"), T + 1000);
        a = start(AlbumNewMainActivity.class, null).get();
    }

    private void jumpOverTwentyAlbums() throws Exception {
        setSetting("registration", "true");
        for (int i = 0; i < 20; i++) {
            writeAlbum("ALB-" + (1000 + i), downloadedProject("A" + i), T + i * 1000L);
        }
        a = start(AlbumNewMainActivity.class, null).get();
        press("Jump");
    }

    /**
     * Passes theSendAlbumFileString as the SendAlbumFileString extra; the same route takes file
     * URIs and http links.
     */
    private AlbumNewMainActivity open(String theSendAlbumFileString) {
        return start(AlbumNewMainActivity.class, new Intent(app, AlbumNewMainActivity.class).putExtra("SendAlbumFileString", theSendAlbumFileString)).get();
    }

    private static File album(String theKey) {
        return new File(CommonUtils.SDCardBasePath + "/Album/" + theKey);
    }

    private static JSONObject project(String theKey) throws Exception {
        return new JSONObject(CommonUtils.readFile(album(theKey) + "/" + theKey + ".complete"));
    }

    private ArrayList<AlbumData> albums() {
        return ReflectionHelpers.getField(a, "myArrayListAlbum");
    }

    /**
     * Keys in list order, which the grid helpers treat as grid position.
     */
    private List<String> codes() {
        return albums().stream().map(album -> album.accessCode).collect(Collectors.toList());
    }

    private void press(String theButton) {
        tap(a.findViewById(R.id.frameLayoutContainer), theButton);
    }

    private void longPress(String theKey) {
        GridView grid = a.findViewById(R.id.gridViewContentCatalogMain);
        int position = codes().indexOf(theKey);
        // The listener is called directly with the list index as position; idling then lets the
        // dialog it opens appear.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void newCategory(String theKey, String theName) {
        longPress(theKey);
        tapInDialog("New category");
        ((EditText) dialog().findViewById(R.id.editTextCategory)).setText(theName);
        tapInDialog("Add");
    }

    private void search(String theWords, String theButton) {
        press("Search");
        ((EditText) dialog().findViewById(R.id.editTextSearch)).setText(theWords);
        tapInDialog(theButton);
    }

    /**
     * Header text first, then each list entry, so an entry's index here is one more than its list
     * position.
     */
    private static List<String> choices() {
        List<String> choices = new ArrayList<>(texts(dialog().findViewById(R.id.textViewHeader)));
        ListView list = dialog().findViewById(R.id.listViewItem);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            choices.add(list.getAdapter().getItem(i).toString());
        }
        return choices;
    }

    private static void choose(String theEntry) {
        ListView list = dialog().findViewById(R.id.listViewItem);
        // Subtracts one to skip the header, e.g. Trips at index 1 is list position 0.
        int position = choices().indexOf(theEntry) - 1;
        list.getOnItemClickListener().onItemClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(String theTitle) {
        a.findViewById(R.id.imageViewCatalogMainSettings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            // Only items whose title matches exactly are clicked; with no match nothing is clicked
            // but the looper is still idled.
            if (item.getTitle().toString().equals(theTitle)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void tripsCategory() {
        // Writes category.json directly, listing both albums under Trips.
        CommonUtils.writeFileToSDCard("{\"Files\":[{\"Category\":\"Trips\",\"Album\":\"AAA-0001\"},{\"Category\":\"Trips\",\"Album\":\"BBB-0002\"}]}",
                CommonUtils.SDCardBasePath + "/Category/category.json");
    }

    /** The named categories category.json gives theKey. */
    private static List<String> categoriesOf(String theKey) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray files = new JSONObject(CommonUtils.readFile(CommonUtils.SDCardBasePath + "/Category/category.json")).getJSONArray("Files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.getJSONObject(i);
            // Entries with an empty Category are skipped, so an album left with only such entries
            // gives an empty list.
            if (entry.getString("Album").equals(theKey) && !entry.getString("Category").isEmpty()) {
                names.add(entry.getString("Category"));
            }
        }
        return names;
    }

    /**
     * A ".axp" zip of the album named by the file's first 9 characters (name "Shared", photographer
     * P9, shared twice), its cover and theExtraEntries; gives its file:/// URI.
     */
    private String sharedFile(String theFileName, String... theExtraEntries) throws Exception {
        // The first nine characters are the key, e.g. SHAR-0005-trip.axp gives SHAR-0005; shorter
        // names throw.
        String key = theFileName.substring(0, 9);
        String project = "{\"AlbumId\":\"" + key + "\",\"AlbumName\":\"Shared\",\"PhotographerId\":\"P9\",\"Share\":\"2\",\"Files\":[]}";
        File file = new File(app.getCacheDir(), theFileName);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(key + ".complete"));
            zip.write(project.getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("Shelf_400X400.dgpng"));
            zip.write("cover".getBytes("UTF-8"));
            for (String entry : theExtraEntries) {
                // Each extra entry gets the content {} under the given path, so path checks see
                // exactly that name.
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("{}".getBytes("UTF-8"));
            }
        }
        return "file://" + file.getAbsolutePath();
    }
}
