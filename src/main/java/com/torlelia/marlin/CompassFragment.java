package com.torlelia.marlin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the CompassView: the needle points at the node's bearing and the dial turns with the
 * device. It must be nested in a parent fragment that implements Callback.
 */
public class CompassFragment extends Fragment {

    Callback mCallback;
    CompassView mCompassView;
    View view;

    public interface Callback {
        void onSetupCompass();
    }

    public CompassFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_compass, container, false);
        mCompassView = view.findViewById(R.id.compass_view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(getParentFragment() instanceof Callback)) {
            throw new RuntimeException(" Parent fragment must implement CompassFragment Callback");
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
        mCallback.onSetupCompass();
    }

    /**
     * Sensor updates keep coming while a new page is built, so both setters skip calls made before
     * onCreateView.
     */
    public void setBearing(double bearing, boolean showArrow) {
        if (mCompassView != null)
            mCompassView.setNeedleRotation((int) Math.round(bearing), showArrow);
    }

    public void setOrientation(float orientation) {
        if (mCompassView != null)
            mCompassView.setOrientation(orientation);
    }
}
