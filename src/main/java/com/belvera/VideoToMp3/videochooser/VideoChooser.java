package com.belvera.VideoToMp3.videochooser;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Video;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvera.VideoToMp3.BaseActivity;
import com.belvera.VideoToMp3.ItemClickSource;
import com.belvera.VideoToMp3.R;
import com.elberio.model.VideoModel;
import com.elberio.utils.MediaUtils;

import java.util.ArrayList;

/**
 * Lists the videos of one bucket ("EXTRA_BBBB_KKKK_ID", titled "EXTRA_BBBB_KKKK_NAME"); a tap
 * returns that video as "EXTRA_VVVV_MMMMM" with RESULT_OK. It shares AlbumActivity's layouts.
 */
public class VideoChooser extends BaseActivity implements ItemClickSource.OnItemClickListener {
    private final ArrayList<VideoModel> videos = new ArrayList<>();
    private VideoAdapter adapter;
    private TextView emptyView;
    private long bucketId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithAds(R.layout.activity_album, false);
        enableHomeUp();
        setTitle(getIntent().getStringExtra("EXTRA_BBBB_KKKK_NAME"));
        bucketId = getIntent().getLongExtra("EXTRA_BBBB_KKKK_ID", 0);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvAlbum);
        emptyView = (TextView) findViewById(R.id.tvEmpty);
        emptyView.setText(R.string.msg_no_video);
        setupRecyclerView(recyclerView);
        adapter = new VideoAdapter(videos);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        loadVideos();
    }

    private void loadVideos() {
        if (!ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1001,
                getString(R.string.required_storage_permission_video)))
            return;
        videos.clear();
        Cursor cursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{Video.Media._ID, Video.Media.DATA, Video.Media.DISPLAY_NAME,
                        Video.Media.SIZE, Video.Media.DURATION},
                Video.Media.BUCKET_ID + " = ?", new String[]{String.valueOf(bucketId)},
                Video.Media.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                VideoModel model = new VideoModel();
                model.setId(cursor.getInt(0));
                model.setPath(cursor.getString(1));
                model.setName(cursor.getString(2));
                model.setSize(cursor.getInt(3));
                model.setDuration(cursor.getInt(4));
                videos.add(model);
            }
            cursor.close();
        }
        emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPermissionGranted(int requestCode) {
        if (requestCode == 1001) {
            loadVideos();
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_VVVV_MMMMM", videos.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class VideoAdapter extends ItemClickSource {
        VideoAdapter(ArrayList<VideoModel> items) {
            super(VideoChooser.this, items);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_album, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            VideoModel model = (VideoModel) getItem(position);
            TextView name = (TextView) holder.itemView.findViewById(R.id.tvAlbum);
            TextView duration = (TextView) holder.itemView.findViewById(R.id.tvVideoCount);
            name.setText(model.getName());
            name.setTypeface(typeface);
            duration.setText(MediaUtils.formatDuration(model.getDuration()));
            duration.setTypeface(typeface);
        }
    }
}
