/*
 * Shows Wi-Fi scan results as a list of network names and reports a tapped row to the
 * NetworkClickListener given at construction. createHolder inflates each row and attaches its
 * click handler once per holder. bindItem then fills the holder from the item at its position. The
 * list itself lives in the ListAdapter base and is replaced through submitList, which compares old
 * and new lists with DIFF_CALLBACK.
 */
package com.app.comroads.comroads.ui.screens.addCamera.selectNetwork;

import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.comroads.comroads.R;

public class NetworkAdapter extends android.support.v7.recyclerview.extensions.ListAdapter {

    interface NetworkClickListener {
        void onNetworkClicked(ScanResult scanResult);
    }

    private final NetworkClickListener clickListener;

    NetworkAdapter(NetworkClickListener clickListener) {
        super(DIFF_CALLBACK);
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((NetworkViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public NetworkViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_add_camera_wifi_network, parent, false);

        NetworkViewHolder holder = new NetworkViewHolder(view);
        // The handler reads the holder's position when the click happens instead of capturing it
        // here, because a holder is reused for other rows as the list scrolls.
        holder.itemView.setOnClickListener(view1 -> this.onItemClicked(holder, view1));
        return holder;
    }

    private void onItemClicked(NetworkViewHolder holder, View view) {
        // Looking the position up on each click keeps the reported item in step with what the row
        // shows, even after submitList has moved it.
        int position = holder.getAdapterPosition();

        // -1: the holder has no adapter position
        if (position != -1) {
            ScanResult result = (ScanResult) this.getItem(position);
            clickListener.onNetworkClicked(result);
        }
    }

    public void bindItem(NetworkViewHolder holder, int position) {
        holder.bind((ScanResult) this.getItem(position));
    }

    /**
     * Two results with the same SSID count as the same item with the same contents, so a change
     * only in other ScanResult fields does not rebind the row.
     */
    private static android.support.v7.util.DiffUtil.ItemCallback<ScanResult> DIFF_CALLBACK = new android.support.v7.util.DiffUtil.ItemCallback<ScanResult>() {
        @Override
        public boolean areItemsTheSame(ScanResult oldItem, ScanResult newItem) {
            return oldItem.SSID.equals(newItem.SSID);
        }

        @Override
        public boolean areContentsTheSame(ScanResult oldItem, ScanResult newItem) {
            return oldItem.SSID.equals(newItem.SSID);
        }
    };

    static class NetworkViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        NetworkViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.row_add_camera_wifi_network_nameTV);
        }

        void bind(ScanResult scanResult) {
            nameView.setText(scanResult.SSID);
        }
    }
}
