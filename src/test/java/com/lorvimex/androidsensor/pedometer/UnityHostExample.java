/*
 * Prints, rather than asserts, what the plug-in sends to a game. It uses the same set-up as
 * PedometerPluginTest, then sends counter readings taken from the readings system property and one
 * detector event. It ends by printing the stored figures read back through the getters. The main
 * looper is idled after each event so that the printed callback lines follow event order.
 */
package com.lorvimex.androidsensor.pedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Does Unity's part under Robolectric: hands the plug-in the game's activity and a callback that
 * prints each call, then plays the device with the step-counter readings of -Dreadings.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE));
		Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
		Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
		sensors.addSensor(counter);
		sensors.addSensor(detector);

		// This must be set before the plug-in is made, because the plug-in takes the game's
		// activity from this field.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		new PedometerPlugin();
		PedometerPlugin.init();
		PedometerPlugin.setCallbackListener((IPedometerCallback) Proxy.newProxyInstance(
				IPedometerCallback.class.getClassLoader(), new Class<?>[] { IPedometerCallback.class },
				(proxy, method, args) -> {
					System.out.println(method.getName() + (args == null ? "" : " " + args[0]));
					return null;
				}));
		shadowOf(Looper.getMainLooper()).idle();

		PedometerPlugin.startPedometerService(0);
		// Under Robolectric the plug-in's start is only queued, so the service is built here from
		// that intent.
		Robolectric.buildService(PedometerService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// The readings default to 40 and 75, and each one is trimmed and parsed as a float.
		// PedometerPluginTest expects that, with no row for yesterday, each reading arrives as
		// both the total and today's count.
		for (String reading : System.getProperty("readings", "40,75").split(",")) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(counter).setValues(new float[] { Float.parseFloat(reading.trim()) }).build());
			shadowOf(Looper.getMainLooper()).idle();
		}
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(detector).setValues(new float[] { 1 }).build());
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("getStepToday " + PedometerPlugin.getStepToday());
		System.out.println("getTotalStep " + PedometerPlugin.getTotalStep());
		System.out.println("getTotalStepYesterday " + PedometerPlugin.getTotalStepYesterday());
		System.out.println("getPrevTotalStep " + PedometerPlugin.getPrevTotalStep());
		// Robolectric only records this stop, so the service is not destroyed by it.
		PedometerPlugin.stopPedometerService();
	}
}
