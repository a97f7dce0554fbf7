/*
 * A fragment that links step broadcasts and the step-log database to an IPedometerCallback. In
 * onActivityCreated it opens the database, reports the stored totals through the callback, and
 * builds a receiver. That receiver is registered in onResume and unregistered in onPause and
 * onDestroy. The date queries turn a calendar day into local midnight milliseconds, prefix
 * SAVE_KEY.STEP_LOG, and read that row, returning 0 when it is missing. The callback must be set
 * before onActivityCreated to receive the initial load events.
 */
package com.lorvimex.androidsensor.pedometer;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Calendar;
import java.util.TimeZone;

public class PedometerController extends Fragment {
	private static final String DEBUG_TAG = "PedometerController";
	/**
	 * Stays null until onActivityCreated; the date getters return 0 until then, while
	 * loadTotalStep and clearData call it directly.
	 */
	private DatabaseHandler db;
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	/**
	 * May be null; every notification checks it first.
	 */
	private IPedometerCallback ipedometerCallback;
	private BroadcastReceiver receiver;
	private Activity activity;
	private IntentFilter sensorStepCounterFilter;
	private IntentFilter sensorStepDetectFilter;
	
	/**
	 * The value cached by the last loadPrevTotalStep call, clamped to be at least 0.
	 */
	private int prevTotalStep;
	
