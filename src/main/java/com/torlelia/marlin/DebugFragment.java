/*
 * Debug screen that forwards taps on five buttons to the hosting activity and shows text lines in
 * a scrolling console. onAttach requires the host to implement Callback and keeps it until
 * onDetach clears it. onCreateView inflates the layout and registers this fragment as the listener
 * of every button. onClick then maps the clicked view id to one Callback method. printLine writes
 * to the console, so it depends on onCreateView having run first.
 */
package com.torlelia.marlin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class DebugFragment extends Fragment implements View.OnClickListener{
    Button mStartService;
    Button mStopService;
    Button mNotify;
    Button mSend;
    Button mSpawn;
    View view;
    TextView mConsole;

    /**
     * Non-null only between onAttach and onDetach; onClick relies on clicks arriving within that
     * window.
     */
    Callback mCallback;

    public interface Callback{
        void onStartForegroundClick();
        void onStopForegroundClick();
        void onNotifyClick();
        void onSendClick();
        void onSpawnClick();
    }

    public DebugFragment() {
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
        view = inflater.inflate(R.layout.fragment_debug, container,false);

        mStartService = view.findViewById(R.id.button_start_service);
        mStopService = view.findViewById(R.id.button_stop_service);
        mNotify = view.findViewById(R.id.button_notify_service);
        mSend = view.findViewById(R.id.button_send_service);
        mSpawn = view.findViewById(R.id.button_spawn_node);
        mConsole = view.findViewById(R.id.textview);

        // A plain TextView does not scroll without a movement method, so without this line, lines
        // appended past its height could not be reached.
        mConsole.setMovementMethod(new ScrollingMovementMethod());

        mStartService.setOnClickListener(this);
        mStopService.setOnClickListener(this);
        mNotify.setOnClickListener(this);
        mSend.setOnClickListener(this);
        mSpawn.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // A switch on R.id values compiles in an app module because those ids are constants there.
        // In a library module they are not final, and this switch would have to become an if
        // chain.
        switch (v.getId()){
            case R.id.button_notify_service:
                mCallback.onNotifyClick();
                break;

            case R.id.button_send_service:
                mCallback.onSendClick();
                break;

            case R.id.button_spawn_node:
                mCallback.onSpawnClick();
                break;

            case R.id.button_start_service:
                mCallback.onStartForegroundClick();
                break;

            case R.id.button_stop_service:
                mCallback.onStopForegroundClick();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time means a host that lacks Callback is reported at once, not at the
        // first button tap.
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
     * Prepends a newline to each string, so every line, including the first, starts on a fresh
     * row; null is ignored. Call this only after onCreateView, which is where mConsole is set.
     */
    public void printLine(String str){
        if(str!=null)
            mConsole.append("\n"+str);
    }

}
