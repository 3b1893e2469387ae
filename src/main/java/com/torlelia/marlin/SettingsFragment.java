package com.torlelia.marlin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Settings screen with the antenna mode and auto connect switches. Both start from the values the
 * service keeps in the "preferences" file, and every change goes to the host through Callback.
 */
public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    View view;
    Switch mAntennaMode;
    Switch mAutoConnect;

    Callback mCallback;

    public interface Callback {
        void onAntennaModeChanged(boolean client_mode);
        void onAutoConnect(boolean auto_connect);
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);

        mAntennaMode = view.findViewById(R.id.switch_antenna_mode);
        mAutoConnect = view.findViewById(R.id.switch_auto_connect);

        // The stored values are set before the listeners, so starting the page reports nothing.
        SharedPreferences preferences = getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        mAntennaMode.setChecked(preferences.getBoolean(Constants.VALUES.ANTENNA_MODE_SETTING, false));
        mAutoConnect.setChecked(preferences.getBoolean(Constants.VALUES.AUTO_CONN_SETTINGS, false));

        mAntennaMode.setOnCheckedChangeListener(this);
        mAutoConnect.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.switch_antenna_mode)
            mCallback.onAntennaModeChanged(isChecked);
        else if (buttonView.getId() == R.id.switch_auto_connect)
            mCallback.onAutoConnect(isChecked);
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
}
