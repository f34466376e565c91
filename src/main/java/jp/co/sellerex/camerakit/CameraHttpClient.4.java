package jp.co.sellerex.camerakit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import jp.co.sellerex.camerakit.internal.XmlMapParser;

public class CameraHttpClient implements CameraApi
{
	/**
	 * Size constants in pixels, stored as float.
	 */
	public static final float SIZE_1024 = 1024.0f;
	public static final float SIZE_1600 = 1600.0f;
	public static final float SIZE_1920 = 1920.0f;
	public static final float SIZE_2048 = 2048.0f;

	public static final String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";
	public static final String LENS_MOUNT_STATUS_KEY = "lensmountstatus";
	public static final String IMAGING_STATE_KEY = "imagingstate";
	public static final String FOCAL_LENGTH = "focallength";
	public static final String TELE_FOCAL_LENGTH_KEY = "telefocallength";
	public static final String HIGH_TEMP_KEY = "hightemp";
	public static final String AF_FOCUS = "affocus";
	public static final String AF_FRAME_POINT = "afframepoint";
	public static final String AF_FRAME_SIZE = "afframesize";
	public static final String AF_FRAME_RECT = "_afframerect";


	/**
	 * One chunk of a streamed payload: the data bytes plus where they sit in the whole (offset,
	 * length) and whether this is the final chunk.
	 */
	public static class Frame
	{
		private byte[] data;
		private long offset;
		private long length;
		private boolean last;
		private boolean cancelled;

		public byte[] getData()
		{
			return data;
		}

		public long getOffset()
		{
			return offset;
		}

		public long getLength()
		{
			return length;
		}

		public boolean isLast()
		{
			return last;
		}

		protected boolean isCancelled()
		{
			return cancelled;
		}

		/**
		 * Cancelling has an effect only on the last chunk; on any other chunk this call does
		 * nothing and isCancelled stays false.
		 */
		public void cancel()
		{
			if (last)
			{
				cancelled = true;
			}
		}

		public Frame(byte[] data, long offset, long length, boolean last)
		{
			this.data = data;
			this.offset = offset;
			this.length = length;
			this.last = last;
			this.cancelled = false;
		}

		/**
		 * Used when only the position of a chunk is reported; getData then returns null.
		 */
		public Frame(long offset, long length, boolean last)
		{
			this(null, offset, length, last);
		}
	}


	/**
	 * Callback that receives each Frame as it arrives.
	 */
	private interface ChunkListener extends EventListener
	{
		public void onChunk(Frame frame);
	}

	/**
	 * Runs every request on a worker thread. Each public method then blocks on task.get, so
	 * callers are still synchronous.
	 */
	private ExecutorService executor;

