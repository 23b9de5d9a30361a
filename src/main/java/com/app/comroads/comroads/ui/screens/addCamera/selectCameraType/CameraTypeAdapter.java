/*
 * Lists the supported dashcam types as tappable cells, each with an icon and a name, and reports
 * the chosen CameraType to a listener. The constructor builds a fixed list by pairing three
 * parallel arrays by index. Binding reads from that list, and clicks map the holder's position
 * back to the same list. The list is filled only in the constructor and not changed afterwards.
 */
package com.app.comroads.comroads.ui.screens.addCamera.selectCameraType;

import android.animation.AnimatorInflater;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.comroads.comroads.AppController;
import com.app.comroads.comroads.R;
import com.app.comroads.comroads.camera.dashcam.CameraType;
import com.app.comroads.comroads.camera.dashcam.InnovvCamera;
import com.app.comroads.comroads.camera.dashcam.NipponDl18Camera;
import com.app.comroads.comroads.camera.dashcam.NipponSl18Camera;
import com.app.comroads.comroads.camera.dashcam.ViofoA129CameraType;
import com.app.comroads.comroads.camera.dashcam.ViofoWr1CameraType;
import com.app.comroads.comroads.camera.dashcam.YiCameraType;

import java.util.ArrayList;
import java.util.List;

class CameraTypeAdapter extends RecyclerView.Adapter<CameraTypeAdapter.CameraTypeViewHolder> {

    private OnTypeClickListener typeClickListener;
    private List<CameraTypeItem> cameraTypes = new ArrayList<>();

    CameraTypeAdapter(OnTypeClickListener typeClickListener) {
        this.typeClickListener = typeClickListener;

        // Each type is created once here, so every click on a given row hands the listener the
        // same instance.
        CameraType[] cameraTypes = new CameraType[]{
                new YiCameraType(),
                new ViofoWr1CameraType(),
                new ViofoA129CameraType(),
                new InnovvCamera(),
                new NipponSl18Camera(),
                new NipponDl18Camera()
        };
        // Same order as the camera types above and the camera_type_names array.
        int[] iconIds = new int[]{
                R.drawable.ic_yi_smart_dash_cam,
                R.drawable.ic_viofo_wr1,
                R.drawable.ic_viofo_a129,
                R.drawable.ic_innovv_k2,
                R.drawable.ic_nippon_sl18,
                R.drawable.ic_nippon_dl18
        };
        // Names come from resources through the application singleton, not from a view or activity
        // context.
        String[] names = AppController.getInstance()
                .getResources()
                .getStringArray(R.array.camera_type_names);
        // The local array shadows the field, hence this.cameraTypes for the list. The loop bound
        // is the six camera types, so iconIds and names need at least six entries in matching
        // order. A shorter names array throws ArrayIndexOutOfBoundsException, and extra names are
        // never read.
        for (int i = 0; i < cameraTypes.length; i++) {
            this.cameraTypes.add(new CameraTypeItem(iconIds[i], names[i], cameraTypes[i]));
        }
    }

    @Override
    public int getItemCount() {
        return cameraTypes.size();
    }

    @Override
    public CameraTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.cell_camera_type, parent, false);
        CameraTypeViewHolder viewHolder = new CameraTypeViewHolder(itemView);
        // Set once per holder; the item is resolved by position only when the cell is tapped.
        viewHolder.itemView.setOnClickListener(v -> onTypeItemClicked(viewHolder, v));
        return viewHolder;
    }

    private void onTypeItemClicked(CameraTypeViewHolder viewHolder, View v) {
        // NO_POSITION means the holder is no longer bound to a row, so the click is dropped.
        int position = viewHolder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            typeClickListener.onTypeClicked(cameraTypes.get(position).getCamera());
        }
    }

    @Override
    public void onBindViewHolder(CameraTypeViewHolder viewHolder, int position) {
        viewHolder.bind(cameraTypes.get(position));
    }

    /**
     * Immutable pairing of the display data with the camera type the row selects.
     */
    static final class CameraTypeItem {

        private final int iconRes;
        private final String name;
        private final com.app.comroads.comroads.camera.dashcam.CameraType camera;

        CameraTypeItem(
                int iconRes,
                String name,
                com.app.comroads.comroads.camera.dashcam.CameraType camera) {
            this.iconRes = iconRes;
            this.name = name;
            this.camera = camera;
        }

        public String getName() {
            return name;
        }

        public int getIconRes() {
            return iconRes;
        }

        public com.app.comroads.comroads.camera.dashcam.CameraType getCamera() {
            return camera;
        }
    }

    static class CameraTypeViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        CameraTypeViewHolder(View itemView) {
            super(itemView);

            // Loads a state-list animator from resources that animates the cell by its touch
            // state; setStateListAnimator requires API 21.
            itemView.setStateListAnimator(AnimatorInflater
                    .loadStateListAnimator(itemView.getContext(), R.animator.lift_on_touch));
            label = itemView.findViewById(R.id.cell_camera_typeTV);
        }

        void bind(CameraTypeItem cameraType) {
            label.setText(cameraType.getName());
            // Places the icon above the text as a top compound drawable at its intrinsic size; the
            // zeros leave the other sides empty.
            label.setCompoundDrawablesWithIntrinsicBounds(0, cameraType.getIconRes(), 0, 0);
        }
    }

    /**
     * SelectCameraTypeFragment implements this and forwards the type to its host.
     */
    interface OnTypeClickListener {
        void onTypeClicked(com.app.comroads.comroads.camera.dashcam.CameraType cameraType);
    }
}
