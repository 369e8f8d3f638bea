/*
 * Shows a Playlist in a RecyclerView as one code-built TextView row per track. Taps and long
 * presses go to the two callbacks given at construction, each with the row's position read at that
 * moment. The bold face and the mark come from the playlist's current index and playerState, so a
 * change to either shows only after a notify call such as setPlaylist.
 */
package com.music.HarinderSamraSongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row a track with its title. The current track is bold, marked ▶ while it plays
 * and ❚❚ while paused. A tap selects, a long press opens the track's context menu, whose choice
 * Android hands to the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
    public interface OnTrackSelectListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class Row extends RecyclerView.ViewHolder {
        Row(TextView view) {
            super(view);
        }
    }

    /** The playlist shown. */
    public Playlist list;
    private final Context context;
    private final OnTrackSelectListener listener;
    private final ContextMenuCreator menuCreator;

    public PlaylistAdapter(Context context, OnTrackSelectListener listener, ContextMenuCreator menuCreator, Playlist list) {
        this.context = context;
        this.listener = listener;
        this.menuCreator = menuCreator;
        this.list = list;
    }

    /**
     * Replaces the list and redraws every row; a null playlist shows as an empty list through
     * getItemCount.
     */
    public void setPlaylist(Playlist playlist) {
        list = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list means zero rows, so onBindViewHolder, which calls list.getItem without a
        // null check, is not reached.
        return list == null ? 0 : list.size();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // 16 dp turned into pixels for the screen's density, e.g. 32 px at a density of 2.0; the
        // cast drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The holder is final so the listeners below can read its position when the event happens,
        // not the position it was created for, since holders are reused for other tracks.
        final Row row = new Row(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(row.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuCreator.onCreateItemContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        TextView view = (TextView) row.itemView;
        AudioItem item = list.getItem(position);
        String mark = "";
        boolean current = list.isCurrentIndex(position);
        // Preparing counts as playing, so ▶ shows while the track loads; any other player state
        // gives no mark, though the current row stays bold.
        if (current && (list.playerState == AudioService.State.Playing || list.playerState == AudioService.State.Preparing)) {
            mark = "▶ ";
        } else if (current && list.playerState == AudioService.State.Paused) {
            mark = "❚❚ ";
        }
        // Falls back to the uri when the track has no title.
        view.setText(mark + (item.title != null ? item.title : item.uri));
        view.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }
}
