/*
 * Drives PedometerPlugin and PedometerService end to end under Robolectric. A fake step counter
 * and step detector are added to the sensor manager, and readings are pushed to the service's
 * listeners. Each callback call is recorded as text in call order, and the main looper is idled
 * after each event so that posted work is done before the asserts. Robolectric only queues the
 * plug-in's service starts, so each test takes the queued intent and builds the service from it.
 * The shadow in the class config captures every registration delay.
 */
package com.lorvimex.androidsensor.pedometer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test plays the game's part: it sets UnityPlayer.currentActivity, hands a proxy callback to
 * PedometerPlugin, runs the service from the intent the plug-in started and feeds sensor events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PedometerPluginTest.DelayRecordingSensorManager.class)
public class PedometerPluginTest {

	/** ShadowSensorManager that also keeps the delay of each registration. */
	@Implements(SensorManager.class)
	public static class DelayRecordingSensorManager extends ShadowSensorManager {
		/**
		 * The list is static so tests can read it without the shadow instance. setUp clears it so
		 * each test sees only its own registrations.
		 */
		static final List<Integer> delays = new ArrayList<Integer>();

		@Implementation
		@Override
		protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
			// The delay is recorded before the parent shadow registers the listener, so later
			// events still reach that listener.
			delays.add(rate);
			return super.registerListener(listener, sensor, rate);
		}
	}

	/**
	 * Each entry is the method name, followed by a space and the first argument when there is one.
	 */
	private final List<String> calls = new ArrayList<String>();
	private Application app;
	private ActivityController<Activity> host;
	private ShadowSensorManager sensors;
	private Sensor counter;
	private Sensor detector;
	private DatabaseHandler db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
		sensors.addSensor(counter);
		sensors.addSensor(detector);
		DelayRecordingSensorManager.delays.clear();
		db = new DatabaseHandler(app);
		host = Robolectric.buildActivity(Activity.class).setup();
		// The plug-in takes the host activity from this field, so the field must be set before
		// startPlugin.
		UnityPlayer.currentActivity = host.get();
	}

	private void startPlugin() {
		new PedometerPlugin();
		PedometerPlugin.init();
		PedometerPlugin.setCallbackListener((IPedometerCallback) Proxy.newProxyInstance(
				IPedometerCallback.class.getClassLoader(), new Class<?>[] { IPedometerCallback.class },
				(proxy, method, args) -> {
					// Java's proxy passes null args to the no-argument methods onActivityCreated
					// and onStepDetect. Every method is void, so returning null is enough.
					calls.add(method.getName() + (args == null ? "" : " " + args[0]));
					return null;
				}));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs PedometerService from the last intent that started it, as Android would. */
	private ServiceController<PedometerService> runStartedService() {
		// getNextStartedService removes the intent from the queue, so each call runs the next
		// start. The intent is delivered after create with flags 0 and start id 1.
		Intent intent = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(PedometerService.class, intent).create().startCommand(0, 1);
	}

	private void count(int reading) {
		// A step-counter event carries one value, the count since boot, and the service turns it
		// into the total and today's count.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(counter).setValues(new float[] { reading }).build());
		idle();
	}

	private static String dayKey(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		// Rebuilding the calendar from year, month and day drops the time of day, so the key is
		// local midnight whatever hour the test runs.
		return dateKey(new GregorianCalendar(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)));
	}

	private static String dateKey(Calendar midnight) {
		return Constants.SAVE_KEY.STEP_LOG + midnight.getTimeInMillis();
	}

	@Test
	public void initLoadsStoredFiguresIntoCallback() {
		db.addSteplog(new StepLog(dayKey(1), 100, 40));
		db.addSteplog(new StepLog(Constants.SAVE_KEY.TOTAL_STEP, 150, 0));
		// The tests expect yesterday's total to give the previous count of 100, the TOTAL_STEP row
		// the total of 150, and today's row 50. onActivityCreated follows the three loads.
		db.addSteplog(new StepLog(dayKey(0), 150, 50));
		startPlugin();
		assertEquals(asList("onLoadPrevStepCount 100", "onLoadTotalStepCount 150",
				"onLoadTotalStepToday 50", "onActivityCreated"), calls);
	}

	@Test
	public void stepCountIsStoredAndReachesCallbackOnce() {
		db.addSteplog(new StepLog(dayKey(1), 100, 100));
		startPlugin();
		calls.clear();
		PedometerPlugin.startPedometerService(2);
		runStartedService();
		// Yesterday's total of 100 is the baseline, so a reading of 180 gives today 180 - 100 =
		// 80.
		count(180);
		assertEquals(asList("onStepCount 180", "onStepCountToday 80"), calls);
		assertEquals(180, PedometerPlugin.getTotalStep());
		assertEquals(80, PedometerPlugin.getStepToday());
		// The sensor type passed to startPedometerService is kept in shared preferences.
		assertEquals(2, app.getSharedPreferences(Constants.SAVE_KEY.AUP_SENSOR_PREF_KEY, Context.MODE_PRIVATE)
				.getInt(Constants.SAVE_KEY.SENSOR_TYPE, -1));
	}

	@Test
	public void sensorTypeSelectsDelayOfBothSensors() {
		startPlugin();
		// Types 0 to 3 map to fastest, game, UI and normal delay, and any other value, such as 7,
		// falls back to fastest. Each type gives two entries because the counter and the detector
		// are registered at the same delay.
		int[] types = { 0, 1, 2, 3, 7 };
		int[] delays = { SensorManager.SENSOR_DELAY_FASTEST, SensorManager.SENSOR_DELAY_GAME,
				SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_FASTEST };
		for (int i = 0; i < types.length; i++) {
			DelayRecordingSensorManager.delays.clear();
			PedometerPlugin.startPedometerService(types[i]);
			runStartedService();
			assertEquals(asList(delays[i], delays[i]), DelayRecordingSensorManager.delays);
		}
	}

	@Test
	public void stepDetectReachesCallbackOnce() {
		startPlugin();
		calls.clear();
		PedometerPlugin.startPedometerService(0);
		runStartedService();
		// A detector event gives only onStepDetect and no step counts.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(detector).setValues(new float[] { 1 }).build());
		idle();
		assertEquals(asList("onStepDetect"), calls);
	}

	@Test
	public void counterRestartIsOffsetByFiguresSavedAtZero() {
		db.addSteplog(new StepLog(dayKey(1), 5000, 900));
		startPlugin();
		PedometerPlugin.startPedometerService(0);
		PedometerService service = runStartedService().get();
		// below yesterday's total, today stays at 0
		count(3000);
		assertEquals(0, PedometerPlugin.getStepToday());
		// 6200 - 5000 = 1200. No restart has been seen yet, so the reset flag is still 0.
		count(6200);
		assertEquals(1200, PedometerPlugin.getStepToday());
		assertEquals(0, service.loadHasReset());
		// the counter restarts: yesterday's 5000 and today's 1200 are kept
		count(0);
		// The reading of 0 sets the reset flag, so later readings are added to the figures held at
		// that point: 6200 + 30 = 6230 and 1200 + 30 = 1230.
		assertEquals(1, service.loadHasReset());
		calls.clear();
		count(30);
		assertEquals(asList("onStepCount 6230", "onStepCountToday 1230"), calls);
		// with no row for yesterday the whole total counts as today
		db.deleteStepLog(db.getSteplogByDate(dayKey(1)));
		count(40);
		assertEquals(6240, PedometerPlugin.getStepToday());
	}

	@Test
	public void bootStartCountsSilentlyUntilGameStartsService() {
		startPlugin();
		calls.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent boot = shadowOf(app).getNextStartedService();
		assertEquals(1, boot.getIntExtra(Constants.DATA_KEY.HAS_BOOT, 0));
		PedometerService service = Robolectric.buildService(PedometerService.class, boot)
				.create().startCommand(0, 1).get();
		// A boot start sets the reset flag and registers both sensors at fastest delay before the
		// game has picked a type.
		assertEquals(1, service.loadHasReset());
		assertEquals(asList(SensorManager.SENSOR_DELAY_FASTEST, SensorManager.SENSOR_DELAY_FASTEST),
				DelayRecordingSensorManager.delays);
		count(50);
		// After a boot start, readings are counted but not sent to the callback.
		assertEquals(asList(), calls);
		PedometerPlugin.startPedometerService(3);
		// The game's start reaches the same running service as start id 2. From here readings
		// reach the callback, and both figures are 60 because there is no row for yesterday.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		count(60);
		assertEquals(asList("onStepCount 60", "onStepCountToday 60"), calls);
		// a later start without the boot key ends the boot start too, at its own delay
		service.onStartCommand(boot, 0, 3);
		DelayRecordingSensorManager.delays.clear();
		calls.clear();
		// An intent built by hand with only SENSOR_TYPE 2 re-registers both sensors at UI delay.
		service.onStartCommand(new Intent(app, PedometerService.class).putExtra(Constants.DATA_KEY.SENSOR_TYPE, 2), 0, 4);
		count(70);
		assertEquals(asList("onStepCount 70", "onStepCountToday 70"), calls);
		assertEquals(asList(SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_UI),
				DelayRecordingSensorManager.delays);
	}

	@Test
	public void rebootKeepsStepsWhenFirstReadingIsAboveZero() {
		db.addSteplog(new StepLog(dayKey(1), 5000, 900));
		startPlugin();
		PedometerPlugin.startPedometerService(0);
		ServiceController<PedometerService> beforeReboot = runStartedService();
		count(6200);
		beforeReboot.destroy();
		// The boot start marks a reset, so the first reading after it, 30, is added to the 6200
		// and 1200 counted before the reboot.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		runStartedService();
		count(30);
		assertEquals(6230, PedometerPlugin.getTotalStep());
		assertEquals(1230, PedometerPlugin.getStepToday());
	}

	@Test
	public void stickyRestartReusesSavedSensorType() {
		startPlugin();
		PedometerPlugin.startPedometerService(1);
		runStartedService().destroy();
		DelayRecordingSensorManager.delays.clear();
		// Android passes a null intent when it restarts a sticky service. The service then reuses
		// type 1 from preferences, which gives game delay.
		Robolectric.buildService(PedometerService.class).create().get().onStartCommand(null, 0, 1);
		assertEquals(asList(SensorManager.SENSOR_DELAY_GAME, SensorManager.SENSOR_DELAY_GAME),
				DelayRecordingSensorManager.delays);
	}

	@Test
	public void stopUnregistersBothSensors() {
		startPlugin();
		PedometerPlugin.startPedometerService(0);
		ServiceController<PedometerService> service = runStartedService();
		// Robolectric only records the stop request, so the test destroys the service itself
		// before it checks that no listener is left.
		PedometerPlugin.stopPedometerService();
		assertEquals(PedometerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertFalse(sensors.hasListener(service.get()));
	}

	@Test
	public void historyQueriesAnswerFromStoredRows() {
		db.addSteplog(new StepLog(dayKey(0), 900, 300));
		db.addSteplog(new StepLog(dayKey(1), 600, 250));
		db.addSteplog(new StepLog(dayKey(3), 200, 70));
		db.addSteplog(new StepLog(dateKey(new GregorianCalendar(2025, Calendar.MARCH, 14)), 50, 20));
		startPlugin();
		assertEquals(300, PedometerPlugin.getStepToday());
		assertEquals(250, PedometerPlugin.getStepYesterday());
		assertEquals(70, PedometerPlugin.getStepLastDay(3));
		// A day with no row answers 0.
		assertEquals(0, PedometerPlugin.getStepLastDay(2));
		// The arguments are month, day and year, and the month is Calendar's zero-based one.
		assertEquals(20, PedometerPlugin.getStepByDate(Calendar.MARCH, 14, 2025));
		// No TOTAL_STEP row is stored, so the total comes from today's row (900), while the
		// previous total comes from yesterday's row (600).
		assertEquals(900, PedometerPlugin.getTotalStep());
		assertEquals(300, PedometerPlugin.getTotalStepToday());
		assertEquals(600, PedometerPlugin.getTotalStepYesterday());
		assertEquals(600, PedometerPlugin.getPrevTotalStep());
	}

	@Test
	public void loadCallsSendStoredFigures() {
		startPlugin();
		// The rows are added after init, so the loads must read the table when they are called
		// rather than use figures taken at start.
		db.addSteplog(new StepLog(dayKey(1), 100, 40));
		db.addSteplog(new StepLog(Constants.SAVE_KEY.TOTAL_STEP, 170, 0));
		db.addSteplog(new StepLog(dayKey(0), 170, 70));
		calls.clear();
		PedometerPlugin.loadPrevTotalStep();
		PedometerPlugin.loadTotalStep();
		PedometerPlugin.loadTotalStepToday();
		idle();
		assertEquals(asList("onLoadPrevStepCount 100", "onLoadTotalStepCount 170", "onLoadTotalStepToday 70"), calls);
	}

	@Test
	public void clearDataEmptiesTableAndForgetsSensorType() {
		startPlugin();
		PedometerPlugin.startPedometerService(3);
		runStartedService();
		count(100);
		PedometerPlugin.clearData();
		idle();
		assertEquals(0, db.getSteplogsCount());
		assertFalse(app.getSharedPreferences(Constants.SAVE_KEY.AUP_SENSOR_PREF_KEY, Context.MODE_PRIVATE)
				.contains(Constants.SAVE_KEY.SENSOR_TYPE));
	}

	@Test
	public void setDebugSilencesAndEnablesToasts() {
		startPlugin();
		// Level 0 silences toasts, so loadTotalStep shows none. A non-zero level shows a toast
		// that names the level.
		PedometerPlugin.SetDebug(0);
		int shown = ShadowToast.shownToastCount();
		PedometerPlugin.loadTotalStep();
		idle();
		assertEquals(shown, ShadowToast.shownToastCount());
		PedometerPlugin.SetDebug(4);
		idle();
		assertEquals("[PedometerPlugin] enable debug 4", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pausedActivityGetsNoStepsUntilResumed() {
		startPlugin();
		PedometerPlugin.startPedometerService(0);
		runStartedService();
		calls.clear();
		// Readings that arrive while the host is paused are never reported. After resume, the
		// reading of 20 arrives unchanged.
		host.pause();
		count(10);
		assertEquals(asList(), calls);
		host.resume();
		count(20);
		assertEquals(asList("onStepCount 20", "onStepCountToday 20"), calls);
	}
}
