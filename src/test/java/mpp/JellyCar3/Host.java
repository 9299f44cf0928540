package mpp.JellyCar3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dmo.ampslib.DMOAssetManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part of a run (see JOBS.md), shared by the launcher and the tests: the device, the GL
 * thread's calls and the GL driver, the asset server. It creates none of the program's classes.
 */
public class Host
{
	/** Free blocks of 4096 bytes: 100 MB, room for everything. */
	public static final int ROOM = 25600;

	/** What the GL driver reports; a run sets it before the first frame. */
	public static String extensions = "GL_OES_compressed_ETC1_RGB8_texture GL_EXT_texture_compression_dxt1";

	/** Paths the asset server was asked for, in order. */
	public static final List<String> served = Collections.synchronizedList(new ArrayList<String>());

	/** The GL driver's stand-in: GLES20.glGetString answers the extension list. */
	@Implements(GLES20.class)
	public static class GLDriver extends ShadowGLES20
	{
		@Implementation
		protected static String glGetString(int name)
		{
			return extensions;
		}
	}

	/** A GL10 of the GL thread, whose glGetString answers the extension list. */
	public static GL10 gl()
	{
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> extensions);
	}

	/** Removes what earlier runs left on the device's storage and gives both storages room. */
	public static void freshStorage()
	{
		delete(new File("/sdcard/JellyCar3"));
		delete(new File("data"));
		storage(ROOM, ROOM);
	}

	static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** Free space on /sdcard (external storage mounted) and on the data directory, in blocks. */
	public static void storage(int sdcardFreeBlocks, int dataFreeBlocks)
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/sdcard", sdcardFreeBlocks, sdcardFreeBlocks, sdcardFreeBlocks);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), dataFreeBlocks, dataFreeBlocks, dataFreeBlocks);
	}

	/** The asset server's stand-in: stubs/assetserver over HTTP on 127.0.0.1, named by the replacement's setting. */
	public static HttpServer assetServer() throws IOException
	{
		File root = new File(System.getProperty("basedir", "."), "stubs/assetserver");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			served.add(path);
			File file = new File(root, path);
			if (file.isFile())
			{
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			else
			{
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty(DMOAssetManager.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/**
	 * Builds the activity as the launcher does and gives the device an accelerometer. On a device
	 * the working directory is "/", so the code's relative data path is the app's files directory.
	 */
	public static ActivityController<JellyCar3Activity> build(Intent intent)
	{
		ActivityController<JellyCar3Activity> controller = Robolectric.buildActivity(JellyCar3Activity.class, intent);
		JellyCar3Activity activity = controller.get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		try
		{
			Path files = Paths.get("data/data/mpp.JellyCar3/files");
			Files.createDirectories(files.getParent());
			Files.deleteIfExists(files);
			Files.createSymbolicLink(files, activity.getFilesDir().toPath());
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return controller;
	}

	/**
	 * Starts the activity as the launcher does and runs it until its bundled data is loaded. The GL
	 * thread gets its surface as the window becomes visible, while the bundled data is being
	 * extracted, as on a device, where the extraction takes seconds.
	 */
	public static ActivityController<JellyCar3Activity> start(Intent intent)
	{
		return start(build(intent));
	}

	public static ActivityController<JellyCar3Activity> start(ActivityController<JellyCar3Activity> controller)
	{
		controller.create().start().postCreate(null).resume();
		long end = System.currentTimeMillis() + 20000;
		while (!DataExtractor.isRunning && System.currentTimeMillis() < end)
			Thread.yield();
		surface(controller.get());
		controller.visible().topActivityResumed(true);
		runUntil(() -> renderer(controller.get()).DataLoaded);
		return controller;
	}

	public static DemoRenderer renderer(JellyCar3Activity activity)
	{
		return ((DemoGLSurfaceView) activity.mGLView).mRenderer;
	}

	/** The GL thread's calls once it has a surface of 800x480. */
	public static void surface(JellyCar3Activity activity)
	{
		renderer(activity).onSurfaceCreated(gl(), null);
		renderer(activity).onSurfaceChanged(gl(), 800, 480);
	}

	public static void frame(JellyCar3Activity activity)
	{
		renderer(activity).onDrawFrame(gl());
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void runUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("condition not met in time");
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the game and runs it until the GPU's asset is unpacked. */
	public static JellyCar3Activity startInstalled()
	{
		JellyCar3Activity activity = start(new Intent()).get();
		runUntil(() -> engineCalls().contains("NotifyAboutApplicationIsInstalled(1)"));
		return activity;
	}

	/** The calls the engine stand-in received, as it logged them. */
	public static List<String> engineCalls()
	{
		return logs("Engine");
	}

	/** The latest engine call of this name, or null. */
	public static String lastCall(String name)
	{
		String last = null;
		for (String call : engineCalls())
			if (call.startsWith(name + "("))
				last = call;
		return last;
	}

	public static List<String> logs(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	/** The topmost dialog on screen, or null. */
	public static Dialog dialog()
	{
		Dialog top = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				top = dialog;
		return top;
	}

	/** The title of the dialog on screen: the one set, else the first text of its window. */
	public static String dialogTitle()
	{
		Dialog dialog = dialog();
		if (dialog == null)
			return null;
		CharSequence title = shadowOf(dialog).getTitle();
		if (title != null && title.length() > 0)
			return title.toString();
		TextView first = findText(dialog.getWindow().getDecorView(), text -> !text.isEmpty());
		return first == null ? null : first.getText().toString();
	}

	/** Clicks the button with this text in the dialog on screen. */
	public static void click(String text)
	{
		findText(dialog().getWindow().getDecorView(), text::equals).performClick();
		runUntil(() -> true);
	}

	/** A private field of the program's, as a test reads it. */
	public static Object field(Object owner, String name) throws ReflectiveOperationException
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** The text of a file, or null where there is none. */
	public static String read(String path)
	{
		try
		{
			return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** The first text view under this view whose text passes the test, or null. */
	static TextView findText(View view, Predicate<String> test)
	{
		if (view instanceof TextView && test.test(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TextView found = findText(((ViewGroup) view).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}
}
