/*
 * Shows a list of mixed entry objects in a RecyclerView and forwards item clicks to the parent
 * fragment. onAttach requires the parent fragment to implement Callback. onStart asks it to fill
 * the list through onSetupRecyclerFragment. addEntry inserts or replaces: containsEntry finds an
 * existing ScanEntry by Bluetooth MAC, or an SOSEntry or HomeEntry by blueid, and the match is
 * replaced in place; otherwise the entry is appended. The list and adapter are created in
 * onCreateView, so list methods must be called only after that.
 */
package com.torlelia.marlin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecyclerListFragment extends Fragment implements AdvancedAdapter.ClickListener {

    Callback mCallback;

    public interface Callback {
        void onSetupRecyclerFragment();
        void onItemClick (int position, View v);
        void onItemLongClick (int position, View v);
    }

    View view;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The same list object is given to AdvancedAdapter, so each change must be followed by a
     * matching notify call on mAdapter.
     */
    private List<Object> mList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view =  inflater.inflate(R.layout.fragment_recycler_list, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        // A new empty list is made each time the view is created, so entries from an earlier view
        // are not kept.
        mList = new ArrayList<>();

        mAdapter = new AdvancedAdapter(mList, this);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);

        return  view;
    }

    public void addEntry(Object entry)
    {
        // For example, a ScanEntry whose MAC is already at index 2 replaces index 2 and notifies a
        // change there. A new MAC is appended and notified at index size - 1.
        int position = containsEntry(entry);
        if (position < 0) {
            mList.add(entry);
            mAdapter.notifyItemInserted(mList.size() - 1);
        } else {
            mList.set(position, entry);
            mAdapter.notifyItemChanged(position);
        }
    }

    public void deleteAll () {
        mList.clear();
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Entries match only items of their own class. The method returns the index of the first
     * match, and -1 when nothing matches or the entry is none of the three types.
     */
    public int containsEntry (Object entry) {
        if (entry instanceof ScanEntry) {
            String mac = ((ScanEntry) entry).getBluetoothMAC();
            Iterator i = mList.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                if (obj instanceof ScanEntry) {
                    // Stored ScanEntry items need a non-null MAC, because equals is called on the
                    // stored value.
                    if (((ScanEntry) obj).getBluetoothMAC().equals(mac)) {
                        return mList.indexOf(obj);
                    }
                }
            }
        }

        if (entry instanceof SOSEntry) {
            String blueid = ((SOSEntry) entry).getBlueid();
            Iterator i = mList.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                if (obj instanceof SOSEntry) {
                    if (((SOSEntry) obj).getBlueid().equals(blueid)) {
                        return mList.indexOf(obj);
                    }
                }
            }
        }

        if (entry instanceof HomeEntry) {
            String blueid = ((HomeEntry) entry).getBlueid();
            Iterator i = mList.iterator();
            while (i.hasNext()) {
                Object obj = i.next();
                if (obj instanceof HomeEntry) {
                    if (((HomeEntry) obj).getBlueid().equals(blueid)) {
                        return mList.indexOf(obj);
                    }
                }
            }
        }

        return -1;
    }
    
    /**
     * List.get throws IndexOutOfBoundsException for a position outside 0 to size - 1.
     */
    public Object getItemAtPosition(int pos) {
        return mList.get(pos);
    }

    /**
     * Does the same as deleteAll.
     */
    public void clearList() {
        mList.clear();

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment is checked, not the activity. If the fragment is placed directly in
        // an activity, getParentFragment() is null and attaching throws.
        if (!( getParentFragment() instanceof Callback)){
            throw new RuntimeException(" Parent fragment must implement RecyclerListFragment Callback");
        }

        mCallback = (Callback) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared on detach so the fragment no longer holds a reference to the parent.
        mCallback = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so setup can happen more than once. Because addEntry replaces
        // matched entries, re-adding them does not duplicate rows.
        mCallback.onSetupRecyclerFragment();
    }

    @Override
    public void onItemClick(int position, View v) {
        mCallback.onItemClick(position, v);
    }

    @Override
    public void onLongItemClick(int position, View v) {
        mCallback.onItemLongClick(position, v);
    }

    public void debug (Object obj) {
        System.out.println(obj.toString());
    }
}
