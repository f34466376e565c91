package jp.co.sellerex.camerakit;

import android.content.Context;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.EventListener;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import jp.co.sellerex.camerakit.internal.Packet;
import jp.co.sellerex.camerakit.internal.XmlMapParser;

/**
 * The instance of this class communicates with a camera through wi-fi. to use the various camera
 * command.
 *
 */

public class CameraHttpClient implements CameraApi {

	/**
	 * The camera command is a result. (success)
	 */
	public static final String STATUS_OK = "ok";
	/**
	 * The camera command is a result. (failed)
	 */
	public static final String STATUS_NG = "ng";
	/**
	 * To the response of the camera command, return strings.
	 */
	public static final String STATUS_NONE = "none";

	/**
	 * The key of the parameter maximum size of the post-data.
	 */
	public static final String KEY_MAX_DATA_SIZE = "maxdatasize";
	/**
	 * The key of the parameter maximum size of the live-view image.
	 */
	public static final String KEY_MAX_RESOLUTION = "maxresolution";

	/**
	 * The base URL is built from the scheme, the host and the port when open() runs. Changing
	 * these values afterwards has no effect until close and open run again.
	 */
	private static final String PROTOCOL = "http";
	private static final String DEFAULT_HOST = "192.168.0.10";
	private static final int DEFAULT_PORT = 80;

	private static final String DEFAULT_HOST2 = "192.168.0.10";

	private static final String LOG_TAG = "OlympusCameraKit";

	/**
	 * The maximum length of the resized images. (pixels)
	 */
	public static final float SIZE_1024 = 1024;
	/**
	 * The maximum length of the resized images. (pixels)
	 */
	public static final float SIZE_1600 = 1600;
	/**
	 * The maximum length of the resized images. (pixels)
	 */
	public static final float SIZE_1920 = 1920;
	/**
	 * The maximum length of the resized images. (pixels)
	 */
	public static final float SIZE_2048 = 2048;

	/**
	 * Drive mode. (normal mode)
	 */
	public static final String DRIVE_MODE_NORMAL = "DRIVE_NORMAL";
	/**
	 * Drive mode. (continuous shooting)
	 */
	public static final String DRIVE_CONTINUE = "DRIVE_CONTINUE";

	/**
	 * Camera command attribute : The state of the SD card.
	 */
	public static final String CARD_STATUS = "cardstatus";
	/**
	 * Camera command attribute : The state of the attached to the camera of the lens.
	 */
	public static final String LENS_MOUNT_STATUS_KEY = "lensmountstatus";
	/**
	 * Camera command attribute : The operating status of the camera.
	 */
	public static final String IMAGING_STATE_KEY = "imagingstate";
	/**
	 * Camera command attribute : The focal length of the lens to be attached to the camera.
	 */
	public static final String FOCAL_LENGTH = "focallength";
	/**
	 * Camera command attribute : The focal length value for wide of the lens to be attached to the camera.
	 */
	public static final String WIDE_FOCAL_LENGTH = "widefocallength";
	/**
	 * Camera command attribute : The focal length value for tele of the lens to be attached to the camera.
	 */
	public static final String TELE_FOCAL_LENGTH_KEY = "telefocallength";
	/**
	 * Camera command attribute : Possibility to operate electronic zoom. 
	 */
	public static final String ELECTRIC_ZOOM = "electriczoom";
	/**
	 * Camera command attribute : The shooting mode macro.
	 */
	public static final String MACRO_SETTING = "macrosetting";
	/**
	 * Camera command attribute : The residual amount of the SD card is bytes.
	 */
	public static final String CARD_REMAIN_BYTE = "cardremainbyte";
	/**
	 * Camera command attribute : The number of remaining sheets SD card.
	 */
	public static final String CARD_REMAIN_NUM = "cardremainnum";
	/**
	 * Camera command attribute : The amount of time of the remaining SD card.
	 */
	public static final String CARD_REMAIN_SEC = "cardremainsec";
	/**
	 * Camera command attribute : The temperature of the camera.
	 */
	public static final String STATE_NORMAL = "normal";
	/**
	 * Camera command attribute : The temperature of the camera.
	 */
	public static final String HIGH_TEMP_KEY = "hightemp";
	/**
	 * Camera command attribute : Camera status of the AF operation.
	 */
	public static final String AF_FOCUS = "affocus";
	/**
	 * Camera command attribute : The coordinates of the frame AF.
	 */
	public static final String AF_FRAME_POINT = "afframepoint";
	/**
	 * Camera command attribute : The frame size of the AF.
	 */
	public static final String AF_FRAME_SIZE = "afframesize";
	/**
	 * Camera command attribute : The size of the AF frame.
	 */
	public static final String AF_FRAME_RECT = "_afframerect";

