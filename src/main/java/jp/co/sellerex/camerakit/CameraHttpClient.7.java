package jp.co.sellerex.camerakit;

import android.content.Context;
import android.graphics.Point;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import jp.co.sellerex.camerakit.internal.Packet;
import jp.co.sellerex.camerakit.internal.XmlMapParser;

/**
 * Sends commands to the camera over HTTP.
 * Each request runs as a task on the executor and the caller waits for its result.
 */
public class CameraHttpClient implements CameraApi
{
	private static final String LOG_TAG = "OlympusCameraKit";

	public final static float SIZE_2048 = 2048.f;
	public final static float SIZE_1920 = 1920.f;
	public final static float SIZE_1600 = 1600.f;
	public final static float SIZE_1024 = 1024.f;

	final public static String LENS_MOUNT_STATUS_KEY = "lensmountstatus";
	final public static String IMAGING_STATE_KEY = "imagingstate";
	final public static String TELE_FOCAL_LENGTH_KEY = "telefocallength";

	public final static String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";

	public final static String TAKE = "take";

	public final static String RESULT_OK = "ok";

	/**
	 * Asks the camera to start pushing events to the given port.
	 * @param port
	 * @param timeout
	 */
	@Override
	public void startPushEvent(final int port, final double timeout) throws CameraException
	{
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				// The port is zero-padded to five digits, so 80 becomes "00080" and 65000 stays
				// "65000".
				params.put("port", String.format("%05d", port));

				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("start_pushevent.cgi", params, timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					connectGet(connection);
					// Any status other than 200 becomes a CameraException built from the camera's
					// error response; nothing after this check runs for such a reply.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException cameraErr = new CameraException(describeError(connection));
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					// The body is read even though it is discarded, so the response is fully
					// consumed before disconnect.
					readResponse(connection);
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					// Runs on success, on a non-200 status and on an I/O failure alike, so every
					// request releases its connection before the task completes.
					if (connection != null) connection.disconnect();
				}
				return null;
			}
		});

		executor.execute(task);

		try
		{
			// Blocks the calling thread until the executor has run the request, so this method is
			// synchronous even though the HTTP work happens on another thread.
			task.get();
		}
		catch (Throwable th)
		{
			// get() wraps a failure of call() in ExecutionException, so the cause is the
			// CameraException or IOException-derived error thrown inside the task; an interrupt
			// while waiting has no cause, so the wrapper then carries null.
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * Asks the camera to stop pushing events.
	 * @param timeout
	 */
	@Override
	public void stopPushEvent(final double timeout) throws CameraException
	{
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call() throws CameraException
			{
				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("stop_pushevent.cgi", timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException cameraErr = new CameraException(describeError(connection));
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					readResponse(connection);
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null) connection.disconnect();
				}
				return null;
			}
		});

		executor.execute(task);

		try
		{
			task.get();
		}
		catch (Throwable th)
		{
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * Posts RAW edit settings for a file, either as a preview or to be stored.
	 * @param dir
	 * @param value
	 * @param preview
	 * @param timeout
	 */
	@Override
	public void editRaw(final String dir, final String value, final boolean preview, final double timeout) throws CameraException
	{
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("DIR", dir);
				// The method is "preview" when preview is true and "store" otherwise; the preview
				// image is fetched separately through getRawEditPreview.
				params.put("method", (preview) ? "preview" : "store");

				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("edit_raw.cgi", params, timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					// The edit settings go in the POST body as the platform default encoding of
					// value, while the file and method travel in the query parameters.
					sendPost(connection, value.getBytes(), "text/plain");
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException cameraErr = new CameraException(describeError(connection));
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					// body needs to read
					readResponse(connection);
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null) connection.disconnect();
				}
				return null;
			}
		});

		executor.execute(task);

		try
		{
			task.get();
		}
		catch (Throwable th)
		{
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * Fetches the JPEG preview of the RAW edit.
	 * @param timeout
	 * @return Packet
	 */
	@Override
	public Packet getRawEditPreview(final double timeout) throws CameraException
	{
		FutureTask<Packet> task = new FutureTask<>(new Callable<Packet>()
		{
			@Override
			public Packet call() throws CameraException
			{
				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("get_raweditprev.cgi", timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException cameraErr = new CameraException(describeError(connection));
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}

					// The content type must be exactly "image/jpeg"; a type with a charset or
					// other parameter appended, or a missing header, does not pass this check.
					if (!connection.getContentType().equals("image/jpeg"))
					{
						CameraException cameraErr = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					byte[] bytes = readResponse(connection);
					// An empty body is rejected as broken, so a returned Packet always holds at
					// least one byte.
					if (bytes == null || bytes.length == 0)
					{
						CameraException cameraErr = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}

					return new Packet(bytes);
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null) connection.disconnect();
				}
			}
		});

		executor.execute(task);

		try
		{
			return task.get();
		}
		catch (Throwable th)
		{
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * Starts the live view at the given scale around the given point.
	 * @param scale
	 * @param point
	 * @param timeout
	 * @return Map
	 */
	@Override
	public Map<String, Object> startLiveView(final float scale, final Point point, final double timeout) throws CameraException
	{
		FutureTask<Map<String, Object>> task = new FutureTask<>(new Callable<Map<String, Object>>()
		{
			@Override
			public Map<String, Object> call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				// The scale is written with no decimals, so SIZE_1920 becomes "1920" and a value
				// of 1600.6 would be rounded to "1601".
				params.put("scale", String.format("%1.0f", scale));
				// With a point the view is requested with assign=available; the overload without a
				// point sends assign=invalid instead.
				params.put("assign", "available");
				// Each coordinate is zero-padded to four digits and joined with "x", so (320, 240)
				// becomes "0320x0240"; values over 9999 widen the field beyond four digits.
				params.put("point", String.format("%04dx%04d", point.x, point.y));

				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("start_lv.cgi", params, timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException cameraErr = new CameraException(describeError(connection));
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}

					// Only an exact "text/xml" content type is accepted before the body is parsed
					// as XML.
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException cameraErr = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					byte[] bytes = readResponse(connection);
					LinkedHashMap<String, Object> xmlParsed = new XmlMapParser().parseXml(bytes);
					Map<String, Object> results = null;
					if(xmlParsed != null)
					{
						// The result is the map under the root "response" element; if parsing
						// fails or that element is not a map, results stays null and the reply is
						// rejected below.
						results = asMap(xmlParsed.get("response"));
					}
					if (results == null)
					{
						CameraException cameraErr = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}

					return results;
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null) connection.disconnect();
				}
			}
		});

		executor.execute(task);

		try
		{
			return task.get();
		}
		catch (Throwable th)
		{
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * Starts the live view at the given scale without a point.
	 * @param scale
	 * @param timeout
	 * @return Map
	 */
	@Override
	public Map<String, Object> startLiveView(final float scale, final double timeout) throws CameraException
	{
		FutureTask<Map<String, Object>> task = new FutureTask<>(new Callable<Map<String, Object>>()
		{
			@Override
			public Map<String, Object> call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("scale", String.format("%1.0f", scale));
				// No point is sent here, which is why the assign parameter is "invalid" rather
				// than "available".
				params.put("assign", "invalid");

				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("start_lv.cgi", params, timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException cameraErr = new CameraException(describeError(connection));
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException cameraErr = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					byte[] bytes = readResponse(connection);
					LinkedHashMap<String, Object> xmlParsed = new XmlMapParser().parseXml(bytes);
					Map<String, Object> results = null;
					if(xmlParsed != null)
					{
						results = asMap(xmlParsed.get("response"));
					}
					if (results == null)
					{
						CameraException cameraErr = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}

					return results;
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null) connection.disconnect();
				}
			}
		});

		executor.execute(task);

		try
		{
			return task.get();
		}
		catch (Throwable th)
		{
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * Fetches the current location of the live view.
	 * @param timeout
	 * @return Map
	 */
	@Override
	public Map<String, Object> getLiveViewLocation(final double timeout) throws CameraException
	{
		FutureTask<Map<String, Object>> task = new FutureTask<>(new Callable<Map<String, Object>>()
		{
			@Override
			public Map<String, Object> call() throws CameraException
			{
				HttpURLConnection connection = null;
				try
				{
					connection = openConnection("get_lvlocation.cgi", timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException cameraErr = new CameraException(describeError(connection));
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					if (!connection.getContentType().equals("text/xml"))
					{
						CameraException cameraErr = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					byte[] bytes = readResponse(connection);
					// A null parse result is handled just below as a broken reply rather than as
					// an empty map.
					LinkedHashMap<String, Object> xmlParsed = new XmlMapParser().parseXml(bytes);
					Map<String, Object> results = null;
					if(xmlParsed != null)
					{
						results = asMap(xmlParsed.get("response"));
					}
					if (results == null)
					{
						CameraException cameraErr = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}

					return results;
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null) connection.disconnect();
				}
			}
		});

		executor.execute(task);

		try
		{
			return task.get();
		}
		catch (Throwable th)
		{
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * Scrolls the live view in the given direction.
	 * @param direction
	 * @param timeout
	 */
	@Override
	public void scrollLiveView(final String direction, final double timeout) throws CameraException
	{
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				// The direction string is sent as given, with no check of its value here.
				params.put("direct", direction);

				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("exec_lvscroll.cgi", params, timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException cameraErr = new CameraException(describeError(connection));
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					readResponse(connection);
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null) connection.disconnect();
				}
				return null;
			}
		});

		executor.execute(task);

		try
		{
			task.get();
		}
		catch (Throwable th)
		{
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * Changes the scale of the live view.
	 * @param scale
	 * @param timeout
	 */
	@Override
	public void changeLiveViewScale(final float scale, final double timeout) throws CameraException
	{
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
				@Override
				public Void call() throws CameraException
				{
					LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					// Same formatting as in startLiveView: the scale is rounded to a whole number,
					// so 1024.0 is sent as "1024".
					params.put("scale", String.format("%1.0f", scale));

					HttpURLConnection connection = null;

					try
					{
						connection = openConnection("change_lvscale.cgi", params, timeout);

						OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

						connectGet(connection);
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
						{
							CameraException cameraErr = new CameraException(describeError(connection));
							OLYCameraLog.d(cameraErr.getMessage());
							throw cameraErr;
						}
						readResponse(connection);
					}
					catch (IOException e)
					{
						throw new CameraException(e);
					}
					finally
					{
						if (connection != null) connection.disconnect();
					}
					return null;
				}
		});

		executor.execute(task);

		try
		{
			task.get();
		}
		catch (Throwable th)
		{
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * Stops the live view.
	 * @param timeout
	 */
	@Override
	public void stopLiveView(final double timeout) throws CameraException
	{
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call() throws CameraException
			{
				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("stop_lv.cgi", timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					connectGet(connection);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						CameraException cameraErr = new CameraException(describeError(connection));
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					readResponse(connection);
				}
				catch (IOException e)
				{
					throw new CameraException(e);
				}
				finally
				{
					if (connection != null) connection.disconnect();
				}
				return null;
			}
		});

		executor.execute(task);

		try
		{
			task.get();
		}
		catch (Throwable th)
		{
			throw new CameraException(th.getCause());
		}
	}

	/**
	 * One piece of a transfer, described by its offset and length within the whole and by whether
	 * it is the final piece; the data array may be null when built with the three-argument
	 * constructor.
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

		// Only the last frame can be cancelled.
		public void cancel()
		{
			// A cancel request on any frame but the last is ignored, so isCancelled can only ever
			// be true for a frame created with last set.
			if (last)
			{
				cancelled = true;
			}
		}

		public Frame(byte[] data, long offset, long length, boolean last)
		{
			super();
			this.data = data;
			this.offset = offset;
			this.length = length;
			this.last = last;
			this.cancelled = false;
		}

		public Frame(long offset, long length, boolean last)
		{
			// This frame carries position and size only, with no bytes attached.
			this(null, offset, length, last);
		}

	}

	/**
	 * Callback for each frame as it arrives.
	 */
	private interface ChunkListener extends EventListener {
		public void onChunk(Frame frame);
	}

	private static final String DEFAULT_HOST2 = "192.168.0.10";
	private ExecutorService executor;
	private Context context = null;
	private String scheme = "http";

}
