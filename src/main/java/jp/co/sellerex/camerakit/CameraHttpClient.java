/*
 * Drives a camera over HTTP. Each public command builds a GET or POST to a CGI path under a base
 * URL, runs it as a FutureTask on a two-thread pool, and blocks the calling thread until that task
 * ends. open() must run first: it checks the context, host, port, Host header and User-Agent,
 * builds the base URL and creates the pool, and close() clears both again. On the worker, each
 * request takes the same path: openConnection (URL, timeouts, headers, and on newer Android a
 * Wi-Fi network binding when one exists), then connectGet or sendPost, a status and content-type
 * check, and finally readResponse, readToListener or describeError. XML replies become maps
 * through XmlMapParser and plain-text file lists pass through parseFileList; worker failures reach
 * the caller as a CameraException wrapping the worker's own exception.
 */
package jp.co.sellerex.camerakit;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
	 * Copied into the scheme field, which has no setter; open() puts it in front of the host when
	 * it builds baseUrl, so every request this class sends uses plain HTTP.
	 */
	private static final String PROTOCOL = "http";
	/**
	 * Starting value of the host field. A caller that never calls setHost reaches this host.
	 * open() rejects only a null or empty host, not one that cannot be reached.
	 */
	private static final String DEFAULT_HOST = "192.168.0.10";
	/**
	 * The one port that open() leaves out of baseUrl. With this value the URL has no ':port' part.
	 * Any other value from 1 to 65535 is appended, such as ':8080'.
	 */
	private static final int DEFAULT_PORT = 80;

	/**
	 * Starting value of httpHost. openConnection sends it as the Host header on every request,
	 * whatever host baseUrl actually connects to.
	 */
	private static final String DEFAULT_HTTP_HOST = "192.168.0.10";

	/**
	 * Starting value of userAgent. open() refuses to start if it has been replaced by null or an
	 * empty string, and openConnection sends it with each request.
	 */
	private static final String DEFAULT_USER_AGENT = "OlympusCameraKit";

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
		/**
		 * The bytes read in one step. Frames built by readResponseWithListener leave it null
		 * because they only report progress. readToListener puts a fresh copy here for each chunk.
		 */
		private byte[] data;
		/**
		 * The running count of bytes received so far, not the start of this chunk. Progress
		 * handlers divide it by length, so an offset of 2048 with a length of 4096 gives 0.5.
		 */
		private long offset;
		/**
		 * The announced Content-Length, or 0 when the server gave none. Every progress handler
		 * tests for 0 before dividing, so an unknown length reports a progress of 0 instead of
		 * failing.
		 */
		private long length;
		/**
		 * Guards cancel(). Every Frame built in this file passes true, so a cancel() from any
		 * listener here takes effect.
		 */
		private boolean last;
		/**
		 * Set by cancel(). The reader loops read it right after the listener returns; once it is
		 * true, the loop stops and throws a CameraException saying the download was cancelled.
		 */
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

		/**
		 * Protected, so listeners ask for cancellation through cancel() while the readers in this
		 * class are the ones that read the flag.
		 */
		protected boolean isCancelled() {
			return this.cancelled;
		}

		/**
		 * Marks the frame so the current download stops once the listener returns. Because the
		 * reader checks the flag only after the callback, the chunk just reported has already been
		 * read.
		 */
		public void cancel() {
			if (this.last) {
				this.cancelled = true;
			}
		}

		/**
		 * Stores the values as given. The array is kept by reference, which is why readToListener
		 * passes a copy: the next read would otherwise overwrite the bytes the listener holds.
		 */
		public Frame(byte[] data, long offset, long length, boolean last) {
			this.data = data;
			this.offset = offset;
			this.length = length;
			this.last = last;
			this.cancelled = false;
		}

		/**
		 * Progress-only form used by readResponseWithListener. The bytes stay in the reader's own
		 * buffer, and the listener sees only the offset and length.
		 */
		public Frame(long offset, long length, boolean last) {
			this(null, offset, length, last);
		}
	}

	/**
	 * Callback the readers invoke once per successful read, on the worker thread and before the
	 * next read. The public methods adapt the caller's ProgressListener to it, so a slow listener
	 * slows the download itself.
	 */
	private interface ChunkListener extends EventListener {
		public void onChunk(Frame frame);
	}

	/**
	 * The two-thread pool created by open() and shut down and cleared by close(). Every public
	 * command runs its request on it, so it is null both before the first open() and after
	 * close().
	 */
	private ExecutorService executor;
	/**
	 * The value is captured once when the object is built, so log lines from close() keep
	 * the same tag for the whole life of the instance.
	 */
	private final String identity = this.toString();

	/**
	 * Needed by openWifiConnection to reach the connectivity service. open() refuses to start
	 * while it is null. The field is read on every request, so setContext after open() changes the
	 * context used by later requests.
	 */
	private Context context = null;
	/**
	 * True between a successful open() and the next close(). Both methods return early when the
	 * flag already has the value they would set, so calling either one twice is harmless.
	 */
	private boolean connected = false;

	/**
	 * Always PROTOCOL, since no setter touches it. It is the first part of baseUrl.
	 */
	private String scheme = PROTOCOL;
	/**
	 * Read only by open() when it builds baseUrl. A change made after open() therefore reaches
	 * requests only after close() and open() are called again.
	 */
	private String host = DEFAULT_HOST;
	private int port = DEFAULT_PORT;
	private String baseUrl = null;

	/**
	 * Read by openConnection on every request, so, unlike host, a new value applies to the next
	 * request without reopening.
	 */
	private String httpHost = DEFAULT_HTTP_HOST;
	
	/**
	 * Read by openConnection for each request's User-Agent header, so a change applies to the next
	 * request without reopening.
	 */
	private String userAgent = DEFAULT_USER_AGENT;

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
		// Takes effect at the next open(), because baseUrl is fixed there. open() throws if the
		// value is null or empty at that point.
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
		// Takes effect at the next open(), which checks it against 1 to 65535. Port 80 leaves the
		// port out of baseUrl; any other valid value is appended after a colon.
		this.port = port;
	}

	/**
	 * Gets the http host of the camera.
	 *
	 * @return the http host
	 */
	public String getHttpHost() {
		return this.httpHost;
	}

	/**
	 * Sets the http host of the camera.
	 *
	 * @param httpHost the http host
	 */
	public void setHttpHost(String httpHost) {
		// Used directly as the Host header by openConnection, so it applies from the next request
		// on. open() rejects a null or empty value.
		this.httpHost = httpHost;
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
		// Sent as the User-Agent header of every later request. open() rejects a null or empty
		// value but does not check its content.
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
		// A second open() keeps the existing pool and baseUrl. Host or port changes made since the
		// first open() are picked up only after close() has run.
		if (this.connected) {
			OLYCameraLog.d("already opend.");
			return;
		}

		// The checks run in this order and stop at the first failure. Nothing is built before they
		// all pass, so a failed open() leaves connected false and no pool, and it can be retried
		// once the field is fixed.
		if (this.context == null) {
			OLYCameraLog.d("Invalid Context.");
			throw new CameraException("Invalid Context.");
		}

		if (this.host == null || this.host.length() < 1) {
			OLYCameraLog.d("Invalid CGI host name.");
			throw new CameraException("Invalid CGI host name.");
		}

		// Port 0, negative ports and values above 65535 are refused, while both ends of the range,
		// 1 and 65535, are accepted.
		if (this.port < 1 || this.port > 65535) {
			OLYCameraLog.d("Invalid CGI port number.");
			throw new CameraException("Invalid CGI port number.");
		}

		if (this.httpHost == null || this.httpHost.length() < 1) {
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

		// A fresh pool on each successful open(), since close() shut the old one down. With two
		// threads, at most two requests are in flight at once; further callers wait in the pool's
		// queue while blocked in get().
		this.executor = Executors.newFixedThreadPool(2);

		// Set last, after every check has passed and the pool exists, so isConnected() reports
		// true only once commands have an executor to run on.
		this.connected = true;
	}

	/**
	 * Ends communication with the camera.
	 */
	@Override
	public boolean close() {
		// Returns true on both paths, so the result tells nothing about whether anything was open.
		// The identity tag keeps this instance's log lines recognisable even when close() runs
		// from finalize().
		if (!this.connected) {
			OLYCameraLog.d(this.identity, "already closed.");
			return true;
		}

		// A task still waiting in the queue that runs after this line builds a URL that starts
		// with null. openConnection then reports that task as 'Could not connect to the server.'
		this.baseUrl = null;
		// shutdown() lets running and queued tasks finish but accepts no new ones. The field is
		// cleared right after, so a later command fails at the null executor instead of having its
		// task rejected.
		this.executor.shutdown();
		this.executor = null;

		// Cleared last, so the next open() passes its first check and builds a new pool and a new
		// baseUrl.
		this.connected = false;
		return true;
	}

	/**
	 * Runs close() when the object is collected. close() checks connected first, so an instance
	 * the caller already closed only logs and returns here.
	 */
	@Override
	protected void finalize() {
		this.close();
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads any camera path into a Packet. The request runs on the pool while the calling
	 * thread waits in task.get(), so this call blocks until the whole body has arrived or the
	 * request fails.
	 */
	@Override
	public Packet getContent(final String path, final boolean flag, final double timeout, final ProgressListener listener) throws CameraException {
		// The Callable only forwards to request(). All the work, including the slash trimming,
		// happens on a pool thread, and whatever it throws comes back through task.get().
		FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {
			public Packet request() throws Exception {
				String trimmedPath;
				HttpURLConnection connection = null;

				// Only one leading slash is removed, because openConnection adds its own:
				// '/DCIM/100/P1.JPG' becomes 'DCIM/100/P1.JPG'. A path starting with two slashes
				// keeps one of them in the URL.
				if (path.startsWith("/")) {
					trimmedPath = path.substring(1);
				} else {
					trimmedPath = path;
				}

				try {
					connection = openConnection(trimmedPath, timeout);
					// Logged before connecting, so the log shows the target URL even when the
					// connection then fails.
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					// Any status other than 200 becomes a CameraException whose text comes from
					// describeError. For some statuses describeError also reads the error body to
					// add the camera's error code.
					if (connection.getResponseCode() != 200) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					byte[] data = null;
					// With a listener, progress is reported after each read and the listener can
					// stop the download. Without one, readResponse collects the same bytes
					// silently.
					if (listener != null) {
						data = readResponseWithListener(connection, new ChunkListener() {
							@Override
							public void onChunk(Frame frame) {
								float progress = 0;
								// When the server gave no Content-Length, the frame length is 0
								// and progress stays 0. Otherwise, for example, 3072 of 4096 bytes
								// gives 0.75.
								if (frame.getLength() != 0) {
									progress = (float)(frame.getOffset() / (double)frame.getLength());
								}

								LiveViewFrame progressEvent = new LiveViewFrame(progress, true);
								listener.onProgress(progressEvent);
								// If the listener marks the event consumed, the frame is cancelled
								// and the reader throws. The request then ends with that
								// cancellation error, and no Packet is returned.
								if (progressEvent.isConsumed()) {
									frame.cancel();
								}
							}
						});
					} else {
						data = readResponse(connection);
					}

					// An empty body counts as a broken reply, so a Packet returned from here
					// always holds at least one byte.
					if (data == null || data.length == 0) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					return new Packet(data);
				} catch (IOException e) {
					// I/O failures are wrapped as CameraException. A CameraException thrown above
					// is not an IOException, so it passes through unchanged.
					throw new CameraException(e);
				} finally {
					// Runs on success and on every error path, so each request releases its
					// connection before the worker thread takes its next task.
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

		// Throws NullPointerException if open() has not run, or if close() has already
		// cleared the executor. Callers must keep open() and this method in that order.
		this.executor.execute(task);

		// get() waits for the worker. An ExecutionException carries the worker's exception as its
		// cause, and that cause is wrapped again here, so callers receive a CameraException whose
		// cause may itself be a CameraException.
		try {
			return task.get();
		} catch (Throwable e) {
			// An InterruptedException raised while the calling thread waits normally has no cause,
			// so the CameraException built in that case also has a null cause.
			throw new CameraException(e.getCause());
		}
	}

	/**
	 * Streams a download chunk by chunk to the listener instead of collecting it. Nothing is
	 * returned, and at most one 1024-byte buffer plus one copy per chunk is held at a time.
	 */
	@Override
	public void getLargeContent(final String path, final double timeout, final ProgressListener listener) throws CameraException {
		FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
			public Void request() throws Exception {
				String trimmedPath;
				HttpURLConnection connection = null;

				if (path.startsWith("/")) {
					trimmedPath = path.substring(1);
				} else {
					trimmedPath = path;
				}

				try {
					connection = openConnection(trimmedPath, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != 200) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					// Without a listener the body is not read at all. The call then only confirms
					// the 200 status before the connection is closed.
					if (listener != null) {
						readToListener(connection, new ChunkListener() {
							@Override
							public void onChunk(Frame frame) {
								byte[] data = frame.getData();
								float progress = 0;
								// Same ratio as in getContent. readToListener turns a missing
								// Content-Length into 0, so an unknown length reports a progress
								// of 0 for every chunk.
								if (frame.getLength() != 0) {
									progress = (float)(frame.getOffset() / (double)frame.getLength());
								}

								// The event carries this chunk's own bytes. readToListener made
								// them a fresh copy, so the listener may keep the array after it
								// returns.
								LiveViewFrame progressEvent = new LiveViewFrame(data, progress, true);
								listener.onProgress(progressEvent);
								if (progressEvent.isConsumed()) {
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

				// Reaching here means the status was 200 and, with a listener, that the stream
				// delivered at least the announced length before it ended.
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
	 * Asks get_connectmode.cgi for the connection mode and returns the text of its top-level
	 * connectmode element exactly as the camera sent it.
	 */
	@Override
	public String getConnectMode(double timeout) throws CameraException {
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

					// The check is an exact string comparison, so a content type that carries
					// parameters, such as a charset, is rejected as a broken reply. A missing
					// header gives null here and fails with a NullPointerException on the worker.
					if (!connection.getContentType().equals("text/xml")) {
						CameraException error = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					byte[] data = readResponse(connection);
					// A new parser for each request. The parsed document maps element names to
					// strings or nested maps, and connectmode is read straight from its top level.
					LinkedHashMap<String, Object> values = (new XmlMapParser()).parseXml(data);
					String value = null;
					if (values != null) {
						// A value that is not a String throws ClassCastException here. That is not
						// caught locally, so it reaches the caller as the cause of the
						// CameraException.
						value = (String)values.get("connectmode");
					}

					// Covers both a body the parser rejects and a document without connectmode, so
					// a value returned from here is never null.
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
		// Shared by the mode switches that need only a mode name. It sends
		// switch_cameramode.cgi?mode=NAME and returns the text of the camera's top-level result
		// element.
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String request() throws Exception {
				HttpURLConnection connection = null;
				try {
					LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
					params.put("mode", mode);

					// A LinkedHashMap keeps the order of insertion, so the query is exactly
					// ?mode=play for switchToPlaybackMode.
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
						// Unlike getConnectMode, the answer sits in a top-level result element; a
						// reply without one is reported as broken.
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
	public String switchToPlaybackMode(double timeout) throws CameraException {
		// Delegates to switchMode with mode 'play'. The returned string is whatever the camera
		// wrote as its result.
		return this.switchMode("play", timeout);
	}

	/**
	 * Switches to recording mode with the given size of the live-view image.
	 */
	@Override
	public String switchToRecordingMode(final ImageSize size, double timeout) throws CameraException {
		// Kept apart from switchMode because recording mode needs a second parameter, lvqty, after
		// mode=rec. The request path and the result handling are otherwise the same.
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String request() throws Exception {
				HttpURLConnection connection = null;
				try {
					LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
					params.put("mode", "rec");
					// Each side is zero-padded to four digits using US digits, so a 640 by 480
					// size is sent as lvqty=0640x0480. A side above 9999 simply gets more digits.
					params.put("lvqty", String.format(Locale.US, "%04dx%04d", size.getWidth(), size.getHeight()));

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
	public String switchToStandaloneMode(double timeout) throws CameraException {
		// Delegates to switchMode with mode 'standalone' and returns the camera's result text
		// unchanged.
		return this.switchMode("standalone", timeout);
	}

	/**
	 * Delegates to switchMode with mode 'maintenance'. The result element is returned as sent.
	 */
	@Override
	public String switchToMaintenanceMode(double timeout) throws CameraException {
		return this.switchMode("maintenance", timeout);
	}

	/**
	 * Delegates to switchMode with mode 'playmaintenance'. Errors and result handling are those of
	 * switchMode.
	 */
	@Override
	public String switchToPlayMaintenanceMode(double timeout) throws CameraException {
		return this.switchMode("playmaintenance", timeout);
	}

	/**
	 * Delegates to switchMode with mode 'playstream'. The same single-parameter request as the
	 * other mode switches.
	 */
	@Override
	public String switchToPlayStreamMode(double timeout) throws CameraException {
		return this.switchMode("playstream", timeout);
	}

	/**
	 * Asks the camera to power off.
	 */
	@Override
	public void powerOff(double timeout) throws CameraException {
		// Sends exec_pwoff.cgi with no parameters. After the reply has been drained, the worker
		// logs a reminder about the Wi-Fi connection.
		FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
			public Void request() throws Exception {
				HttpURLConnection connection = null;
				try {
					connection = openConnection("exec_pwoff.cgi", timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					// This command alone in the file treats 202 as success. A 200 reply is
					// reported through describeError like any other unexpected status.
					if (connection.getResponseCode() != 202) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					// The body is read and dropped. Only a failure to read it matters, and that
					// failure becomes a CameraException.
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
	 * @see jp.co.sellerex.camerakit.CameraApi#getResizedImage(java.lang.String, float, double, jp.co.sellerex.camerakit.ProgressListener)
	 */
	@Override
	public Packet getResizedImage(final String path, final float size, final double timeout, final ProgressListener listener) throws CameraException {

		// Logged on the calling thread before the task is queued, so the path and size appear in
		// the log even when the pool is missing.
		OLYCameraLog.d("path=%s, size=%f", path, size);
		FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {
			public Packet request() throws Exception {
				HttpURLConnection connection = null;

				LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
				// The path is passed as-is, without the leading-slash trimming that
				// getContent applies.
				params.put("DIR", path);
				// Rounded to a whole number using US digits, so SIZE_1600 is sent as size=1600,
				// and 1599.6 would also become 1600.
				params.put("size", String.format(Locale.US, "%1.0f", size));

				try {
					connection = openConnection("get_resizeimg.cgi", params, timeout);
					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
					connectGet(connection);
					if (connection.getResponseCode() != 200) {
						CameraException error = new CameraException(describeError(connection));
						OLYCameraLog.d(error.getMessage());
						throw error;
					}

					// Only an exact 'image/jpeg' content type is accepted. Any other value,
					// including one with extra parameters, is a broken reply.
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

								LiveViewFrame progressEvent = new LiveViewFrame(progress, true);
								listener.onProgress(progressEvent);
								if (progressEvent.isConsumed()) {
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

    /**
     * Get a list of files on the camera.
     * @param directory directory path to retrieve the file list from
     * @throws CameraException If error occur.
     */
    @Override
    public List<OLYCameraFileInfo> getContentList(
            final String directory, final double timeout,
            final ProgressListener listener) throws CameraException {
        // Lists the files under a directory. It reads get_imglist.cgi's plain-text reply and turns
        // it into file-info objects through parseFileList.
        final FutureTask<List<OLYCameraFileInfo>> task = new FutureTask<List<OLYCameraFileInfo>>(
                new Callable<List<OLYCameraFileInfo>>() {

            @Override
            public List<OLYCameraFileInfo> call() throws Exception {
                final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("DIR", directory);

                HttpURLConnection conn = null;
                try {
                    String path = "get_imglist.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    // A 404 is taken as an empty directory and returns an empty, modifiable list
                    // without reading the body. Every other status that is not 200 is an error.
                    if (conn.getResponseCode() == 404) {
                        return new ArrayList<OLYCameraFileInfo>();
                    } else if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    } else if (!conn.getContentType().equals("text/plain")) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    byte[] resData = readResponse(conn);
                    // parseFileList returns null when the first line is not the version marker or
                    // when any entry fails to parse. The whole reply is then rejected, never
                    // partly returned.
                    List<OLYCameraFileInfo> list = parseFileList(resData);
                    if (list == null) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }
                    // One entry for each line after the marker, in the camera's order. A reply
                    // holding only the marker line gives an empty list.
                    return list;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        
        executor.execute(task);
        try {
            return task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Gets the thumbnail of the file specified by filePath (DIR),
     * together with the attributes the camera sends in its response headers.
     * 
     * @param filePath File path, or file name
     * @return thumbnail content
     * @throws CameraException If error occur.
     */
    @Override
    public Packet getThumbnail(final String filePath, final double timeout,
            final ProgressListener listener) throws CameraException {
        // Fetches a JPEG thumbnail and copies selected camera response headers into the Packet's
        // attributes, each under a fixed key.
        final FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {

            @Override
            public Packet call() throws Exception {
                final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("DIR", filePath);
                HttpURLConnection conn = null;
                
                try {
                    String path = "get_thumbnail.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    } else if (!conn.getContentType().equals("image/jpeg")) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    byte[] resData;
                    if (listener != null) {
                        resData = readResponseWithListener(conn, new ChunkListener() {
                            public void onChunk(Frame chunk) {
                                float completion;
                                // Progress is the running byte count divided by Content-Length, so
                                // 1024 of 8192 gives 0.125. It is 0 when the length is unknown.
                                if (chunk.getLength() != 0 ) {
                                    completion = (float)((double)chunk.getOffset() / (double)chunk.getLength());
                                } else {
                                    completion = 0f;
                                }

                                LiveViewFrame frame =
                                        new LiveViewFrame(completion, true);
                                listener.onProgress(frame);
                                // Cancelling makes readResponseWithListener throw, so no Packet is
                                // built and no headers are copied.
                                if (frame.isConsumed()) {
                                    chunk.cancel();
                                }
                            }
                        });
                    } else {
                        resData = readResponse(conn);
                    }
                    if (resData == null || resData.length == 0) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }
                    
                    // Headers are read after the body. Each one is copied only when present, so a
                    // key missing from the attributes means the camera did not send that header.
                    Packet packet = new Packet(resData);
                    String gpsTag = conn.getHeaderField("X-GPS-Tag");
                    if (gpsTag != null) {
                        packet.getAttributes().put("gpstag", gpsTag);
                    }
                    String movieSec = conn.getHeaderField("X-Movie-Sec");
                    if (movieSec != null) {
                        packet.getAttributes().put("moviesec", movieSec);
                    }
                    // Stored under 'Orientation', with a capital O. The other header-derived keys
                    // here are all lower case.
                    String Orientation = conn.getHeaderField("X-Rotation-Info");
                    if (Orientation != null) {
                        packet.getAttributes().put("Orientation", Orientation);
                    }
                    String detectVersion = conn.getHeaderField("X-DetectVersion");
                    if (detectVersion != null) {
                        packet.getAttributes().put("detectversion", detectVersion);
                    }
                    String detectID = conn.getHeaderField("X-DetectID");
                    if (detectID != null) {
                        packet.getAttributes().put("detectid", detectID);
                    }   
                    String groupID = conn.getHeaderField("X-GroupID");
                    if (groupID != null) {
                        packet.getAttributes().put("groupid", groupID);
                    }
                    String shortMovie = conn.getHeaderField("X-Movie-ShortMovie");
                    if (shortMovie != null) {
                        packet.getAttributes().put("shortmovie", shortMovie);
                    }
                    return packet;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        
        executor.execute(task);
        try {
            return task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Gets the screennail of the file specified by filePath (DIR).
     * 
     * @param filePath File path, or file name
     * @return screennail content
     * @throws CameraException If error occur.
     */
    @Override
    public Packet getScreennail(final String filePath, final double timeout,
            final ProgressListener listener) throws CameraException {
        // Same flow as getThumbnail, but against get_screennail.cgi. The Packet carries only the
        // JPEG bytes, and no response headers are copied.
        final FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {

            @Override
            public Packet call() throws Exception {
                final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("DIR", filePath);
                HttpURLConnection conn = null;
                
                try {
                    String path = "get_screennail.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    } else if (!conn.getContentType().equals("image/jpeg")) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    byte[] resData;
                    if (listener != null) {
                        resData = readResponseWithListener(conn, new ChunkListener() {
                            public void onChunk(Frame chunk) {
                                float completion;
                                if (chunk.getLength() != 0 ) {
                                    completion = (float)((double)chunk.getOffset() / (double)chunk.getLength());
                                } else {
                                    completion = 0f;
                                }

                                LiveViewFrame frame =
                                        new LiveViewFrame(completion, true);
                                listener.onProgress(frame);
                                if (frame.isConsumed()) {
                                    chunk.cancel();
                                }
                            }
                        });
                    } else {
                        resData = readResponse(conn);
                    }
                    // An empty JPEG body is refused, so a Packet returned from here is never
                    // empty.
                    if (resData == null || resData.length == 0) {
                        CameraException cameraException =
                                new CameraException("The camera has returned "
                                        + "a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }
                    
                    return new Packet(resData);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        
        executor.execute(task);
        try {
            return task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Convenience overload that leaves the point out. It runs the same request as the
     * three-argument form, on the same pool.
     */
    @Override
    public void startTakingPicture(int upperLimit, double timeout)
            throws CameraException {
        // Passing a null point means only "com" and, when upperLimit is positive, "upperlimit" are sent.
        startTakingPicture(null, upperLimit, timeout);
    }

    /**
     * Sends the start-take command, with an optional point and upper limit.
     */
    @Override
    public void startTakingPicture(final Point focusPoint, final int upperLimit,
            final double timeout) throws CameraException {
        // The shooting and AF/AE commands in this part all go to exec_takemotion.cgi and differ
        // only in their com value and optional point. Success means a 200 status; the body is
        // drained unread.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("com", "newstarttake");
                if (focusPoint != null) {
                    // Each coordinate is zero-padded to four digits, so Point(12, 345) becomes
                    // point=0012x0345.
                    params.put("point", String.format(Locale.US, "%04dx%04d", focusPoint.x, focusPoint.y));
                }
                // A limit of zero or less leaves the parameter out entirely instead of sending 0.
                if (upperLimit > 0) {
                    params.put("upperlimit", String.format(Locale.US, "%d", upperLimit));
                }

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    // Only the status is checked. The body of this command is never parsed, so the
                    // camera's reply text is not returned to the caller.
                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends the stop-take command.
     */
    @Override
    public void stopTakingPicture(final double timeout) throws CameraException {
        // Sends com=newstoptake with no other parameter. Like the start command, it reports
        // success only through a 200 status.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("com", "newstoptake");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends the start-movie-take command.
     */
    @Override
    public void startRecordingVideo(final double timeout) throws CameraException {
        // Sends com=newstartmovietake to exec_takemotion.cgi and discards the reply body after a
        // 200 status.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("com", "newstartmovietake");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends the stop-movie-take command.
     */
    @Override
    public void stopRecordingVideo(final double timeout) throws CameraException {
        // Counterpart of startRecordingVideo, sending com=newstopmovietake. Errors come either
        // from describeError or from the connection itself.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("com", "newstopmovietake");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Assigns the AF frame to the given point.
     * @throws CameraException If error occur.
     */
    @Override
    public void setAutoFocusPoint(final Point focusPoint, final double timeout) throws CameraException {
        // Assigns the AF frame at a point in the camera's coordinates. The point is padded exactly
        // as in startTakingPicture.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("com", "newassignafframe");
                // focusPoint must not be null. Unlike startTakingPicture there is no check, so
                // reading its x field would throw on the worker thread.
                params.put("point", String.format(Locale.US, "%04dx%04d", focusPoint.x, focusPoint.y));

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Release the AF frame.
     */
    @Override
    public void clearAutoFocusPoint(final double timeout) throws CameraException {
        // Sends com=newreleaseafframe. There is no point parameter, so the query holds only com.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("com", "newreleaseafframe");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Executes the AF lock.
     * @throws CameraException If error occur.
     */
    @Override
    public void lockAutoFocus(final double timeout) throws CameraException {
        // Sends com=newexecaflock and drains the reply. The method returns once the camera has
        // answered with 200.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            public Void call() throws Exception {
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("com", "newexecaflock");

                HttpURLConnection conn = null;
                try {
                    String path = "exec_takemotion.cgi";
                    conn = openConnection(path, params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            conn.getURL().toString());
                    connectGet(conn);

                    if (conn.getResponseCode() != 200) {
                        CameraException cameraException = new CameraException(describeError(conn));
                        OLYCameraLog.d(cameraException.getMessage());
                        throw cameraException;
                    }

                    // read responseData;
                    readResponse(conn);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });

        executor.execute(task);

        try {
            task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends com=newreleaseaflock. This method and the AE methods below build a String-typed map,
     * which openConnection accepts through its LinkedHashMap<String, ?> parameter.
     */
    @Override
    public void unlockAutoFocus(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
               HttpURLConnection conn = null;
               try {
                   LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                   params.put("com", "newreleaseaflock");
                   conn = openConnection("exec_takemotion.cgi", params, timeout);
                   OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                   connectGet(conn);
                   if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                       CameraException ex = new CameraException(describeError(conn));
                       OLYCameraLog.d(ex.getMessage());
                       throw ex; 
                   }
                   readResponse(conn);
               } 
               catch (IOException ex) {
                   throw new CameraException(ex);
               } 
               finally {
                   if (conn != null) {
                       conn.disconnect();
                   }
               }
               return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }
    }

    /**
     * Same point formatting as setAutoFocusPoint, but with com=newassignaeframe. The point must
     * not be null.
     */
    @Override
    public void setAutoExposurePoint(final Point point,final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newassignaeframe");
                    params.put("point", String.format(Locale.US, "%04dx%04d", point.x, point.y));
                    conn = openConnection("exec_takemotion.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }
    }

    /**
     * Sends com=newreleaseaeframe to exec_takemotion.cgi. Success is a 200 status.
     */
    @Override
    public void clearAutoExposurePoint(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newreleaseaeframe");
                    conn = openConnection("exec_takemotion.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }    
    }

    /**
     * Sends com=newexecaelock. The body is read to its end before the connection is dropped.
     */
    @Override
    public void lockAutoExposure(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newexecaelock");
                    conn = openConnection("exec_takemotion.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }    
    }

    /**
     * Sends com=newreleaseaelock. Any status other than 200 is reported with describeError's
     * message.
     */
    @Override
    public void unlockAutoExposure(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newreleaseaelock");
                    conn = openConnection("exec_takemotion.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }
    }

    /**
     * Asks the camera to start live view towards a local port. exec_takemisc.cgi handles this
     * command and the other misc commands below.
     */
    @Override
    public void startLiveView(final int port, final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "startliveview");
                    // Padded to five digits, so port 5555 is sent as port=05555, while 65000 stays
                    // port=65000.
                    params.put("port", String.format(Locale.US, "%05d", port));
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }
    }

    /**
     * Sends com=stopliveview with no port. A 200 status is the only sign of success.
     */
    @Override
    public void stopLiveView(final double timeout) throws CameraException {
        final FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "stopliveview");
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex; 
                    }
                    readResponse(conn);
                } 
                catch (IOException ex) {
                    throw new CameraException(ex);
                } 
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                return null;
            }
         });
         this.executor.execute(task);
         try {
              task.get();
         } 
         catch (Throwable ex) {
             throw new CameraException(ex.getCause());
         }
    }

    /**
     * Fetches the rec-view JPEG in a single read without progress, and attaches two detection
     * headers to the Packet when the camera sends them.
     */
    @Override
    public Packet getRecView(final double timeout) throws CameraException {
        
        // Execute the request that is sent to the camera.
        final FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {
            public Packet call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "getrecview");
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    if (!conn.getContentType().equals("image/jpeg")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] data = readResponse(conn);
                    if (data == null || data.length == 0) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    Packet packet = new Packet(data);
                    String header = null;

                    // The header value is assigned and tested in one expression, and the same
                    // variable is then reused for the second header.
                    if ((header = conn.getHeaderField("X-DetectVersion")) != null) {
                        packet.getAttributes().put("detectversion", header);
                    }
                    if ((header = conn.getHeaderField("X-DetectID")) != null) {
                        packet.getAttributes().put("detectid", header);
                    }
                    
                    return packet;
                }
                catch (IOException ex) {
                    throw new CameraException(ex);
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        this.executor.execute(task);
        
        try {
             return task.get();
        } 
        catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }

    /**
     * Fetches the last captured JPEG through com=getlastjpg. Unlike getRecView, it copies no
     * response headers into the Packet.
     */
    @Override
    public Packet getLastCapturedImage(final double timeout, final ProgressListener listener) throws CameraException {
            
        // Execute the request that is sent to the camera.
        final FutureTask<Packet> task = new FutureTask<Packet>(new Callable<Packet>() {
            public Packet call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "getlastjpg");
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // The same exact-match JPEG check and empty-body check as in getRecView
                    // apply here. A listener is told the progress of each chunk, as in
                    // getContent.
                    if (!conn.getContentType().equals("image/jpeg")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // A null listener selects the plain read. Otherwise each read reports
                    // progress, and the listener can cancel the download.
                    byte[] data = (listener == null) ? readResponse(conn) : readResponseWithListener(conn, new ChunkListener() {
                        @Override
                        public void onChunk(Frame frame) {
                            // For example, 6144 of 12288 bytes gives 0.5. With no Content-Length
                            // the progress stays 0 until the body ends.
                            LiveViewFrame progress = new LiveViewFrame((frame.getLength() != 0) ? (float)(frame.getOffset() / (double)frame.getLength()) : 0, true);
                            listener.onProgress(progress);
                            if (progress.isConsumed()) {
                                frame.cancel();
                            }
                        }
                    });
                    if (data == null || data.length == 0) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    return new Packet(data);
                }
                catch (IOException ex) {
                    throw new CameraException(ex);
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        this.executor.execute(task);
        
        try {
             return task.get();
        } 
        catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }

    /**
     * Starts driving the zoom lens. The direction and method are sent unchanged as dir and method,
     * after com=newctrlzoom and ctrl=start.
     */
    @Override
    public String startDrivingZoomLens(final String direction,final String method, final double timeout) throws CameraException {
        // Execute the request that is sent to the camera.
        final FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            public String call() throws Exception {
                HttpURLConnection conn = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", "newctrlzoom");
                    params.put("ctrl", "start");
                    // Values are pasted into the URL without encoding, so they must already be
                    // valid query text.
                    params.put("dir", direction);
                    params.put("method", method);
                    conn = openConnection("exec_takemisc.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", conn.getURL().toString());
                    connectGet(conn);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException ex = new CameraException(describeError(conn));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    if (!conn.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] body = readResponse(conn);
                    // Process the response.
                    LinkedHashMap<String, Object> map = new XmlMapParser().parseXml(body);
                    // A null map and a missing result both end in the broken-reply error below.
                    String result = map != null ? (String) map.get("result") : null;
                    if (result == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    return result;
                }
                catch (IOException ex) {
                    throw new CameraException(ex);
                }
                finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        this.executor.execute(task);
        
        try {
             return task.get();
        } 
        catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }

	/**
	 * Drives the zoom to a fixed focal length. dir is always 'fix', and the length goes in
	 * focallen.
	 */
	@Override
	public String startDrivingZoomLensToFocalLength(final float focalLength, final double timeout) throws CameraException {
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
					// Rounded to a whole number, so 42.4 is sent as focallen=42 and 42.5 as 43.
					params.put("focallen", String.format(Locale.US, "%1.0f", focalLength));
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
				// Reached only when result is non-null, because every failure above throws first.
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

	/**
	 * Sends com=newctrlzoom with ctrl=stop and returns the camera's top-level result element.
	 */
	@Override
	public String stopDrivingZoomLens(final double timeout) throws CameraException {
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

	/**
	 * Queries the digital zoom scope and returns the whole response element as a map, rather than
	 * a single value.
	 */
	@Override
	public Map<String, Object> getDigitalZoomScope(final double timeout) throws CameraException {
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
						// asMap is a cast. If response holds a plain string, the
						// ClassCastException ends the request and becomes the cause of the
						// caller's CameraException.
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

	/**
	 * Sets the digital zoom with an integer sent as scope, so a scale of 3 gives scope=3. The
	 * result element is returned.
	 */
	@Override
	public String changeDigitalZoomScale(final int scale, final double timeout) throws CameraException {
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
					// Formatted with Locale.US, so the number is written in ASCII digits whatever
					// the device locale.
					params.put("scope", String.format(Locale.US, "%d", scale));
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

	/**
	 * Changes the live-view size by sending com=changelvqty, using the same lvqty format as
	 * switchToRecordingMode.
	 */
	@Override
	public String changeLiveViewSize(final ImageSize size, final double timeout) throws CameraException {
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
					// A 320 by 240 size becomes lvqty=0320x0240.
					params.put("lvqty", String.format(Locale.US, "%04dx%04d", size.getWidth(), size.getHeight()));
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

	/**
	 * Sends exec_reset.cgi without parameters. A 200 status is success, and the body is dropped.
	 */
	@Override
	public void restoreFactorySettings(final double timeout) throws CameraException {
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

	/**
	 * Sends exec_format.cgi and returns the result element. The call waits for the reply, so the
	 * timeout must allow for the time the camera takes to answer.
	 */
	@Override
	public String formatCard(final double timeout) throws CameraException {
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

	/**
	 * Sends exec_allerase.cgi and returns the top-level result element. A reply without a result
	 * element fails.
	 */
	@Override
	public String eraseAllContents(final double timeout) throws CameraException {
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

    /**
     * Reads the firmware update mode from the mode entry nested inside the response element of
     * fwup_updatemode.cgi.
     */
    @Override
    public String getFirmwareMode(final double timeout) throws CameraException {
        FutureTask<String> t = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_updatemode.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);
                    Map response = null;
                    if (map != null) {
                        // Two levels are read, response first and then mode inside it. A missing
                        // level at either step leaves mode null, and the call fails.
                        response = asMap(map.get("response"));
                    }

                    String mode = null;
                    if (response != null) {
                        // The raw Map type means the cast to String is the only type check, so a
                        // nested element here would throw ClassCastException on the worker.
                        mode = (String) response.get("mode");
                    }
                    if (mode == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return mode;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            return t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Returns the response element of fwup_getversions.cgi as a map, with whatever keys the camera
     * lists.
     */
    @Override
    public Map<String, Object> getFirmwareVersions(final double timeout) throws CameraException {
        FutureTask<Map<String, Object>> t = new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_getversions.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);

                    Map<String, Object> response = null;
                    if (map != null) {
                        response = asMap(map.get("response"));
                    }
                    if (response == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return response;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            return t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Announces the total compressed size as ObjectCompressSize. Nothing in this class ties it to
     * sendFirmwareData, endFirmwareTransfer or finishFirmwareUpdate, so the caller must run those
     * steps in its own order.
     */
    @Override
    public void beginFirmwareUpdate(final int size, final double timeout) throws CameraException {
        FutureTask<Void> t = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> query = new LinkedHashMap<>();
                    query.put("ObjectCompressSize", String.format(Locale.US, "%d", size));

                    connection = openConnection("fwup_sendinfo.cgi", query, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    readResponse(connection);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Posts one slice of firmware. OffsetPos says where the slice starts and Byte gives its
     * length, so the fifth 1024-byte slice goes with OffsetPos=4096 and Byte=1024.
     */
    @Override
    public void sendFirmwareData(final int offset, final byte buffer[], final double timeout) throws CameraException {
        FutureTask<Void> t = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> query = new LinkedHashMap<>();
                    query.put("OffsetPos", String.format(Locale.US, "%d", offset));
                    // Taken from buffer.length, so the query always matches the bytes posted. A
                    // null buffer fails here, on the worker thread.
                    query.put("Byte", String.format(Locale.US, "%d", buffer.length));

                    connection = openConnection("fwup_sendsplit.cgi", query, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    // The slice travels as the POST body, and sendPost sets Content-Length from
                    // the same buffer.
                    sendPost(connection, buffer, "application/octec-stream");

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    readResponse(connection);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Sends fwup_check.cgi with no parameters. Only the status is checked.
     */
    @Override
    public void endFirmwareTransfer(final double timeout) throws CameraException {
        FutureTask<Void> t = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_check.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    readResponse(connection);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Reads the status entry nested under response from fwup_getfirmstatus.cgi, in the same
     * two-step way as getFirmwareMode.
     */
    @Override
    public String getFirmwareUpdateStatus(final double timeout) throws CameraException {
        FutureTask<String> t = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_getfirmstatus.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);
                    Map response = null;
                    if (map != null) {
                        response = asMap(map.get("response"));
                    }

                    String status = null;
                    if (response != null) {
                        status = (String) response.get("status");
                    }
                    if (status == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return status;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            return t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Sends fwup_update.cgi with no parameters. A 200 status counts as success, and the body is
     * drained.
     */
    @Override
    public void finishFirmwareUpdate(final double timeout) throws CameraException {
        FutureTask<Void> t = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("fwup_update.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    readResponse(connection);
                    return null;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Sends exec_pixelmapping.cgi and returns its top-level result element.
     */
    @Override
    public String startPixelMapping(final double timeout) throws CameraException {
        FutureTask<String> t = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("exec_pixelmapping.cgi", timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);
                    String result = null;
                    if (map != null) {
                        result = (String) map.get("result");
                    }
                    if (result == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return result;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            return t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Erases the file named by dir, which is sent as DIR without encoding, and returns the
     * camera's result.
     */
    @Override
    public String eraseContent(final String dir, final double timeout) throws CameraException {
        FutureTask<String> t = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> query = new LinkedHashMap<>();
                    query.put("DIR", dir);

                    connection = openConnection("exec_erase.cgi", query, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);

                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] data = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    Map<String, Object> map = parser.parseXml(data);
                    String result = null;
                    if (map != null) {
                        // As in startPixelMapping, the value is taken from the top-level "result"
                        // key.
                        result = (String) map.get("result");
                    }
                    if (result == null) {
                        CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    return result;
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

        executor.execute(t);
        try {
            return t.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * カメラの時計にUTC時刻と時差を設定します．
     *
     * @param clock 設定する日時．
     * @param timeZone 時差の算出に用いるタイムゾーン．
     * @param timeout 接続タイムアウト(秒単位)．
     * @throws CameraException
     */
    @Override
    public void setClockTime ( final Date clock, final TimeZone timeZone, final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Void> task = new FutureTask<Void>( new Callable<Void> () {
            // The offset is taken at the given clock value, so a zone that is in daylight time at
            // that moment adds its DST saving.
            @Override public Void call ()
                throws Exception {
                // Raw offset in milliseconds, for example 32,400,000 for nine hours east of UTC.
                int offsetTime = timeZone.getRawOffset();
                if ( timeZone.inDaylightTime( clock ) ) {
                    offsetTime = offsetTime + timeZone.getDSTSavings();
                }
                // Integer division truncates toward zero. Minus 3.5 hours is minus 12,600 seconds,
                // which gives -3 here.
                int offsetHours = ( offsetTime / 1000 ) / 3600;
                // The remainder keeps the sign, so -12,600 % 3600 is -1800, that is -30 minutes,
                // and abs turns it into 30.
                int offsetMins = Math.abs( ( offsetTime / 1000 % 3600 ) / 60 );

                // 日付のフォーマットを作成する
                SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd'T'HHmmss", Locale.US );
                // The clock is written in UTC as eight date digits, a T and six time digits, using
                // US digits. The local offset travels separately in diff.
                format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
                String utcTime = format.format( clock ).toString();
                // The sign is always shown and hours and minutes take two digits each: +9 h gives
                // +0900, -3 h 30 gives -0330 and +5 h 45 gives +0545.
                String diff = String.format( Locale.US, "%+03d%02d", offsetHours, offsetMins );

                // リクエストパラメータを生成
                LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
                params.put( "utctime", utcTime );
                params.put( "diff", diff );

                // コネクションを開く
                HttpURLConnection connection = null;
                try {
                    // コネクションを開く
                    connection = openConnection( "set_utctimediff.cgi", params, timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // レスポンスをデコードせずに読み捨て
                        readResponse( connection );
                    } else {
                        // エラー例外を生成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを切る
                    if ( connection != null ) connection.disconnect();
                }
                return null;
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * get_gpsdivunit.cgi が返す divunit の値を取得します．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return divunit の値．
     * @throws CameraException
     */
    @Override
    public int getGpsDivisionUnit ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Integer> task = new FutureTask<Integer>( new Callable<Integer>() {
            // Reads divunit from get_gpsdivunit.cgi. The text must be a decimal int.
            @Override public Integer call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_gpsdivunit.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        if ( !type.equals( "text/xml" ) ) {
                            // 失敗例外を生成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        int divUnit;
                        LinkedHashMap<String, Object> map = new XmlMapParser().parseXml( body );
                        // containsKey does not prove the value is a number. parseInt throws
                        // NumberFormatException for a null or non-numeric value, and that
                        // exception becomes the cause of the caller's CameraException.
                        if (map != null && map.containsKey("divunit")) {
                            divUnit = Integer.parseInt( (String)map.get( "divunit" ) );
                        } else {
                            // 失敗例外を生成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        return divUnit;
                    } else {
                        // エラー例外を生成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを切る
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get().intValue(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * ファイルへのGPS情報の付与を要求します．
     *
     * @param params POSTで送信するパラメータ文字列．
     * @param timeout タイムアウト(秒単位)．
     * @return カメラが返したファイル情報の一覧．
     * @throws CameraException
     */
    @Override
    public ArrayList<OLYCameraFileInfo> attachGpsInfo ( final String params, final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<ArrayList<OLYCameraFileInfo>> task = new FutureTask<ArrayList<OLYCameraFileInfo>>( new Callable<ArrayList<OLYCameraFileInfo>>() {
            // Posts the caller's parameter text as text/plain to req_attachexifgps.cgi, then
            // parses the reply as a file list in the same format as getContentList.
            @Override public ArrayList<OLYCameraFileInfo> call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "req_attachexifgps.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // POSTでパラメータ送信
                    sendPost( connection, params.getBytes(), "text/plain" );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        // The reply must be exactly text/plain, because parseFileList expects the
                        // version line first.
                        if ( !type.equals( "text/plain" ) ) {
                            // 失敗例外を作成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        ArrayList<OLYCameraFileInfo> list = parseFileList( body );
                        // A reply that fails parseFileList is rejected whole. A list with no
                        // entries is still returned.
                        if (list == null) {
                            // 失敗例外を作成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }
                        return list;
                    } else {
                        // エラー例外を作成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを閉じる
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * GPS情報をカメラに保存することを要求します．
     *
     * @param params POSTで送信するGPS情報．
     * @param isAppend trueの場合は追記モード，falseの場合は新規モード．
     * @param clock 日付．
     * @param timeZone 日付の書式化に用いるタイムゾーン．
     * @param timeout タイムアウト(秒単位)．
     * @throws CameraException
     */
    @Override
    public void storeGpsInfo ( final String params, final boolean isAppend, final Date clock, final TimeZone timeZone, final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Void> task = new FutureTask<Void>( new Callable<Void>() {
            // Sends the GPS text as a POST body, with the mode and the date in the query.
            @Override public Void call ()
                throws Exception {
                // 日付のフォーマットを作成する
                SimpleDateFormat format = new SimpleDateFormat( "yyyyMMdd", Locale.US );
                // The date is cut to the day in the caller's time zone, not in UTC as in
                // setClockTime, and written as yyyyMMdd.
                format.setTimeZone( timeZone );

                // リクエストパラメータを生成
                LinkedHashMap<String, Object> kvs = new LinkedHashMap<String, Object>();
                // true sends mode=append and false sends mode=new.
                kvs.put( "mode", isAppend ? "append" : "new" );
                kvs.put( "date", format.format( clock ) );

                // コネクションを開く
                HttpURLConnection connection = null;
                try {
                    // コネクションを開く
                    connection = openConnection( "req_storegpsinfo.cgi", kvs, timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // POSTでパラメータ送信
                    sendPost( connection, params.getBytes(), "text/plain" );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // レスポンスを受信して読み捨て
                        readResponse( connection );
                    } else {
                        // エラー例外を作成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを閉じる
                    if ( connection != null ) connection.disconnect();
                }
                return null;
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * 未使用容量の取得を要求します．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return 未使用容量．
     * @throws CameraException
     */
    @Override
    public long getUnusedCapacity ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Long> task = new FutureTask<Long>( new Callable<Long>() {
            // Reads unused from get_unusedcapacity.cgi as a long, so values beyond the int range
            // are kept.
            @Override public Long call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_unusedcapacity.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        if ( !type.equals( "text/xml" ) ) {
                            // 失敗例外を生成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        LinkedHashMap<String, Object> map = new XmlMapParser().parseXml( body );
                        long remainingTime;
                        if (map != null && map.containsKey("unused")) {
                            // A null or non-numeric value makes parseLong throw
                            // NumberFormatException, which reaches the caller as the cause.
                            remainingTime = Long.parseLong((String)map.get("unused"));
                        } else {
                            // 失敗例外を生成
                            CameraException e = new CameraException( "The camera has returned a value that is broken or a value of the unexpected." );
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }
                        return remainingTime;
                    } else {
                        // エラー例外を生成
                        CameraException e = new CameraException( describeError( connection ) );
                        new CameraException( connection.getResponseMessage() );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを切る
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get().longValue(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * DCFファイル数の取得を要求します．<br/>
     * このメソッドはスレッドセーフです．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return DCFファイル数．
     * @throws CameraException
     */
    @Override
    public int getContentCount ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Integer> task = new FutureTask<Integer>( new Callable<Integer>() {
            // Reads dcffile from get_dcffilenum.cgi as an int.
            @Override public Integer call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_dcffilenum.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        if ( !type.equals( "text/xml" ) ) {
                            // 失敗例外を生成
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        int filecount;
                        LinkedHashMap<String, Object> map = new XmlMapParser().parseXml( body );
                        if (map != null && map.containsKey("dcffile")) {
                            // Parsed like divunit: a non-numeric value ends the request with
                            // NumberFormatException as the cause.
                            filecount = Integer.parseInt( (String)map.get( "dcffile" ) );
                        } else {
                            // 失敗例外を生成
                            CameraException e = new CameraException( "The camera has returned a value that is broken or a value of the unexpected." );
                            OLYCameraLog.d(e.getMessage());
                            throw e;
                        }

                        return filecount;
                    } else {
                        // エラー例外を生成
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを切る
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get().intValue(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * exec_storeimage.cgi を要求し，カメラが返したJPEG画像を取得します．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return JPEG画像．
     * @throws CameraException
     */
    @Override
    public Packet storeImage ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Packet> task = new FutureTask<Packet>( new Callable<Packet>() {
            // Requests exec_storeimage.cgi and returns the JPEG the camera sends back, with no
            // progress callback.
            @Override public Packet call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    connection = openConnection( "exec_storeimage.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    connectGet( connection );

                    // The success branch comes first here. Any status other than 200 falls to the
                    // else branch and describeError.
                    if ( connection.getResponseCode() == 200 ) {
                        String type = connection.getContentType();
                        if ( !type.equals( "image/jpeg" ) ) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        byte[] body = readResponse( connection );
                        // An empty body is refused, so a Packet returned from here holds at least
                        // one byte.
                        if (body == null || body.length == 0) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }
                        return new Packet( body );
                    } else {
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * カメラのステータス取得を要求します．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return ステータス情報(マップ)．
     * @throws CameraException
     */
    @Override
    public Map<String, Object> getState ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Map<String, Object>> task = new FutureTask<Map<String, Object>>( new Callable<Map<String, Object>>() {
            // Returns the response element of get_state.cgi as the parser built it, with the keys
            // the camera sent.
            @Override public Map<String, Object> call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_state.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        if ( !type.equals( "text/xml" ) ) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        Map<String, Object> map = null;
                        // Named document to keep the parsed whole apart from the response map
                        // taken out of it.
                        LinkedHashMap<String, Object> document = new XmlMapParser().parseXml( body );
                        if (document != null) {
                            map = asMap(document.get("response"));
                        }
                        if (map == null) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 戻る
                        return map;
                    } else {
                        // エラーを返す
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを閉じる
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

    /**
     * get_camindstate.cgi が返す状態情報の取得を要求します．<br/>
     * このメソッドはスレッドセーフです．
     *
     * @param timeout タイムアウト(秒単位)．
     * @return 状態情報(マップ)．
     * @throws CameraException
     */
    @Override
    public Map<String, Object> getCamIndState ( final double timeout )
            throws CameraException {
        // このメソッドを実行すべきスレッドを作成
        FutureTask<Map<String, Object>> task = new FutureTask<Map<String, Object>>( new Callable<Map<String, Object>>() {
            // Same parsing as getState, against get_camindstate.cgi.
            @Override public Map<String, Object> call ()
                throws Exception {
                HttpURLConnection connection = null;

                try {
                    // コネクションを開く
                    connection = openConnection( "get_camindstate.cgi", timeout );

                    // リクエストログ
                    OLYCameraLog.d( "The instance sends a request to the camera. URL=%s", connection.getURL().toString() );

                    // 接続
                    connectGet( connection );

                    // コード判定
                    if ( connection.getResponseCode() == 200 ) {
                        // mime-type判定
                        String type = connection.getContentType();
                        if ( !type.equals( "text/xml" ) ) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 全てのレスポンスを受信
                        byte[] body = readResponse( connection );

                        // レスポンスをデコード
                        Map<String, Object> map = null;
                        LinkedHashMap<String, Object> document = new XmlMapParser().parseXml( body );
                        if (document != null) {
                            map = asMap(document.get("response"));
                        }
                        if (map == null) {
                            CameraException e = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d( e.getMessage() );
                            throw e;
                        }

                        // 戻る
                        return map;
                    } else {
                        // エラーを返す
                        CameraException e = new CameraException( describeError( connection ) );
                        OLYCameraLog.d( e.getMessage() );
                        throw e;
                    }
                } catch ( IOException e ) {
                    throw new CameraException( e );
                } finally {
                    // コネクションを閉じる
                    if ( connection != null ) connection.disconnect();
                }
            }
        } );

        // 実行をキューに追加
        CameraHttpClient.this.executor.execute( task );

        // 結果待ち受け
        try { return task.get(); } catch ( Throwable e ) { throw new CameraException( e.getCause() ); }
    }

	/**
	 * Asks the camera to start pushing events to the given port.
	 * @param port
	 * @param timeout
	 */
	@Override
	public void startPushEvent(final int port, final double timeout) throws CameraException
	{
		// Asks the camera to push events to a local port. The port is padded to five digits as in
		// startLiveView, so 6000 becomes port=06000.
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("port", String.format(Locale.US, "%05d", port));

				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("start_pushevent.cgi", params, timeout);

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
	 * Asks the camera to stop pushing events.
	 * @param timeout
	 */
	@Override
	public void stopPushEvent(final double timeout) throws CameraException
	{
		// Sends stop_pushevent.cgi with no parameters. Only the status is checked.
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
		// Posts edit text for one file. DIR names the file and method is preview or store, and the
		// body is the caller's text as text/plain bytes in the platform charset.
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("DIR", dir);
				params.put("method", (preview) ? "preview" : "store");

				HttpURLConnection connection = null;

				try
				{
					connection = openConnection("edit_raw.cgi", params, timeout);

					OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

					// A POST, because the settings travel in the body. sendPost sets
					// Content-Length from the encoded bytes, not from the string length.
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
		// Fetches get_raweditprev.cgi as a JPEG Packet with no parameters. A reply that is empty
		// or not JPEG is refused.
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

					if (!connection.getContentType().equals("image/jpeg"))
					{
						CameraException cameraErr = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
						OLYCameraLog.d(cameraErr.getMessage());
						throw cameraErr;
					}
					byte[] bytes = readResponse(connection);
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
	public Map<String, Object> startMagnifyingLiveViewAtPoint(final float scale, final Point point, final double timeout) throws CameraException
	{
		// Sends scale, assign=available and the point, in that order, to start_lv.cgi, and returns
		// the response element as a map.
		FutureTask<Map<String, Object>> task = new FutureTask<>(new Callable<Map<String, Object>>()
		{
			@Override
			public Map<String, Object> call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				// Rounded like the other float sizes in this file, so a scale of 7.0 is sent as
				// scale=7.
				params.put("scale", String.format(Locale.US, "%1.0f", scale));
				params.put("assign", "available");
				params.put("point", String.format(Locale.US, "%04dx%04d", point.x, point.y));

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
	 * Starts the live view at the given scale without a point.
	 * @param scale
	 * @param timeout
	 * @return Map
	 */
	@Override
	public Map<String, Object> startMagnifyingLiveView(final float scale, final double timeout) throws CameraException
	{
		// Same request as startMagnifyingLiveViewAtPoint, without a point and with assign=invalid.
		// The response element comes back as a map.
		FutureTask<Map<String, Object>> task = new FutureTask<>(new Callable<Map<String, Object>>()
		{
			@Override
			public Map<String, Object> call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
				params.put("scale", String.format(Locale.US, "%1.0f", scale));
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
		// Returns the response element of get_lvlocation.cgi. No parameters are sent.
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
	public void scrollMagnifyingLiveView(final String direction, final double timeout) throws CameraException
	{
		// Sends the direction unencoded as the direct parameter of exec_lvscroll.cgi. The reply is
		// drained, not parsed.
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
			@Override
			public Void call() throws CameraException
			{
				LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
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
	public void changeMagnifyingLiveViewScale(final float scale, final double timeout) throws CameraException
	{
		// Sends change_lvscale.cgi with the scale as its only parameter. Success is a 200 status.
		FutureTask<Void> task = new FutureTask<>(new Callable<Void>()
		{
				@Override
				public Void call() throws CameraException
				{
					LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					// Same formatting as in startMagnifyingLiveViewAtPoint: the scale is rounded to a whole number,
					// so 1024.0 is sent as "1024".
					params.put("scale", String.format(Locale.US, "%1.0f", scale));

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
	public void stopMagnifyingLiveView(final double timeout) throws CameraException
	{
		// Sends stop_lv.cgi. The reply body is read and discarded.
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
     * Returns the response element of get_movfileinfo.cgi for one file. The status, content-type
     * and parse checks are nested instead of returning early, but every failing branch still
     * throws.
     */
    @Override
    public Map<String, Object> getMovieFileInfo(final String path, final double timeout) throws CameraException {
        FutureTask<Map<String, Object>> task = new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                Map<String, Object> response = null;
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    params.put("DIR", path);

                    connection = openConnection("get_movfileinfo.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    // The else branch at the end handles every status other than 200.
                    if (connection.getResponseCode() == 200) {
                        if (connection.getContentType().equals("text/xml")) {
                            LinkedHashMap<String, Object> result = new XmlMapParser().parseXml(readResponse(connection));
                            if (result != null) {
                                Object entry = result.get("response");
                                response = CameraHttpClient.this.asMap(entry);
                            }
                            if (response == null) {
                                CameraException cex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                                OLYCameraLog.d(cex.getMessage());
                                throw cex;
                            }
                        } else {
                            CameraException cex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d(cex.getMessage());
                            throw cex;
                        }
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }

                }
                // Always non-null here, since a null response threw inside the try.
                return response;
            }
        });
        this.executor.execute(task);
        try {
            return task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Prepares streaming with two methods and two local ports. All four values go into the query
     * in this order: audio method, video method, audio port, video port.
     */
    @Override
    public void prepareMovieStream(final String audiomethod, final String videomethod, final int audioport, final int videoport, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    params.put("audiomethod", audiomethod);
                    params.put("videomethod", videomethod);
                    // Both ports are padded to five digits, so 5000 becomes 05000.
                    params.put("audioport", String.format(Locale.US, "%05d", audioport));
                    params.put("videoport", String.format(Locale.US, "%05d", videoport));

                    connection = openConnection("ready_moviestream.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Starts streaming a file from a start offset. The codec and quality strings are sent
     * unchanged, and the numbers use US digits.
     */
    @Override
    public void startMovieStream(final String path, final double startsec, final String audiocodec, final int audiosample, final int audiochannel, final String videocodec, final String videoquality, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    params.put("DIR", path);
                    // The cast drops the fraction, so 12.9 seconds is sent as 12 and -0.5 as 0.
                    params.put("startsec", String.format(Locale.US, "%d", (long) startsec));
                    params.put("audiocodec", audiocodec);
                    params.put("audiosample", String.format(Locale.US, "%d", audiosample));
                    params.put("audiochannel", String.format(Locale.US, "%d", audiochannel));
                    params.put("videocodec", videocodec);
                    params.put("videoquality", videoquality);

                    connection = openConnection("start_moviestream.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends stop_moviestream.cgi. A 200 status is success, and the body is drained.
     */
    @Override
    public void stopMovieStream(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("stop_moviestream.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends exit_moviestream.cgi with no parameters, with the same status handling as
     * stopMovieStream.
     */
    @Override
    public void exitMovieStream(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("exit_moviestream.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Posts the file name as a text/plain body to store_editmovie.cgi. Nothing goes in the query.
     */
    @Override
    public void mergeMovies(final String filename, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("store_editmovie.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    // getBytes() uses the platform default charset, so the bytes sent for a name
                    // outside ASCII depend on that charset.
                    sendPost(connection, filename.getBytes(), "text/plain");

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends cancel_editmovie.cgi. Only the status is checked.
     */
    @Override
    public void cancelMergingMovies(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("cancel_editmovie.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);

        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends DIR, resize and quality to store_resizemovie.cgi. resize is rounded to a whole number,
     * so 1920.0 is sent as 1920.
     */
    @Override
    public void resizeMovie(final String path, final float resize, final String quality, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                    params.put("DIR", path);
                    params.put("resize", String.format(Locale.US, "%1.0f", resize));
                    params.put("quality", quality);

                    connection = openConnection("store_resizemovie.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Sends cancel_resizemovie.cgi with no parameters and drains the reply.
     */
    @Override
    public void cancelResizingMovie(final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("cancel_resizemovie.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        readResponse(connection);
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        });
        this.executor.execute(task);
        try {
            task.get();
            return;
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * This follows the same XML handling as getMovieFileInfo: a non-200 status, a non-"text/xml" reply
     * or a missing "response" map all throw, so a returned map is never null.
     */
    @Override
    public Map<String, Object> getWritebackSize(final double timeout) throws CameraException {
        FutureTask<Map<String, Object>> task = new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                Map<String, Object> response = null;
                HttpURLConnection connection = null;
                try {
                    // No parameters are sent, so the whole query is empty and the URL ends at the
                    // CGI name.
                    connection = openConnection("get_writebacksize.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());

                    connectGet(connection);

                    if (connection.getResponseCode() == 200) {
                        if (connection.getContentType().equals("text/xml")) {
                            LinkedHashMap<String, Object> result = new XmlMapParser().parseXml(readResponse(connection));
                            if (result != null) {
                                Object entry = result.get("response");
                                response = CameraHttpClient.this.asMap(entry);
                            }
                            if (response == null) {
                                CameraException cex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                                OLYCameraLog.d(cex.getMessage());
                                throw cex;
                            }
                        } else {
                            CameraException cex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d(cex.getMessage());
                            throw cex;
                        }
                    } else {
                        CameraException cex = new CameraException(describeError(connection));
                        OLYCameraLog.d(cex.getMessage());
                        throw cex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return response;
            }
        });
        this.executor.execute(task);
        try {
            return task.get();
        } catch (Throwable t) {
            throw new CameraException(t.getCause());
        }
    }

    /**
     * Asks how many items of a given size still fit. size is sent as a decimal int, and num is
     * returned from the response element.
     */
    @Override
    public int getWritableCount(final int size, final double timeout) throws CameraException {
        Callable<Integer> callable = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // A raw map. openConnection only needs string keys and writes each value through
                // string concatenation.
                LinkedHashMap params = new LinkedHashMap();
                params.put("size", String.format(Locale.US, "%d", size));
                HttpURLConnection connection = null;
                Integer retval;
                try {
                    connection = openConnection("get_writeenablenum.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    };
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlMapParser().parseXml(buffer);
                    LinkedHashMap<String, Object> rootMapping = null;
                    if (result != null) {
                        rootMapping = asMap(result.get("response"));
                    }
                    if (rootMapping == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // parseInt throws NumberFormatException when num is missing or not numeric,
                    // and that exception reaches the caller as the cause.
                    retval = Integer.parseInt((String) rootMapping.get("num"));
                    if (retval == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };
        FutureTask<Integer> task = new FutureTask<Integer>(callable);
        executor.execute(task);
        Integer retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
        // Unboxes the worker's result once get() has returned.
        return retval.intValue();
    }

    /**
     * Posts a JPEG body to post_writeback.cgi with the creation and modification times in the
     * query. Only the status is checked.
     */
    @Override
    public void postWriteback(final byte[] body, final Date createDateTime, final Date modifyDateTime, final TimeZone timeZone, final double timeout) throws CameraException {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The camera expects compact local timestamps in the caller's time zone. For
                // example, 5 minutes past 2 pm on a day in March is sent as 20xx0305T140500, and
                // the Gregorian calendar and ASCII digits are used whatever the device locale.
                DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                format.setTimeZone(timeZone);
                LinkedHashMap params = new LinkedHashMap();
                params.put("createdatetime", format.format(createDateTime));
                params.put("modifydatetime", format.format(modifyDateTime));
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("post_writeback.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    // The whole array is sent in one write, with Content-Length set from its
                    // length.
                    sendPost(connection, body, "image/jpeg");
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    readResponse(connection);
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        };
        FutureTask<Void> task = new FutureTask(callable);
        executor.execute(task);
        try {
            task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }

    /**
     * Fetches the descriptions of all camera properties and returns them keyed by property name,
     * in the order the camera listed them.
     */
    @Override
    public LinkedHashMap<String, Object> getPropertyDescriptionList(final double timeout) throws CameraException {
        Callable<LinkedHashMap<String, Object>> callable = new Callable<LinkedHashMap<String, Object>>() {
            @Override
            public LinkedHashMap<String, Object> call() throws Exception {
                LinkedHashMap params = new LinkedHashMap();
                params.put("com", "desc");
                params.put("propname", "desclist");
                HttpURLConnection connection = null;
                LinkedHashMap<String, Object> retval;
                try {
                    connection = openConnection("get_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    };
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlMapParser().parseXml(buffer);
                    LinkedHashMap descListMapping = null;
                    if (result != null) {
                        // Uses XmlMapParser's static helper here instead of this class's private
                        // asMap.
                        descListMapping = XmlMapParser.asMap(result.get("desclist"));
                    }
                    if (descListMapping == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // A single entry comes back as a map, several as a list
                    List descList;
                    // isAssignableFrom asks whether the value's class is ArrayList or a subclass
                    // of it. Failing that, a LinkedHashMap value is wrapped in a one-element list,
                    // and anything else counts as a broken reply.
                    if (new ArrayList().getClass().isAssignableFrom(descListMapping.get("desc").getClass())) {
                        descList = XmlMapParser.toList(descListMapping.get("desc"));
                    } else if (new LinkedHashMap().getClass().isAssignableFrom(descListMapping.get("desc").getClass())) {
                        descList = new ArrayList();
                        descList.add(XmlMapParser.asMap(descListMapping.get("desc")));
                    } else {
                        descList = null;
                    }
                    if (descList == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    retval = new LinkedHashMap<String, Object>();
                    // Each entry becomes a map of its own fields. When the enum field is present,
                    // it is replaced by a list.
                    for (int i = 0; i < descList.size(); i++) {
                        String[] strings;
                        LinkedHashMap<String, Object> props = XmlMapParser.asMap(descList.get(i));
                        String propName = (String) props.get("propname");
                        // Entries without propname cannot be keyed, so they are skipped rather
                        // than failing the whole reply.
                        if (propName == null) {
                            continue;
                        }
                        String enumString = (String) props.get("enum");
                        if (enumString != null) {
                            // Split on single spaces, so 'ON OFF AUTO' becomes [ON, OFF, AUTO].
                            // Two spaces in a row would produce an empty element.
                            strings = enumString.split(" ");
                            props.put("enum", new ArrayList(Arrays.asList(strings)));
                        }
                        // A repeated propname replaces the earlier entry's value but keeps its
                        // first position in the LinkedHashMap.
                        retval.put(propName, props);
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };
        FutureTask<LinkedHashMap<String, Object>> task = new FutureTask<LinkedHashMap<String, Object>>(callable);
        executor.execute(task);
        LinkedHashMap<String, Object> retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
        return retval;
    }

    /**
     * Fetches the description of one property, with the same enum splitting as
     * getPropertyDescriptionList. The top-level desc element is returned.
     */
    @Override
    public LinkedHashMap<String, Object> getPropertyDescription(final String name, final double timeout) throws CameraException {
        Callable<LinkedHashMap<String, Object>> callable = new Callable<LinkedHashMap<String, Object>>() {
            @Override
            public LinkedHashMap<String, Object> call() throws Exception {
                LinkedHashMap params = new LinkedHashMap();
                params.put("com", "desc");
                params.put("propname", name);
                HttpURLConnection connection = null;
                LinkedHashMap<String, Object> retval;
                try {
                    connection = openConnection("get_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    };
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlMapParser().parseXml(buffer);
                    LinkedHashMap descMapping = null;
                    if (result != null) {
                        // The map is cast to LinkedHashMap because its enum entry is then replaced
                        // in place.
                        descMapping = (LinkedHashMap) XmlMapParser.asMap(result.get("desc"));
                    }
                    if (descMapping == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    String enumString = (String) descMapping.get("enum");
                    if (enumString != null) {
                        String[] strings = enumString.split(" ");
                        descMapping.put("enum", new ArrayList(Arrays.asList(strings)));
                    }
                    retval = descMapping;
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };

        FutureTask<LinkedHashMap<String, Object>> task = new FutureTask<LinkedHashMap<String, Object>>(callable);
        executor.execute(task);
        LinkedHashMap<String, Object> retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
        return retval;
    }

    /**
     * Reads one property through com=get and returns the value held inside the get element.
     */
    @Override
    public String getPropertyValue(final String name, final double timeout) throws CameraException {
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                LinkedHashMap params = new LinkedHashMap();
                params.put("com", "get");
                params.put("propname", name);
                HttpURLConnection connection = null;
                String retval;
                try {
                    connection = openConnection("get_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    connectGet(connection);
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    };
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlMapParser().parseXml(buffer);
                    LinkedHashMap getMapping = null;
                    if (result != null) {
                        getMapping = XmlMapParser.asMap(result.get("get"));
                    }
                    if (getMapping == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // A get element without a value is a broken reply, so the string returned is
                    // never null.
                    retval = (String) getMapping.get("value");
                    if (retval == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };
        FutureTask<String> task = new FutureTask<String>(callable);
        executor.execute(task);
        String retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
        return retval;
    }

    /**
     * Reads several properties in one POST. The names go into an XML body, and the reply lists
     * each name with its value.
     */
    @Override
    public Map<String, String> getPropertyValues(final Set<String> propNameSet, final double timeout) throws CameraException {
        Callable<Map<String, String>> callable = new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() throws Exception {
                LinkedHashMap params =  new LinkedHashMap();
                params.put("com", "getlist");
                // For the names ISO and WB the body is the XML declaration, then <get>, one <prop
                // name="ISO"/> line for each name, and </get>. Names are inserted without
                // escaping.
                String body = "<?xml version=\"1.0\"?>\n<get>\n";
                Iterator<String> it = propNameSet.iterator();
                while ((it.hasNext())) {
                    // The set's iteration order decides the order of the prop lines. An empty set
                    // posts an empty get element.
                    body += String.format("<prop name=\"%s\"/>\n", it.next());
                }
                body += "</get>\n";
                HttpURLConnection connection = null;
                Map<String, String> retval;
                try {
                    connection = openConnection("get_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    // The body is sent as Content-Type text/xml, with Content-Length taken from
                    // the encoded bytes.
                    sendPost(connection, body.getBytes(), "text/xml");
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    byte[] buffer = readResponse(connection);
                    LinkedHashMap<String, Object> result = new XmlMapParser().parseXml(buffer);
                    LinkedHashMap getlist = null;
                    if (result != null) {
                        // The values sit two levels down, under response and then get. If either
                        // level is missing, getlist stays null.
                        LinkedHashMap<String, Object> response = XmlMapParser.asMap(result.get("response"));
                        if (response != null) {
                            getlist = XmlMapParser.asMap(response.get("get"));
                        }
                    }
                    // A single property comes back as a map, several as a list
                    List propList;
                    if (getlist != null) {
                        if (new ArrayList().getClass().isAssignableFrom(getlist.get("prop").getClass())) {
                            propList = (List) getlist.get("prop");
                        } else if (new LinkedHashMap().getClass().isAssignableFrom(getlist.get("prop").getClass())) {
                            propList = new ArrayList();
                            propList.add(XmlMapParser.asMap(getlist.get("prop")));
                        } else {
                            propList = null;
                        }
                    } else {
                        propList = null;
                    }
                    if (propList == null) {
                        CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // A HashMap, so the returned entries have no particular order, and a name
                    // listed twice keeps its last value.
                    retval = new HashMap();
                    Iterator<Map> propIt = propList.iterator();
                    while (propIt.hasNext()) {
                        Map prop = propIt.next();
                        String key = (String) prop.get("name");
                        String value = (String) prop.get("value");
                        // One entry without a name or value fails the whole call instead of being
                        // skipped, unlike the description list.
                        if (key == null || value == null) {
                            CameraException ex = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                            OLYCameraLog.d(ex.getMessage());
                            throw ex;
                        }
                        retval.put(key, value);
                    }
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null ) {
                        connection.disconnect();
                    }
                }
                return retval;
            }
        };
        FutureTask<Map<String, String>> task = new FutureTask<Map<String, String>>(callable);
        executor.execute(task);
        Map<String, String> retval;
        try {
            retval = task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
        return retval;
    }

    /**
     * Sets one property by posting an XML body to set_camprop.cgi, with com=set and propname in
     * the query.
     */
    @Override
    public void setPropertyValue(final String name, final String value, final double timeout) throws CameraException {
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                LinkedHashMap params = new LinkedHashMap();
                params.put("com", "set");
                params.put("propname", name);
                String body = "<?xml version=\"1.0\"?>\n";
                // The value goes between the value tags exactly as given, so it must not contain
                // XML markup characters.
                body += String.format("<set><value>%s</value></set>\n", value);
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("set_camprop.cgi", params, timeout);
                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", connection.getURL().toString());
                    sendPost(connection, body.getBytes(), "text/xml");
                    if (connection.getResponseCode() != 200) {
                        CameraException ex = new CameraException(describeError(connection));
                        OLYCameraLog.d(ex.getMessage());
                        throw ex;
                    }
                    // Only the status decides success. Unlike applySettings, the body is not
                    // searched for a notset list.
                    readResponse(connection);
                } catch (IOException ex) {
                    throw new CameraException(ex);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }
        };
        FutureTask<Void> task = new FutureTask<Void>(callable);
        executor.execute(task);
        try {
            task.get();
        } catch (Throwable ex) {
            throw new CameraException(ex.getCause());
        }
    }

    /**
     * Sets many properties in one POST, and throws when the camera lists any of them as not set,
     * naming those properties in the message.
     */
    @Override
    public void applySettings(final Map<String, String> settings, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                LinkedHashMap<String, Object> queryParams = new LinkedHashMap<String, Object>();
                queryParams.put("com", "setlist");

                String body = "<?xml version=\"1.0\"?>\n";
                body += "<set>\n";
                // Entries are written in the map's iteration order, each key and value as given.
                // For example, ISO set to 200 gives <prop name="ISO"><value>200</value></prop>.
                for (String key : settings.keySet()) {
                    String value = settings.get(key);
                    body += String.format("<prop name=\"%s\"><value>%s</value></prop>\n", key, value);
                }
                body += "</set>\n";

                HttpURLConnection connection = null;
                try {
                    connection = openConnection("set_camprop.cgi", queryParams, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    sendPost(connection, body.getBytes(), "text/xml");

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    // A body that does not parse, or that has no response or notset element,
                    // counts as success.
                    if (xmlMap != null) {
                        LinkedHashMap<String, Object> responseMap =
                                XmlMapParser.asMap(xmlMap.get("response"));
                        if (responseMap != null) {
                            // Properties the camera refused to set are listed under response/notset.
                            LinkedHashMap<String, Object> notsetMap =
                                    XmlMapParser.asMap(responseMap.get("notset"));
                            if (notsetMap != null) {
                                List<Map<String, ?>> prop = null;
                                // The same list-or-single-map test as getPropertyValues: a list is
                                // used as it is, and a single map is wrapped in a one-element
                                // list.
                                if (new ArrayList<Map<String, ?>>().getClass().isAssignableFrom(
                                        notsetMap.get("prop").getClass())) {
                                    prop = (List<Map<String, ?>>) notsetMap.get("prop");
                                } else if (new LinkedHashMap<String, Object>().getClass()
                                        .isAssignableFrom(notsetMap.get("prop").getClass())) {
                                    prop = new ArrayList<Map<String, ?>>();
                                    prop.add(XmlMapParser.asMap(notsetMap.get("prop")));
                                }
                                // An empty list counts as success. A prop entry without a name
                                // makes the whole reply broken.
                                if (prop != null && prop.size() > 0) {
                                    Set<String> names = new HashSet<String>();
                                    for (Map<String, ?> map : prop) {
                                        String name = (String) map.get("name");
                                        if (name == null) {
                                            CameraException e =
                                                    new CameraException(
                                                            "The camera has returned a value that is broken or a value of the unexpected.");
                                            OLYCameraLog.d(e.getMessage());
                                            throw e;
                                        }
                                        names.add(name);
                                    }
                                    // The names come from a HashSet, so the bracketed list in the
                                    // message, such as [ISO, WB], has no fixed order.
                                    CameraException e =
                                            new CameraException(String.format(
                                                    "The camera has denied setting some values. (%s)", names));
                                    OLYCameraLog.d(e.getMessage());
                                    throw e;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return null;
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
     * Turns location info on or off. location=valid posts name as text/plain, while location=void
     * sends a plain GET with no body.
     */
    @Override
    public void sendLocationInfo(final boolean enabled, final String name, final double timeout)
            throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                LinkedHashMap<String, Object> queryParams = new LinkedHashMap<String, Object>();
                queryParams.put("location", enabled ? "valid" : "void");

                HttpURLConnection connection = null;
                try {
                    connection = openConnection("send_locationinfo.cgi", queryParams, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    // name is read only when enabled is true, so it may be null when location info
                    // is being turned off.
                    if (enabled) {
                        sendPost(connection, name.getBytes(), "text/plain");
                    } else {
                        connectGet(connection);
                    }

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    readResponse(connection);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return null;
            }

        });
        executor.execute(task);
        try {
            task.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Sends reset_pwd.cgi and returns the text of the top-level pwd element. A reply without it is
     * broken.
     */
    @Override
    public String resetWifiPasswordToDefault(final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String name = null;
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("reset_pwd.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        name = (String) xmlMap.get("pwd");
                    }

                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return name;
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
     * Same request shape as resetWifiPasswordToDefault, but against modify_pwd.cgi. It returns the
     * pwd element's text.
     */
    @Override
    public String resetWifiPasswordRandomly(final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String name = null;
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("modify_pwd.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        name = (String) xmlMap.get("pwd");
                    }

                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }
                return name;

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
     * Sends com and DIR unchanged to exec_protect.cgi and returns the camera's result element. The
     * caller chooses the com value.
     */
    @Override
    public String changeProtection(final String com, final String dir, final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                LinkedHashMap<String, Object> queryParams = new LinkedHashMap<String, Object>();
                queryParams.put("com", com);
                queryParams.put("DIR", dir);

                String name = null;
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("exec_protect.cgi", queryParams, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        name = (String) xmlMap.get("result");
                    }

                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return name;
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
     * Sends release_allprotect.cgi with no parameters and returns its result element.
     */
    @Override
    public String unprotectAllContents(final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String name = null;
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("release_allprotect.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        name = (String) xmlMap.get("result");
                    }

                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return name;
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
     * Sends path to switch_commpath.cgi. Only the status decides success.
     */
    @Override
    public void switchCommPath(final String path, final double timeout) throws CameraException {
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                LinkedHashMap<String, Object> queryParams = new LinkedHashMap<String, Object>();
                queryParams.put("path", path);

                HttpURLConnection connection = null;
                try {
                    connection = openConnection("switch_commpath.cgi", queryParams, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    readResponse(connection);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return null;
            }

        });
        executor.execute(task);
        try {
            task.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Returns the path element of get_commpath.cgi as sent. A missing element is a broken reply.
     */
    @Override
    public String getCommPath(final double timeout) throws CameraException {
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() throws Exception {
                String name = null;
                HttpURLConnection connection = null;
                try {
                    connection = openConnection("get_commpath.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s",
                            connection.getURL().toString());
                    connectGet(connection);

                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        CameraException e = new CameraException(describeError(connection));
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                    if (!connection.getContentType().equals("text/xml")) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }

                    byte[] responseData = readResponse(connection);
                    XmlMapParser parser = new XmlMapParser();
                    LinkedHashMap<String, Object> xmlMap = parser.parseXml(responseData);
                    if (xmlMap != null) {
                        name = (String) xmlMap.get("path");
                    }

                    if (name == null) {
                        CameraException e =
                                new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                        OLYCameraLog.d(e.getMessage());
                        throw e;
                    }
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (connection != null) connection.disconnect();
                }

                return name;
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
     * Returns the response element of get_imageinfo.cgi for one file named by DIR.
     */
    @Override
    public Map<String, Object> getImageInfo(final String dir, final double timeout) throws CameraException {

        FutureTask<Map<String, Object>> callable =
                new FutureTask<Map<String, Object>>(new Callable<Map<String, Object>>() {

                    @Override
                    public Map<String, Object> call() throws Exception {

                        HttpURLConnection con = null;
                        Map<String, Object> result = null;

                        try {
                            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                            params.put("DIR", dir);

                            con = openConnection("get_imageinfo.cgi", params, timeout);

                            OLYCameraLog.d("The instance sends a request to the camera. URL=%s", con.getURL().toString());
                            connectGet(con);
                            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                CameraException exception = new CameraException(describeError(con));
                                OLYCameraLog.d(exception.getMessage());
                                throw exception;
                            }
                            if (!con.getContentType().equals("text/xml")) {
                                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                                OLYCameraLog.d(exception.getMessage());
                                throw exception;
                            }

                            byte[] body = readResponse(con);
                            XmlMapParser parser = new XmlMapParser();
                            LinkedHashMap<String, Object> map = parser.parseXml(body);
                            if (map != null) {
                                result = asMap(map.get("response"));
                            }
                            if (result == null) {
                                CameraException exception = new CameraException("The camera has returned a value that is broken or a value of the unexpected.");
                                OLYCameraLog.d(exception.getMessage());
                                throw exception;
                            }

                        } catch (IOException e) {
                            throw new CameraException(e);
                        } finally {
                            if (con != null) {
                                con.disconnect();
                            }
                        }

                        return result;
                    }
                });

        executor.execute(callable);
        try {
            return callable.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Sends register_myset.cgi with no parameters and drains the reply after a 200 status.
     */
    @Override
    public void registerMySet(final double timeout) throws CameraException {
        FutureTask<Void> callable = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                HttpURLConnection con = null;

                try {
                    con = openConnection("register_myset.cgi", timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", con.getURL().toString());
                    connectGet(con);
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException exception = new CameraException(describeError(con));
                        OLYCameraLog.d(exception.getMessage());
                        throw exception;
                    }
                    readResponse(con);

                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

                return null;
            }
        });

        executor.execute(callable);
        try {
            callable.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }

    }

    /**
     * Sends reset_ble.cgi with no parameters. Success is a 200 status.
     */
    @Override
    public void resetBluetoothSettings(final double timeout) throws CameraException {
        FutureTask<Void> callable = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                HttpURLConnection con = null;

                try {
                    con = openConnection("reset_ble.cgi", timeout);


                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", con.getURL().toString());
                    connectGet(con);
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException exception = new CameraException(describeError(con));
                        OLYCameraLog.d(exception.getMessage());
                        throw exception;
                    }
                    readResponse(con);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

                return null;
            }
        });

        executor.execute(callable);
        try {
            callable.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Sends the caller's command as com to req_calibration.cgi. The reply is drained, not parsed.
     */
    @Override
    public void resetLevelGauge(final String command, final double timeout) throws CameraException {

        FutureTask<Void> callable = new FutureTask<Void>(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                HttpURLConnection con = null;

                try {
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("com", command);
                    con = openConnection("req_calibration.cgi", params, timeout);

                    OLYCameraLog.d("The instance sends a request to the camera. URL=%s", con.getURL().toString());
                    connectGet(con);
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        CameraException exception = new CameraException(describeError(con));
                        OLYCameraLog.d(exception.getMessage());
                        throw exception;
                    }
                    readResponse(con);
                } catch (IOException e) {
                    throw new CameraException(e);
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }

                return null;
            }
        });

        executor.execute(callable);
        try {
            callable.get();
        } catch (Throwable e) {
            throw new CameraException(e.getCause());
        }
    }

    /**
     * Parameterless form. The cast selects the three-argument overload, which then builds no
     * query.
     */
    private HttpURLConnection openConnection(String path, final double timeout) throws CameraException {
        return openConnection(path, (LinkedHashMap<String, ?>) null, timeout);
    }

    /**
     * Builds a configured request that is not yet connected. The caller then picks connectGet or
     * sendPost, which set the method and connect.
     */
    private HttpURLConnection openConnection(String path, LinkedHashMap<String, ?> params,
                                             final double timeout)
            throws CameraException {

        String url = baseUrl + "/" + path;
        // Parameters are appended in insertion order, the first after ? and the rest after &. Each
        // is written as key=value with no URL encoding, so {com=get, propname=X} gives
        // path?com=get&propname=X.
        if (params != null && params.size() > 0) {
            String delimitter = "?";
            Set<? extends Map.Entry<String, ?>> entries = params.entrySet();
            for (Map.Entry<String, ?> param : entries) {
                url += delimitter + param.getKey() + "=" + param.getValue();
                delimitter = "&";
            }
        }

        HttpURLConnection con;
        try {
            // May bind the request to a Wi-Fi network; openUrlConnection makes that choice.
            con = openUrlConnection(new URL(url));

            // Seconds become milliseconds by truncation, so 2.5 gives 2500 and 0.0009 gives 0. A
            // timeout of 0 makes HttpURLConnection wait without limit, and the same value bounds
            // both the connect and each single read.
            int milliseconds = (int) (timeout * 1000);
            con.setConnectTimeout(milliseconds);
            con.setReadTimeout(milliseconds);
            con.setUseCaches(false);
            // With caching off and Connection: close requested, each command uses its own
            // connection, which the caller's disconnect() ends.
            con.setRequestProperty("Connection", "close");
            // The Host header is always httpHost, whatever host baseUrl names.
            con.setRequestProperty("Host", httpHost);
            con.setRequestProperty("User-Agent", userAgent);

        } catch (MalformedURLException e) {
            // Both exceptions get the same fixed message, and the original exception is not
            // attached.
            throw new CameraException("Could not connect to the server.");
        } catch (IOException e) {
            throw new CameraException("Could not connect to the server.");
        }

        return con;
    }

    /**
     * Prefers a Wi-Fi network on API level 21 and later, where Network.openConnection exists.
     * Otherwise, or when no Wi-Fi network is found, it falls back to the default route.
     */
    private HttpURLConnection openUrlConnection(URL url) throws IOException {
        HttpURLConnection con = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            con = openWifiConnection(url);
        }
        if (con == null) {
            con = (HttpURLConnection) url.openConnection();
        }
        return con;
    }

    // Binds the connection to a Wi-Fi network when one is available.
    private HttpURLConnection openWifiConnection(URL url) throws IOException {
        OLYCameraLog.d("Supported multiple network connections.");
        // context was checked by open(), but the field is read again on every request, so
        // setContext after open() changes which context is used.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Networks are tried in the order the system returns them, and the first Wi-Fi one is used
        // even when there are several.
        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            // getNetworkInfo can return null for a network that has just gone away; it is skipped.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                OLYCameraLog.d("Found WiFi transport.");
                // The connection is opened through that network, so the request uses it instead of
                // the process's default network.
                HttpURLConnection con = (HttpURLConnection) network.openConnection(url);
                return con;
            }
        }
        OLYCameraLog.d("Does not found WiFi transport.");

        // null tells openUrlConnection to fall back to url.openConnection().
        return null;
    }

    /**
     * Sets GET, input only, and opens the connection. Connection failures show up here or at the
     * next getResponseCode, and in both places they become CameraException.
     */
    private void connectGet(HttpURLConnection connection) throws CameraException {

        try {
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);

            connection.connect();
        } catch (IOException e) {
            throw new CameraException(e);
        }
    }

    /**
     * Sets the POST headers, connects, and writes the whole body. The caller reads the reply
     * afterwards through getResponseCode and readResponse.
     */
    private void sendPost(HttpURLConnection connection, byte[] body, String contentType) throws CameraException {
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            // Content-Length comes from the array given, so callers pass bytes that are already
            // encoded; a 12-byte body sends 12.
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.connect();

            DataOutputStream output = null;
            try {
                // The stream is closed in finally even when the write fails, and an IOException
                // from either step is wrapped in CameraException.
                output = new DataOutputStream(connection.getOutputStream());
                output.write(body);
                output.flush();
            } finally {
                if (output != null) {
                    output.close();
                }
            }

        } catch (IOException e) {
            throw new CameraException(e);
        }
    }

    /**
     * Collects the whole body without progress callbacks.
     */
    private byte[] readResponse(HttpURLConnection connection) throws CameraException {
        return readResponseWithListener(connection, null);
    }

    /**
     * Reads the body into one array, using a loop bounded by the announced length or a read-to-end
     * loop, and calls the listener after every read.
     */
    private byte[] readResponseWithListener(HttpURLConnection connection, ChunkListener listener) throws CameraException {
        InputStream input;
        try {
            // For error statuses getInputStream throws, and the error stream is read instead. This
            // is how describeError can read the body of a failing reply.
            input = connection.getInputStream();
        } catch (IOException e) {
            input = connection.getErrorStream();
        }
        // Neither stream is available, so there is no body to read at all.
        if (input == null) {
            throw new CameraException("Could not get the response.");
        }

        // Returned as it is when Content-Length is 0, so an empty but present body gives an empty
        // array, which callers treat as broken.
        byte[] result = new byte[0];
        try {
            int length = connection.getContentLength();
            if (length == 0) {
                // Empty body: nothing to read.
            } else if (length > 0) {

                // Grow the buffer with the data actually received, up to the announced length.
                ByteArrayOutputStream output = new ByteArrayOutputStream(1024);

                int pos = 0;
                byte[] buf = new byte[1024];
                while (pos < length) {
                    // Never asks for more than remains: with a length of 2500, the reads request
                    // 1024, 1024 and then 452 bytes.
                    int count = input.read(buf, 0, Math.min(buf.length, length - pos));
                    // A stream that ends early stops the loop and returns the bytes received so
                    // far without an error; readToListener throws in that case instead.
                    if (count == -1) {
                        break;
                    }
                    output.write(buf, 0, count);

                    pos += count;
                    if (listener != null) {
                        // Reports the running total against the announced length, such as 2048 of
                        // 2500.
                        Frame frame = new Frame(pos, length, true);
                        listener.onChunk(frame);
                        if (frame.isCancelled()) {
                            throw new CameraException("Cancelled the download the response.");
                        }
                    }
                }
                result = output.toByteArray();

            } else {
                // Unknown length: collect the body until the stream ends.
                ByteArrayOutputStream output = null;
                try {
                    output = new ByteArrayOutputStream(1024);

                    byte[] buf = new byte[1024];
                    // Reads in steps of 1024 bytes until -1. Each frame reports the size so far,
                    // with a length of 0.
                    int count = input.read(buf, 0, buf.length);
                    while (count != -1) {
                        output.write(buf, 0, count);

                        if (listener != null) {
                            Frame frame = new Frame(output.size(), 0, true);
                            listener.onChunk(frame);

                            if (frame.isCancelled()) {
                                throw new CameraException("Cancelled the download the response.");
                            }
                        }
                        count = input.read(buf, 0, buf.length);
                    }
                    result = output.toByteArray();
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {

                        }
                    }
                }

            }

        } catch (CameraException e) {
            // Cancellations and other errors already in CameraException form pass through
            // unchanged. Anything else, such as an IOException from read, is wrapped.
            throw e;
        } catch (Exception e) {
            throw new CameraException(e);
        } finally {
            // The input stream is closed on every path. A failure to close it is ignored, so it
            // cannot replace the result or the real error.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }
        }


        return result;
    }

    /**
     * Hands each chunk to the listener and keeps nothing, so memory does not grow with the size of
     * the download.
     */
    private void readToListener(HttpURLConnection connection, ChunkListener listener) throws CameraException {
        InputStream input = null;
        try {
            input = connection.getInputStream();
        } catch (IOException e) {
            input = connection.getErrorStream();
        }
        if (input == null) {
            throw new CameraException("Could not get the response.");
        }

        try {
            int length = connection.getContentLength();
            if (length == 0) {
                // Empty body: nothing to read.
            } else {
                // An unknown length becomes 0, so frames report a length of 0 and the check after
                // the loop cannot fail.
                if (length < 0) {
                    length = 0;
                }

                int pos = 0;
                byte[] buf = new byte[1024];
                // Unlike readResponseWithListener, every read asks for up to a full 1024 bytes,
                // whatever remains of the announced length.
                int count = input.read(buf, 0, buf.length);
                while (count != -1) {

                    pos += count;
                    if (listener != null) {
                        // A new array of exactly count bytes for each chunk, so the next read into
                        // buf cannot change what the listener received.
                        byte[] chunk = Arrays.copyOf(buf, count);
                        Frame frame = new Frame(chunk, pos, length, true);
                        listener.onChunk(frame);
                        if (frame.isCancelled()) {
                            throw new CameraException("Cancelled the download the response.");
                        }
                    }
                    count = input.read(buf, 0, buf.length);
                }

                // The stream ended before the announced length was received.
                if (pos < length) {
                    throw new CameraException("Cancelled the download the response.");
                }
            }

        } catch (CameraException e) {
            throw e;
        } catch (Exception e) {
            throw new CameraException(e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }
        }

    }

    /**
     * Builds the exception text for an unexpected status. It never throws, so callers can always
     * build their CameraException from it.
     */
    private String describeError(HttpURLConnection connection) {
        // Stays -1 when even the status cannot be read, which gives '... gave back status -1.'
        int code = -1;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
        }

        String message;
        // The request URL, which includes the query values, appears in the message only when debug
        // output is enabled.
        if (UserRoles.isDebugEnabled()) {
            message = String.format("The server that '%s' was requested gave back status %d.", connection.getURL().toString(), code);
        } else {
            message = String.format("The server that command was requested gave back status %d.", code);
        }

        // Only for status 520 is the body parsed for response/errorcode. A 404, for example, gives
        // just 'The server that command was requested gave back status 404.'
        if (code == 520) {
            // A CameraException while reading the body is swallowed, so the base message is still
            // returned.
            try {
                // readResponse falls back to the error stream here, because getInputStream throws
                // for this status.
                byte[] body = readResponse(connection);
                XmlMapParser parser = new XmlMapParser();
                LinkedHashMap<String, Object> map = parser.parseXml(body);
                LinkedHashMap<String, Object> response = null;
                if (map != null) {
                    response = asMap(map.get("response"));
                }

                String errorcode = null;
                if (response != null) {
                    errorcode = (String) response.get("errorcode");
                }

                // An errorcode of E1 makes the message end with ' (errorcode=E1)'. A missing code
                // leaves the base message as it is.
                if (errorcode != null) {
                    message += String.format(" (errorcode=%s)", errorcode);
                }
            } catch (CameraException e) {
            }
        }

        return message;
    }

    /**
     * Turns the camera's plain-text file list into file-info objects, and returns null for any
     * reply it cannot accept in full.
     */
    private ArrayList<OLYCameraFileInfo> parseFileList(byte[] data) {

        if (data == null) {
            return null;
        }

        ArrayList<OLYCameraFileInfo> fileList = new ArrayList<OLYCameraFileInfo>();
        // Decodes with the platform default charset.
        String str = new String(data);

        // Splits only on CRLF. String.split drops trailing empty strings, so a final CRLF adds no
        // empty entry, but a blank line in the middle is passed on to the parser.
        String[] lines = str.split("\r\n");
        // A body made only of CRLF pairs splits into zero strings and is refused here. An empty
        // body gives one empty string and fails the marker check instead.
        if (lines.length <= 0) {
            return null;
        }
        String firstLine = lines[0];
        // Compared ignoring case, so ver_100 is accepted as well.
        if (!firstLine.equalsIgnoreCase("VER_100")) {
            return null;
        }

        boolean isInvalid = false;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            // Every line after the marker must parse. The first one that does not makes the whole
            // list invalid.
            OLYCameraFileInfo info = OLYCameraFileInfo.parse(line);
            if (info == null) {
                isInvalid = true;
                break;
            }
            fileList.add(info);
        }

        if (isInvalid) {
            return null;
        }

        return fileList;
    }

    // Parses a "WIDTHxHEIGHT" string into a point.
    protected static Point parsePoint(String text) {
        // Null in, null out. Any text that does not match the pattern also gives null.
        if (text == null) {
            return null;
        }
        // Anchored at both ends and digits only: '0640x0480' matches and gives Point(640, 480),
        // while ' 640x480', '640X480' and '-1x2' all give null.
        Matcher matcher = Pattern.compile("^(\\d+)x(\\d+)$").matcher(text);
        if (matcher.find()) {
            String width = matcher.group(1);
            String height = matcher.group(2);
            // parseInt drops leading zeros. A run of digits too long for an int throws
            // NumberFormatException.
            return new Point(Integer.parseInt(width), Integer.parseInt(height));
        }
        return null;
    }

    /**
     * A cast: null stays null, a LinkedHashMap passes, and any other type throws
     * ClassCastException here. Inside a request, that exception ends the call as the cause of the
     * caller's CameraException.
     */
    private LinkedHashMap<String, Object> asMap(Object obj) {
        return (LinkedHashMap<String, Object>) obj;
    }
}
