/*
 * Main screen that hosts a system-info child and an emergency-list child and passes events between
 * them and the host activity. onAttach requires the host to implement Callback. onCreateView
 * creates both children and places them in one child-fragment transaction. Setup and item-click
 * events from the children come in through their callback interfaces and go on to the host
 * unchanged. In the other direction, the host pushes base values in through the set methods and
 * list changes through addEmergency and deleteAllEmergencies.
 */
package com.torlelia.marlin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainFragment extends Fragment implements RecyclerListFragment.Callback, SystemInfoFragment.Callback{

    View view;
    Callback mCallback;
    RecyclerListFragment mEmergencyList;
    SystemInfoFragment mSystemInfo;

    public interface Callback{
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
        void onSetupRecyclerFragment();
        void onSetupSystemInfoFragment();
    }

    public MainFragment() {

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main, container, false);

        /******************** SystemInfo Fragment *************************/
        mSystemInfo = new SystemInfoFragment();
        /******************** END *******************************************/

        /******************** RecyclerView Fragment *************************/
        mEmergencyList = new RecyclerListFragment();
        /******************** END *******************************************/

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.system_info_container, mSystemInfo, "SystemInfo");
        ft.replace(R.id.recycler_view_container, mEmergencyList, "EmergencyList");
        // commit only schedules the transaction, so the children are not attached yet when
        // onCreateView returns, although both fields already refer to them.
        ft.commit();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof Callback)
            mCallback = (Callback) context;
        else{
            throw new RuntimeException(context.toString()+ " must implement Callback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    /**
     * Implementation of SystemInfo Callback function
     */
    @Override
    public void onSetupSystemInfoFragment() {
        // Forwarded through mCallback, which is set only between onAttach and onDetach.
        mCallback.onSetupSystemInfoFragment();
    }

    /**
     * Implementation of RecyclerList Callback functions
     */
    @Override
    public void onSetupRecyclerFragment() {
        mCallback.onSetupRecyclerFragment();
    }

    @Override
    public void onItemClick(int position, View v) {
        // Position and view are passed through untouched; mapping a position to an entry is left
        // to the host.
        mCallback.onItemClick(position, v);
    }
    @Override
    public void onItemLongClick(int position, View view){
        mCallback.onItemLongClick(position, view);
    }

    /**
     * Like every setter here, this drops the value while mSystemInfo is null, which is the case
     * before the first onCreateView.
     */
    public void setName(String string){
        if(mSystemInfo != null)
            mSystemInfo.setName(string);
    }

    public void setId(String string){
        if(mSystemInfo != null)
            mSystemInfo.setId(string);
    }

    public void setSpeed(String string){
        if(mSystemInfo != null)
            mSystemInfo.setSpeed(string);
    }

    public void setStatus(String string){
        if(mSystemInfo != null)
            mSystemInfo.setStatus(string);
    }

    public void setGPS(String string){
        if(mSystemInfo != null)
            mSystemInfo.setGPS(string);
    }

    /**
     * Must follow onCreateView, where mEmergencyList is created. Unlike the setters there is no
     * null check, so an earlier call throws NullPointerException.
     */
    public void addEmergency(Object obj){
        mEmergencyList.addEntry(obj);
    }

    /**
     * Same precondition as addEmergency.
     */
    public void deleteAllEmergencies(){
        mEmergencyList.deleteAll();
    }
}
