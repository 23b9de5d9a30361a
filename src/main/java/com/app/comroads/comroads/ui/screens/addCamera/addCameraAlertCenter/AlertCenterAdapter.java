/*
 * Shows a list of alerts. Each row has an icon and a title, plus a button when the alert has a
 * corrective action; the button runs that action against the host activity. ListAdapter diffs each
 * submitted list with diffCallback before rows are bound. The click listener is attached once per
 * holder at creation and finds its alert by the holder's current adapter position when tapped.
 */
package com.app.comroads.comroads.ui.screens.addCamera.addCameraAlertCenter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.recyclerview.extensions.ListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.comroads.comroads.R;
import com.app.comroads.comroads.domain.alerts.Alert;
import com.app.comroads.comroads.domain.alerts.CorrectiveAction;

public class AlertCenterAdapter extends ListAdapter<Alert, AlertCenterAdapter.AlertViewHolder> {

    private static final DiffUtil.ItemCallback<Alert> diffCallback = new DiffUtil.ItemCallback<Alert>() {
        // Alerts have no identity of their own, so they are matched by content.
        @Override
        public boolean areItemsTheSame(Alert oldAlert, Alert newAlert) {
            return areContentsTheSame(oldAlert, newAlert);
        }

        @Override
        public boolean areContentsTheSame(Alert oldAlert, Alert newAlert) {
            // Alerts differ when only one of them has a corrective action. For example, an old
            // alert with an action and a new one without returns false before icon or title are
            // checked.
            if (oldAlert.hasCorrectiveAction() != newAlert.hasCorrectiveAction()) {
                return false;
            }
            if (oldAlert.hasCorrectiveAction() && newAlert.hasCorrectiveAction()) {
                // When both have an action, the action objects are compared by reference and their
                // text resources by value. A new but otherwise equal action object therefore
                // counts as a change.
                if (oldAlert.getCorrectiveAction() != newAlert.getCorrectiveAction()
                        || oldAlert.getCorrectiveActionRes() != newAlert.getCorrectiveActionRes()) {
                    return false;
                }
            }
            // Icon and title are compared as resource ids, so two alerts with the same ids and the
            // same action count as the same row.
            return oldAlert.getIconRes() == newAlert.getIconRes()
                    && oldAlert.getTitleRes() == newAlert.getTitleRes();
        }
    };

    /**
     * Asked for the activity at each click instead of storing one, so the adapter itself holds no
     * activity reference.
     */
    private ActivityProvider activityProvider;

    protected AlertCenterAdapter(ActivityProvider activityProvider) {
        super(diffCallback);

        this.activityProvider = activityProvider;
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.row_alert, parent, false);
        AlertViewHolder viewHolder = new AlertViewHolder(view);
        // The listener is set once per holder, not on each bind, so it must look up the current
        // item from the position rather than capture one.
        viewHolder.setActionListener(v -> onActionClicked(viewHolder, v));
        return viewHolder;
    }

    private void onActionClicked(AlertViewHolder viewHolder, View v) {
        int position = viewHolder.getAdapterPosition();
        // NO_POSITION means the holder is no longer tied to a row, for example while it is being
        // removed; the tap is then ignored.
        if (position != RecyclerView.NO_POSITION) {
           Alert alert = getItem(position);
           CorrectiveAction action = alert.getCorrectiveAction();
           // An alert can return no action here, in which case the tap does nothing.
           if (action != null) {
               action.correct(activityProvider.provideFragmentActivity());
           }
        }
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    public static class AlertViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView titleView;
        private TextView actionView;

        public AlertViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.row_alert_iconIV);
            titleView = itemView.findViewById(R.id.row_alert_titleTV);
            actionView = itemView.findViewById(R.id.row_alert_corrective_action_buttonTV);
        }

        public void setActionListener(View.OnClickListener listener) {
            actionView.setOnClickListener(listener);
        }

        public void bind(Alert alert) {
            iconView.setImageResource(alert.getIconRes());
            titleView.setText(alert.getTitleRes());
            // Visibility is set in both branches because holders are recycled; without the GONE
            // branch a reused row could keep a previous alert's button.
            if (alert.hasCorrectiveAction()) {
                actionView.setVisibility(View.VISIBLE);
                actionView.setText(alert.getCorrectiveActionRes());
            } else {
                actionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The fragment implements this as a lambda over getActivity(), which returns null while the
     * fragment is detached.
     */
    public interface ActivityProvider {
        FragmentActivity provideFragmentActivity();
    }
}
