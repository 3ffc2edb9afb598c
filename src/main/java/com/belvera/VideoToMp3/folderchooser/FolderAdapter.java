/*
 * Binds a list of folders to RecyclerView rows for the folder chooser. Each row shows a folder
 * icon and the folder's name, and a null entry becomes the row that leads back to the parent
 * folder. Rows are built in createItemHolder and filled in bindItem, using the inflater, typeface
 * and getItem that ItemClickSource provides.
 */
package com.belvera.VideoToMp3.folderchooser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvera.VideoToMp3.ItemClickSource;
import com.belvera.VideoToMp3.R;

import java.io.File;
import java.util.ArrayList;

public class FolderAdapter extends ItemClickSource
{
    public FolderAdapter(Context context, ArrayList list)
    {
        super(context, list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder always returns an ItemHolder.
        bindItem((ItemHolder) holder, position);
    }

    public void bindItem(ItemHolder holder, int position)
    {
        File file = (File) getItem(position);
        // A null item is the up-one-level row, so its label and icon come from resources rather
        // than from a File.
        if (file == null)
        {
            holder.title.setText(R.string.title_up_folder);
            holder.icon.setImageResource(R.drawable.ic_reply_grey_600_36dp);
        } else
        {
            holder.icon.setImageResource(R.drawable.ic_folder);
            holder.title.setText(file.getName());
        }
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType)
    {
        // Inflated with attachToRoot false so that the RecyclerView, not the inflater, attaches
        // the row to parent.
        View itemView = inflater.inflate(R.layout.item_chooser, parent, false);
        ItemHolder holder = new ItemHolder(itemView);
        holder.title = (TextView) itemView.findViewById(R.id.home_text);
        holder.title.setTypeface(typeface);
        holder.icon = (ImageView) itemView.findViewById(R.id.home_image);
        return holder;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder
    {
        public TextView title;
        public ImageView icon;

        public ItemHolder(View itemView)
        {
            super(itemView);
        }
    }
}
