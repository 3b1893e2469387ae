/*
 * Detail pane whose values are pushed in by its parent fragment. onAttach resolves the parent as
 * the callback. onStart then asks the parent to fill the fields, and by that point onCreateView
 * has bound the views, so the setters are usable from that callback. A long press on the GPS text
 * passes the displayed string back to the parent.
 */
package com.torlelia.marlin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one node's name, distance, bearing, GPS position, last contact and whether it is
 * acknowledged. It must be nested in a parent fragment that implements Callback.
 */
public class ClientInfoFragment extends Fragment implements View.OnLongClickListener {

    /**
     * Set in onAttach and cleared in onDetach; onStart and onLongClick use it in between.
     */
    Callback mCallback;

    TextView mName;
    TextView mDistance;
    TextView mBearing;
    TextView mGPS;
    TextView mLastContact;
    TextView mAck;
    View view;

    public interface Callback {
        void onSetupClientInfoFragment();
        void onGpsValueLongClick(String gpsValue);
    }

    public ClientInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view itself.
        view = inflater.inflate(R.layout.fragment_client_info, container, false);

        mName = view.findViewById(R.id.client_info_name_value);
        mDistance = view.findViewById(R.id.client_info_distance_value);
        mBearing = view.findViewById(R.id.client_info_bearing_value);
        mGPS = view.findViewById(R.id.client_info_gps_value);
        mLastContact = view.findViewById(R.id.client_info_contact_value);
        mAck = view.findViewById(R.id.client_info_ack_value);

        // Only the GPS field reacts to a long press.
        mGPS.setOnLongClickListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checks the parent fragment, not the context. A fragment added straight to an activity
        // has a null parent, which fails instanceof and throws.
        if (!(getParentFragment() instanceof Callback)) {
            throw new RuntimeException(" Parent fragment must implement ClientInfoFragment Callback");
        }
        this.mCallback = (Callback) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mCallback = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onCreateView, so the parent may call the setters from this callback.
        mCallback.onSetupClientInfoFragment();
    }

    @Override
    public boolean onLongClick(View v) {
        mCallback.onGpsValueLongClick(mGPS.getText().toString());
        // Returning true consumes the long press.
        return true;
    }

    /**
     * The setters dereference views bound in onCreateView; calling one before that throws
     * NullPointerException.
     */
    public void setName(String name) {
        mName.setText(name);
    }

    public void setDistance(String distance) {
        mDistance.setText(distance);
    }

    public void setBearing(String bearing) {
        mBearing.setText(bearing);
    }

    public void setGPS(String gps) {
        mGPS.setText(gps);
    }

    public void setLastContact(String lastContact) {
        mLastContact.setText(lastContact);
    }

    /**
     * Nothing in this class hides the marker again once it is shown.
     */
    public void setAck() {
        mAck.setVisibility(View.VISIBLE);
    }
}
