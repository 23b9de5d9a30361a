package com.app.comroads.comroads.ui.screens.browseCamera;

import android.support.v7.f.c;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.CameraFile;
import com.bumptech.glide.e_2;
import com.bumptech.glide.f.f;

import io.reactivex.d.j;
import io.reactivex.d_2;
import io.reactivex.g_2;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CameraFileAdapter extends RecyclerView.a_2 {

    /**
     * Items are the same when equal. Contents also depend on whether the local file exists, so a
     * thumbnail appearing on disk rebinds the row. Each content check calls exists() on both
     * files.
     */
    private static final c.c_2<CameraFile> CAMERA_DIFF = new c.c_2<CameraFile>() {
        @Override
        public boolean a(CameraFile oldItem, CameraFile newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean b(CameraFile oldItem, CameraFile newItem) {
            return oldItem.getModifiedDate().equals(newItem.getModifiedDate()) &&
                    oldItem.getFileName().equals(newItem.getFileName()) &&
                    oldItem.getLocalFile().exists() == newItem.getLocalFile().exists();
        }
    };

    private List<CameraFile> cameras = Collections.emptyList();
    private io.reactivex.h.c<CameraFile> clickSubject = io.reactivex.h.c.b();

    @Override
    public void a(RecyclerView.x holder, int position) {
        onBindViewHolder((CameraFileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.x b(ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent, viewType);
    }

    public void setCameras(List<CameraFile> cameraFiles) {
        cameras = cameraFiles;
        b(0, cameraFiles.size());
    }

    public void removeCamera(CameraFile camera) {
        // Only the first entry equal to camera is affected, and nothing happens if none matches.
        for (int i = 0; i < cameras.size(); i++) {
            CameraFile file = cameras.get(i);

            if (file.equals(camera)) {
                d(i);
                break;
            }
        }
    }

    public d_2<CameraFile> clicks() {
        return clickSubject.g()
                .j();
    }

    public CameraFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CameraFileViewHolder viewHolder = new CameraFileViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_camera_file, parent, false));


        // Each new holder's events are linked to clickSubject once, at creation, not on every
        // bind.
        d_2.a(viewHolder)
                .i(holder -> bindThumbnails(parent, holder))
                .a((g_2) clickSubject);

        return viewHolder;
    }

    /**
     * The position is read when the event fires, not when the holder was created, so a recycled
     * holder reports its current camera.
     */
    private org.a.b_2 bindThumbnails(ViewGroup parent, CameraFileViewHolder holder) {
        return com.a.a.c.a_2.b(holder.a)
                .d(com.a.a.c.a_2.a(parent))
                .a(io.reactivex.a_2.BUFFER)
                .b(100L, TimeUnit.MILLISECONDS)
                .d(o -> holder.e())
                // -1: the holder has no adapter position
                .a((j<Integer>) position -> position != -1)
                .d(this::getCamera);
    }

    public void onBindViewHolder(CameraFileViewHolder holder, int position) {
        holder.bind(getCamera(position));
    }

    @Override
    public int a() {
        return cameras.size();
    }

    public CameraFile getCamera(int position) {
        // Throws IndexOutOfBoundsException for a position outside the current list.
        return cameras.get(position);
    }

    static class CameraFileViewHolder extends RecyclerView.x {

        private ImageView thumbView;
        private TextView startView;

        private f thumbnailOptions = new f();

        CameraFileViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.cell_camera_file_thumbIV);
            startView = itemView.findViewById(R.id.cell_camera_file_startTV);
        }

        void bind(CameraFile cameraFile) {
            e_2.a(thumbView)
                    .b(cameraFile.getLocalFile())
                    .c(thumbnailOptions)
                    .a(thumbView);

            Date start = cameraFile.getModifiedDate();
            // Shows day and month without the year, in the device time zone. For example, 7 March
            // at 14:05 gives "07-03 14:05".
            SimpleDateFormat format = new SimpleDateFormat("dd-MM HH:mm", Locale.US);
            startView.setText(format.format(start));
        }
    }
}
