/*
 * Runs a request/response protocol with a Bluetooth Low Energy camera over one GATT service with
 * three characteristics: command, response and push. connect() opens GATT, finds the service and
 * enables notifications on all three characteristics, waiting for each step. The GATT callbacks
 * only set volatile flags, and worker threads wait for those flags by polling with short sleeps.
 * sendRequests() runs on a single-thread executor: it writes each command packet, waits for its
 * acknowledging notification, then waits for one response notification, checks it and writes back
 * an acknowledgement. Push notifications are checked, acknowledged on their own executor, and then
 * logged, passed to the push listener, or used to start a query sequence on a third executor.
 */
package jp.co.sellerex.camerakit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The class to communicate with a Bluetooth Low Energy device (camera)
 */
public class BleCameraConnection extends BluetoothGattCallback {
	private static final String defaultText = "";
	private static final UUID serviceUuid = UUID.fromString("");
	private static final UUID commandCharUuid = UUID.fromString("");
	private static final UUID responseCharUuid = UUID.fromString("");
	private static final UUID pushCharUuid = UUID.fromString("");
	
	/**
	 * Receives push packets whose length byte is 8, whose bytes 3, 4 and 5 read 255, 1 and 1,
	 * whose checksum is valid and whose byte 6 is not 255; it is called on the GATT callback
	 * thread.
	 */
	public interface PushListener {
		void onPushData(BleCameraConnection instance, byte[] packet);
	}
	
	/**
	 * Receives, per queried id, the list of responses collected by the query sequence that a push
	 * packet with byte 6 equal to 255 starts; it is called on the event executor thread.
	 */
	public interface ResponseListener {
		void onResponses(BleCameraConnection instance, List<byte[]> packets);
	}
	
	/**
	 * Limit in milliseconds for each of the waits for connection, service discovery, each
	 * descriptor write and disconnection, so connect() can block for several multiples of it.
	 */
	private long timeout = 5000;
	/**
	 * Limit in milliseconds for each wait on a characteristic write callback and for the
	 * acknowledging command notification.
	 */
	private long commandTimeout = 400;
	/**
	 * Extra attempts after a failed command packet, so the default 2 gives up to three sends per
	 * packet.
	 */
	private int commandRetries = 2;
	/**
	 * Extra attempts after a failed acknowledgement write on the response or push characteristic;
	 * 2 gives up to three writes.
	 */
	private int responseRetries = 2;
	private PushListener pushListener;
	/**
	 * Set only after connect() has enabled all notifications, and cleared by close() or by a
	 * disconnection callback; sendRequests() and push handling check it.
	 */
	private volatile boolean open = false;
	private Context context = null;
	private BluetoothDevice device = null;
	private BluetoothGatt gatt = null;
	/**
	 * These flags are set by GATT callbacks on the Bluetooth thread and read by polling threads,
	 * which is why they are volatile; each waiting method clears its flag before starting the
	 * operation.
	 */
	private volatile boolean connected;
	private volatile BluetoothGattService service = null;
	private volatile boolean servicesDiscovered;
	private volatile boolean descriptorWritten;
	private volatile boolean commandWritten;
	private volatile boolean responseWritten;
	private volatile boolean pushWriteDone;
	private BluetoothGattCharacteristic commandCharacteristic = null;
	private BluetoothGattCharacteristic responseCharacteristic = null;
	private BluetoothGattCharacteristic pushCharacteristic = null;
	/**
	 * Set by onCharacteristicChanged; the command flag marks the acknowledgement of the packet
	 * just written, and the response flag marks arrival of the final response.
	 */
	private volatile boolean commandNotified;
	private volatile boolean responseNotified;
	/**
	 * Single thread, so only one sendRequests() exchange uses the command and response
	 * characteristics at a time.
	 */
	private ExecutorService commandExecutor = Executors.newFixedThreadPool(1);
	/**
	 * Single thread that writes push acknowledgements, keeping the blocking waits off the GATT
	 * callback thread.
	 */
	private ExecutorService pushExecutor = Executors.newFixedThreadPool(1);
	/**
	 * Single thread that runs the query sequence; it calls sendRequests(), which blocks on the
	 * separate command executor, so the two do not wait on each other.
	 */
	private ExecutorService eventExecutor = Executors.newFixedThreadPool(1);
	/**
	 * Guards the query sequence so a second trigger is dropped while one is running; connect()
	 * resets it.
	 */
	private volatile boolean errorQueryRunning;
	private ResponseListener responseListener;
	