	/**
	 * Camera command attribute : If this value is set to 1, it generates shooting instruction you want to execute the shooting.
	 */
	public static final String TAKE = "take";
	/**
	 * Succeeded in shooting.
	 */
	public static final String RESULT_OK = "ok";
	/**
	 * Failed in shooting.
	 */
	public static final String RESULT_NG = "ng";

	/**
	 * A chunk of data read from a camera response.
	 * 
	 */
	public static class Frame {
		private byte[] data;
		private long offset;
		private long length;
		private boolean last;
		private boolean cancelled;

		public byte[] getData() {
			return this.data;
		}

		public long getOffset() {
			return this.offset;
		}

		public long getLength() {
			return this.length;
		}

		public boolean isLast() {
			return this.last;
		}

		protected boolean isCancelled() {
			return this.cancelled;
		}

		/**
		 * Sets the cancelled flag only when this frame is marked last. On any other frame the call
		 * does nothing.
		 */
		public void cancel() {
			if (this.last) {
				this.cancelled = true;
			}
		}

		public Frame(byte[] data, long offset, long length, boolean last) {
			this.data = data;
			this.offset = offset;
			this.length = length;
			this.last = last;
			this.cancelled = false;
		}

		public Frame(long offset, long length, boolean last) {
			this(null, offset, length, last);
		}
	}

	/**
	 * Receives each chunk as the body is read, so callers can report progress or stream the bytes.
	 */
	private interface ChunkListener extends EventListener {
		public void onChunk(Frame frame);
	}

	private ExecutorService executor;
	/**
	 * The value is captured once when the object is built, so log lines from isRecording() keep
	 * the same tag for the whole life of the instance.
	 */
	private final String identity = this.toString();

	private Context context = null;
	private boolean connected = false;

	private String scheme = PROTOCOL;
	private String host = DEFAULT_HOST;
	private int port = DEFAULT_PORT;
	private String baseUrl = null;

	/**
	 * This value is checked by open() but is not used to build the base URL.
	 */
	private String cameraAddress = DEFAULT_HOST2;
	
	private String userAgent = LOG_TAG;

	/**
	 * Gets the context.
	 *
	 * @return the context
	 */
	public Context getContext() {
		return this.context;
	}

	/**
	 * Sets the context.
	 *
	 * @param context the context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Gets the host of the camera.
	 *
	 * @return the host
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * Sets the host of the camera.
	 *
	 * @param host the host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Gets the port of the camera.
	 *
	 * @return the port
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * Sets the port of the camera.
	 *
	 * @param port the port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Gets the http host of the camera.
	 *
	 * @return the http host
	 */
	public String getHttpHost() {
		return this.cameraAddress;
	}

	/**
	 * Sets the http host of the camera.
	 *
	 * @param httpHost the http host
	 */
	public void setHttpHost(String httpHost) {
		this.cameraAddress = httpHost;
	}

	/**
	 * Gets the user agent of the camera.
	 *
	 * @return the user agent
	 */
	public String getUserAgent() {
		return this.userAgent;
	}

