/*
 * Lists the device's music from MediaStore in a multi-select list with search and sorting, and
 * returns the chosen tracks to the caller as Mp3Model objects under "EXTRA_MERGE_FILES". A
 * CursorLoader with id 0 runs the query, and changes to the query or sort order restart it. The
 * selection is kept in two parallel lists, models and their MediaStore ids, and every row view
 * carries its id as a tag so clicks and rebinding can find it. The selection, search text and sort
 * order are saved across recreation.
 */
package com.belvera.VideoToMp3;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.model.Mp3Model;
import com.elberio.utils.MediaUtils;

import java.util.ArrayList;
import java.util.Locale;

public class MergeSelectActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemClickListener {
    private ChooserAdapter adapter = null;
    private ListView listView;
    private FloatingActionButton fab;
    /**
     * Kept parallel to selectedIds: index i in both lists always refers to the same track.
     */
    public ArrayList<Mp3Model> selectedFiles = new ArrayList<>();
    public ArrayList<Long> selectedIds = new ArrayList<>();
    /**
     * Empty means no text filter is added to the query.
     */
    private String query = "";
    /**
     * Column name used as the ORDER BY clause; onCreateLoader may append " DESC" to it.
     */
    private String sortOrder = MediaStore.Audio.Media.DATE_ADDED;
    private View emptyView;
    private Typeface typeface;

    /**
     * Stores the new column and restarts the loader so the next query uses it.
     */
    private void sortBy(String sortBy, final int sortId) {

        this.sortOrder = sortBy;

        reloadCursor();
    }

    /**
     * Drops the current load and calls onCreateLoader again, which reads query and sortOrder at
     * that moment.
     */
    private void reloadCursor() {
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Always keeps rows with a non-empty title and is_music = 1. With a search text such as "rock"
     * it adds "title LIKE ? OR artist LIKE ? OR album LIKE ?" with three "%rock%" arguments, which
     * are bound rather than pasted into the SQL.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        StringBuilder selection = new StringBuilder();
        String[] selectionArgs = null;
        selection.append(MediaStore.Audio.AudioColumns.TITLE).append(" != '' ");
        selection.append(" AND ").append(MediaStore.Audio.AudioColumns.IS_MUSIC + "=1");
        if (!TextUtils.isEmpty(query)) {
            String pattern = "%" + query + "%";

            selection.append(" AND ((").append(MediaStore.Audio.AudioColumns.TITLE)
                    .append(" LIKE ?)");

            selection.append(" OR (").append(MediaStore.Audio.AudioColumns.ARTIST)
                    .append(" LIKE ?)");

            selection.append(" OR (").append(MediaStore.Audio.AudioColumns.ALBUM)
                    .append(" LIKE ?))");

            selectionArgs = new String[]{pattern, pattern, pattern};
        }

        // newest first when sorting by date
        if (sortOrder != null && sortOrder.equals(MediaStore.Audio.AudioColumns.DATE_ADDED))

            sortOrder += " DESC";

        return new CursorLoader(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media._ID, MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.DURATION
                }, selection.toString(),
                selectionArgs, sortOrder);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * An empty result makes moveToFirst return false, which shows the empty view.
     */
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        adapter.swapCursor(cursor);

        emptyView.setVisibility(!cursor.moveToFirst() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        if (1001 == requestCode) {
            loadAudioFiles();
        }
    }

    /**
     * The floating button returns the selection to MergeActivity, or shows a toast when nothing is
     * selected.
     */
    @Override
    public void onClick(final View v) {
        if (!selectedFiles.isEmpty()) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("EXTRA_MERGE_FILES", selectedFiles);
            setResult(RESULT_OK, intent);
            finish();
        } else
            MediaUtils.showToast(MergeSelectActivity.this, getString(R.string.msg_select_file));

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithAds(R.layout.activity_chooser_merge, false);
        enableHomeUp();
        setTitle(R.string.title_choose_audio_files);

