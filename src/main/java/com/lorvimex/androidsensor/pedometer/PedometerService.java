/*
 * Listens to the step counter and step detector sensors and keeps step figures as StepLog rows in
 * a DatabaseHandler. Fixed keys hold a reset flag, a total, a last total and a last today count.
 * Per-day rows are keyed by STEP_LOG plus that day's local midnight in milliseconds.
 * onStartCommand chooses between a boot start, a normal start that saves the requested sensor type
 * to shared preferences, and a sticky restart with a null intent that reloads the saved type. Each
 * counter event recomputes the total and today's count, stores them and may broadcast them, while
 * each detector event broadcasts an empty action intent.
 */
package com.lorvimex.androidsensor.pedometer;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This service handle sensor and store the steps to the internal database.
 */
public class PedometerService extends Service implements
		SensorEventListener {
	
	public SensorManager mSensorManager;
	public Sensor mStepCounterSensor;
	public Sensor mStepDetectorSensor;
	private static final DateFormat sdf = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");
	private static final DateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd");
	
	private int sensorType = 0; // selects the sensor delay, 0 = fastest
	/**
	 * Set to 1 only when the start intent carries HAS_BOOT = 1. While 1, every counter event
	 * counts as a restart and no counter broadcast is sent.
	 */
	private int hasBoot = 0;
	/**
	 * Fetched lazily by saveSensorType and loadSensorType on first use.
	 */
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	
	/**
	 * Null after a sticky restart, which stops counter broadcasts in onSensorChanged.
	 */
	private Intent currentIntent;
	private DatabaseHandler db;
	/**
	 * Kept only in memory and false for each new service instance, so the snapshot of pre-reset
	 * counts is taken at most once per instance.
	 */
	private boolean hasAddedExtraStep;
	private static final String DEBUG_TAG = "PedometerService";
	
	@Override
	public void onCreate() {
		// The database is opened before sensors exist so that the row helpers used by sensor
		// callbacks have db set.
		initDatabase();
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if(mSensorManager != null){
			mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			mStepDetectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		currentIntent = intent;
		if(currentIntent != null){
			Bundle mBundle;
			// Any exception in this block is swallowed, including one raised when the intent has
			// no extras bundle.
			try {
				mBundle = intent.getExtras();
				if(mBundle.containsKey(Constants.DATA_KEY.HAS_BOOT)){
					hasBoot = mBundle.getInt(Constants.DATA_KEY.HAS_BOOT);
				}else{
					hasBoot = 0;
				}
				// On a boot start the reset flag is stored as 1, and the fastest delay (0) is used
				// without being saved to preferences.
				if(hasBoot == 1){
					saveHasReset(1);
					sensorType = 0;
					registerSensorListener(sensorType);
				}else{
					hasBoot = 0;
					// getInt returns 0 when SENSOR_TYPE is absent, which selects the fastest
					// delay.
					sensorType = mBundle.getInt(Constants.DATA_KEY.SENSOR_TYPE);
					saveSensorType(sensorType);
					registerSensorListener(sensorType);
				}
			} catch (Exception e) {
			}
		}else{
			// A START_STICKY restart delivers a null intent, so the last saved sensor type is
			// reused.
			hasBoot = 0;
			loadSensorType();
			registerSensorListener(sensorType);
		}
		
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    removeSensorListener();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
	}

	/**
	 * Maps 0 to FASTEST, 1 to GAME, 2 to UI and 3 to NORMAL, and any other value to FASTEST. Both
	 * sensors always get the same delay.
	 */
	public void registerSensorListener(int sensorType){
		if(mSensorManager != null){
			switch(sensorType){
			case 0:
				mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
				mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
				break;		
			case 1:
				mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_GAME);
				mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_GAME);
				break;
			case 2:
				mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_UI);
				mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_UI);
				break;
			case 3:
				mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
				break;
			default:
				mSensorManager.registerListener(this, mStepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
				mSensorManager.registerListener(this, mStepDetectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
				break;
			}
		}
	}
	
	public void removeSensorListener(){
		if(mSensorManager != null){
			mSensorManager.unregisterListener(this,mStepCounterSensor);
			mSensorManager.unregisterListener(this,mStepDetectorSensor);
		}
	}
	
	private void initDatabase() {
		db = new DatabaseHandler(this);
	}
	
	private void saveSensorType(int val){
		if (sharedPref == null) {
			sharedPref = getSharedPreferences(Constants.SAVE_KEY.AUP_SENSOR_PREF_KEY,
					MODE_PRIVATE);
		}
		editor = sharedPref.edit();
		editor.putInt(Constants.SAVE_KEY.SENSOR_TYPE, val);
		editor.commit();		
	}
	/**
	 * Uses the same upsert pattern as the other fixed-key savers: update the row found for the
	 * key, otherwise insert one. The value goes in stepCount and stepCountToday is set to 0.
	 */
	private void saveHasReset(int val){
		StepLog stepLog = db.getSteplogByDate(Constants.SAVE_KEY.HAS_RESET);
		// store it to database
		if (stepLog != null) {
			stepLog.setStepCount(val);
			db.updateSteplog(stepLog);				
		} else {
			db.addSteplog(new StepLog(Constants.SAVE_KEY.HAS_RESET, val,0));						
		}		
	}
	
	/**
	 * Returns 0 when no row exists yet, which onSensorChanged treats as "no reset seen".
	 */
	public int loadHasReset (){
		StepLog stepLog = db.getSteplogByDate(Constants.SAVE_KEY.HAS_RESET);
		int hasReset = 0;
		if(stepLog != null){
			hasReset = stepLog.getStepCount();		
		}
		return hasReset;
	}
	
	private void saveTotalStep(int val){
		StepLog stepLog = db.getSteplogByDate(Constants.SAVE_KEY.TOTAL_STEP);
		// store it to database
		if (stepLog != null) {
			stepLog.setStepCount(val);
			db.updateSteplog(stepLog);				
		} else {
			db.addSteplog(new StepLog(Constants.SAVE_KEY.TOTAL_STEP, val,0));						
		}		
	}
	
	public int loadTotalStep (){
		StepLog stepLog = db.getSteplogByDate(Constants.SAVE_KEY.TOTAL_STEP);
		int totalStep = 0;
		if(stepLog != null){
			totalStep = stepLog.getStepCount();
		}else{
			totalStep = 0;
		}
		return totalStep;
	}
	
	private void loadSensorType (){
		if (sharedPref == null) {
			sharedPref = getSharedPreferences(Constants.SAVE_KEY.AUP_SENSOR_PREF_KEY,
					MODE_PRIVATE);
		}
		sensorType = sharedPref.getInt(Constants.SAVE_KEY.SENSOR_TYPE,0);
	}
		
	private void saveLastTotalStep (int totalStep){
		StepLog stepLog = db.getSteplogByDate(Constants.SAVE_KEY.LAST_TOTAL_STEP);
		// store it to database
		if (stepLog != null) {
			stepLog.setStepCount(totalStep);
			db.updateSteplog(stepLog);				
		} else {
			db.addSteplog(new StepLog(Constants.SAVE_KEY.LAST_TOTAL_STEP, totalStep,0));						
		}		
	}
	
	public int getLastTotalStep (){
		StepLog stepLog = db.getSteplogByDate(Constants.SAVE_KEY.LAST_TOTAL_STEP);
		int lastTotalStep = 0;		
		if(stepLog != null){
			lastTotalStep = stepLog.getStepCount();
		}else{
			lastTotalStep = 0;
		}
		return lastTotalStep;
	}
	
	/**
	 * Unlike the other fixed-key savers, this stores its value in stepCountToday, which is the
	 * field getLastStep reads.
	 */
	private void saveLastStep(int lastTodayStep) {
		StepLog stepLog = db.getSteplogByDate(Constants.SAVE_KEY.LAST_TODAY_STEP);
		if (stepLog != null) {
			stepLog.setStepCountToday(lastTodayStep);
			db.updateSteplog(stepLog);				
		} else {
			db.addSteplog(new StepLog(Constants.SAVE_KEY.LAST_TODAY_STEP, 0,lastTodayStep));						
		}		
	}

	public int getLastStep() {
		int lastTodayStep = 0;
		StepLog stepLog = db.getSteplogByDate(Constants.SAVE_KEY.LAST_TODAY_STEP);
		if (stepLog != null) {
			lastTodayStep = stepLog.getStepCountToday();
		}
		return lastTodayStep;
	}
	
	/**
	 * The key is STEP_LOG followed by the decimal milliseconds of today's local midnight, so all
	 * events within one local day read and write the same row.
	 */
	public int getStepToday() {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long targetDate = c.getTimeInMillis();
        StepLog stepLog = null;
        if (db != null) {
        	stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG
        			+ Long.toString(targetDate));
		}
        
        if(stepLog != null){
        	return stepLog.getStepCountToday();
        }        
        
        return 0;
    }
	
	
	/**
	 * Overwrites both the total and today's count of today's row on every counter event.
	 */
	public void saveStepsForToday(int totalStep, int stepToday) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long currentDate = c.getTimeInMillis();
        StepLog stepLog = null;
        if (db != null) {
        	stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG
        			+ Long.toString(currentDate));
		}
        
        if(stepLog != null){
        	stepLog.setStepCount(totalStep); 
        	stepLog.setStepCountToday(stepToday);
        	db.updateSteplog(stepLog);
        }else{
        	db.addSteplog(new StepLog(Constants.SAVE_KEY.STEP_LOG
        			+ Long.toString(currentDate), totalStep,stepToday));			
        }
    }
	
	
	public int getStepYesterday() {
		Calendar c = Calendar.getInstance(TimeZone.getDefault());
		// The day is moved back before the time is zeroed; Calendar rolls month and year
		// boundaries.
		c.add(Calendar.DATE, -1);// YESTERDAY
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		long targetDate = c.getTimeInMillis();
		StepLog stepLog = null;
		if (db != null) {
			stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG
					+ Long.toString(targetDate));
		}

		if (stepLog != null) {
			return stepLog.getStepCountToday();
		}

		return 0;
	}
	
	/**
	 * Reads yesterday row's stepCount (the running total), whereas getStepYesterday reads its
	 * stepCountToday.
	 */
	public int getTotalStepYesterday() {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.add(Calendar.DATE, -1);//YESTERDAY 
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long targetDate = c.getTimeInMillis();
        StepLog stepLog = null;
        if (db != null) {
        	stepLog = db.getSteplogByDate(Constants.SAVE_KEY.STEP_LOG
        			+ Long.toString(targetDate));
		}
        
        if(stepLog != null){
        	return stepLog.getStepCount();
        }else{
        	return 0;
        }
        
    }
	  
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	    
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Get Sensor
		Sensor sensor = event.sensor;
		if (sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
			if (event.values.length > 0) {
				// The counter reports a float, which is truncated to an int.
				int value = (int) event.values[0];
				// The first reading after a boot start may already be above 0.
				boolean restarted = value == 0 || hasBoot == 1;
				// A reading below the stored total while the flag is 0 means the hardware counter
				// restarted since the total was saved. Nothing in this class sets the flag back to
				// 0, so every later event takes the reset branch.
				if (value < loadTotalStep() && loadHasReset() == 0) {
					// user has rebooted the phone
					saveHasReset(1);
					restarted = true;
				}
				
				int totalStepCount = 0;
				int stepCountToday = 0;
				// Read once per event and used as the baseline for today's count in both branches.
				int totalStepCountYesterday = getTotalStepYesterday();
				
				if (loadHasReset() == 1) {			
					// The first restart in this instance snapshots today's count into
					// LAST_TODAY_STEP and yesterday's total into LAST_TOTAL_STEP.
					if(restarted && !hasAddedExtraStep){
						// the counter restarted, so keep today's steps and
						// yesterday's total from the database to avoid losing steps
						hasAddedExtraStep = true;
						saveLastStep(getStepToday());
						saveLastTotalStep(getTotalStepYesterday());
					}				
					
					// add the steps stored before the reset to the current value
					totalStepCount = value + getLastTotalStep() + getLastStep();
					saveTotalStep(totalStepCount);
					// When yesterday has no row, its total is 0 and the whole total counts as
					// today's steps.
					if(totalStepCountYesterday > 0){
						stepCountToday = totalStepCount - totalStepCountYesterday;
					}else{
						stepCountToday = totalStepCount;
					}
					
					// Clamped so that a total below yesterday's baseline never stores a negative
					// day count.
					if (stepCountToday < 0) {
						stepCountToday = 0;
					}								
					
					// store it to database						
					saveStepsForToday(totalStepCount,stepCountToday);					
					
				} else {	
					// this is the current step monitored since boot					
					totalStepCount = value;
					saveTotalStep(totalStepCount);
					if(totalStepCountYesterday > 0){
						stepCountToday = totalStepCount - totalStepCountYesterday;
					}else{
						stepCountToday = totalStepCount;
					}
										
					
					if (stepCountToday < 0) {
						stepCountToday = 0;
					}
					// store it to database					
					saveStepsForToday(totalStepCount,stepCountToday);															
					// Keeps LAST_TODAY_STEP equal to today's count while no reset has been seen.
					saveLastStep(stepCountToday);
					
				}
				
				// send broadcast
				if (currentIntent != null && hasBoot == 0) {										
					Intent intent = new Intent(
							Constants.ACTION.SENSOR_STEP_COUNTER_ACTION);
					Bundle mBundle = new Bundle();
					mBundle.putInt(Constants.DATA_KEY.TOTAL_STEP, totalStepCount);
					mBundle.putInt(Constants.DATA_KEY.STEP_TODAY, stepCountToday);
					intent.putExtras(mBundle);
					sendBroadcast(intent);
				}
			}
		} else if (sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
			// Sends one broadcast per detector event, with no extras.
			Intent intent = new Intent(
					Constants.ACTION.SENSOR_STEP_DETECTOR_ACTION);
			sendBroadcast(intent);
		}
	}
}