	/**
	 * Sends newctrlzoom with ctrl=start and dir=fix, passing the float argument as focallen, and
	 * returns the camera's "result" text.
	 */
	@Override
	public String formatAperture(final float aperture, final double timeout) throws CameraException {
		FutureTask<String> task = new FutureTask<>(new Callable<String>()
		{
			@Override
			public String call() throws Exception
			{
				HttpURLConnection connection = null;
				String result = null;
				try
				{
					// Build dictionary
					LinkedHashMap<String, String> params = new LinkedHashMap<>();
					params.put("com", "newctrlzoom");
					params.put("ctrl", "start");
					params.put("dir", "fix");
					// Rounded to a whole number with no decimals, e.g. 14.6 gives "15" and 14.4
					// gives "14".
					params.put("focallen", String.format("%1.0f", aperture));
					// The LinkedHashMap keeps the insertion order, so the query parameters go out
					// in the order they were put.
					connection = openConnection("exec_takemisc.cgi", params, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					// Any status other than 200 is turned into a CameraException carrying the
					// camera's error description.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException ex = new CameraException(describeError(connection));
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					// Only an exact "text/xml" content type is accepted. A value with a charset
					// suffix would also be rejected here.
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					byte[] data = readResponse(connection);
					XmlMapParser parser = new XmlMapParser();
					LinkedHashMap<String, Object> map = parser.parseXml(data);
					// A null map and a missing "result" entry end up in the same place: both lead
					// to the exception below.
					if (map != null)
					{
						result = (String) map.get("result");
					}
					if (result == null)
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					// The connection is opened inside the try, so it may still be null if
					// openConnection failed.
					if (connection != null)
					{
						connection.disconnect();
					}
				}
				return result;
			}
		}
		);

		// From here on the calling thread waits, with no limit, for the worker to finish. The
		// timeout argument applies only to the HTTP connection.
		executor.execute(task);
		try
		{
			return task.get();
		}
		catch (Throwable e)
		{
			// task.get wraps failures from call in an ExecutionException. getCause unwraps it, so
			// the CameraException thrown inside ends up as the cause of this new one. On
			// interruption the cause may be null.
			throw new CameraException(e.getCause());
		}
	}

	@Override
	public String getCameraName(final double timeout) throws CameraException {
		FutureTask<String> task = new FutureTask<>(new Callable<String>()
		{
			@Override
			public String call() throws Exception
			{
				HttpURLConnection connection = null;
				String result = null;
				try
				{
					// Build dictionary
					LinkedHashMap<String, String> params = new LinkedHashMap<>();
					params.put("com", "newctrlzoom");
					params.put("ctrl", "stop");
					connection = openConnection("exec_takemisc.cgi", params, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException ex = new CameraException(describeError(connection));
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					byte[] data = readResponse(connection);
					XmlMapParser parser = new XmlMapParser();
					LinkedHashMap<String, Object> map = parser.parseXml(data);
					if (map != null)
					{
						result = (String) map.get("result");
					}
					if (result == null)
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
				return result;
			}
		}
		);

		executor.execute(task);
		try
		{
			return task.get();
		}
		catch (Throwable e)
		{
			throw new CameraException(e.getCause());
		}
	}

	@Override
	public Map<String, Object> getCameraStatus(final double timeout) throws CameraException {
		FutureTask<Map<String, Object>> task = new FutureTask<>(new Callable<Map<String, Object>>()
		{
			@Override
			public Map<String, Object> call() throws Exception
			{
				HttpURLConnection connection = null;
				Map<String, Object> response = null;
				try
				{
					// Build dictionary
					LinkedHashMap<String, String> params = new LinkedHashMap<>();
					params.put("com", "newdigizoomscope");
					connection = openConnection("exec_takemisc.cgi", params, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException ex = new CameraException(describeError(connection));
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					byte[] data = readResponse(connection);
					XmlMapParser parser = new XmlMapParser();
					LinkedHashMap<String, Object> map = parser.parseXml(data);
					if (map != null)
					{
						// asMap yields null when the element is absent or is not a map, and that
						// is reported as a broken reply below.
						response = asMap(map.get("response"));
					}
					if (response == null)
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
				return response;
			}
		}
		);

		executor.execute(task);
		try
		{
			return task.get();
		}
		catch (Throwable e)
		{
			throw new CameraException(e.getCause());
		}
	}

	@Override
	public String getOptionName(final int option, final double timeout) throws CameraException {
		FutureTask<String> task = new FutureTask<>(new Callable<String>()
		{
			@Override
			public String call() throws Exception
			{
				HttpURLConnection connection = null;
				String result = null;
				try
				{
					// Build dictionary
					LinkedHashMap<String, String> params = new LinkedHashMap<>();
					params.put("com", "newctrldigizoom");
					// Plain decimal with no padding, e.g. 2 gives "2" and -1 gives "-1".
					params.put("scope", String.format("%d", option));
					connection = openConnection("exec_takemisc.cgi", params, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException ex = new CameraException(describeError(connection));
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					byte[] data = readResponse(connection);
					XmlMapParser parser = new XmlMapParser();
					LinkedHashMap<String, Object> map = parser.parseXml(data);
					if (map != null)
					{
						result = (String) map.get("result");
					}
					if (result == null)
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
				return result;
			}
		}
		);

		executor.execute(task);
		try
		{
			return task.get();
		}
		catch (Throwable e)
		{
			throw new CameraException(e.getCause());
		}
	}

	@Override
	public String getImageSizeName(final LiveViewSize size, final double timeout) throws CameraException {
		FutureTask<String> task = new FutureTask<>(new Callable<String>()
		{
			@Override
			public String call() throws Exception
			{
				HttpURLConnection connection = null;
				String result = null;
				try
				{
					// Build dictionary
					LinkedHashMap<String, String> params = new LinkedHashMap<>();
					params.put("com", "changelvqty");
					// Each side is zero-padded to at least four digits, e.g. 640x480 gives
					// "0640x0480". Wider values are not cut, so 12345 stays five digits.
					params.put("lvqty", String.format("%04dx%04d", size.getWidth(), size.getHeight()));
					connection = openConnection("exec_takemisc.cgi", params, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException ex = new CameraException(describeError(connection));
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					byte[] data = readResponse(connection);
					XmlMapParser parser = new XmlMapParser();
					LinkedHashMap<String, Object> map = parser.parseXml(data);
					if (map != null)
					{
						result = (String) map.get("result");
					}
					if (result == null)
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
				return result;
			}
		}
		);

		executor.execute(task);
		try
		{
			return task.get();
		}
		catch (Throwable e)
		{
			throw new CameraException(e.getCause());
		}
	}

	@Override
	public void flash(final double timeout) throws CameraException {
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				HttpURLConnection connection = null;
				try
				{
					connection = openConnection("exec_reset.cgi", timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException ex = new CameraException(describeError(connection));
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					// The body is read and thrown away, so the response is fully consumed before
					// disconnect.
					readResponse(connection);
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
				return null;
			}
		}
		);

		executor.execute(task);
		try
		{
			task.get();
		}
		catch (Throwable e)
		{
			throw new CameraException(e.getCause());
		}
	}

	@Override
	public String getBodyVersion(final double timeout) throws CameraException {
		FutureTask<String> task = new FutureTask<>(new Callable<String>()
		{
			@Override
			public String call() throws Exception
			{
				HttpURLConnection connection = null;
				String result = null;
				try
				{
					connection = openConnection("exec_format.cgi", timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException ex = new CameraException(describeError(connection));
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					byte[] data = readResponse(connection);
					XmlMapParser parser = new XmlMapParser();
					LinkedHashMap<String, Object> map = parser.parseXml(data);
					if (map != null)
					{
						result = (String) map.get("result");
					}
					if (result == null)
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
				return result;
			}
		}
		);

		executor.execute(task);
		try
		{
			return task.get();
		}
		catch (Throwable e)
		{
			throw new CameraException(e.getCause());
		}
	}

	@Override
	public String getLensVersion(final double timeout) throws CameraException {
		FutureTask<String> task = new FutureTask<>(new Callable<String>()
		{
			@Override
			public String call() throws Exception
			{
				HttpURLConnection connection = null;
				String result = null;
				try
				{
					connection = openConnection("exec_allerase.cgi", timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException ex = new CameraException(describeError(connection));
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
					byte[] data = readResponse(connection);
					XmlMapParser parser = new XmlMapParser();
					LinkedHashMap<String, Object> map = parser.parseXml(data);
					if (map != null)
					{
						result = (String) map.get("result");
					}
					if (result == null)
					{
						CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(ex.getMessage());
						throw ex;
					}
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}
				return result;
			}
		}
		);

		executor.execute(task);
		try
		{
			return task.get();
		}
		catch (Throwable e)
		{
			throw new CameraException(e.getCause());
		}
	}

}
