package com.belvera.VideoToMp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.elberio.utils.MediaUtils;

import java.util.ArrayList;

/**
 * Base of the app's RecyclerView adapters: holds the items and reports a tap on a row to its
 * {@link OnItemClickListener} with the row's position.
 */
public abstract class ItemClickSource extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    protected Context context;
    protected LayoutInflater inflater;
    protected Typeface typeface;
    private ArrayList items;
    private OnItemClickListener listener;

    public ItemClickSource(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        typeface = MediaUtils.getTypeface(context);
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position, view);
                }
            }
        });
    }
}
