/*
 * A dialog fragment that shows a fixed connection error message with Close and Retry buttons.
 * Close only dismisses the dialog. Retry first calls onConnectionLost on every registered
 * listener, in the order they were added, and then dismisses. The listener list rejects
 * duplicates, and nothing in this class removes entries, so a listener must be added before Retry
 * is pressed.
 */
package com.dalbebex.lib.msa.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalbebex.lib.msa.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Reusable dialog that appears when the network drops.
 */
public class NetworkErrorDialog extends DialogFragment{
    public static final String FRAGMENT_TAG = "fragment_no_network_dialog";
    private String mErrorMessage;
    private List<NetworkConnectionLostListener> mNetworkConnectionListeners = new ArrayList<NetworkConnectionLostListener>();

    public NetworkErrorDialog(){
        // The constructor is the only place in this class that sets the message; onCreateView
        // copies it into the view.
        mErrorMessage = "Can't load data. Check your connection.";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // setup
        View view = inflater.inflate(R.layout.dialog_network_error, container);
        TextView messageTextView = (TextView) view.findViewById(R.id.dialog_network_error_message);
        messageTextView.setText(mErrorMessage);
        Button closeButton = (Button) view.findViewById(R.id.dialog_network_error_close);
        // Both click listeners are fields initialised with the instance, so they already exist
        // when onCreateView runs.
        closeButton.setOnClickListener(mCloseOnClickListener);
        Button retryButton = (Button) view.findViewById(R.id.dialog_network_error_retry);
        retryButton.setOnClickListener(mRetryOnClickListener);

        // set a static title
        getDialog().setTitle("Error");

        return view;
    }

    private View.OnClickListener mCloseOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            getDialog().dismiss();
        }
    };

    private View.OnClickListener mRetryOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // Listeners are notified before the dismiss, so they run while the dialog is still
            // attached.
            for(NetworkConnectionLostListener networkConnectionListener : mNetworkConnectionListeners){
                networkConnectionListener.onConnectionLost();
            }
            getDialog().dismiss();
        }
    };

    public interface NetworkConnectionLostListener {
        public void onConnectionLost();
    }

    public void addNetworkConnectionListener(NetworkConnectionLostListener networkConnectionListener){
        // contains compares with equals, so adding the same listener twice leaves one entry and
        // one call per Retry.
        if(!mNetworkConnectionListeners.contains(networkConnectionListener)){
            mNetworkConnectionListeners.add(networkConnectionListener);
        }
    }
}
