/*
 * Lists the device's video folders, each with its video count, and hands back the video the user
 * picks. Tapping a folder opens VideoChooser under request 105, and a menu item opens a system
 * picker under request 102; both results end in returnVideo, which sets the result and finishes.
 * Loading always goes through refreshAlbums, which checks storage permission before posting
 * reloadTask. loadAlbums then queries MediaStore with the current sortOrder, refills the albums
 * list it shares with the adapter, and notifies the adapter. The sort order is kept across
 * recreation through the saved instance state.
 */
package com.belvera.VideoToMp3.albumchooser;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Video;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belvera.VideoToMp3.BaseActivity;
import com.belvera.VideoToMp3.ItemClickSource;
import com.belvera.VideoToMp3.R;
import com.belvera.VideoToMp3.videochooser.VideoChooser;
import com.elberio.model.VideoAlbum;
import com.elberio.model.VideoModel;
import com.elberio.utils.MediaUtils;

import java.util.ArrayList;

public class AlbumActivity extends BaseActivity implements ItemClickSource.OnItemClickListener {

    private AlbumAdapter albumAdapter;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ArrayList<VideoAlbum> albums;
    private Typeface typeface;
    /**
     * Each sort value is a raw ORDER BY clause applied to the grouped folder query, so it may use
     * aggregates or the vCount alias.
     */
    private String sortOrder = Video.VideoColumns.BUCKET_DISPLAY_NAME + " ASC";

    private Handler handler = new Handler();
    /**
     * Reads sortOrder when it runs, not when it is posted, so the latest menu choice wins.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            loadAlbums(sortOrder);
        }
    };

    private void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        refreshAlbums();
    }

    @Override
    public void onItemClick(int position, View view) {
        // The position indexes the same list the adapter displays, so the tapped row and the
        // chosen album match.
        VideoAlbum album = albums.get(position);
        Intent intent = new Intent(this, VideoChooser.class);
        intent.putExtra("EXTRA_BBBB_KKKK_ID", album.getId());
        intent.putExtra("EXTRA_BBBB_KKKK_NAME", album.getName());
        startActivityForResult(intent, 105);
    }

    void returnVideo(VideoModel v) {
        Intent intent = new Intent();
        // Uses the same extra key that the 105 branch reads back, so callers get one shape from
        // both pick paths.
        intent.putExtra("EXTRA_VVVV_MMMMM", v);
        setResult(RESULT_OK, intent);
        finish();
    }

    void loadAlbums(String order) {
        try {
            // The vCount alias is what the row loop reads and what the count sort refers to.
            String[] projection = {
                    Video.VideoColumns.BUCKET_ID,
                    Video.VideoColumns.BUCKET_DISPLAY_NAME,
                    "COUNT(" + Video.VideoColumns._ID + ") AS vCount"
            };
            // Selection smuggles a GROUP BY clause into the query so each bucket is returned once
            String selection = "1) GROUP BY 1,(2";
            // Once the provider wraps the selection in parentheses, it reads WHERE (1) GROUP BY
            // 1,(2). This groups by bucket id and name, so each folder comes back as one row.
            Cursor cursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null, order);
            // The empty view is hidden before reloading and shown again only if no folder survives
            // the filter below.
            emptyView.setVisibility(View.GONE);
            albums.clear();
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getInt(cursor.getColumnIndex(Video.VideoColumns.BUCKET_ID));
                    String title = cursor.getString(cursor.getColumnIndex(Video.VideoColumns.BUCKET_DISPLAY_NAME));
                    int count = cursor.getInt(cursor.getColumnIndex("vCount"));
                    // Rows with no folder name or zero videos are skipped.
                    if (title != null && count > 0) {
                        albums.add(new VideoAlbum(id, title, count));
                    }
                } while (cursor.moveToNext());
            }

            if (albums.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            MediaUtils.showToast(this, getResources().getString(R.string.msg_error_retrieve_video));
        } finally {
            // Runs whether or not the query failed, because albums may already have been cleared
            // and the adapter must see that.
            albumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        // 1001 is the code refreshAlbums passes to ensurePermission, so granting the prompt
        // triggers the load that was held back.
        if (requestCode == 1001) {
            refreshAlbums();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results, or results with no data, are ignored and the activity stays open.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 102) {
                try {
                    // The system picker returns a content URI, which is resolved into a
                    // VideoModel; if that yields null, an error shows instead of returning.
                    VideoModel model = MediaUtils.queryVideoModel(this, data.getData());
                    if (model != null) {
                        returnVideo(model);
                    } else {
                        MediaUtils.showToast(this, getResources().getString(R.string.error_load_video));
                    }
                } catch (Exception e) {
                    MediaUtils.showToast(this, getResources().getString(R.string.msg_error_retrieve_video));
                }
            } else if (requestCode == 105) {
                // VideoChooser already returns a VideoModel under the shared extra key, so it is
                // passed straight through.
                returnVideo((VideoModel) data.getParcelableExtra("EXTRA_VVVV_MMMMM"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithAds(R.layout.activity_album, false);
        enableHomeUp();
        getSupportActionBar().setTitle(getResources().getString(R.string.activity_video_album_title));
        typeface = MediaUtils.getTypeface(this);

        recyclerView = (RecyclerView) findViewById(R.id.rvAlbum);
        emptyView = (TextView) findViewById(R.id.tvEmpty);
        emptyView.setTypeface(typeface);
        emptyView.setText(getResources().getString(R.string.msg_no_video));

        setupRecyclerView(recyclerView);

        // The adapter holds this very list, so loadAlbums' in-place clear and add calls show up
        // after notifyDataSetChanged.
        albums = new ArrayList<VideoAlbum>();
        albumAdapter = new AlbumAdapter(this, albums);
        albumAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(albumAdapter);

        // The restored order must be set before refreshAlbums so the first load already uses it.
        if (savedInstanceState != null) {
            sortOrder = savedInstanceState.getString("EXTRA_SORT_BY");
        }
        refreshAlbums();
   }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case (android.R.id.home): {
                // Up navigation acts as a cancel.
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
            case (R.id.action_sort_title): {
                setSortOrder(Video.VideoColumns.BUCKET_DISPLAY_NAME + " ASC");
                break;
            }
            case (R.id.action_sort_date): {
                // Sorts folders by the newest video each contains; an aggregate works here because
                // the query is grouped.
                setSortOrder("MAX(datetaken) DESC");
                break;
            }
            case (R.id.action_sort_video_count): {
                setSortOrder("vCount DESC");
                break;
            }
            case (R.id.action_gallery): {
                try {
                    // Results come back under request 102; local-only asks the picker not to offer
                    // remote items.
                    Intent i = new Intent(Intent.ACTION_PICK, Video.Media.EXTERNAL_CONTENT_URI);
                    i.setType("video/*");
                    i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(Intent.createChooser(i, getString(R.string.title_choose_video)), 102);
                } catch (ActivityNotFoundException e) {
                    MediaUtils.showToast(this, getResources().getString(R.string.error_video_chooser));
                }
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SORT_BY", sortOrder);
        super.onSaveInstanceState(outState);
    }

    void refreshAlbums() {
        // The load is posted only when ensurePermission returns true; otherwise
        // onPermissionGranted with 1001 starts it later. Posting runs the query on a later turn of
        // the main thread's loop.
        if (ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                1001,
                getString(R.string.required_storage_permission_video))) {
            handler.post(reloadTask);
        }
    }

}
