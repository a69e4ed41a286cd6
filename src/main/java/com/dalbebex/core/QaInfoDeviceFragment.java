/*
 * Shows the device's android.os.Build properties on a QA tab. onCreateView inflates the layout
 * first. onActivityCreated then finds each TextView through the host activity and fills it with
 * one Build field. Because lookups go through getActivity().findViewById, the inflated views must
 * already be attached to the activity's view hierarchy when onActivityCreated runs. Any new field
 * needs both a view id in the layout and a matching setText here.
 */
package com.dalbebex.core;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class QaInfoDeviceFragment extends Fragment {

	public static final String LOGTAG = "QaInfoDeviceFragment";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView tv;
		tv = (TextView) getActivity().findViewById(R.id.qa_device_brand);
		tv.setText(Build.BRAND);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_cpuabi);
		tv.setText(Build.CPU_ABI);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_device);
		tv.setText(Build.DEVICE);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_display);
		tv.setText(Build.DISPLAY);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_fingerprint);
		tv.setText(Build.FINGERPRINT);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_id);
		tv.setText(Build.ID);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_manufacturer);
		tv.setText(Build.MANUFACTURER);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_model);
		tv.setText(Build.MODEL);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_product);
		tv.setText(Build.PRODUCT);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_tags);
		tv.setText(Build.TAGS);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_type);
		tv.setText(Build.TYPE);

		tv = (TextView) getActivity().findViewById(R.id.qa_device_user);
		tv.setText(Build.USER);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container the fragment is not placed in a layout, so it builds no view.
		if (container == null) {
			return null;
		}

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.qainfo_device,
				container, false);
	}
}