	/**
	 * Get timeout of BLE connection.
	 * @return Timeout in milliseconds.
	 */
	public long getTimeout() {
		return this.timeout;
	}
	
	/**
	 * Set timeout of BLE connection.
	 * @param miliSecond Timeout in milliseconds.
	 */
	public void setTimeout(long miliSecond) {
		this.timeout = miliSecond;
	}
	
	/**
	 * Get timeout of BLE packet exchange.
	 * @return Timeout in milliseconds.
	 */
	public long getCommandTimeout() {
		return this.commandTimeout;
	}
	
	/**
	 * Set timeout of BLE packet exchange.
	 * @param miliSecond Timeout in milliseconds.
	 */
	public void setCommandTimeout(long miliSecond) {
		this.commandTimeout = miliSecond;
	}
	
	/**
	 * Get retry count of command transmission.
	 * @return Retry count
	 */
	public int getCommandRetries() {
		return this.commandRetries;
	}
	
	/**
	 * Set retry count of command transmission.
	 * @param times Retry count
	 */
	public void setCommandRetries(int times) {
		this.commandRetries = times;
	}
	
	/**
	 * Get retry count of response reception.
	 * @return Retry count
	 */
	public int getResponseRetries() {
		return this.responseRetries;
	}
	
	/**
	 * Set retry count of response reception.
	 * @param times Retry count
	 */
	public void setResponseRetries(int times) {
		this.responseRetries = times;
	}
	
	/**
	 * Get whether the instance is connected to the camera.
	 * @return true (opend) or false (closed)
	 */
	public boolean isOpen() {
		return this.open;
	}
	
	/**
	 * Get context object. 
	 * @return Android context.
	 */
	public Context getContext() {
		return this.context;
	}
	
	/**
	 * Set Android Context.
	 * @param context Android context
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Get a Bluetooth remote device.
	 * @return A remote device
	 */
	public BluetoothDevice getDevice() {
		return this.device;
	}
	
