/*
 * Provides the Robolectric set-up shared by the album tests. Before each test it fills CommonUtils
 * from the application and starts an AlbumServer over the store folder on the service base path.
 * After each test it stops that server. The helpers run the main looper while polling a condition,
 * write album folders, start activities, and find dialogs and visible TextViews. texts and tap
 * both rely on one depth-first walk, so they see the same views in the same order. dialogTexts and
 * tapInDialog need a dialog to be showing, since they use dialog() directly.
 */
package com.cx.albumxpressnewlib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import albumserver.AlbumServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared test set-up: the album server stand-in on service_base_path, album folders, waiting for
 * background tasks, and reading and tapping what dialogs show.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected AlbumServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application, so the CommonUtils state is set again
        // for each test.
        CommonUtils.setCommonVariables(app);
        // The store folder is resolved under the basedir system property, or under the working
        // directory when that property is unset.
        server = new AlbumServer(new File(System.getProperty("basedir", "."), "stubs/server/store"), app.getString(R.string.service_base_path));
        server.start();
    }

    @After
    public void stopServer() {
        // JUnit runs @After whether the test passed or failed, so the server is stopped either
        // way.
        server.stop();
    }

    /** Runs the main looper until theCondition holds, letting background tasks finish; fails after 20 s. */
    protected static void waitFor(BooleanSupplier theCondition) throws InterruptedException {
        // 400 rounds with a 50 ms sleep give about 20 s. The looper is idled before each check so
        // main-thread callbacks posted by background work can run. A condition that already holds
        // returns after a single idle.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (theCondition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    /** Writes Album/<key>/<key>.complete (theProject plus AlbumId) and a cover, modified at theModified ms. */
    protected static File writeAlbum(String theKey, JSONObject theProject, long theModified) throws Exception {
        File folder = new File(CommonUtils.SDCardBasePath + "/Album/" + theKey);
        // put changes the caller's JSONObject, so the caller's object also carries AlbumId
        // afterwards.
        theProject.put("AlbumId", theKey);
        CommonUtils.writeFileToSDCard(theProject.toString(), folder + "/" + theKey + ".complete");
        CommonUtils.writeFileToSDCard("cover", folder + "/Shelf_400X400.dgpng");
        // This runs after the write, which would otherwise leave the file with the current time.
        new File(folder, theKey + ".complete").setLastModified(theModified);
        return folder;
    }

    /** A project file of a fully downloaded album. */
    protected static JSONObject downloadedProject(String theName) throws Exception {
        // The empty Files array means the album lists no files, and CompleteDownload "1" marks it
        // as finished.
        return new JSONObject().put("AlbumName", theName).put("BasePath", "http://localhost:8090/files/x")
                .put("CompleteDownload", "1").put("UpdatedOn", "2020-01-01 10:00:00").put("Files", new org.json.JSONArray());
    }

    protected static void setSetting(String theKey, String theValue) {
        CommonUtils.setSettingPreference(RuntimeEnvironment.getApplication(), theKey, theValue);
    }

    protected static <T extends Activity> ActivityController<T> start(Class<T> theClass, Intent theIntent) {
        // setup() drives the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(theClass, theIntent).setup();
    }

    /** The latest dialog that is still showing. */
    protected static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The shown list can hold dialogs that are no longer showing. It is scanned from the end
        // so that the most recently shown live dialog wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The visible texts under theView, in order. */
    protected static List<String> texts(View theView) {
        List<String> texts = new ArrayList<>();
        // textViews collects depth-first in child order, so the texts follow the layout order.
        for (TextView view : textViews(theView, new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Taps the visible view under theView whose text is theText. */
    protected static void tap(View theView, String theText) {
        for (TextView view : textViews(theView, new ArrayList<>())) {
            if (view.getText().toString().equals(theText)) {
                view.performClick();
                // Idles the looper so that work posted by the click has run before the caller
                // checks anything.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The failure message lists every visible text found, to show what was there instead.
        fail("no view shows " + theText + " in " + texts(theView));
    }

    protected static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    protected static void tapInDialog(String theText) {
        tap(dialog().getWindow().getDecorView(), theText);
    }

    private static List<TextView> textViews(View theView, List<TextView> theFound) {
        // A null view, or a view that is GONE or INVISIBLE, skips its whole subtree. Buttons and
        // EditTexts are TextViews, so they are collected too. Results build up in theFound, which
        // is also returned.
        if (theView != null && theView.getVisibility() == View.VISIBLE) {
            if (theView instanceof TextView) {
                theFound.add((TextView) theView);
            }
            if (theView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) theView).getChildCount(); i++) {
                    textViews(((ViewGroup) theView).getChildAt(i), theFound);
                }
            }
        }
        return theFound;
    }
}
