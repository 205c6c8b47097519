package com.tordavan.wsdm.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tordavan.android.ui.Dialogs;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.persist.SettingsManager;
import com.tordavan.wsdm.client.util.MyDialogs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared test plumbing: a fresh app state per test, the stand-in server, logging in and waiting on the UI thread. */
public final class TestSupport
{
	public static final String DEVICE_ID = "WSDM-01";
	public static final String USERNAME = "jsmith";
	public static final String PASSWORD = "secret";

	private TestSupport()
	{
	}

	/**
	 * The app keeps its database, settings, web service, cached center and dialogs in statics; each test starts without
	 * them (an alert or progress dialog left from an earlier test cannot be dismissed once Robolectric has reset the looper).
	 */
	public static void resetApp() throws Exception
	{
		clear(WSDMClientActivity.class, "database", "settingsManager", "webservice");
		clear(Dialogs.class, "alertDialog", "progressDialog");
		clear(MyDialogs.class, "alertDialog", "progressDialog");
		ShiftActivity.distributionCenter = null;
	}

	private static void clear(Class<?> type, String... names) throws Exception
	{
		for (String name : names)
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The editor of the settings the screens keep. */
	public static SharedPreferences.Editor settings()
	{
		return context().getSharedPreferences("com.tordavan.wsdm.client.settings", Context.MODE_PRIVATE).edit();
	}

	/** Writes the first screen's settings, as MainActivity.onSave does. */
	public static void configure(int port)
	{
		settings().putString(SettingsManager.SETTING_DEVICE_ID, DEVICE_ID)
				.putString(SettingsManager.SETTING_SERVER_URL, "http://127.0.0.1")
				.putString(SettingsManager.SETTING_SERVER_PORT, String.valueOf(port))
				.commit();
	}

	/** The credentials a previous login left in the settings. */
	public static void cacheLogin()
	{
		settings().putString(SettingsManager.SETTING_USERNAME, USERNAME).putString(SettingsManager.SETTING_PASSWORD, PASSWORD).commit();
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

	/**
	 * Logs in online through the login screen against the configured server, so docks, shifts, employees and services
	 * are stored and the user is cached; returns the intent of the screen the login opens.
	 */
	public static Intent logIn() throws Exception
	{
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText)login.findViewById(R.id.login_edit_username)).setText(USERNAME);
		((EditText)login.findViewById(R.id.login_edit_password)).setText(PASSWORD);
		login.onLoginPressed(null);
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** The message of the latest dialog, or null when there is none. */
	public static String latestMessage()
	{
		TextView message = ShadowDialog.getLatestDialog() == null ? null
				: (TextView)ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** A test on a fresh app state whose settings point at the stand-in server; the app's statics are cleared after it. */
	public abstract static class WithServer
	{
		protected Server server;

		@Before
		public void startServer() throws Exception
		{
			resetApp();
			server = new Server();
			configure(server.port);
		}

		@After
		public void stopServer() throws Exception
		{
			server.close();
			// The open shift stays in the static database otherwise, and the next test's first screen would resume it.
			resetApp();
		}
	}

	/** A test on the app's own database, opened before it and closed after it. */
	public abstract static class WithDatabase
	{
		protected Database db;

		@Before
		public void openDatabase()
		{
			db = new Database(context().getAssets(), context());
		}

		@After
		public void closeDatabase()
		{
			db.close();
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
			this(null);
		}

		/** The stand-in server answering from another data file (e.g. a copy of data.json with changes), or from its own when null. */
		public Server(File data) throws IOException, InterruptedException
		{
			try (ServerSocket socket = new ServerSocket(0))
			{
				port = socket.getLocalPort();
			}
			uploads = Files.createTempDirectory("wsdm-uploads").toFile();
			List<String> command = new ArrayList<String>(Arrays.asList("node", "stubs/server/wsdm-server.js", "--port", String.valueOf(port),
					"--uploads", uploads.getPath()));
			if (data != null)
			{
				command.addAll(Arrays.asList("--data", data.getPath()));
			}
			process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(uploads, "server.log")).start();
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
						close();
						throw e;
					}
					Thread.sleep(50);
				}
			}
		}

		/** Stops the server and deletes its uploads folder. */
		@Override
		public void close()
		{
			process.destroy();
			delete(uploads);
		}

		private static void delete(File file)
		{
			File[] children = file.listFiles();
			if (children != null)
			{
				for (File child : children)
				{
					delete(child);
				}
			}
			file.delete();
		}
	}
}
