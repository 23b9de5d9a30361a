/*
 * Shows camera files as cells with a thumbnail and modified time, and exposes taps on cells as a
 * Flowable of CameraFile. setCameras replaces the whole list, and refreshFile rebinds the row
 * holding a given file so its thumbnail loads again. Each holder created gets its own click
 * stream, which feeds the shared clickSubject that clicks() hands out.
 */
package com.app.comroads.comroads.ui.screens.browseCamera;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.CameraFile;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CameraFileAdapter extends RecyclerView.Adapter {

    private static final DiffUtil.ItemCallback<CameraFile> CAMERA_DIFF = new DiffUtil.ItemCallback<CameraFile>() {
        @Override
        public boolean areItemsTheSame(CameraFile oldItem, CameraFile newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(CameraFile oldItem, CameraFile newItem) {
            return oldItem.getModifiedDate().equals(newItem.getModifiedDate()) &&
                    oldItem.getFileName().equals(newItem.getFileName()) &&
                    oldItem.getLocalFile().exists() == newItem.getLocalFile().exists();
        }
    };

    /**
     * Starts empty, so getItemCount is 0 until setCameras runs.
     */
    private List<CameraFile> cameras = Collections.emptyList();
    private io.reactivex.processors.PublishProcessor<CameraFile> clickSubject = io.reactivex.processors.PublishProcessor.create();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((CameraFileViewHolder) holder, position);
    }

    public void setCameras(List<CameraFile> cameraFiles) {
        // Reports every old row removed and every new row inserted, so all rows rebind. With 5 old
        // and 3 new files, rows 0 to 4 are removed and rows 0 to 2 inserted.
        notifyItemRangeRemoved(0, cameras.size());
        cameras = cameraFiles;
        notifyItemRangeInserted(0, cameraFiles.size());
    }

    public void refreshFile(CameraFile file) {
        // Only the first entry equal to file is affected, and nothing happens if none matches.
        for (int i = 0; i < cameras.size(); i++) {
            CameraFile entry = cameras.get(i);

            if (entry.equals(file)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    public Flowable<CameraFile> clicks() {
        // hide() keeps callers from casting back to the processor; a slow subscriber gets only the
        // newest click.
        return clickSubject.hide()
                .onBackpressureLatest();
    }

    public CameraFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CameraFileViewHolder viewHolder = new CameraFileViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_camera_file, parent, false));


        // An error in one holder's click stream is passed to clickSubject.onError, which ends the
        // click stream for every subscriber.
        Flowable.just(viewHolder)
                .switchMap(holder -> bindThumbnails(parent, holder))
                .subscribe(clickSubject::onNext, clickSubject::onError);

        return viewHolder;
    }

    private Flowable<CameraFile> bindThumbnails(ViewGroup parent, CameraFileViewHolder holder) {
        // Clicks stop when the parent detaches, and throttleFirst keeps the first tap in each 100
        // ms window. Taps at 0 and 60 ms give one click, and a tap at 120 ms gives a second. The
        // position is read when the tap happens, so a recycled holder reports its current file.
        return com.jakewharton.rxbinding2.view.RxView.clicks(holder.itemView)
                .takeUntil(com.jakewharton.rxbinding2.view.RxView.detaches(parent))
                .toFlowable(io.reactivex.BackpressureStrategy.BUFFER)
                .throttleFirst(100L, TimeUnit.MILLISECONDS)
                .map(o -> holder.getAdapterPosition())
                // -1: the holder has no adapter position
                .filter((Predicate<Integer>) position -> position != -1)
                .map(this::getCamera);
    }

    public void onBindViewHolder(CameraFileViewHolder holder, int position) {
        holder.bind(getCamera(position));
    }

    @Override
    public int getItemCount() {
        return cameras.size();
    }

    public CameraFile getCamera(int position) {
        return cameras.get(position);
    }

    static class CameraFileViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbView;
        private TextView startView;

        private RequestOptions thumbnailOptions = new RequestOptions();

        CameraFileViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.cell_camera_file_thumbIV);
            startView = itemView.findViewById(R.id.cell_camera_file_startTV);
        }

        void bind(CameraFile cameraFile) {
            Glide.with(thumbView)
                    .load(cameraFile.getLocalFile())
                    .apply(thumbnailOptions)
                    .into(thumbView);

            Date start = cameraFile.getModifiedDate();
            // Day-month with 24-hour time, in the US locale so the digits do not vary with the
            // device language; a new formatter is built on each bind.
            SimpleDateFormat format = new SimpleDateFormat("dd-MM HH:mm", Locale.US);
            startView.setText(format.format(start));
        }
    }
}
