/*
 * A RecyclerView adapter that lists stations with a two-digit number, their name and their genre,
 * and highlights one selected row. It keeps the list it is given and reads it on every bind. A tap
 * reports the row's current adapter position to the listener, and setSelectedPosition moves the
 * highlight by rebinding only the two rows involved.
 */
package com.ixlevik.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StationAdapter extends RecyclerView.Adapter<StationAdapter.ViewHolder> {

    private final List<Station> stations;
    private final OnItemClickListener listener;
    private int selectedPosition;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public StationAdapter(List<Station> stations, int selectedPosition, OnItemClickListener listener) {
        this.stations = stations;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    /**
     * Notifies both the old and the new row so that only those rebind. For example, moving from 2
     * to 5 redraws rows 2 and 5.
     */
    public void setSelectedPosition(int position) {
        int oldPos = this.selectedPosition;
        this.selectedPosition = position;
        notifyItemChanged(oldPos);
        notifyItemChanged(this.selectedPosition);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_station, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Station station = stations.get(position);
        // Numbers start at 1 and are zero-padded to two digits: position 0 shows "01" and position
        // 11 shows "12".
        holder.tvIndex.setText(String.format("%02d", position + 1));
        holder.tvName.setText(station.getName());
        holder.tvGenre.setText(station.getGenre());

        // Every branch sets the background, both colours and the indicator, because recycled views
        // still carry the look of the row they showed before.
        if (position == selectedPosition) {
            holder.itemView.setBackgroundResource(R.drawable.bg_station_selected);
            holder.tvIndex.setTextColor(0xFFFF3344);
            holder.tvName.setTextColor(0xFFFFFFFF);
            holder.playingIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setBackgroundResource(R.drawable.bg_station_normal);
            holder.tvIndex.setTextColor(0xFF888888);
            holder.tvName.setTextColor(0xFFCCCCCC);
            holder.playingIndicator.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at click time rather than captured at bind, so it stays
                // correct after rows move without being rebound.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    /**
     * Looks the child views up once per holder, so binding a row does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvIndex;
        TextView tvName;
        TextView tvGenre;
        View playingIndicator;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tvStationIndex);
            tvName = itemView.findViewById(R.id.tvStationName);
            tvGenre = itemView.findViewById(R.id.tvStationGenre);
            playingIndicator = itemView.findViewById(R.id.viewPlayingIndicator);
        }
    }
}