	/**
	 * Sets the user agent of the camera.
	 *
	 * @param userAgent the user agent
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/* (Non Javadoc)
	 * @see jp.co.sellerex.camerakit.CameraApi
	 */
	@Override
	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * Starts communication with the camera.
	 */
	public void open() throws CameraException {
		// A second call to open() while already connected returns without rebuilding the URL or
		// the executor, so the current pool is kept.
		if (this.connected) {
			OLYCameraLog.d("already opend.");
			return;
		}

		// All five settings are checked before any state changes. A failed open() therefore leaves
		// connected false and the executor unset.
		if (this.context == null) {
			OLYCameraLog.d("Invalid Context.");
			throw new CameraException("Invalid Context.");
		}

		if (this.host == null || this.host.length() < 1) {
			OLYCameraLog.d("Invalid CGI host name.");
			throw new CameraException("Invalid CGI host name.");
		}

		// Accepts only the valid TCP port range 1 to 65535. Port 0 and negative values are
		// rejected.
		if (this.port < 1 || this.port > 65535) {
			OLYCameraLog.d("Invalid CGI port number.");
			throw new CameraException("Invalid CGI port number.");
		}

		if (this.cameraAddress == null || this.cameraAddress.length() < 1) {
			OLYCameraLog.d("Invalid HTTP-Host for CGI.");
			throw new CameraException("Invalid HTTP-Host for CGI.");
		}

		if (this.userAgent == null || this.userAgent.length() < 1) {
			OLYCameraLog.d("Invalid User-Agent for CGI.");
			throw new CameraException("Invalid User-Agent for CGI.");
		}

		this.baseUrl = this.scheme + "://" + this.host;
		if (this.port != DEFAULT_PORT) {
			this.baseUrl += ":" + this.port;
		}

		// Two worker threads are used. Every public request waits on its own task, so one caller
		// never has more than one request in flight.
		this.executor = Executors.newFixedThreadPool(2);

		this.connected = true;
	}

	/**
	 * Ends communication with the camera.
	 */
	@Override
	public boolean isRecording() {
		// This method tears the connection down. It clears the base URL and shuts the pool down
		// without waiting for running tasks. It returns true whether or not a connection was open,
		// so calling it twice is harmless.
		if (!this.connected) {
			OLYCameraLog.d(this.identity, "already closed.");
			return true;
		}

		this.baseUrl = null;
		this.executor.shutdown();
		this.executor = null;

		this.connected = false;
		return true;
	}

	@Override
	protected void finalize() {
		// The same teardown also runs when the object is finalized, so a pool left open is still
		// shut down. Any error from super.finalize() is printed and not rethrown.
		this.isRecording();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public Packet getImageWithFlag(final String path, final boolean flag, final double timeout, final ProgressListener listener) throws CameraException {
		FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {
			public Packet request() throws Exception {
				String path_ptrim;
				HttpURLConnection connection = null;

				if (path.startsWith("/")) {
					path_ptrim = path.substring(1);
				} else {
					path_ptrim = path;
				}

				try {
					connection = openConnection(path_ptrim, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != 200) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					byte[] data = null;
					if (listener != null) {
						data = readResponseWithListener(connection, new ChunkListener() {
							@Override
							public void onChunk(Frame frame) {
								float progress = 0;
								if (frame.getLength() != 0) {
									// Progress is the fraction of the body read so far. For
									// example, an offset of 512 with a length of 2048 gives 0.25.
									// The division is done in double to avoid integer truncation.
									// A length of 0 means the total is unknown, and progress stays
									// 0 instead of dividing by zero.
									progress = (float)(frame.getOffset() / (double)frame.getLength());
								}

								LiveViewFrame ldata = new LiveViewFrame(progress, true);
								listener.onFrame(ldata);
								// If the listener marks the frame consumed, the chunk is flagged
								// through cancel(). Frame.cancel() takes effect only on a frame
								// whose last flag is set.
								if (ldata.isConsumed()) {
									frame.cancel();
								}
							}
						});
					} else {
						data = readResponse(connection);
					}

					// An empty body is treated as a broken response, not as an empty file.
					if (data == null || data.length == 0) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					return new Packet(data);
				} catch (IOException e) {
					throw new CameraException(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
				}
			}

			@Override
			public Packet call() throws Exception {
				return request();
			}
		});

		// Throws NullPointerException if open() has not run, or if isRecording() has already
		// cleared the executor. Callers must keep open() and this method in that order.
		this.executor.execute(task);

		try {
			// Any failure inside the task reaches this point wrapped by FutureTask, so the cause
			// is unwrapped before it is rethrown. If get() itself fails without a cause, for
			// example on interruption, the new CameraException is built from a null cause.
			return task.get();
		} catch (Throwable e) {
			throw new CameraException(e.getCause());
		}
	}

	@Override
	public void setImageOption(final String path, final double timeout, final ProgressListener listener) throws CameraException {
		FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
			public Void request() throws Exception {
				String path_ptrim;
				HttpURLConnection connection = null;

				if (path.startsWith("/")) {
					path_ptrim = path.substring(1);
				} else {
					path_ptrim = path;
				}

				try {
					connection = openConnection(path_ptrim, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != 200) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					if (listener != null) {
						readToListener(connection, new ChunkListener() {
							@Override
							public void onChunk(Frame frame) {
								byte[] data = frame.getData();
								float progress = 0;
								if (frame.getLength() != 0) {
									progress = (float)(frame.getOffset() / (double)frame.getLength());
								}

								LiveViewFrame ldata = new LiveViewFrame(data, progress, true);
								listener.onFrame(ldata);
								if (ldata.isConsumed()) {
									frame.cancel();
								}
							}
						});
					}
				} catch (IOException e) {
					throw new CameraException(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
				}

				return null;
			}

			@Override
			public Void call() throws Exception {
				return request();
			}
		});

		this.executor.execute(task);

		try {
			task.get();
		} catch (Throwable e) {
			throw new CameraException(e.getCause());
		}
	}

