/*
 * Shows five text values (status, speed, name, GPS and id) that its parent fragment fills in.
 * onAttach requires the parent fragment to implement Callback, and onStart asks it to populate the
 * fields through the setters.
 */
package com.torlelia.marlin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SystemInfoFragment extends Fragment {


    /**
     * The parent fragment, set in onAttach and cleared in onDetach.
     */
    Callback                  mCallback;

    /**
     * Bound in onCreateView; a setter called before that throws NullPointerException.
     */
    TextView                  mStatus;
    TextView                  mSpeed;
    TextView                  mName;
    TextView                  mGPS;
    TextView                  mId;
    View                      view;

    public SystemInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        this.view = inflater.inflate(R.layout.fragment_system_info, container, false);

        mStatus = view.findViewById(R.id.system_info_status_value);
        mSpeed = view.findViewById(R.id.system_info_speed_value);
        mName = view.findViewById(R.id.system_info_name_value);
        mGPS = view.findViewById(R.id.system_info_gps_value);
        mId = view.findViewById(R.id.system_info_id_value);

        return this.view;
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only the parent fragment is checked, so hosting this directly in an activity throws here
        // even if the activity implements Callback.
        if(getParentFragment() instanceof Callback) {

        } else {

            throw new RuntimeException(" Parent fragment must implement SystemInfoFragment Callback");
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

        // onStart follows onCreateView, so setters the parent calls from this hook find their
        // views bound.
        mCallback.onSetupSystemInfoFragment();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    /**
     * Each setter writes straight into one bound TextView.
     */
    public void setStatus(String status) {
        mStatus.setText(status);
    }

    public interface Callback {

        void onSetupSystemInfoFragment();
    }

    public void setSpeed(String speed) {
        mSpeed.setText(speed);
    }

    public void setName(String name) {
        mName.setText(name);
    }

    public void setGPS(String gps) {
        mGPS.setText(gps);
    }

    public void setId(String id) {
        mId.setText(id);
    }
}