	public PedometerController() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivityInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The database is opened before loadStepData because each load queries it. The receiver is
		// only built here; onResume registers it afterwards.
		initDatabase();
		loadStepData();
		registerBroadcastReciever();
		if(ipedometerCallback != null) {
			ipedometerCallback.onActivityCreated();
		}		
	}
	
	private void getActivityInstance() {
		if (activity == null) {
			activity = getActivity();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering while paused means no step callbacks arrive while the fragment is not in
		// the foreground.
		removeBroadcastReciever();
	}

	@Override
	public void onResume() {
		super.onResume();
		addBroadcastReciever();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This may be a second unregister after onPause; removeBroadcastReciever absorbs the
		// exception Android throws for a receiver that is not registered.
		removeBroadcastReciever();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void registerBroadcastReciever() {
		// Built once and reused on every resume, so register and unregister always act on the same
		// instance.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (Constants.ACTION.SENSOR_STEP_COUNTER_ACTION.equals(intent.getAction())) {
						// Bundle.getInt returns 0 for a missing key, so a broadcast without these
						// extras reports 0 steps.
						int currentTotalStep = intent.getExtras().getInt(Constants.DATA_KEY.TOTAL_STEP);
		        		int stepCountToday = intent.getExtras().getInt(Constants.DATA_KEY.STEP_TODAY);
						if (ipedometerCallback != null) {
		        			ipedometerCallback.onStepCount(currentTotalStep);
		        			ipedometerCallback.onStepCountToday(stepCountToday);
						}
					} else if(Constants.ACTION.SENSOR_STEP_DETECTOR_ACTION.equals(intent.getAction())) {
						if(ipedometerCallback!=null)
							ipedometerCallback.onStepDetect();
					}
				}
			};
		}
	}
	
	private void addBroadcastReciever() {
		if (receiver != null) {
			// Both filters are registered with the same receiver; the one unregisterReceiver call
			// removes both of them.
			sensorStepCounterFilter = new IntentFilter(Constants.ACTION.SENSOR_STEP_COUNTER_ACTION);
			sensorStepDetectFilter = new IntentFilter(Constants.ACTION.SENSOR_STEP_DETECTOR_ACTION);
			getActivity().registerReceiver(receiver, sensorStepCounterFilter);
			getActivity().registerReceiver(receiver, sensorStepDetectFilter);
		}
	}
	
	private void removeBroadcastReciever() {
		if (receiver != null) {
			try {
				getActivity().unregisterReceiver(receiver);
			} catch(Exception e) {
				
			}
		}
	}
	
	
	private void initDatabase() {
		// Uses the application context, so the helper does not hold a reference to the activity.
		db = new DatabaseHandler(getActivity().getApplicationContext());
	}
	
	/**
	 * The callback receives the previous total, then the total, then today's count, in that order.
	 */
	public void loadStepData() {
		loadPrevTotalStep();
		loadTotalStep();
		loadTotalStepToday();
	}
	
	public void startPedometerService(int sensorType) {
		Intent mIntent = new Intent(getActivity(), PedometerService.class);
		Bundle mBundle = new Bundle();
		// The sensor type reaches PedometerService as an intent extra under DATA_KEY.SENSOR_TYPE.
		mBundle.putInt(Constants.DATA_KEY.SENSOR_TYPE, sensorType);
		mIntent.putExtras(mBundle);
		getActivity().startService(mIntent);
	}
	
	public void stopPedometerService() {
		Intent mIntent = new Intent(getActivity(), PedometerService.class);
		getActivity().stopService(mIntent);
	}
	
	//get total step from previous day 0:00 AM
	public int getTotalStepYesterday() {
		// At 14:30 on the 10th, the date step gives 14:30 on the 9th, and zeroing the time fields
		// gives 00:00:00.000 on the 9th in local time. That instant in milliseconds, after the
		// STEP_LOG prefix, is the key; the row's step_count is returned.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.add(Calendar.DATE, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long targetDate = calendar.getTimeInMillis();
		StepLog stepLog = null;
		if(db!=null)
			stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG+Long.toString(targetDate));
		if(stepLog!=null) {
			return stepLog.getStepCount();
		} else
			return 0;
		
	}
	
	//get step count on a given date
	public int getStepByDate(int month, int day, int year) {
		// Calendar months start at 0 for January, and the calendar is lenient: in a non-leap year,
		// month 1 with day 30 resolves to 2 March.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long targetDate = calendar.getTimeInMillis();
		StepLog stepLog = null;
		if(db!=null)
			stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG+Long.toString(targetDate));
		if(stepLog!=null) {
			// Returns step_count_today, whereas getTotalStepYesterday returns step_count.
			return stepLog.getStepCountToday();
		} else
			return 0;
	}
	
	//get today step
	public int getStepToday() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long targetDate = calendar.getTimeInMillis();
		StepLog stepLog = null;
		if(db!=null)
			stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG+Long.toString(targetDate));
		if(stepLog!=null) {
			return stepLog.getStepCountToday();
		} else
			return 0;
	}
	
	//get total step count stored in today's log
	public int getTodayTotalStep() {
		// Uses the same key as getStepToday but returns the step_count column.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long targetDate = calendar.getTimeInMillis();
		StepLog stepLog = null;
		if(db!=null)
			stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG+Long.toString(targetDate));
		if(stepLog!=null) {
			return stepLog.getStepCount();
		} else
			return 0;
	}
	
	//get step count from yesterday 0:00 AM
	public int getStepYesterday() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		calendar.add(Calendar.DATE, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long targetDate = calendar.getTimeInMillis();
		StepLog stepLog = null;
		if(db!=null)
			stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG+Long.toString(targetDate));
		if(stepLog!=null) {
			return stepLog.getStepCountToday();
		} else
			return 0;
	}
	
	//get step count from n days ago 0:00 AM
	public int getStepLastDay(int day) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// With day 0 this reads today's row and with 1 yesterday's; a negative value moves forward
		// in time.
		calendar.add(Calendar.DATE, -day);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long targetDate = calendar.getTimeInMillis();
		StepLog stepLog = null;
		if(db!=null)
			stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG+Long.toString(targetDate));
		if(stepLog!=null) {
			return stepLog.getStepCountToday();
		} else
			return 0;
	}
	
	public void loadPrevTotalStep() {
		prevTotalStep = getTotalStepYesterday();
		// A missing row already gives 0; this also turns any negative stored value into 0.
		if(prevTotalStep<=0) {
			prevTotalStep = 0;	
		}
		if(ipedometerCallback!=null) {
			ipedometerCallback.onLoadPrevStepCount(prevTotalStep);
		}
	}
	
	public void loadTotalStep() {
		int totalStep = 0;
		// Reads the row whose date column holds the literal SAVE_KEY.TOTAL_STEP string rather than
		// a dated key, and needs db to have been set up by onActivityCreated.
		StepLog stepLog = db.getSteplogByDate(Constants.SAVE_KEY.TOTAL_STEP);
        if(stepLog!=null)
        	totalStep = stepLog.getStepCount();
        else
        	totalStep = 0;
        
        if(ipedometerCallback!=null) {
			ipedometerCallback.onLoadTotalStepCount(totalStep);
		}
	}
	
	public void loadTotalStepToday() {
		int stepCountToday = getStepToday();
		
		if(ipedometerCallback!=null) {
			ipedometerCallback.onLoadTotalStepToday(stepCountToday);
		}
	}
	
	/**
	 * Returns the cached value, which is 0 before the first load.
	 */
	public int getPrevTotalStep() {
		return prevTotalStep;
	}
	
	/**
	 * Queries today's dated row each time; it does not read the SAVE_KEY.TOTAL_STEP row that
	 * loadTotalStep reports.
	 */
	public int getTotalStep() {
		return getTodayTotalStep();
	}
	
	public int getTotalStepToday() {
		return getStepToday();
	}
	
	//remove the saved sensor type from SharedPref
	private void clearSharedPrefData() {
		// Preferences are fetched lazily and then reused; only the sensor type key is removed, and
		// commit writes it synchronously.
		if(sharedPref==null)
			sharedPref = getActivity().getSharedPreferences(Constants.SAVE_KEY.AUP_SENSOR_PREF_KEY, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        if(editor!=null) {
        	editor.remove(Constants.SAVE_KEY.SENSOR_TYPE);
        	editor.commit();
        }
	}
	//clear all data in database which includes:
	//step logs or the total steps
	public void clearData() {
		// Clears the saved sensor type, every log row and the cached previous total, but sends no
		// callback about the reset.
		clearSharedPrefData();
		db.clearTable();
		prevTotalStep = 0;
	}
	
	/**
	 * Accepts null, which stops all notifications; set this before onActivityCreated to receive
	 * the initial load callbacks.
	 */
	public void setCallbackListener(IPedometerCallback ipedometerCallback) {
		this.ipedometerCallback = ipedometerCallback;
	}
}
