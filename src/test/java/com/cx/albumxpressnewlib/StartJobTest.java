/*
 * Checks the first screen of AlbumNewMainActivity: with two albums written, the grid lists them
 * newest first and pads the adapter with blank cells to whole rows; with none, a dialog offers the
 * help album, and Yes loads exactly one album.
 */
package com.cx.albumxpressnewlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The start job: the album grid lists the albums on the device, or offers the help album. */
public class StartJobTest extends AppTestBase {

    @Test
    public void listsAlbumsNewestFirstWithBlankPaddingCells() throws Exception {
        writeAlbum("OLD-0001", downloadedProject("Old"), 1_600_000_000_000L);
        // The later timestamp makes NEW-0002 the newest, so it comes first.
        writeAlbum("NEW-0002", downloadedProject("New"), 1_700_000_000_000L);
        AlbumNewMainActivity activity = Robolectric.buildActivity(AlbumNewMainActivity.class).setup().get();

        ArrayList<AlbumData> albums = ReflectionHelpers.getField(activity, "myArrayListAlbum");
        assertEquals("NEW-0002", albums.get(0).accessCode);
        assertEquals("Old", albums.get(1).albumName);
        GridView grid = activity.findViewById(R.id.gridViewContentCatalogMain);
        int count = grid.getAdapter().getCount();
        // Two albums plus padding give a count above two that fills whole rows.
        assertTrue(count > 2 && count % grid.getNumColumns() == 0);
        // Position 2 is the first padding cell, whose cover is hidden.
        View blank = grid.getAdapter().getView(2, null, grid);
        assertEquals(View.INVISIBLE, blank.findViewById(R.id.imageViewAlbumItemCover).getVisibility());
    }

    @Test
    public void emptyGridOffersTheHelpAlbum() throws Exception {
        AlbumNewMainActivity activity = Robolectric.buildActivity(AlbumNewMainActivity.class).setup().get();

        assertTrue(dialogTexts().contains("Yes"));
        tapInDialog("Yes");
        ArrayList<AlbumData> albums = ReflectionHelpers.getField(activity, "myArrayListAlbum");
        assertEquals(1, albums.size());
        assertEquals("NPWO-3286", albums.get(0).accessCode);
    }
}
