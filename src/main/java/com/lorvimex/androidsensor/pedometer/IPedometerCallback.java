/*
 * These are the calls the plug-in makes on the game: live counts from the sensors, stored figures
 * on load, and a notice once the activity is ready.
 */
package com.lorvimex.androidsensor.pedometer;

/**
 * Implemented by the game (a Unity proxy) and handed in through setCallbackListener.
 */
public interface IPedometerCallback {
	void onActivityCreated();
	void onStepCount(int totalStep);
	void onStepCountToday(int stepToday);
	void onStepDetect();
	void onLoadPrevStepCount(int prevTotalStep);
	void onLoadTotalStepCount(int totalStep);
	void onLoadTotalStepToday(int stepToday);
}