        typeface = MediaUtils.getTypeface(this);
        fab = (FloatingActionButton) findViewById(R.id.fabAdd);
        fab.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listAudio);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        emptyView = findViewById(R.id.emptyLayout);

        adapter = new ChooserAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Ids aren't saved on their own, so they are rebuilt from the restored models to keep both
        // lists parallel and the check marks right.
        if (savedInstanceState != null) {
            selectedFiles = savedInstanceState.getParcelableArrayList("selectedFiles");
            sortOrder = savedInstanceState.getString("sortOrder");
            query = savedInstanceState.getString("query");
            for (Mp3Model mp3Model : selectedFiles)
                selectedIds.add(mp3Model.getId());
        }

        loadAudioFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.music_menu, menu);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getString(R.string.search_audio_file));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(final String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Reloads unless both the old and the new text are empty, so an empty query
                // doesn't trigger a needless reload.
                if (!TextUtils.isEmpty(MergeSelectActivity.this.query) || !TextUtils.isEmpty(newText)) {
                    MergeSelectActivity.this.query = newText;
                    reloadCursor();
                }
                return false;
            }
        });
        return true;
    }

    /**
     * The tag is the Long id set in bindView. If it is already selected, the same index is removed
     * from both lists; otherwise the model at the cursor position is added with its id. The check
     * box is set by hand because the row isn't rebound.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        int pos = selectedIds.indexOf(view.getTag());
        CheckBox chk = (CheckBox) view.findViewById(R.id.chk);

        if (pos != -1) {
            selectedFiles.remove(pos);
            selectedIds.remove(pos);
            chk.setChecked(false);

        } else {
            selectedFiles.add(adapter.getItemAt(position));
            selectedIds.add((Long) view.getTag());
            chk.setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Leaving through the home button returns RESULT_CANCELED, which onActivityResult
                // in MergeActivity ignores.
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.action_sort_album:
                sortBy(MediaStore.Audio.Media.ALBUM, 3);
                break;

            case R.id.action_sort_artist:
                sortBy(MediaStore.Audio.Media.ARTIST, 2);
                break;

            case R.id.action_sort_date:
                sortBy(MediaStore.Audio.Media.DATE_ADDED, 5);
                break;

            case R.id.action_sort_duration:
                sortBy(MediaStore.Audio.Media.DURATION, 4);
                break;

            case R.id.action_sort_title:
                sortBy(MediaStore.Audio.Media.TITLE, 1);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putString("sortOrder", sortOrder);
        outState.putString("query", query);
        outState.putParcelableArrayList("selectedFiles", selectedFiles);
        super.onSaveInstanceState(outState);
    }

    /**
     * initLoader reuses an existing loader and its data after recreation. If permission is still
     * pending, onPermissionGranted calls this again with code 1001.
     */
    void loadAudioFiles() {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ensurePermission(permission, 1001, getString(R.string.required_storage_permission_audio))) {
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    private class ChooserAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        public ChooserAdapter(final Context context, final Cursor cursor) {
            super(context, cursor, 0);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            return inflater.inflate(R.layout.item_chooser_merge, parent, false);
        }

        /**
         * Builds a model from the row at position, using the same columns as the query projection;
         * returns null if there is no cursor or the position is out of range.
         */
        public Mp3Model getItemAt(int position) {

            Mp3Model mp3Model = null;
            Cursor cursor = getCursor();

            if (cursor != null && cursor.moveToPosition(position)) {
                mp3Model = new Mp3Model();
                mp3Model.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                mp3Model.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                mp3Model.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
                mp3Model.setPath(cursor.getString(cursor.getColumnIndex("_data")));
                mp3Model.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
            }
            return mp3Model;
        }

        /**
         * Rows are recycled, so the check state is recomputed from selectedIds on each bind. The
         * tag is what onItemClick matches, and the second line shows the extension in upper case,
         * then the duration.
         */
        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {

            CheckBox chk = (CheckBox) view.findViewById(R.id.chk);
            TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            TextView txtSize = (TextView) view.findViewById(R.id.txtSize);
            String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
            Long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
            chk.setChecked(selectedIds.contains(id));
            txtTitle.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
            txtTitle.setTypeface(typeface);
            txtSize.setText(MediaUtils.getExtension(filePath).toUpperCase(Locale.getDefault())
                    + " | " + MediaUtils.formatDuration(duration));
            txtSize.setTypeface(typeface);
            view.setTag(id);
        }
    }
}
