/*
 * Shows a screen for picking one of twelve sound samples and a delay of 0 to 60 seconds. Pressing
 * the call button stores the chosen raw resource id and the delay in private shared preferences,
 * then opens the phone dialer. Other components read the outcome through PREFS_NAME and its keys,
 * so they form the contract. Each time the view is created, a coin flip decides between two ad
 * paths: an interstitial that shows itself once loaded, or a SendStat ad scheduled two seconds
 * later.
 */
package com.jallevan.noisephone.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.jallevan.noisephone.InteractiveImageView;
import com.jallevan.noisephone.R;
import com.jallevan.noisephone.SendStat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SelectFragment extends BaseFragment {

	public static final String LOG_TAG = SelectFragment.class.getSimpleName();

	public static final String ID = "SelectFragment";

	/**
	 * Preference file and keys written by the call button. The stored values are ints: a raw
	 * resource id and a delay in seconds.
	 */
	public static final String PREFS_NAME = "com.jallevan.noisephone.prefs.outgoing";
	public static final String PREF_DELAY = "com.jallevan.noisephone.params.delay";

	public static final String PREF_SAMPLE_ID = "com.jallevan.noisephone.params.sample_id";

	/**
	 * Seeded from the clock and shared by all instances. Each onViewCreated draws one boolean from
	 * it.
	 */
	public static final Random random = new Random(System.currentTimeMillis());
	private boolean adShowed = false;

	/**
	 * Order must match the entries of R.array.samples_array, because the spinner position indexes
	 * this array.
	 */
	public static final int[] samplesResId = { R.raw.s_01_office,
			R.raw.s_02_rain, R.raw.s_03_ape, R.raw.s_04_crowd,
			R.raw.s_05_scream, R.raw.s_06_city, R.raw.s_07_dino,
			R.raw.s_08_dentist, R.raw.s_09_death, R.raw.s_10_baby,
			R.raw.s_11_noise, R.raw.s_12_horses };

	SharedPreferences sharedPreferences;
	SendStat sendStat;
	InterstitialAd mInterstitialAd;

	MediaPlayer mediaPlayer = null;

	private Spinner spinner;

	private InteractiveImageView callBtn;
	private NumberPicker secondsPicker;

	public SelectFragment() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views are wired before anything else, so the spinner and picker exist before the click
		// handler can use them.
		initViews(view);
		sharedPreferences = getActivity().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(this.getActivity());
		mInterstitialAd.setAdUnitId(getString(R.string.interstitial));

		sendStat = new SendStat(this.getActivity());
		sendStat.requestData();

		// True loads an interstitial. False runs SendStat.showAD once, 2000 ms later, on the
		// Timer's own background thread.
		if (random.nextBoolean()) {
			Log.d(LOG_TAG, "showInterstitial");
			requestNewInterstitial();
		} else {
			Log.d(LOG_TAG, "showAD");
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					sendStat.showAD(1000);
				}
			};
			Timer timer = new Timer();
			timer.schedule(task, 2000);
		}

		// Shows the interstitial as soon as it finishes loading. Only requestNewInterstitial calls
		// loadAd, so this fires only on the first branch.
		mInterstitialAd.setAdListener(new AdListener() {

			public void onAdLoaded() {
				mInterstitialAd.show();
			}

			@Override
			public void onAdClosed() {
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
				.build();


		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates without attaching to the container. onViewCreated then wires the resulting
		// views.
		return inflater.inflate(R.layout.fragment_select, container, false);
	}

	public void initViews(View view) {
		// Create an ArrayAdapter using the string array and the spinner
		// item layout
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, getActivity().getResources()
						.getStringArray(R.array.samples_array));
		// The closed spinner uses spinner_item, while the open list uses the platform dropdown
		// layout.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner = (Spinner) view.findViewById(R.id.spinner);

		spinner.setAdapter(adapter);
		spinner.setPrompt("Title");

		callBtn = (InteractiveImageView) view.findViewById(R.id.call);
		callBtn.setOnClickListener(new InteractiveImageView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An ArrayAdapter's item id is its position, so this indexes samplesResId. For
				// example, the third entry gives 2, which maps to R.raw.s_03_ape.
				int id = (int) spinner.getSelectedItemId();
				int seconds = secondsPicker.getValue();
				Log.d(LOG_TAG, "id: " + id + "; sec: " + seconds);

				try {
					// Releases any earlier player. Any exception, including on a null player, is
					// swallowed.
					mediaPlayer.release();
				} catch (Exception e) {
				}

				sharedPreferences = getActivity().getSharedPreferences(
						PREFS_NAME, Context.MODE_PRIVATE);
				// commit writes synchronously, so both values are stored before the dialer
				// activity is started.
				sharedPreferences.edit()
						.putInt(PREF_SAMPLE_ID, samplesResId[id])
						.putInt(PREF_DELAY, seconds).commit();

				// ACTION_DIAL without data opens the dialer with no number filled in.
				Intent intent = new Intent(Intent.ACTION_DIAL);
				startActivity(intent);
			}
		});

		secondsPicker = (NumberPicker) view.findViewById(R.id.seconds_picker);

		// Limits the delay to 0 to 60 seconds. Wrapping is off, so scrolling past 60 does not jump
		// back to 0.
		secondsPicker.setMaxValue(60);
		secondsPicker.setMinValue(0);
		secondsPicker.setWrapSelectorWheel(false);

		// White numbers and a blue divider (RGB 53, 152, 219).
		Utils.setNumberPickerTextColor(secondsPicker, Color.WHITE);
		Utils.setDividerColor(secondsPicker, Color.argb(255, 53, 152, 219));
	}

}