	/**
	 * Set a Bluetooth remote device.
	 * @param device A remote device
	 */
	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}
	
	/**
	 * Register a push listener.
	 * @param listener A listener instance.
	 */
	public void setPushListener(PushListener listener) {
		this.pushListener = listener;
	}
	
	/**
	 * Register a response listener.
	 * @param listener A listener instance.
	 */
	public void setResponseListener(ResponseListener listener) {
		this.responseListener = listener;
	}
	
	/**
	 * Connect to the camera.
	 * @throws PacketException
	 */
	public void connect() throws PacketException {
		// Both the context and the device must be set before connecting, otherwise nothing is
		// attempted.
		if(this.context == null) {
			throw new PacketException("invalid context.");
		}
		
		if(this.device == null) {
			throw new PacketException("invalid BluetoothDevice.");
		}
		
		// A second connect() on an open instance is a logged no-op rather than a reconnect.
		if(this.open == true) {
			OLYCameraLog.d("The instance is already open.");
			return;
		}
		
		try {
			this.connectAndDiscover(this.context, this.device);
		} catch(PacketException e) {
			// On any failure during setup the partly opened GATT link is disconnected and closed
			// before the exception is rethrown, so the device is not left connected.
			if(this.gatt != null) {
				this.gatt.disconnect();
				this.gatt.close();
			}
			
			throw e;
		}
		
		// Only reached after a successful setup, so a stale flag from an earlier session cannot
		// block the query sequence.
		this.errorQueryRunning = false;
	}
	
	private void connectAndDiscover(Context context, BluetoothDevice device) throws PacketException {
		// Cleared before connectGatt because the state callback can fire before the wait loop
		// begins.
		this.connected = false;
		this.gatt = device.connectGatt(context, false, this);
		Date beginTime = new Date();
		// Polls every 50 ms until the flag is set or the elapsed time exceeds the limit; with 5000
		// ms that is about 100 checks before failing.
		while(new Date().getTime() - beginTime.getTime() <= this.timeout) {
			if(this.connected == true) {
				break;
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		
		if(this.connected == false) {
			throw new PacketException("Failed to connect the GATT device.");
		}
		
		// Both are cleared so a service found in an earlier session cannot satisfy this discovery.
		this.servicesDiscovered = false;
		this.service = null;
		if(this.gatt.discoverServices() == false) {
			throw new PacketException("Could not discover the service.");
		}
		
		beginTime = new Date();
		while(new Date().getTime() - beginTime.getTime() <= this.timeout) {
			if(this.servicesDiscovered == true) {
				break;
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		
		// onServicesDiscovered sets the flag only when the expected service is present, so a
		// missing service shows up here as a timeout.
		if(this.servicesDiscovered == false || this.service == null) {
			throw new PacketException("Failed to discover the service.");
		}
		
		// All three characteristics must exist; the identity of these objects is later what the
		// callbacks compare against.
		this.commandCharacteristic = this.service.getCharacteristic(commandCharUuid);
		this.responseCharacteristic = this.service.getCharacteristic(responseCharUuid);
		this.pushCharacteristic = this.service.getCharacteristic(pushCharUuid);
		if(this.commandCharacteristic == null || this.responseCharacteristic == null || this.pushCharacteristic == null) {
			throw new PacketException("The characteristics is not found on the service.");
		}

		// Enabling notification locally is not enough, so the descriptor is also written with
		// ENABLE_NOTIFICATION_VALUE. The three descriptor writes share one flag and run one after
		// another, each waiting for onDescriptorWrite before the next starts.
		if(this.gatt.setCharacteristicNotification(this.commandCharacteristic, true) == false) {
			throw new PacketException("Failed to set the notification settings of the command characteristic.");
		}
		
		this.descriptorWritten = false;
		BluetoothGattDescriptor commandDescriptor = this.commandCharacteristic.getDescriptor(UUID.fromString(""));
		commandDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		if(this.gatt.writeDescriptor(commandDescriptor) == false) {
			throw new PacketException("Failed to set the notification settings.");
		}

		beginTime = new Date();
		while(new Date().getTime() - beginTime.getTime() <= this.timeout) {
			if(this.descriptorWritten == true) {
				break;
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		if(this.descriptorWritten == false) {
			throw new PacketException("Failed to set the notification settings.");
		}

		if(this.gatt.setCharacteristicNotification(this.responseCharacteristic, true) == false) {
			throw new PacketException("Failed to set the notification settings of the response characteristic.");
		}
		
		this.descriptorWritten = false;
		BluetoothGattDescriptor responseDescriptor = this.responseCharacteristic.getDescriptor(UUID.fromString(""));
		responseDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		if(this.gatt.writeDescriptor(responseDescriptor) == false) {
			throw new PacketException("Failed to set the notification settings.");
		}

		beginTime = new Date();
		while(new Date().getTime() - beginTime.getTime() <= this.timeout) {
			if(this.descriptorWritten == true) {
				break;
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		if(this.descriptorWritten == false) {
			throw new PacketException("Failed to set the notification settings.");
		}

		if(this.gatt.setCharacteristicNotification(this.pushCharacteristic, true) == false) {
			throw new PacketException("Failed to set the notification settings of the push characteristic.");
		}
		
		this.descriptorWritten = false;
		BluetoothGattDescriptor pushDescriptor = this.pushCharacteristic.getDescriptor(UUID.fromString(""));
		pushDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		if(this.gatt.writeDescriptor(pushDescriptor) == false) {
			throw new PacketException("Failed to set the notification settings.");
		}

		beginTime = new Date();
		while(new Date().getTime() - beginTime.getTime() <= this.timeout) {
			if(this.descriptorWritten == true) {
				break;
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}

		if(this.descriptorWritten == false) {
			throw new PacketException("Failed to set the notification settings.");
		}
		
		// Set last, so notifications arriving during setup are ignored by onCharacteristicChanged.
		this.open = true;
	}
	
	/**
	 * Disconnect BLE GATT.
	 */
	public void close() {
		// Cleared first so new sendRequests() calls are refused and incoming notifications are
		// ignored while shutting down.
		this.open = false;
		
		if(this.commandExecutor != null) {
			this.commandExecutor.shutdown();
			try {
				this.commandExecutor.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Each executor waits up to 10 seconds for queued work and is then replaced, so the
			// same instance can connect again after close().
			this.commandExecutor = Executors.newFixedThreadPool(1);
		}

		if(this.pushExecutor != null) {
			this.pushExecutor.shutdown();
			try {
				this.pushExecutor.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			this.pushExecutor = Executors.newFixedThreadPool(1);
		}

		if(this.eventExecutor != null) {
			this.eventExecutor.shutdown();
			try {
				this.eventExecutor.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			this.eventExecutor = Executors.newFixedThreadPool(1);
		}
		
		// With these null, any command or acknowledgement write still in flight fails with a
		// PacketException instead of using a closed link.
		this.commandCharacteristic = null;
		this.responseCharacteristic = null;
		this.pushCharacteristic = null;
		this.service = null;
		
		if(this.gatt != null) {
			this.gatt.disconnect();
			// Polls the system connection state until the device reports disconnected, or until
			// the timeout passes, before releasing the GATT object.
			BluetoothManager manager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
			Date beginTime = new Date();
			while(new Date().getTime() - beginTime.getTime() <= this.timeout) {
				if (manager.getConnectionState(this.device, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
					break;
				}
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			
			// The short sleep after close gives the stack a moment before a possible immediate
			// reconnect.
			this.gatt.close();
			this.gatt = null;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Sends the request packets to the camera and waits for its response.
	 * @param packets The request to send.
	 * @param timeout Response timeout in seconds.
	 * @return The responses from the camera.
	 * @throws PacketException
	 */
	public List<byte[]> sendRequests(final List<byte[]> packets, final double timeout) throws PacketException {
		// Fails fast, without touching the executor, when the link is not set up or has been lost.
		if(this.open == false) {
			PacketException pktEx = new PacketException("The instance is not connected to the peripheral of the camera.");
			OLYCameraLog.d(pktEx.getMessage());
			throw pktEx;
		}
		
		try {
			// The exchange runs on the command executor and the caller blocks on get(), so
			// concurrent callers are served one after another.
			return this.commandExecutor.submit(new Callable<List<byte[]>>() {
				@Override
				public List<byte[]> call() throws Exception {
					return this.exchange();
				}
				
				public List<byte[]> exchange() throws Exception {
					List<byte[]> responses = new ArrayList<byte[]>();
					// Bytes 1, 3 and 5 of the first packet give the starting sequence number and
					// the two ids the final response must echo; an empty list fails here and
					// reaches the caller as a wrapped PacketException.
					byte oid = packets.get(0)[3];
					byte iid = packets.get(0)[5];
					byte seq = packets.get(0)[1];
					// Each packet must be acknowledged before the next one is sent, so the packets
					// go out strictly in order.
					for(byte[] request : packets) {
						byte[] response = null;
						PacketException responseException = null;
						try {
							response = BleCameraConnection.this.sendCommandPacket(request);
						} catch (PacketException e) {
							responseException = e;
						}
						
						// A failed send is retried up to commandRetries more times; with 2, a
						// packet that times out twice and succeeds on the third try still counts
						// as sent.
						if(response == null && responseException != null) {
							for(int i = 0; i < BleCameraConnection.this.commandRetries; i++) {
								try {
									response = BleCameraConnection.this.sendCommandPacket(request);
									responseException = null;
								} catch (PacketException e) {
									responseException = e;
								}
								
								if(response != null) {
									break;
								}
							}
						}
						
						if(response == null && responseException != null) {
							OLYCameraLog.d(responseException.getMessage());
							throw responseException;
						}
						
						// The acknowledgement must start with 0x05 and echo the current sequence
						// byte; seq rises by one per packet, so with seq 7 the second packet
						// expects 8, and a byte at 127 wraps to -128 on both sides.
						if(response.length < 2 || response[0] != (byte) 0x05 || response[1] != seq) {
							PacketException pktEx = new PacketException("Could not receive an ACK response.");
							OLYCameraLog.d(pktEx.getMessage());
							throw pktEx;
						}
						
						seq++;
					}
					
					// The response flag was cleared at the start of each packet send, so only a
					// response notified after the last packet began sending counts here.
					byte[] response = BleCameraConnection.this.awaitResponse(timeout);
					boolean isValidChecksum = false;
					// The response must start with 0x04, be at least six bytes long, and echo the
					// request's bytes 3 and 5.
					if(response.length >= 6 && response[0] == (byte) 0x04 && response[3] == oid && response[5] == iid) {
						// Byte 2 is read as unsigned: 0xC8 arrives as -56 and becomes 200.
						int plen = response[2] < 0 ? response[2] + 256 : response[2];
						
						// Needs the length, then plen payload bytes from index 3, then one
						// checksum byte; plen 3 needs at least 7 bytes.
						if(response.length >= 3 + plen + 1) {
							// The checksum is the low eight bits of the sum of the payload bytes;
							// payload 0x10, 0x20, 0x30 must be followed by 0x60.
							byte checksum = (byte) 0x00;
							for(int i = 0; i < plen; i++) {
								checksum += response[3 + i];
							}
							
							if(checksum == response[3 + plen]) {
								responses.add(response);
								isValidChecksum = true;
							}
						}
					}
					
					// Masking and casting back gives the same byte as response[1].
					final byte event = (byte) (response[1] & 0xff);
					PacketException writeException = null;
					
					// The acknowledgement is written even when the response failed validation, and
					// it is retried like the command packets.
					try {
						BleCameraConnection.this.writeResponseCharacteristic(isValidChecksum, event);
					} catch (PacketException e) {
						writeException = e;
					}
					
					if(writeException != null) {
						for(int i = 0; i < BleCameraConnection.this.responseRetries; i++) {
							try {
								BleCameraConnection.this.writeResponseCharacteristic(isValidChecksum, event);
								writeException = null;
							} catch (PacketException e) {
								writeException = e;
							}
							
							if(writeException == null) {
								break;
							}
						}
					}
					
					if(writeException != null) {
						PacketException pktEx = new PacketException("Could not receive the response.");
						OLYCameraLog.d(pktEx.getMessage());
						throw pktEx;
					}
					
					// An invalid response still throws, but only after the camera has been
					// answered.
					if(isValidChecksum == false) {
						PacketException pktEx = new PacketException("Could not receive the response.");
						OLYCameraLog.d(pktEx.getMessage());
						throw pktEx;
					}
					
					return responses;
				}
			}).get();
		} catch (Exception e) {
			// Every failure, including a PacketException thrown inside the exchange, reaches the
			// caller wrapped in a new PacketException.
			throw new PacketException(e);
		}
	}
	
	private byte[] sendCommandPacket(byte[] packet) throws PacketException {
		// Clearing both notification flags makes stale notifications from an earlier packet or
		// exchange unable to satisfy the waits below.
		this.commandNotified = false;
		this.responseNotified = false;
		if(this.commandCharacteristic == null) {
			PacketException pktEx = new PacketException("The instance is not connected to the characteristic of the peripheral of the camera.");
			OLYCameraLog.d(pktEx.getMessage());
			throw pktEx;
		}
		
		this.commandWritten = false;
		// The write result is not checked; a write that fails is caught when no write callback
		// arrives within commandTimeout.
		this.commandCharacteristic.setValue(packet);
		this.gatt.writeCharacteristic(this.commandCharacteristic);
		Date beginTime = new Date();
		while(new Date().getTime() - beginTime.getTime() <= this.commandTimeout) {
			if(this.commandWritten == true) {
				break;
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}

		if(this.commandWritten == false) {
			PacketException pktEx = new PacketException("The camera did not respond in time.");
			OLYCameraLog.d(pktEx.getMessage());
			throw pktEx;
		}
		
		// After the write is confirmed, a second wait of up to commandTimeout lets the camera
		// notify on the same characteristic.
		beginTime = new Date();
		while(new Date().getTime() - beginTime.getTime() <= this.commandTimeout) {
			if(this.commandNotified == true) {
				break;
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}

		if(this.commandNotified == false) {
			PacketException pktEx = new PacketException("The camera did not respond in time.");
			OLYCameraLog.d(pktEx.getMessage());
			throw pktEx;
		}
		
		// Returns the value last notified on the command characteristic, which sendRequests()
		// checks as the acknowledgement.
		return this.commandCharacteristic.getValue();
	}
	
	private byte[] awaitResponse(double timeout) throws PacketException {
		Date beginTime = new Date();
		// The timeout is in seconds: 2.5 gives 2500 ms and 10.0 gives 10000 ms.
		long timeoutMillis = (long) (timeout * 1000.0);
		while(new Date().getTime() - beginTime.getTime() <= timeoutMillis) {
			if(this.responseNotified == true) {
				break;
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		
		if(this.responseNotified == false) {
			PacketException pktEx = new PacketException("The camera did not respond in time.");
			OLYCameraLog.d(pktEx.getMessage());
			throw pktEx;
		}
		
		// Reads the value that came with the response notification.
		return this.responseCharacteristic.getValue();
	}
	
	private void writeResponseCharacteristic(boolean isValidChecksum, byte event) throws PacketException {
		// Clearing the response flag here also leaves the next exchange starting with no pending
		// response.
		this.responseWritten = false;
		this.responseNotified = false;
		if(this.responseCharacteristic == null) {
			PacketException pktEx = new PacketException("The instance is not connected to the characteristic of the peripheral of the camera.");
			OLYCameraLog.d(pktEx.getMessage());
			throw pktEx;
		}
		
		// The acknowledgement is an empty write to the response characteristic; success is
		// signalled only by onCharacteristicWrite.
		this.responseCharacteristic.setValue(new byte[] {});

		this.gatt.writeCharacteristic(this.responseCharacteristic);
		Date beginTime = new Date();
		while(new Date().getTime() - beginTime.getTime() <= this.commandTimeout) {
			if(this.responseWritten == true) {
				break;
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		
		if(this.responseWritten == false) {
			PacketException pktEx = new PacketException("The camera did not respond in time.");
			OLYCameraLog.d(pktEx.getMessage());
			throw pktEx;
		}
	}
	
	private void writePushCharacteristic(boolean isValidChecksum, byte event) throws PacketException {
		// Same empty-write acknowledgement as for responses, but on the push characteristic with
		// its own flag, so it can run beside a command exchange.
		this.pushWriteDone = false;
		if(this.pushCharacteristic == null) {
			PacketException pktEx = new PacketException("The instance is not connected to the characteristic of the peripheral of the camera.");
			OLYCameraLog.d(pktEx.getMessage());
			throw pktEx;
		}
		
		this.pushCharacteristic.setValue(new byte[] {});

		this.gatt.writeCharacteristic(this.pushCharacteristic);
		Date beginTime = new Date();
		while(new Date().getTime() - beginTime.getTime() <= this.commandTimeout) {
			if(this.pushWriteDone == true) {
				break;
			}
			
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		
		if(this.pushWriteDone == false) {
			PacketException pktEx = new PacketException("The camera did not respond in time.");
			OLYCameraLog.d(pktEx.getMessage());
			throw pktEx;
		}
	}

	@Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		// Connection sets the flag connect() waits for; a disconnection clears open so later
		// requests fail at once, while connected is only reset by the next connect().
		if(newState == BluetoothProfile.STATE_CONNECTED) {
			this.connected = true;
		} else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
			this.open = false;
		}
    }

	@Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		// The flag is set only when discovery succeeds and the expected service is present;
		// otherwise connect() times out.
		if(status ==BluetoothGatt.GATT_SUCCESS) {
			BluetoothGattService service = gatt.getService(BleCameraConnection.serviceUuid);
			if(service == null) {
				return;
			}
			
			this.service = service;
			this.servicesDiscovered = true;
		}
    }
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		if(status != BluetoothGatt.GATT_SUCCESS) {
			return;
		}
		// Matches by object identity against the stored characteristics; a failed status leaves
		// every flag unset so the waiting method times out and may retry.
		if(characteristic == this.commandCharacteristic) {
			this.commandWritten = true;
		} else if(characteristic == this.responseCharacteristic) {
			this.responseWritten = true;
		} else if(characteristic == this.pushCharacteristic) {
			this.pushWriteDone = true;
		}
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		// Notifications are ignored until setup has finished and after close or disconnection.
		if(this.open == false) {
			return;
		}
		
		// Command and response notifications only set flags; the waiting methods read the value
		// from the characteristic themselves.
		if(characteristic == this.commandCharacteristic) {
			this.commandNotified = true;
		} else if(characteristic == this.responseCharacteristic) {
			this.responseNotified = true;
		} else if(characteristic == this.pushCharacteristic) {
			final byte[] packet = characteristic.getValue();
			// Packets shorter than six bytes are dropped without an acknowledgement.
			if(packet.length < 6) {
				return;
			}

			boolean isValidChecksum = false;
			final byte event = packet[1];
			// Same unsigned length and checksum rule as for responses, plus a first byte of 0x04;
			// a failed check still leads to an acknowledgement, but only a valid packet can reach
			// the listener.
			int plen = packet[2] < 0 ? packet[2] + 256 : packet[2];
			if(packet.length >= 3 + plen + 1 && packet[0] == (byte) 0x04) {
				byte checksum = (byte) 0x00;
				for(int i = 0; i < plen; i++) {
					checksum += packet[3 + i];
				}
				
				if(packet[3 + plen] == checksum) {
					isValidChecksum = true;
				}
			}
			
			final boolean tisValidChecksum = isValidChecksum;
			// The acknowledgement is queued on the push executor so this callback returns without
			// waiting for the write callback it depends on.
			this.pushExecutor.execute(new Runnable() {
				@Override
				public void run() {
					PacketException writeException = null;
					
					try {
						BleCameraConnection.this.writePushCharacteristic(tisValidChecksum, event);
					} catch (PacketException e) {
						writeException = e;
					}
					
					if(writeException != null) {
						for(int i = 0; i < BleCameraConnection.this.responseRetries; i++) {
							try {
								BleCameraConnection.this.writePushCharacteristic(tisValidChecksum, event);
								writeException = null;
							} catch (PacketException e) {
								writeException = e;
							}
							
							if(writeException == null) {
								break;
							}
						}
					}
					
					if(writeException != null) {
						// cannot send the response.
						return;
					}
				}
			});
			
			// Bytes 3, 4 and 5 are read as unsigned values for the routing below.
			int cid = packet[3] < 0 ? packet[3] + 256 : packet[3];
			int oid = packet[4] < 0 ? packet[4] + 256 : packet[4];
			int fid = packet[5] < 0 ? packet[5] + 256 : packet[5];
			// A value of 254 in byte 3 is only logged, whatever the length or checksum.
			if(cid == 254) {
				OLYCameraLog.d("Received a fatal error notification from the camera. CID=%d, packet=%s", cid, packet);
			} else if(plen == 8 && cid == 255 && oid == 1 && fid == 1 && isValidChecksum) {
				int eid = packet[6] < 0 ? packet[6] + 256 : packet[6];
				// Byte 6 equal to 255 starts the query sequence instead of a listener call.
				if(eid == 255) {
					// Only one query sequence runs at a time.
					if(this.errorQueryRunning) {
						return;
					}

					// Set on the callback thread before the task is queued, so a second trigger
					// arriving before the task starts is also dropped.
					this.errorQueryRunning = true;
					this.eventExecutor.execute(new Runnable() {
						@Override
						public void run() {
							byte[] initCameraFunctionEids = {};
							// Maps each queried id to the iids asked for it, two per id.
							Map<Byte, byte[]> initCameraFunctionResponsesQueries = new HashMap<Byte, byte[]>() {{
								put((byte) 0x08, new byte[] { (byte)0x01, (byte)0x02 });
								put((byte) 0x09, new byte[] { (byte)0x01, (byte)0x02 });
								put((byte) 0x0A, new byte[] { (byte)0x01, (byte)0x02 });
								put((byte) 0x0C, new byte[] { (byte)0x01, (byte)0x02 });
							}};
							
							boolean succeeded = true;
							// Walks four ids in order; for each one, every iid gets its own
							// single-packet request, and the responses are collected together.
							for(int i = 0; i < 4; i++) {
								byte eid = initCameraFunctionEids[i];
								List<byte[]> bodies = new ArrayList<byte[]>();
								for(byte iid : initCameraFunctionResponsesQueries.get(eid)) {
									byte[] body = {};
									// The last byte holds the low eight bits of the sum of bytes 3
									// through 7.
									body[8] = (byte) ((body[3] + body[4] + body[5] + body[6] + body [7]) & 0xFF);
									List<byte[]> tpackets = new ArrayList<byte[]>();
									tpackets.add(body);
									
									OLYCameraLog.d("The instance sends a request to the camera. CID=%d, OID=%d, FID=%d, IID=%d", (byte) 26, (byte) 1, eid, iid);
									
									byte[] response = null;
									try {
										// Each query allows 10 seconds for the response and keeps
										// only the first validated response.
										response = BleCameraConnection.this.sendRequests(tpackets, 10.0).get(0);
									} catch (PacketException e) {
										succeeded = false;
										break;
									}
									
									bodies.add(response);
								}
								
								// One failed query ends the whole sequence; ids already handled
								// have been reported, the rest are skipped.
								if(succeeded == false) {
									break;
								}

								// The listener gets one call per id, with that id's responses in
								// iid order.
								if(BleCameraConnection.this.responseListener != null) {
									BleCameraConnection.this.responseListener.onResponses(BleCameraConnection.this, bodies);
								}
							}
							
							// Cleared on normal completion, allowing the next trigger.
							BleCameraConnection.this.errorQueryRunning = false;
						}
					});
				} else {
					// Called on the GATT callback thread, so a slow listener delays handling of
					// later notifications.
					if(this.pushListener != null) {
						this.pushListener.onPushData(this, packet);
					}
				}
			}
		}
	}
	
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// Only a successful write sets the flag; any other status makes connect() time out on that
		// descriptor.
		if(status == BluetoothGatt.GATT_SUCCESS) {
			this.descriptorWritten = true;
		}
	}
} // class BleCameraConnection
