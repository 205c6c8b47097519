package com.tordavan.wsdm.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tordavan.wsdm.client.persist.SettingsManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Shared test plumbing: a fresh app state per test, the stand-in server, and waiting on the UI thread. */
public final class TestSupport
{
	public static final String DEVICE_ID = "WSDM-01";
	public static final String USERNAME = "jsmith";
	public static final String PASSWORD = "secret";

	private TestSupport()
	{
	}

	/** The app keeps its database, settings and web service in statics; each test starts without them. */
	public static void resetApp() throws Exception
	{
		for (String name : new String[] { "database", "settingsManager", "webservice" })
		{
			Field field = WSDMClientActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Writes the first screen's settings, as MainActivity.onSave does. */
	public static void configure(int port)
	{
		context().getSharedPreferences("com.tordavan.wsdm.client.settings", Context.MODE_PRIVATE).edit()
				.putString(SettingsManager.SETTING_DEVICE_ID, DEVICE_ID)
				.putString(SettingsManager.SETTING_SERVER_URL, "http://127.0.0.1")
				.putString(SettingsManager.SETTING_SERVER_PORT, String.valueOf(port))
				.commit();
	}

	/** Runs the UI thread's queue until the condition holds (tasks run on background threads). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The stand-in WSDM server (stubs/server) on a free loopback port. */
	public static final class Server implements AutoCloseable
	{
		public final int port;
		public final File uploads;
		private final Process process;

		public Server() throws IOException, InterruptedException
		{
			try (ServerSocket socket = new ServerSocket(0))
			{
				port = socket.getLocalPort();
			}
			uploads = Files.createTempDirectory("wsdm-uploads").toFile();
			process = new ProcessBuilder("node", "stubs/server/wsdm-server.js", "--port", String.valueOf(port),
					"--uploads", uploads.getPath()).redirectErrorStream(true).redirectOutput(new File(uploads, "server.log")).start();
			long end = System.currentTimeMillis() + 10000;
			while (true)
			{
				try (Socket probe = new Socket("127.0.0.1", port))
				{
					return;
				}
				catch (IOException e)
				{
					if (System.currentTimeMillis() > end)
					{
						process.destroy();
						throw e;
					}
					Thread.sleep(50);
				}
			}
		}

		/** The stand-in server answering from another data file (e.g. a copy of data.json with changes). */
		public Server(File data) throws IOException, InterruptedException
		{
			try (ServerSocket socket = new ServerSocket(0))
			{
				port = socket.getLocalPort();
			}
			uploads = Files.createTempDirectory("wsdm-uploads").toFile();
			process = new ProcessBuilder("node", "stubs/server/wsdm-server.js", "--port", String.valueOf(port),
					"--uploads", uploads.getPath(), "--data", data.getPath()).redirectErrorStream(true)
					.redirectOutput(new File(uploads, "server.log")).start();
			long end = System.currentTimeMillis() + 10000;
			while (true)
			{
				try (Socket probe = new Socket("127.0.0.1", port))
				{
					return;
				}
				catch (IOException e)
				{
					if (System.currentTimeMillis() > end)
					{
						process.destroy();
						throw e;
					}
					Thread.sleep(50);
				}
			}
		}

		@Override
		public void close()
		{
			process.destroy();
		}
	}
}
