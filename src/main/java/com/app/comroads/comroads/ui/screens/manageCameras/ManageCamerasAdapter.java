/*
 * Backs the camera list: ListAdapter diffs each submitted list off the main thread and binds rows
 * that show the camera name, with a label appended for the selected camera. CameraItem equality
 * uses the name only, so the diff callback treats the name as a row's identity and the selected
 * flag as its content.
 */
package com.app.comroads.comroads.ui.screens.manageCameras;

import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.comroads.comroads.R;

import java.util.Objects;

public class ManageCamerasAdapter extends ListAdapter<ManageCamerasAdapter.CameraItem,
        ManageCamerasAdapter.CameraViewHolder> {
    /**
     * With equals comparing names only, an item whose selection flips counts as the same item with
     * changed content. That row is rebound in place rather than removed and reinserted.
     */
    private static DiffUtil.ItemCallback<CameraItem> diffCallback =
            new DiffUtil.ItemCallback<CameraItem>() {
                @Override
                public boolean areItemsTheSame(CameraItem a, CameraItem b) {
                    return a.equals(b);
                }

                @Override
                public boolean areContentsTheSame(CameraItem a, CameraItem b) {
                    return a.equals(b) && a.isSelected() == b.isSelected();
                }
            };

    ManageCamerasAdapter() {
        super(diffCallback);
    }

    @Override
    public CameraViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_manage_camera, parent, false);
        return new CameraViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CameraViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    /**
     * Public so the activity's swipe handler can read the item at a swiped position.
     */
    public CameraItem getItem(int pos) {
        return super.getItem(pos);
    }

    static class CameraViewHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        /**
         * Read once per holder, so bind does not look up the string for every row it binds.
         */
        private final String bestCameraLabel;

        CameraViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.row_manage_camera_nameTV);
            bestCameraLabel = itemView.getContext().getString(R.string.activity_manage_cameras_best_camera_message);
        }

        void bind(CameraItem item) {
            // A selected item named Cam1 shows Cam1, then a space, then the best-camera label; an
            // unselected one shows just Cam1.
            String name = item.getName() + (item.isSelected() ? " " + bestCameraLabel : "");
            nameText.setText(name);
        }
    }

    public static class CameraItem {
        private final String name;
        private final boolean selected;

        public CameraItem(String name, boolean selected) {
            this.name = name;
            this.selected = selected;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() { return selected; }


        /**
         * Only name is compared, and hashCode hashes only name to match, so two items that differ
         * only in selected are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CameraItem item = (CameraItem) o;
            return name.equals(item.name);
        }

        @Override
        public int hashCode() {

            return Objects.hash(name);
        }
    }
}
