/*
 * Binds each VideoAlbum to a row showing its name and a pluralized video count, both in the shared
 * typeface. The data list, context, inflater and typeface are fields inherited from
 * ItemClickSource, which this class extends.
 */
package com.belvera.VideoToMp3.albumchooser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvera.VideoToMp3.ItemClickSource;
import com.belvera.VideoToMp3.R;
import com.elberio.model.VideoAlbum;

import java.util.ArrayList;

public class AlbumAdapter extends ItemClickSource {

    public AlbumAdapter(Context context, ArrayList data) {
        super(context, data);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // The cast holds because every holder comes from createAlbumViewHolder.
        bindAlbum((AlbumViewHolder) vh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    public void bindAlbum(AlbumViewHolder vh, int position) {
        VideoAlbum album = (VideoAlbum) getItem(position);
        vh.titleView.setText(album.getName());
        vh.titleView.setTypeface(typeface);
        // The count is used twice: once to pick the plural form and once to fill its placeholder.
        // For example, 1 selects the singular text and 5 selects the plural text with 5 inserted.
        vh.videoCountView.setText(String.format(context.getResources().getQuantityString(R.plurals.video_count, album.getVideoCount()), album.getVideoCount()));
        vh.videoCountView.setTypeface(typeface);
     }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent for layout params but does not attach, since RecyclerView
        // attaches rows itself.
        return new AlbumViewHolder(inflater.inflate(R.layout.item_album, parent, false));
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView videoCountView;

        /**
         * The child views are looked up once per holder and reused on every bind.
         */
        public AlbumViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvAlbum);
            videoCountView = (TextView) itemView.findViewById(R.id.tvVideoCount);
        }

    }
}