	@Override
	public String getPropertyValue(double timeout) throws CameraException {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String request() throws Exception {
				HttpURLConnection connection = null;
				try {
					connection = openConnection("get_connectmode.cgi", timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != 200) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					// The comparison is exact, so a content type carrying a charset parameter is
					// rejected. If the header is absent, getContentType() returns null and this
					// line throws NullPointerException, which reaches the caller wrapped in a
					// CameraException.
					if (!connection.getContentType().equals("text/xml")) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					byte[] data = readResponse(connection);
					LinkedHashMap<String, Object> values = (new XmlMapParser()).parseXml(data);
					String value = null;
					if (values != null) {
						value = (String)values.get("connectmode");
					}

					if (value == null) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					return value;
				} catch (IOException e) {
					throw new CameraException(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
				}
			}

			@Override
			public String call() throws Exception {
				return request();
			}
		});

		this.executor.execute(task);

		try {
			return task.get();
		} catch (Throwable e) {
			throw new CameraException(e.getCause());
		}
	}

	/**
	 * Switches the mode of the camera and returns the result that the camera reported.
	 *
	 * @param mode the mode of the camera
	 */
	private String switchMode(final String mode, final double timeout) throws CameraException {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String request() throws Exception {
				HttpURLConnection connection = null;
				try {
					LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
					params.put("mode", mode);

					connection = openConnection("switch_cameramode.cgi", params, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != 200) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					if (!connection.getContentType().equals("text/xml")) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					byte[] data = readResponse(connection);
					LinkedHashMap<String, Object> values = (new XmlMapParser()).parseXml(data);
					String value = null;
					if (values != null) {
						value = (String)values.get("result");
					}

					if (value == null) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					return value;
				} catch (IOException e) {
					throw new CameraException(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
				}
			}

			@Override
			public String call() throws Exception {
				return request();
			}
		});

		this.executor.execute(task);

		try {
			return task.get();
		} catch (Throwable e) {
			throw new CameraException(e.getCause());
		}
	}

	/**
	 * Switch to playback mode.
	 */
	@Override
	public String getProperty(double timeout) throws CameraException {
		return this.switchMode("play", timeout);
	}

	/**
	 * Switches to recording mode with the given size of the live-view image.
	 */
	@Override
	public String formatImageSize(final ImageSize size, double timeout) throws CameraException {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String request() throws Exception {
				HttpURLConnection connection = null;
				try {
					// A LinkedHashMap is used so the parameters keep their insertion order: "mode"
					// comes before "lvqty".
					LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
					params.put("mode", "rec");
					// Width and height are zero-padded to four digits, so 640 by 480 is sent as
					// "0640x0480". Values above 9999 would produce more digits.
					params.put("lvqty", String.format("%04dx%04d", size.getWidth(), size.getHeight()));

					connection = openConnection("switch_cameramode.cgi", params, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != 200) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					if (!connection.getContentType().equals("text/xml")) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					byte[] data = readResponse(connection);
					LinkedHashMap<String, Object> values = (new XmlMapParser()).parseXml(data);
					String value = null;
					if (values != null) {
						value = (String)values.get("result");
					}

					if (value == null) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					return value;
				} catch (IOException e) {
					throw new CameraException(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
				}
			}

			@Override
			public String call() throws Exception {
				return request();
			}
		});

		this.executor.execute(task);

		try {
			return task.get();
		} catch (Throwable e) {
			throw new CameraException(e.getCause());
		}
	}

	/**
	 * Switch to stand-alone mode.
	 */
	@Override
	public String getCurrentMode(double timeout) throws CameraException {
		return this.switchMode("standalone", timeout);
	}

	@Override
	public String getStatus(double timeout) throws CameraException {
		return this.switchMode("maintenance", timeout);
	}

	@Override
	public String getBatteryText(double timeout) throws CameraException {
		return this.switchMode("playmaintenance", timeout);
	}

	@Override
	public String getVersionText(double timeout) throws CameraException {
		return this.switchMode("playstream", timeout);
	}

	/**
	 * Asks the camera to power off.
	 */
	@Override
	public void startSession(double timeout) throws CameraException {
		FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
			public Void request() throws Exception {
				HttpURLConnection connection = null;
				try {
					connection = openConnection("exec_pwoff.cgi", timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != 202) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					// The body is read and then discarded. The link is expected to drop after
					// this, so the log line reminds the caller to check the Wi-Fi state.
					readResponse(connection);
					OLYCameraLog.d("Make sure that Wi-Fi disconnected.");
				} catch (IOException e) {
					throw new CameraException(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
				}

				return null;
			}

			@Override
			public Void call() throws Exception {
				return request();
			}
		});

		this.executor.execute(task);

		try {
			task.get();
		} catch (Throwable e) {
			throw new CameraException(e.getCause());
		}
	}

	/**
	 * (Non-Javadoc)
	 * @see jp.co.sellerex.camerakit.CameraApi#getImageWithZoom(java.lang.String, float, double, jp.co.sellerex.camerakit.ProgressListener)
	 */
	@Override
	public Packet getImageWithZoom(final String path, final float zoom, final double timeout, final ProgressListener listener) throws CameraException {

		OLYCameraLog.d("path=%s, size=%f", path, zoom);
		FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {
			public Packet request() throws Exception {
				HttpURLConnection connection = null;

				LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
				// The path is passed as-is, without the leading-slash trimming that
				// getImageWithFlag applies.
				params.put("DIR", path);
				// The size is sent with no decimal places. SIZE_1024 becomes "1024", and 1600.6
				// would become "1601".
				params.put("size", String.format("%1.0f", zoom));

				try {
					connection = openConnection("get_resizeimg.cgi", params, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != 200) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					if (!connection.getContentType().equals("image/jpeg")) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					byte[] data = null;
					if (listener != null) {
						data = readResponseWithListener(connection, new ChunkListener() {
							@Override
							public void onChunk(Frame frame) {
								float progress = 0;
								if (frame.getLength() != 0) {
									progress = (float)(frame.getOffset() / (double)frame.getLength());
								}

								LiveViewFrame ldata = new LiveViewFrame(progress, true);
								listener.onFrame(ldata);
								if (ldata.isConsumed()) {
									frame.cancel();
								}
							}
						});
					} else {
						data = readResponse(connection);
					}

					if (data == null || data.length == 0) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					return new Packet(data);
				} catch (IOException e) {
					throw new CameraException(e);
				} finally {
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
				}
			}

			@Override
			public Packet call() throws Exception {
				return request();
			}
		});

		this.executor.execute(task);

		try {
			return task.get();
		} catch (Throwable e) {
			throw new CameraException(e.getCause());
		}
	}
}
