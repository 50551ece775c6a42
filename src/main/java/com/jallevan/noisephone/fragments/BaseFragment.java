/*
 * Base fragment that gives its subclasses typed access to the hosting MainActivity.
 */
package com.jallevan.noisephone.fragments;

import android.app.Fragment;

import com.jallevan.noisephone.MainActivity;

public class BaseFragment extends Fragment {

	public BaseFragment() {
	}

	/**
	 * Returns null when the host is not a MainActivity, because the failed cast is caught and
	 * logged, and also when the fragment is not attached.
	 */
	public MainActivity getBaseActivity() {
		MainActivity baseActivity = null;
		try {
			baseActivity = (MainActivity) getActivity();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return baseActivity;
	}

}
