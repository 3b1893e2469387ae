/*
 * Fills RecyclerView rows from a list of mixed item classes. The view type returned for a position
 * is the layout resource itself, so onCreateViewHolder can inflate it directly without a separate
 * lookup table. onBindViewHolder then tests the item's class in turn and fills that layout's text
 * views. Click listeners are attached once per created row, and they look up the row's current
 * position only when it is tapped.
 */
package com.torlelia.marlin;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows a mixed list with one row layout per item type: ScanEntry, ScanInactiveEntry,
 * HeadlineEntry, SOSEntry and HomeEntry. The list is shared with the fragment that owns it, which
 * notifies this adapter of every change. Clicks report the row's adapter position and its view.
 */
public class AdvancedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by index on every call, so the item count and each binding follow whatever the list
     * holds at that moment.
     */
    private List<Object> mList;
    /**
     * Receives every tap and long press on any row.
     */
    private ClickListener mClickListener;

    public interface ClickListener {
        void onItemClick(int position, View v);
        void onLongItemClick(int position, View v);
    }

    public AdvancedAdapter(List<Object> list, ClickListener clickListener) {
        this.mList = list;
        this.mClickListener = clickListener;
    }

    /**
     * The view type is the row's layout.
     */
    @Override
    public int getItemViewType(int position) {
        // Example: a SOSEntry returns R.layout.row_sos, and onCreateViewHolder later inflates
        // exactly that id.
        Object item = mList.get(position);
        if (item instanceof ScanEntry) return R.layout.row_scan;
        if (item instanceof ScanInactiveEntry) return R.layout.row_scan_inactive;
        if (item instanceof SOSEntry) return R.layout.row_sos;
        if (item instanceof HomeEntry) return R.layout.row_home;
        // Every class not tested above falls through to here, including HeadlineEntry and any
        // unknown class.
        return R.layout.row_headline;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to itself.
        View row = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // ViewHolder is abstract, so an empty anonymous subclass is enough here; the holder is
        // final so both listeners can capture it.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, so a row that moved since it was
                // created still reports its current index. It is RecyclerView.NO_POSITION (-1)
                // while the row is being removed or laid out again.
                mClickListener.onItemClick(holder.getAdapterPosition(), v);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mClickListener.onLongItemClick(holder.getAdapterPosition(), v);
                // Returning true consumes the long press, so a plain click is not also delivered.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View row = holder.itemView;
        // The class checks mirror getItemViewType, so each item is bound against the layout
        // inflated for it.
        Object item = mList.get(position);

        if (item instanceof ScanEntry) {
            setText(row, R.id.scan_name_value, ((ScanEntry) item).getBluetoothName());
            setText(row, R.id.scan_mac_value, ((ScanEntry) item).getBluetoothMAC());
        } else if (item instanceof ScanInactiveEntry) {
            setText(row, R.id.scan_name_value, ((ScanInactiveEntry) item).getBluetoothName());
            setText(row, R.id.scan_mac_value, ((ScanInactiveEntry) item).getBluetoothMAC());
        } else if (item instanceof SOSEntry) {
            SOSEntry entry = (SOSEntry) item;
            setText(row, R.id.List_SOS_nick_value, entry.getNick());
            setText(row, R.id.List_SOS_distance_value, entry.getDistance());
            setText(row, R.id.List_SOS_bearing_value, entry.getBearing());
            setText(row, R.id.List_SOS_blueid_value, entry.getBlueid());
            // Both visibilities are set on purpose: rows are recycled, and setting only VISIBLE
            // would leave a stale marker on a reused row.
            row.findViewById(R.id.List_SOS_ack_value).setVisibility(entry.isAcknowledged() ? View.VISIBLE : View.GONE);
        } else if (item instanceof HomeEntry) {
            HomeEntry entry = (HomeEntry) item;
            setText(row, R.id.List_HOME_nick_value, entry.getNick());
            setText(row, R.id.List_HOME_distance_value, entry.getDistance());
            setText(row, R.id.List_HOME_bearing_value, entry.getBearing());
            setText(row, R.id.List_HOME_blueid_value, entry.getBlueid());
            // Same explicit reset as the SOS row, for recycled home rows.
            row.findViewById(R.id.List_HOME_ack_value).setVisibility(entry.isAcknowledged() ? View.VISIBLE : View.GONE);
        } else if (item instanceof HeadlineEntry) {
            setText(row, R.id.headline_value, ((HeadlineEntry) item).getHeadline());
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Assumes the id exists in the row's layout and is a TextView; if it is missing, findViewById
     * returns null and setText throws.
     */
    private void setText(View row, int id, String text) {
        ((TextView) row.findViewById(id)).setText(text);
    }
}
