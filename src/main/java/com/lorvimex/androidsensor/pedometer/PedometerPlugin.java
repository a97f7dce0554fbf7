/*
 * Forwards calls from the Unity player's current activity to a PedometerController fragment,
 * running each controller call on the Android UI thread. Constructing an instance captures the
 * activity, and init() creates the controller and adds it as a fragment. Every later call reads
 * the static pedometerController, so init() must be called first. Void methods post a runnable and
 * return at once. Int getters post a debug toast, then post a FutureTask and block the caller on
 * its result, returning 0 if the wait is interrupted or the controller call throws.
 */
package com.lorvimex.androidsensor.pedometer;

import android.app.Activity;
import android.app.FragmentManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class PedometerPlugin {

	/**
	 * Set only by the constructor and read by every static method, so an instance must be
	 * constructed before any static call.
	 */
	private static Activity activity;
	private static final String DEBUG_TAG = "[PedometerPlugin]";
	/**
	 * Starts true, so toasts appear on every call until SetDebug(0) runs.
	 */
	private static boolean isDebug = true;

	/**
	 * Assigned inside init()'s UI runnable, so it stays null until that runnable has executed, not
	 * merely until init() returns.
	 */
	private static PedometerController pedometerController;
	public PedometerPlugin() {
		activity = UnityPlayer.currentActivity;
	}

	/**
	 * Any nonzero value enables debug, e.g. SetDebug(2) enables it and shows " enable debug 2";
	 * only 0 disables it.
	 */
	public static void SetDebug(final int val) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (val == 0) {
					isDebug = false;
				} else {
					isDebug = true;
					Toast.makeText(activity, DEBUG_TAG + " enable debug " + val,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Each call builds a new controller and repoints the static field at it. Runnables posted from
	 * one non-UI thread run on the UI thread in the order they were posted, so init() followed by
	 * other calls works even though init() returns before the controller exists.
	 */
	public static void init() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pedometerController = new PedometerController();
				FragmentManager fm = activity.getFragmentManager();
				// The fragment is added under the tag "pedometerController"; commit() schedules
				// the transaction rather than running it immediately.
				fm.beginTransaction()
						.add(pedometerController, "pedometerController")
						.commit();
				if (isDebug) {
					Toast.makeText(activity, DEBUG_TAG + " init",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The listener is stored on the controller from the UI thread, after init()'s earlier runnable
	 * has created it.
	 */
	public static void setCallbackListener(final IPedometerCallback ipedometerCallback) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pedometerController.setCallbackListener(ipedometerCallback);
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " setCallbackListener",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * sensorType is passed to the controller unchanged.
	 */
	public static void startPedometerService(final int sensorType) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pedometerController.startPedometerService(sensorType);
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " startPedometerService sensorType: " + sensorType,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void stopPedometerService() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pedometerController.stopPedometerService();
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " stopPedometerService",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	public static void clearData() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pedometerController.clearData();
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " clearData",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Arguments go to the controller in month, day, year order. The first runnable only shows the
	 * toast; the step count comes from the FutureTask below.
	 */
	public static int getStepByDate(final int month, final int day, final int year) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " getStepByDate...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Returned unchanged when the task fails, so 0 also means "unknown".
		int stepCount = 0;
		FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() { 
		    @Override 
		    public Integer call() throws Exception { 
		    	return pedometerController.getStepByDate(month, day, year);
		    }}); 
		// FutureTask is a Runnable, so the controller is read on the UI thread. When this method
		// is itself called on the UI thread, runOnUiThread runs the task inline, so the get()
		// below returns without waiting for the queue.
		activity.runOnUiThread(futureResult);  //RUN ON UI THREAD!!!! 
		try { 
		    // Blocks until the UI thread has run the task. An exception thrown by the controller
		    // arrives wrapped in ExecutionException and is only printed.
		    stepCount =  futureResult.get(); 
		} catch (InterruptedException e) { 
		  e.printStackTrace(); 
		} catch (ExecutionException e) { 
		  e.printStackTrace(); 
		} 
		
		return stepCount; 
	}
	
	/**
	 * Uses the same post-then-block pattern as getStepByDate, with no arguments.
	 */
	public static int getStepToday() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " getStepToday...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		int stepCount = 0;
		FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() { 
		    @Override 
		    public Integer call() throws Exception { 
		    	return pedometerController.getStepToday();
		    }}); 
		activity.runOnUiThread(futureResult);  //RUN ON UI THREAD!!!! 
		try { 
		    stepCount =  futureResult.get(); 
		} catch (InterruptedException e) { 
		  e.printStackTrace(); 
		} catch (ExecutionException e) { 
		  e.printStackTrace(); 
		} 
		
		return stepCount; 
	}
	
	/**
	 * Uses the same blocking pattern, delegating to the controller's getTotalStepYesterday.
	 */
	public static int getTotalStepYesterday() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " get Total Step Yesterday...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		int stepCount = 0;
		FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() { 
		    @Override 
		    public Integer call() throws Exception { 
		    	return pedometerController.getTotalStepYesterday();
		    }}); 
		activity.runOnUiThread(futureResult);  //RUN ON UI THREAD!!!! 
		try { 
		    stepCount =  futureResult.get(); 
		} catch (InterruptedException e) { 
		  e.printStackTrace(); 
		} catch (ExecutionException e) { 
		  e.printStackTrace(); 
		} 
		
		return stepCount; 
	}
	
	/**
	 * Uses the same blocking pattern, delegating to the controller's getStepYesterday.
	 */
	public static int getStepYesterday() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " getStepYesterday...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		int stepCount = 0;
		FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() { 
		    @Override 
		    public Integer call() throws Exception { 
		    	return pedometerController.getStepYesterday();
		    }}); 
		activity.runOnUiThread(futureResult);  //RUN ON UI THREAD!!!! 
		try { 
		    stepCount =  futureResult.get(); 
		} catch (InterruptedException e) { 
		  e.printStackTrace(); 
		} catch (ExecutionException e) { 
		  e.printStackTrace(); 
		} 
		
		return stepCount; 
	}
	
	/**
	 * day is passed to the controller as given. The debug toast text does not match this method's
	 * name.
	 */
	public static int getStepLastDay(final int day) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " getStepDayFrom...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		int stepCount = 0;
		FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() { 
		    @Override 
		    public Integer call() throws Exception { 
		    	// The parameter is declared final so the anonymous Callable can capture it.
		    	return pedometerController.getStepLastDay(day);
		    }}); 
		activity.runOnUiThread(futureResult);  //RUN ON UI THREAD!!!! 
		try { 
		    stepCount =  futureResult.get(); 
		} catch (InterruptedException e) { 
		  e.printStackTrace(); 
		} catch (ExecutionException e) { 
		  e.printStackTrace(); 
		} 
		
		return stepCount; 
	}
	
	/**
	 * Returns nothing; any value the controller loads is not passed back through this class.
	 */
	public static void loadPrevTotalStep() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pedometerController.loadPrevTotalStep();
				if (isDebug) {
					Toast.makeText(activity, DEBUG_TAG + " load Prev Total Step",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Asynchronous like loadPrevTotalStep; the call completes later on the UI thread.
	 */
	public static void loadTotalStep() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pedometerController.loadTotalStep();
				if (isDebug) {
					Toast.makeText(activity, DEBUG_TAG + " load Total Step",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Asynchronous like the other load methods; no result is returned here.
	 */
	public static void loadTotalStepToday() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pedometerController.loadTotalStepToday();
				if (isDebug) {
					Toast.makeText(activity, DEBUG_TAG + " load Total Step Today",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Uses the same blocking pattern, returning 0 on interruption or controller failure.
	 */
	public static int getTotalStep() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " getTotalStep...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		int stepCount = 0;
		FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() { 
		    @Override 
		    public Integer call() throws Exception { 
		    	return pedometerController.getTotalStep();
		    }}); 
		activity.runOnUiThread(futureResult);  //RUN ON UI THREAD!!!! 
		try { 
		  stepCount =  futureResult.get(); 
		} catch (InterruptedException e) { 
		  e.printStackTrace(); 
		} catch (ExecutionException e) { 
		  e.printStackTrace(); 
		} 
		
		return stepCount; 
	}
	
	/**
	 * Uses the same blocking pattern, delegating to the controller's getTotalStepToday.
	 */
	public static int getTotalStepToday() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " getTotalStepToday...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		int stepCount = 0;
		FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() { 
		    @Override 
		    public Integer call() throws Exception { 
		    	return pedometerController.getTotalStepToday();
		    }}); 
		activity.runOnUiThread(futureResult);  //RUN ON UI THREAD!!!! 
		try { 
		  stepCount =  futureResult.get(); 
		} catch (InterruptedException e) { 
		  e.printStackTrace(); 
		} catch (ExecutionException e) { 
		  e.printStackTrace(); 
		} 
		
		return stepCount; 
	}
	
	/**
	 * Uses the same blocking pattern, delegating to the controller's getPrevTotalStep.
	 */
	public static int getPrevTotalStep() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isDebug) {
					Toast.makeText(activity,
							DEBUG_TAG + " getPrevTotalStep...",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		int prevStepCount = 0;
		FutureTask<Integer> futureResult = new FutureTask<Integer>(new Callable<Integer>() { 
		    @Override 
		    public Integer call() throws Exception { 
		    	return pedometerController.getPrevTotalStep();
		    }}); 
		activity.runOnUiThread(futureResult);  //RUN ON UI THREAD!!!! 
		try { 
		  prevStepCount =  futureResult.get(); 
		} catch (InterruptedException e) { 
		  e.printStackTrace(); 
		} catch (ExecutionException e) { 
		  e.printStackTrace(); 
		} 
		
		return prevStepCount; 
	}
	
	
}
