/*
 * Shows the scan results list and the Scan and Stop controls, and forwards button and row clicks
 * to the hosting activity through the callback interface. scanList holds mixed item types
 * (ScanEntry, ScanInactiveEntry and HeadlineEntry) rendered by AdvancedAdapter, and every list
 * change is followed by the matching adapter notification so the RecyclerView stays in step. The
 * activity drives all state from outside: it clears the list, inserts live results at the top,
 * appends saved devices at the end and toggles the progress bar and buttons. The list and widgets
 * exist only after onCreateView, so those calls need the view to have been created.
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
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class ScanFragment extends Fragment implements View.OnClickListener, AdvancedAdapter.ClickListener {

    /**
     * Root view kept from onCreateView.
     */
    View view;

    public ScanFragment() {

    }

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;


    /**
     * Shared by reference with AdvancedAdapter, so a change here shows up in the RecyclerView once
     * the adapter is notified.
     */
    private List<Object> scanList;
    private Button mScanButton;
    private Button mStopButton;
    private ProgressBar pBar;
    private callback mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_scan, container, false);
        mScanButton = view.findViewById(R.id.scan_button);
        mStopButton = view.findViewById(R.id.stop_button);

        pBar = view.findViewById(R.id.pBar);
        mRecyclerView = view.findViewById(R.id.scan_recycler_view_container);
        // A new list is built each time the view is created, so entries do not survive view
        // recreation.
        scanList = new ArrayList<>();
        mAdapter = new AdvancedAdapter(scanList,this);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);


        mScanButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);

        return view;
    }

    /**
     * Inserts at index 0 and pushes earlier items down, which keeps live scan results above the
     * appended saved section.
     */
    public void addEntry(Object entry) {
        scanList.add(0, entry);
        mAdapter.notifyItemInserted(0);
    }

    /**
     * Appends and notifies the last index; with 3 items already in the list, the new one lands at
     * index 3.
     */
    public void addEntryAtEnd(Object entry) {
        scanList.add(entry);
        mAdapter.notifyItemInserted(scanList.size() - 1);
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, so hiding it does not shift the list.
     */
    public void showProgressBar(boolean newState){
        if(newState)
            pBar.setVisibility(View.VISIBLE);
        else
            pBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Enabled state, clickability and visibility change together, so a hidden button cannot fire.
     */
    public void activateScanButton(boolean newState){
        if(newState) {
            mScanButton.setEnabled(true);
            mScanButton.setClickable(true);
            mScanButton.setVisibility(View.VISIBLE);

        } else {
            mScanButton.setEnabled(false);
            mScanButton.setClickable(false);
            mScanButton.setVisibility(View.INVISIBLE);
        }
    }

    public void activateStopButton(boolean newState){
        if(newState){
            mStopButton.setEnabled(true);
            mStopButton.setClickable(true);
            mStopButton.setVisibility(View.VISIBLE);
        } else {
            mStopButton.setEnabled(false);
            mStopButton.setClickable(false);
            mStopButton.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Matches by MAC only and checks only ScanEntry items, so a live device whose MAC also appears
     * as a saved ScanInactiveEntry is still added. Each call scans the whole list.
     */
    public boolean containsScanEntry(ScanEntry entry){

        String mac = entry.getBluetoothMAC();

        for (Object item: scanList) {
            if(item instanceof ScanEntry){
                ScanEntry curr = (ScanEntry)item;
                debug("Search for: " + mac + "in : " + curr.getBluetoothMAC() + "List size: " + scanList.size());
                if(curr.getBluetoothMAC().equals(mac))
                    return true;
            }
        }

        return false;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, as ArrayList.get does.
     */
    public Object getItemAtPosition(int position){
        return scanList.get(position);
    }

    /**
     * notifyDataSetChanged is used because every position changes at once.
     */
    public void clearList(){
        scanList.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the list with fixed sample live entries, then a headline and three inactive entries,
     * notifying each insert at the last index.
     */
    private void prefillData() {

        ScanEntry entry = new ScanEntry("A4565", "01:AB:8D:99:FF:35");
        // Add some data to the list. Items will be added at the end.
        scanList.add(entry);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanEntry entry2 = new ScanEntry("A4565", "91:AB:3D:99:eF:47");
        scanList.add(entry2);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanEntry entry3 = new ScanEntry("A4565", "05:A2:8D:99:FF:35");
        scanList.add(entry3);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanEntry entry4 = new ScanEntry("A4565", "01:9B:85:94:11:99");
        scanList.add(entry4);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanEntry entry5 = new ScanEntry("A4565", "01:9B:85:88:11:99");
        scanList.add(entry5);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanEntry entry6 = new ScanEntry("A4565", "01:9B:85:88:11:99");
        scanList.add(entry6);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanEntry entry9 = new ScanEntry("A4565", "01:9B:85:88:11:99");
        scanList.add(entry9);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        entry6 = new ScanEntry("A4565", "01:9B:85:88:11:99");
        scanList.add(entry6);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanEntry entry7 = new ScanEntry("A4565", "01:9B:85:88:11:99");
        scanList.add(entry7);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanEntry entry8 = new ScanEntry("A4565", "01:9B:85:88:11:99");
        scanList.add(entry8);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanEntry entry10 = new ScanEntry("A4565", "01:9B:85:88:11:99");
        scanList.add(entry10);
        mAdapter.notifyItemInserted(scanList.size() - 1);


        for (int i = 0; i < 10; i++) {
            ScanEntry entry11 = new ScanEntry("A4565", "01:9B:85:88:11:99");
            scanList.add(entry11);
            mAdapter.notifyItemInserted(scanList.size() - 1);
        }

        HeadlineEntry header = new HeadlineEntry("Inactive Devices:");
        scanList.add(header);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanInactiveEntry inactive = new ScanInactiveEntry("A4565", "07:9B:85:88:16:99");
        scanList.add(inactive);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanInactiveEntry inactive2 = new ScanInactiveEntry("A4565", "05:97:85:88:11:99");
        scanList.add(inactive2);
        mAdapter.notifyItemInserted(scanList.size() - 1);

        ScanInactiveEntry inactive3 = new ScanInactiveEntry("A4565", "71:9B:85:86:11:21");
        scanList.add(inactive3);
        mAdapter.notifyItemInserted(scanList.size() - 1);


    }



    @Override
    public void onClick(View v) {
       int viewId = v.getId();

        // Both buttons share this listener, so the view id decides which host method is called.
        switch (viewId){
            case R.id.scan_button:
                mCallback.onScanButtonClick();
                break;
            case R.id.stop_button:
                mCallback.onStopButtonClick();

        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


    /**
     * Fails fast with a RuntimeException when the host does not implement callback; ScanActivity
     * also calls this directly in onCreate so the callback is set early.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof callback))
        {
            throw new RuntimeException(context.toString() + " must implement ScanFragment.callback");
        }
        mCallback = (callback)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the detached activity be released.
        mCallback = null;
    }

    /**
     * Row clicks from AdvancedAdapter pass straight to the host with the adapter position
     * unchanged.
     */
    @Override
    public void onItemClick(int position, View v) {
        mCallback.onItemClick(position, v);
    }

    @Override
    public void onLongItemClick(int position, View v) {
        mCallback.onItemLongClick(position, v);
    }

    /**
     * Implemented by the host activity; every user action leaves the fragment through these four
     * methods.
     */
    public interface callback{

        void onScanButtonClick();
        void onStopButtonClick();
        public void onItemClick(int position, View v);
        public void onItemLongClick(int position, View v);
    }

    public void debug(Object o){
        System.out.println(o.toString());
    }



}
