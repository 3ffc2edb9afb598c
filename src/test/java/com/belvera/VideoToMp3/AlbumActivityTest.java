/*
 * Tests the album list under Robolectric with rows inserted into MediaStore's video table. The
 * list must group videos by bucket, show each bucket's name and video count, and reorder the
 * buckets when a sort menu item is chosen. Without the storage permission it must show nothing,
 * request the permission and load once it is granted. An empty store must show the empty view. A
 * gallery pick that can't be loaded must end in the error toast, with no result set.
 */
package com.belvera.VideoToMp3;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belvera.VideoToMp3.albumchooser.AlbumActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** AlbumActivity over the MediaStore stand-in, and the storage permission it asks for. */
@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {
    /**
     * Content Uri of the row inserted for a.mp4. The gallery test returns it as the picked data.
     */
    private Uri firstVideo;

    @Before
    public void setUp() throws Exception {
        Host.install();
    }

    /**
     * Inserts three rows in two buckets: Zoo (id 1) with one video taken at 300, and Alps (id 2)
     * with two videos taken at 100 and 200. The files are never written, so seconds() can't read
     * them and each row gets the duration -1000.
     */
    private void insertTwoBuckets() throws Exception {
        File dir = Media.dir("albums");
        firstVideo = Media.insertVideo(new File(dir, "a.mp4"), 1, "Zoo", 300);
        Media.insertVideo(new File(dir, "b.mp4"), 2, "Alps", 100);
        Media.insertVideo(new File(dir, "c.mp4"), 2, "Alps", 200);
    }

    /**
     * Returns one "name count" string per row in adapter order, such as "Alps 2 videos".
     */
    private static List<String> rows(AlbumActivity album) throws Exception {
        RecyclerView list = (RecyclerView) album.findViewById(R.id.rvAlbum);
        // Waits until every adapter item has a laid-out child. With zero items this holds at once,
        // which is how an empty list yields an empty result.
        Media.await(() -> list.getChildCount() == list.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            rows.add(((TextView) row.findViewById(R.id.tvAlbum)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvVideoCount)).getText());
        }
        return rows;
    }

    private static AlbumActivity open() {
        return Media.launch(AlbumActivity.class, new Intent());
    }

    @Test
    public void listsAlbumsWithCountsInEachSortOrder() throws Exception {
        Media.grantStorage();
        insertTwoBuckets();
        AlbumActivity album = open();
        assertEquals(Arrays.asList("Alps 2 videos", "Zoo 1 video"), rows(album));
        album.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_date));
        // By date, Zoo (latest 300) comes before Alps (latest 200).
        assertEquals(Arrays.asList("Zoo 1 video", "Alps 2 videos"), rows(album));
        // Title is chosen first so that the count sort is seen to replace another order. Only the
        // count result is checked: Alps with 2 before Zoo with 1.
        album.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_title));
        album.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort_video_count));
        assertEquals(Arrays.asList("Alps 2 videos", "Zoo 1 video"), rows(album));
    }

    @Test
    public void anEmptyStoreShowsTheEmptyView() throws Exception {
        Media.grantStorage();
        AlbumActivity album = open();
        View empty = album.findViewById(R.id.tvEmpty);
        Media.await(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void asksForStorageAndLoadsOnceGranted() throws Exception {
        insertTwoBuckets();
        AlbumActivity album = open();
        // With no permission granted, opening the activity must have requested
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(album).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, rows(album).size());

        Media.grantStorage();
        // Request code 1001 with grant result 0, the value of PERMISSION_GRANTED.
        album.onRequestPermissionsResult(1001,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(2, rows(album).size());
    }

    @Test
    public void aGalleryPickEndsInTheErrorToast() throws Exception {
        Media.grantStorage();
        insertTwoBuckets();
        AlbumActivity album = open();
        album.onOptionsItemSelected(new RoboMenuItem(R.id.action_gallery));
        // Feeds the gallery pick back as if the started picker returned RESULT_OK with firstVideo
        // as its data.
        shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivity(),
                AlbumActivity.RESULT_OK, new Intent().setData(firstVideo));
        assertEquals(album.getString(R.string.error_load_video), ShadowToast.getTextOfLatestToast());
        // A null result intent shows the activity didn't hand the failed pick back to its caller.
        assertNull(shadowOf(album).getResultIntent());
    }
}
