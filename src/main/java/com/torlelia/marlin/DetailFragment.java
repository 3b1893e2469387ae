/*
 * Detail screen that embeds a client-info child and a compass child and relays values between them
 * and the host activity. onAttach requires the host to implement Callback. onCreateView inflates
 * the layout, places both children in their containers in one child-fragment transaction, wires
 * the confirm button and then notifies the host through onDetailBackNavigation. Afterwards the
 * host pushes data in through the set methods, each forwarding to the matching child. A GPS long
 * click reported by a child comes back through onGpsValueLongClick and goes straight up to the
 * host.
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
import android.widget.Button;

public class DetailFragment extends Fragment implements View.OnClickListener, ClientInfoFragment.Callback, CompassFragment.Callback {

    View view;
    Callback mCallback;
    ClientInfoFragment mClientInfo;
    CompassFragment mCompass;
    Button mConfirm;

    public interface Callback{
        void onSetupClientInfoFragment();
        void onSetupCompass();
        void onConfirmClicked();
        void onGpsValueLongClick(String gpsValue);
        void onDetailBackNavigation();
    }

    public DetailFragment() {

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle save) {
        view = inflater.inflate(R.layout.fragment_detail, container, false);

        mConfirm = view.findViewById(R.id.button_confirm_emergency);

        /******************** ClientInfo Fragment *************************/
        mClientInfo = new ClientInfoFragment();
        mCompass = new CompassFragment();

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace clears whatever is already in the container, so rebuilding the view does not
        // stack a second child there. The tags allow lookup through findFragmentByTag.
        ft.replace(R.id.client_info_container, mClientInfo, "ClientInfo");
        ft.replace(R.id.compass_container, mCompass, "Compass");
        // commit only schedules the transaction, so when this method returns the fields already
        // point at the children but their own views are not created yet.
        ft.commit();
        /******************** END *******************************************/

        mConfirm.setOnClickListener(this);

        // Runs on every view creation, so the host hears about it each time this screen's view is
        // rebuilt, not only the first time.
        mCallback.onDetailBackNavigation();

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

    @Override
    public void onClick(View view) {
        // The check on the id keeps any other view that might share this listener from triggering
        // the confirm.
        if(view.getId() == R.id.button_confirm_emergency)
            mCallback.onConfirmClicked();
    }

    /**
     * Implementation of ClientInfo Callback function
     */
    @Override
    public void onSetupClientInfoFragment() {
    }

    /**
     * Implementation of Compass Callback functions
     */
    @Override
    public void onSetupCompass() {
    }

    @Override
    public void onGpsValueLongClick(String gpsValue) {
        mCallback.onGpsValueLongClick(gpsValue);
    }

    /**
     * Before the first onCreateView both child fields are null, and this and every setter below
     * quietly drop the value. The host must send values again once the view exists.
     */
    public void setArrow(double bearing, boolean showArrow){
        if(mCompass != null)
            mCompass.setBearing(bearing, showArrow);
    }

    public void setOrientation(float angle){
        if(mCompass != null){
            mCompass.setOrientation(angle);
        }
    }

    public void setName(String string){
        if(mClientInfo != null)
            mClientInfo.setName(string);
    }

    public void setDistance(String string){
        if(mClientInfo != null)
            mClientInfo.setDistance(string);
    }

    public void setBearing(String string){
        if(mClientInfo != null)
            mClientInfo.setBearing(string);
    }

    public void setGPS(String string){
        if(mClientInfo != null)
            mClientInfo.setGPS(string);
    }

    /**
     * Despite the name, this fills the child's last-contact field.
     */
    public void setStatus(String string){
        if(mClientInfo != null)
            mClientInfo.setLastContact(string);
    }

    public void setAck(){
        if(mClientInfo != null)
            mClientInfo.setAck();
    }
}
