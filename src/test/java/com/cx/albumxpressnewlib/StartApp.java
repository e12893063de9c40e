/*
 * Runs the library end to end in one Robolectric test: starts AlbumServer on the
 * stubs/server/store folder at the service_base_path resource, optionally copies the album folders
 * of the albums system property into Album/, builds AlbumNewMainActivity, and prints the albums
 * with their cover paths, the bottom buttons and the texts of open dialogs. The server is stopped
 * in a finally block, so a failure anywhere still shuts it down.
 */
package com.cx.albumxpressnewlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import albumserver.AlbumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the library as its host app would: the stand-in album server on service_base_path, then
 * AlbumNewMainActivity, and prints what the screen shows. README: mvn -q test -Dtest=StartApp
 * (optional -Dalbums=DIR copies each album folder in DIR into Album/ first).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Falls back to the working directory when the basedir property is not set.
        String basedir = System.getProperty("basedir", ".");
        AlbumServer server = new AlbumServer(new File(basedir, "stubs/server/store"), app.getString(R.string.service_base_path));
        server.start();
        try {
            String albums = System.getProperty("albums", "");
            if (!albums.isEmpty()) {
                CommonUtils.setCommonVariables(app);
                File[] folders = new File(albums).listFiles(File::isDirectory);
                // listFiles gives null when the folder is missing or unreadable; the loop then
                // copies nothing.
                for (int i = 0; folders != null && i < folders.length; i++) {
                    CommonUtils.copyDirectoryOrFile(folders[i], new File(CommonUtils.SDCardBasePath + "/Album/" + folders[i].getName()));
                }
            }
            AlbumNewMainActivity activity = Robolectric.buildActivity(AlbumNewMainActivity.class).setup().get();
            // Background tasks (the update check) run on their own threads; let their results in.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            shadowOf(Looper.getMainLooper()).idle();

            ArrayList<AlbumData> list = ReflectionHelpers.getField(activity, "myArrayListAlbum");
            GridView grid = activity.findViewById(R.id.gridViewContentCatalogMain);
            System.out.println("Albums on screen: " + list.size());
            for (int i = 0; i < list.size(); i++) {
                // Builds each cell fresh with no recycled view, so the name is read from what the
                // adapter binds now.
                View cell = grid.getAdapter().getView(i, null, grid);
                TextView name = cell.findViewById(R.id.textViewAlbumItemName);
                System.out.println("  " + name.getText() + "  cover: " + CommonUtils.getImageUrl(new File(list.get(i).completeFilePath).getParent()));
            }
            List<String> buttons = new ArrayList<>();
            texts(activity.findViewById(R.id.frameLayoutContainer), buttons, true);
            System.out.println("Bottom buttons: " + String.join(" | ", buttons));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    List<String> lines = new ArrayList<>();
                    texts(dialog.getWindow().getDecorView(), lines, false);
                    System.out.println("Dialog: " + String.join(" | ", lines));
                }
            }
        } finally {
            server.stop();
        }
    }

    /** Adds the texts of the visible TextViews (only Buttons when theButtonsOnly) under theView. */
    private static void texts(View theView, List<String> theTexts, boolean theButtonsOnly) {
        // A hidden view stops the walk, so texts under a gone parent are never collected.
        if (theView == null || theView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (theView instanceof TextView && (!theButtonsOnly || theView instanceof Button)) {
            String text = ((TextView) theView).getText().toString().trim();
            if (!text.isEmpty()) {
                theTexts.add(text);
            }
        }
        if (theView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) theView).getChildCount(); i++) {
                texts(((ViewGroup) theView).getChildAt(i), theTexts, theButtonsOnly);
            }
        }
    }
}
