/*
 * Feeds accelerometer readings to the started activity and checks what reaches the engine, how
 * axes are remapped, and how they are flipped on turning. tilt sends one event from the
 * accelerometer that Host.build added to every registered listener. Results are read from the
 * engine log, the static rotate fields and negateSenseValues.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class TiltTest
{
	@Before
	public void setUp()
	{
		Host.freshStorage();
	}

	/** The accelerometer reports these values to every listener, as the device does. */
	static void tilt(JellyCar3Activity activity, float x, float y, float z)
	{
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void aTiltInXAloneReachesTheEngineInGravities()
	{
		JellyCar3Activity activity = Host.start(new Intent()).get();
		Host.frame(activity);
		// 4.903325 is half of standard gravity (9.80665), so the engine is expected to get -0.5 on
		// this axis.
		tilt(activity, 4.903325f, 0, 0);
		// The engine call is checked only after a frame has run.
		Host.frame(activity);
		assertTrue(Host.lastCall("nativeAcclelerometerChanged").startsWith("nativeAcclelerometerChanged(-0.5, "));
	}

	@Test
	public void axesAreRemappedByTheDisplayRotation()
	{
		int[] rotations = { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 };
		// For the input (1, 2, 3): rotation 0 gives (2, -1, 3), 90 passes it through, 180 gives
		// (-2, 1, 3), and 270 gives (-1, -2, 3). z never changes.
		float[][] expected = { { 2, -1, 3 }, { 1, 2, 3 }, { -2, 1, 3 }, { -1, -2, 3 } };
		for (int i = 0; i < rotations.length; i++)
		{
			ActivityController<JellyCar3Activity> controller = Host.build(new Intent());
			// Set on the built activity before it starts, so the rotation is already in place when
			// it reads the display.
			shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
			JellyCar3Activity activity = Host.start(controller).get();
			tilt(activity, 1, 2, 3);
			assertArrayEquals("rotation " + rotations[i], expected[i], new float[] { JellyCar3Activity.rotateX,
					JellyCar3Activity.rotateY, JellyCar3Activity.rotateZ }, 0);
			controller.pause();
		}
	}

	/** Here the landscape display reports ROTATION_90: reverse landscape is 75..105 degrees, landscape 255..285. */
	@Test
	public void turningToReverseLandscapeAndBackFlipsTheInPlaneAxesOnce()
	{
		JellyCar3Activity activity = Host.start(new Intent()).get();
		// A full -9.8 on x is expected to request reverse landscape and negate x and y.
		tilt(activity, -9.8f, 0, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		assertArrayEquals(new int[] { -1, -1, 1 }, activity.negateSenseValues);
		// Two readings are sent on the way back. After them, landscape must be requested again and
		// x and y unflipped, so each turn flips the axes once.
		tilt(activity, 9.8f, 0, 0);
		tilt(activity, 9.8f, 0.5f, 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertArrayEquals(new int[] { 1, 1, 1 }, activity.negateSenseValues);
	}
}
