package com.tordavan.wsdm.client.net;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tordavan.android.net.Http;
import com.tordavan.wsdm.client.persist.Database;
import com.tordavan.wsdm.client.persist.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Access to the WSDM server. Requests are described by tasks and run in order by a script.
 */
public class Webservice
{
	private static final int CONNECTION_TIMEOUT = 30000;

	private static final int RESPONSE_TIMEOUT = 60000;

	private SettingsManager settingsManager;

	private Context context;

	private Database db;

	/**
	 * One request to the server and what is done with its reply.
	 */
	public interface Task
	{
		String getName();

		String getEndpoint();

		/** Every task so far is synchronous: the script runs the next one only after its reply. */
		boolean isSynchronous();

		/** The file sent along with the request as the part named "file", or null. */
		File getFile();

		/** Called once per request; the reply is written to the stream it returns. */
		OutputStream getDestination();

		Map<String, String> getRequestParams();

		Handler getHandler();
	}

	/**
	 * Both methods are called on the UI thread.
	 */
	public interface Handler
	{
		void prepareForRequest();

		/** Gets the stream from Task#getDestination() holding the reply, or null if the request failed. */
		void handleResponse(OutputStream responseStream);
	}

	/**
	 * Runs tasks one at a time, in the order they were added, off the UI thread. Tasks may be
	 * added while the script runs (e.g. from an earlier task's handler) and are picked up without
	 * another begin(). The script is meant to be used from the UI thread.
	 */
	public static class Script
	{
		private Context context;

		private LinkedList<Task> tasks = new LinkedList<Task>();

		// The task in flight, or null when the script is idle.
		private TaskRunner runner;

		public Script(Context context)
		{
			this.context = context;
		}

		public void addTask(Task task)
		{
			tasks.add(task);
		}

		/**
		 * Starts the script. On a running script this does nothing, since added tasks are run
		 * anyway.
		 */
		public void begin()
		{
			if (runner == null)
			{
				runNext();
			}
		}

		/**
		 * Drops the tasks not yet started.
		 *
		 * @param cancelRunning Also cancel the request in flight; its handler then gets no reply.
		 */
		public void clear(boolean cancelRunning)
		{
			tasks.clear();
			if (cancelRunning && runner != null)
			{
				runner.cancel(true);
			}
		}

		private void runNext()
		{
			Task task = tasks.poll();
			runner = task == null ? null : new TaskRunner(task);
			if (runner != null)
			{
				runner.execute();
			}
		}

		/**
		 * Sends one task: the handler's prepareForRequest and handleResponse run on the UI thread,
		 * the request itself on a worker. The next task starts once handleResponse has returned.
		 */
		private class TaskRunner extends AsyncTask<Void, Void, OutputStream>
		{
			private Task task;

			private Handler handler;

			TaskRunner(Task task)
			{
				this.task = task;
				this.handler = task.getHandler();
			}

			@Override
			protected void onPreExecute()
			{
				handler.prepareForRequest();
			}

			@Override
			protected OutputStream doInBackground(Void... voids)
			{
				HttpURLConnection connection = null;
				OutputStream destination = null;
				boolean succeeded = false;
				try
				{
					// Http skips a null file, so a task without one sends only the params.
					Map<String, File> files = new HashMap<String, File>();
					files.put("file", task.getFile());
					connection = Http.postMultipart(task.getEndpoint(), null, task.getRequestParams(), files,
							CONNECTION_TIMEOUT, RESPONSE_TIMEOUT);
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						// The destination is opened only now, so a failed request leaves an
						// existing file untouched.
						destination = task.getDestination();
						if (destination != null)
						{
							copy(connection.getInputStream(), destination);
							succeeded = true;
						}
					}
					else
					{
						Log.e(Webservice.class.getName(), "HTTP request failed: " + connection.getResponseCode()
								+ " " + task.getEndpoint());
					}
				}
				catch (IOException e)
				{
					Log.e(Webservice.class.getName(), "Task " + task.getName() + " failed.", e);
				}
				finally
				{
					if (destination != null)
					{
						try
						{
							destination.close();
						}
						catch (IOException e)
						{
							succeeded = false;
						}
					}
					if (connection != null)
					{
						connection.disconnect();
					}
				}
				return succeeded ? destination : null;
			}

			@Override
			protected void onPostExecute(OutputStream responseStream)
			{
				handler.handleResponse(responseStream);
				runNext();
			}

			@Override
			protected void onCancelled(OutputStream responseStream)
			{
				runNext();
			}
		}
	}

	public Webservice(SettingsManager settingsManager, Context context, Database db)
	{
		this.settingsManager = settingsManager;
		this.context = context;
		this.db = db;
	}

	/**
	 * Read from settings on each call, since they can change while the app runs, e.g.
	 * "http://127.0.0.1" and "8080" give "http://127.0.0.1:8080".
	 */
	public String getWebserviceUrl()
	{
		return settingsManager.getServerUrl() + ":" + settingsManager.getServerPort();
	}

	/**
	 * Writes the server's datatables into the database. Returns false when there is no data.
	 */
	public boolean parseData(JSONObject json)
	{
		if (json == null)
		{
			return false;
		}
		return new DatatableParser(db).parseDatatablesToDB(json);
	}

	/**
	 * Decodes with the platform default charset. A file that cannot be read gives what was read
	 * of it, possibly "".
	 */
	public static String readFileToString(File file)
	{
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try
		{
			copy(new FileInputStream(file), content);
		}
		catch (IOException e)
		{
			Log.e(Webservice.class.getName(), "Cannot read file: " + file, e);
		}
		return new String(content.toByteArray());
	}

	/** Copies input to output and closes input; output stays open. */
	private static void copy(InputStream input, OutputStream output) throws IOException
	{
		byte[] buffer = new byte[4096];
		int bytesRead;
		try
		{
			while ((bytesRead = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			input.close();
		}
	}
}
