/*
 * Groups the string constants the pedometer code shares: intent extra names, stored-record keys
 * and preference names, and the broadcast action names for step events.
 */
package com.lorvimex.androidsensor.pedometer;

public class Constants {
	/**
	 * Intent extra names: the service start intent carries SENSOR_TYPE, and step-counter
	 * broadcasts carry TOTAL_STEP and STEP_TODAY.
	 */
	public interface DATA_KEY {
		public static final String SENSOR_TYPE = "sensorType";
		public static final String TOTAL_STEP = "totalstep";
		public static final String STEP_TODAY = "steptoday";
		public static final String HAS_BOOT = "hasboot";
	}
	/**
	 * STEP_LOG is prefixed to a midnight timestamp to form a log's date key, and TOTAL_STEP is
	 * itself looked up as a date key.
	 */
	public interface SAVE_KEY {
		public static final String AUP_SENSOR_PREF_KEY = "aup_pref_key";
		public static final String STEP_LOG = "aup_steplog";
		public static final String TOTAL_STEP = "aup_totalstep";
		public static final String SENSOR_TYPE = "aup_sensortype";
		public static final String HAS_RESET = "aup_has_reset";
		public static final String LAST_TODAY_STEP = "aup_last_today_step";
		public static final String LAST_TOTAL_STEP = "aup_boot_last_total_step";
	}
	public interface ACTION {
		public static final String SENSOR_STEP_COUNTER_ACTION = "com.lorvimex.androidsensor.pedometer.step.counter";
		public static final String SENSOR_STEP_DETECTOR_ACTION = "com.lorvimex.androidsensor.pedometer.step.detector";
	}
}
