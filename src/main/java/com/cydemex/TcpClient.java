/*
 * Keeps a length-prefixed TCP link to a server and hands its JSON replies to one-shot per-request
 * callbacks or to subclass hooks. connectToServer builds a ConnectionClient whose sending thread
 * opens the socket, starts a receiving thread and then drains a shared message queue, while
 * sendMessage only queues text and records a callback. The receiving thread splits the stream into
 * frames of a 4-byte big-endian length followed by UTF-8 text and passes each to updateMessages,
 * which routes it by callback name and id. The socket, the reset and closed flags and the callback
 * map are shared across these threads, and a read failure on a still-open socket builds a new
 * connection that inherits the queue.
 */
package com.cydemex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

public abstract class TcpClient {

	private static final String TAG = TcpClient.class.getSimpleName();
	private Socket mSocket = null;
	private ConnectionClient mConnectionClient;
	private boolean bDebug = false;
	/**
	 * Byte size of every frame's length prefix, used for both reading and writing;
	 * networkToHostOrder reads it with getInt, so it must be at least 4.
	 */
	private int headerLength = 4;
	/**
	 * Target of the last connectToServer call, kept so reconnects after a read failure or a
	 * missing output stream reuse it.
	 */
	InetAddress oAddress = null;
	int iPort = 9092;
	/**
	 * Set after a read error on an open socket; it makes the next sending thread open a fresh
	 * socket even if the old one still reports connected.
	 */
	private boolean bResetByPeer = false;
	/**
	 * Set when the server answers STOP; while set, an existing connected socket is kept even if a
	 * reset was flagged.
	 */
	private boolean bSystemClosed = false;

	/**
	 * Pending one-shot callbacks keyed as name:id, filled by sendMessage and emptied by
	 * updateMessages; caller and receiving threads both touch it, so it goes through the two
	 * synchronized helpers.
	 */
	HashMap<String, KitEvent> arrCallbackFunc = new HashMap<String, KitEvent>();

	private int iSuccessCode = 0;
	private int iFailureCode = -1;
	/**
	 * A reply whose whole text equals this, ignoring case, makes updateMessages close the
	 * connection.
	 */
	private String RESPONSE_VALUE_STOP_CONNECTION = "STOP";

	private String successBuffer = "OK";
	private String failureBuffer = "FAILURED";

	// Lowercase hex MD5 digest of a string
	private String md5String(String toEncrypt) {
		try {
			MessageDigest digest = MessageDigest.getInstance("md5");
			digest.update(toEncrypt.getBytes());
			byte[] bytes = digest.digest();

			StringBuilder sb = new StringBuilder();

			// Each of the 16 digest bytes becomes two hex digits, so the result is 32 lowercase
			// characters; on any failure null is returned and generateUUID passes that null on.
			for (int i = 0; i < bytes.length; i++) {
				sb.append(String.format("%02X", bytes[i]));
			}
			return sb.toString().toLowerCase();

		} catch (Exception ex) {
			if (bDebug)
				System.out.println(ex.getMessage());

			return null;
		}

	}

	// Generate callback function ID for the track
	public String generateUUID() {

		// A random UUID plus the current millis as Double.toString writes it, in scientific
		// notation such as 1.7E12, is hashed, so every id is 32 hex characters long.
		UUID oUUID = UUID.randomUUID();
		String cbID = oUUID.toString();

		if (cbID.length() == 0 || cbID == null)
			cbID = Double.toString(System.currentTimeMillis());
		else
			cbID = cbID + Double.toString(System.currentTimeMillis());

		return md5String(cbID);
	}

	// Register callback function before send request to server
	private synchronized void registerCallbackFunc(String nameFunc, KitEvent callbackFunc) {
		// A second registration under the same key replaces the first, which then never fires.
		arrCallbackFunc.put(nameFunc, callbackFunc);
	}

	// Get callback function when receiving response from server
	private synchronized KitEvent getCallbackFunc(String nameFunc) {
		KitEvent callbackFunc = null;
		// Removing on lookup makes each callback fire at most once; an unknown or already used key
		// yields null.
		if (arrCallbackFunc.containsKey(nameFunc)) {
			callbackFunc = arrCallbackFunc.get(nameFunc);
			arrCallbackFunc.remove(nameFunc);
		}

		return callbackFunc;
	}

	// Concate two byte array
	private byte[] concatenateByteArrays(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	// Convert from byte array to host order
	private int networkToHostOrder(byte[] arrNetworkOrder) {
		// The bytes are read as big-endian, so {0, 0, 1, 0} gives 256; only the first four bytes
		// count, and fewer than four throw.
		ByteBuffer oByteBuffer = ByteBuffer.allocate(arrNetworkOrder.length);
		oByteBuffer.order(ByteOrder.BIG_ENDIAN);
		oByteBuffer.put(arrNetworkOrder);
		oByteBuffer.flip();// need flip

		return oByteBuffer.getInt();
	}

	/**
	 * These hooks run on the client's threads: onKitOpen on the sending thread, onKitMessage
	 * mostly on the receiving thread, onKitSent on both the caller's and the sending thread.
	 */
	public abstract void onKitOpen(String sMessage, int iCode);

	public abstract void onKitMessage(String sMessage, int iCode);

	public abstract void onKitClose(String sMessage, int iCode);

	public abstract void onKitSent(String sMessage, int iCode);

	protected void setDebug(boolean bDebug_) {
		this.bDebug = bDebug_;
	}

	/**
	 * Needs connectToServer to have run first; after the close the receiving thread finds its
	 * socket closed and exits without reconnecting.
	 */
	protected void tearDown() {
		mConnectionClient.tearDown();
		this.onKitClose(successBuffer, iSuccessCode);
	}

	protected boolean isConnected() {
		return this.mSocket != null && !this.mSocket.isClosed() && this.mSocket.isConnected();
	}

	protected boolean isSystemClosed() {
		return bSystemClosed;
	}

	protected void setSystemClosed(boolean bSystemClosed_) {
		this.bSystemClosed = bSystemClosed_;
	}

	protected boolean isResetByPeer() {
		return bResetByPeer;
	}

	protected void setResetByPeer(boolean bResetByPeer_) {
		this.bResetByPeer = bResetByPeer_;
	}

	// Initial connection to server
	protected void connectToServer(InetAddress address, int port) {
		// Each call makes a new ConnectionClient; its constructor still sees the previous client
		// in mConnectionClient because the assignment happens only after it returns, which is how
		// the queue is handed over.
		oAddress = address;
		iPort = port;
		mConnectionClient = new ConnectionClient(address, iPort);
	}

	// Send request to server
	protected boolean sendMessage(String sMessage, String nameFunc,
			KitEvent callbackFunc) {

		// A false return means nothing was queued; true only means queued, and onKitSent fires
		// again from the sending thread after the actual write.
		if (mConnectionClient == null || sMessage.length() <= 0) {
			this.onKitSent(failureBuffer, iFailureCode);
			return false;
		}

		// register callback function
		if (nameFunc != null && nameFunc.length() > 0 && callbackFunc != null)
			registerCallbackFunc(nameFunc, callbackFunc);

		// The callback is registered before queueing so a fast reply cannot arrive ahead of it;
		// updateMessages looks replies up as name:id, so nameFunc must be given in that form to
		// match. This call blocks while 100 messages are waiting.
		mConnectionClient.addMessage(sMessage);

		this.onKitSent(successBuffer, iSuccessCode);

		return true;
	}

	// Analyst response data from server and send to waiting thread
	protected void updateMessages(String sMessage) {
		// Empty text is ignored.
		if (sMessage.length() > 0) {
			if (sMessage.equalsIgnoreCase(RESPONSE_VALUE_STOP_CONNECTION)) {
				if (bDebug)
					System.out
							.println("Stop this connection - Maybe you should check your APPID and APP SECRET. If your APP OK, please check your code which is looping!!!");

				this.tearDown();
				setSystemClosed(true);
			} else {
				if (bDebug)
					System.out.println("receiveCallback sMessageData = "
							+ sMessage);

				// Both keys are required; getString throws when either is missing, which lands in
				// the catch and reports the exception message with the failure code.
				try {
					JSONObject jsonObject = new JSONObject(sMessage);
					String callbackNameFunc = jsonObject
							.getString(Param.REQUEST_CALLBACK_METHOD_KEY);
					String callbackIDFunc = jsonObject
							.getString(Param.REQUEST_CALLBACK_ID_KEY);

					if (callbackNameFunc != null
							&& callbackNameFunc.length() > 0
							&& callbackIDFunc != null
							&& callbackIDFunc.length() > 0) {

						// Replies under the notify-all name go to onKitMessage instead of a
						// registered callback.
						if (callbackNameFunc
								.equals(Method.NOTIFY_ALL_CALLBACK_NAME)) {
							if (bDebug)
								System.out
										.println("callbackNameFunc: "
												+ callbackNameFunc);

							this.onKitMessage(sMessage, iSuccessCode);
						} else {
							// For example, cb login with cbid abc looks up login:abc; a reply with
							// no matching registration is dropped silently.
							callbackNameFunc += ":" + callbackIDFunc;
							if (bDebug)
								System.out
										.println("callbackNameFunc: "
												+ callbackNameFunc);

							KitEvent oInterface = this
									.getCallbackFunc(callbackNameFunc);
							if (oInterface != null)
								oInterface.onMessage(sMessage, iSuccessCode);
						}
					}

				} catch (Exception ex) {
					this.onKitMessage(ex.getMessage(), iFailureCode);
				}
			}
		}
	}

	private synchronized void setSocket(Socket socket) {
		if (bDebug)
			System.out.println("setSocket being called.");

		if (socket == null) {
			if (bDebug)
				System.out.println("Setting a null socket.");
		}

		// Closing the old socket makes its receiving thread fail its read and exit quietly, since
		// that socket is then closed.
		if (mSocket != null && mSocket.isConnected()) {
			try {
				mSocket.close();
			} catch (IOException ex) {
				if (bDebug)
					System.out.println(ex.getMessage());
			}
		}

		mSocket = socket;

		try {
			// A zero timeout makes reads block with no limit, so the receiving thread waits for
			// data, end of stream or a close.
			mSocket.setSoTimeout(0);
			mSocket.setKeepAlive(true);
		} catch (SocketException ex) {
			if (bDebug)
				System.out.println(ex.getMessage());
		}
	}

	private Socket getSocket() {
		return mSocket;
	}

	// Communication with server
	private class ConnectionClient {

		private InetAddress mAddress;
		private int iPort;

		private Thread mSendThread = null;
		private Thread mRecThread = null;

		BlockingQueue<String> mMessageQueue;
		/**
		 * Once 100 messages wait, addMessage blocks its caller until the sending thread takes one.
		 */
		private int QUEUE_CAPACITY = 100;

		public ConnectionClient(InetAddress address, int port) {

			if (bDebug)
				System.out.println("Creating chatClient");

			this.mAddress = address;
			this.iPort = port;

			// A new client takes over the queue of the one it replaces and ends its sending thread
			mMessageQueue = mConnectionClient != null ? mConnectionClient.mMessageQueue
					: new ArrayBlockingQueue<String>(QUEUE_CAPACITY);

			// Interrupting the old sender ends its take loop; the new sender starts at once and
			// may keep the existing socket.
			if (mConnectionClient != null)
				mConnectionClient.mSendThread.interrupt();

			this.mSendThread = new Thread(new SendingThread());
			this.mSendThread.start();
		}

		// Opens the socket if needed, then sends queued messages to the server
		class SendingThread implements Runnable {
			public SendingThread() {
				if (bDebug)
					System.out.println("Start SendingThread ....");
			}

			@Override
			public void run() {

				try {

					// An existing connected socket is reused unless a peer reset was flagged, and
					// a system close keeps it even then.
					if (getSocket() != null && getSocket().isConnected()
							&& (!isResetByPeer() || isSystemClosed())) {

						if (bDebug)
							System.out.println("Socket already initialized. skipping!");

					} else {
						// Reached on the first connect or after a reset; setSocket closes any
						// older connected socket first.
						setSocket(new Socket(mAddress, iPort));

						if (bDebug)
							System.out
									.println("Client-side socket initialized.");

						// Cleared only once a new socket exists, so a failed reconnect leaves the
						// flag set for the next attempt.
						setResetByPeer(false);

						// The receiver captures the socket in its field initializer here, so it
						// reads only from this socket.
						mRecThread = new Thread(new ReceivingThread());
						mRecThread.start();
						// Told last, so a close() or connect() made on it finds this socket set up
						onKitOpen(successBuffer, iSuccessCode);
					}

				} catch (UnknownHostException e) {
					// A failed connect only logs; the send loop still starts and each later send
					// fails, reported through onKitSent with the failure code.
					if (bDebug)
						System.out
								.println("Initializing socket failed, UHE"
										+ e.getMessage());
				} catch (IOException e) {
					if (bDebug)
						System.out
								.println("Initializing socket failed, IOE."
										+ e.getMessage());
				}

				// Runs until a newer client interrupts it.
				while (true) {
					try {
						// take blocks until a message arrives; an interrupt while waiting ends
						// this thread.
						String sMessage = mMessageQueue.take();

						// This is ConnectionClient.sendMessage, which writes to the socket, not
						// the outer method that only queues.
						boolean bResponse = sendMessage(sMessage);

						if (bResponse)
							onKitSent(successBuffer, iSuccessCode);
						else
							onKitSent(failureBuffer, iFailureCode);

					} catch (InterruptedException ie) {

						if (bDebug)
							System.out
									.println("Message sending loop interrupted, exiting");
						return;
					}
				}
			}
		}

		// Reads length-prefixed messages from the server
		class ReceivingThread implements Runnable {

			// The socket just opened, taken when this receiver is made
			private Socket oSocket = getSocket();

			public ReceivingThread() {
				if (bDebug)
					System.out.println("Start ReceivingThread ....");
			}

			// Read data from input
			private byte[] readBytes(DataInputStream oStream, int iLength)
					throws IOException {

				// readFully blocks until every byte arrives and throws at end of stream, which
				// sends control to the catch in run; a zero length reads nothing.
				byte[] arrData = new byte[iLength];
				if (iLength > 0)
					oStream.readFully(arrData);

				return arrData;
			}

			@Override
			public void run() {

				// arrBufferStream holds frame payloads without their prefixes, while
				// iStartPosition counts prefix plus payload bytes already consumed, so both are
				// adjusted together below.
				byte[] arrBufferStream = new byte[0];
				byte[] arrNetworkOrder = new byte[0];
				int iStartPosition = 0;

				try {

					DataInputStream oStream = new DataInputStream(
							oSocket.getInputStream());

					// Only an interrupt of this thread stops the loop normally; a closed socket or
					// a read error ends it through the catch.
					while (!Thread.currentThread().isInterrupted()) {
						if (bDebug)
							System.out
									.println("Looping to wait response data ...");

						synchronized (arrBufferStream) {

							// With nothing buffered the next prefix comes from the stream;
							// otherwise it is taken from the first headerLength bytes of the
							// leftover buffer.
							if (arrBufferStream.length == 0) {
								arrNetworkOrder = this.readBytes(oStream,
										headerLength);
							} else {
								arrNetworkOrder = new byte[headerLength];
								System.arraycopy(arrBufferStream, 0,
										arrNetworkOrder, 0, headerLength);
							}

							if (arrNetworkOrder.length > 0) {
								int iLength = networkToHostOrder(arrNetworkOrder);

								// A length above 65536 or below zero is treated as a broken
								// stream: the failure is reported, the socket closed and the
								// thread ends without reconnecting.
								if (iLength > 65536 || iLength < 0) {
									if (bDebug)
										System.out.println("Invalid Length: "
												+ String.valueOf(iLength));

									onKitMessage(failureBuffer, iFailureCode);

									// Close the socket and stop reading
									tearDown();
									Thread.currentThread().interrupt();
									return;
								}

								byte[] arrBuffer = this.readBytes(oStream,
										iLength);

								// The payload is appended after any leftover bytes.
								arrBufferStream = concatenateByteArrays(
										arrBufferStream, arrBuffer);

								if (bDebug) {
									System.out.println("iLength: "
											+ String.valueOf(iLength)
											+ " arrBuffer len:"
											+ String.valueOf(arrBuffer.length)
											+ " arrBufferStream len:"
											+ String.valueOf(arrBufferStream.length));

									System.out
											.println(String
													.valueOf((arrBufferStream.length - iStartPosition))
													+ ":"
													+ String.valueOf(headerLength));
								}

								// looping to get all message in the buffer
								while ((arrBufferStream.length - iStartPosition) > 0) {

									// After the first frame iLength is zero, so the next length is
									// read from the buffer at iStartPosition.
									if (iLength == 0) {
										arrNetworkOrder = new byte[headerLength];
										System.arraycopy(arrBufferStream,
												iStartPosition, arrNetworkOrder,
												0, headerLength);

										iLength = networkToHostOrder(arrNetworkOrder);
									}

									if (iLength > 65536 || iLength < 0) {
										if (bDebug)
											System.out.println("Invalid Length: "
													+ String.valueOf(iLength));

										onKitMessage(failureBuffer, iFailureCode);

										// Close the socket and stop reading
										tearDown();
										Thread.currentThread().interrupt();
										return;
									}

									// A frame not yet fully buffered stops dispatch until the next
									// read.
									if (arrBufferStream.length < (iStartPosition + iLength))
										break;

									// The first frame reuses the bytes just read; later frames are
									// copied out of the buffer past their prefix.
									if (arrBuffer.length == 0) {
										arrBuffer = new byte[iLength];
										System.arraycopy(
												arrBufferStream,
												(iStartPosition + arrNetworkOrder.length),
												arrBuffer, 0, iLength);

									}

									// Trace for one 5-byte frame: prefix 0,0,0,5 is read, the
									// payload makes the buffer 5 long, iStartPosition becomes 0 +
									// 4 + 5 = 9, the text is dispatched, and the loop stops
									// because 5 - 9 is not positive.
									iStartPosition = iStartPosition
											+ arrNetworkOrder.length + iLength;

									if (bDebug)
										System.out.println("Buffer size: "
												+ arrBuffer.length);

									String sMessageResponse = new String(
											arrBuffer, 0, arrBuffer.length,
											Charset.forName("UTF-8"));

									// update the message to each thread wait
									// for this message
									updateMessages(sMessageResponse);

									// Resetting both makes the next pass read a fresh prefix from
									// the buffer and copy its payload out.
									iLength = 0;
									arrBuffer = new byte[0];
								}

								if (bDebug)
									System.out.println("iStartPosition: "
											+ String.valueOf(iStartPosition));

								if (iStartPosition > 0) {

									// headerLength is added back because the first frame's prefix
									// was counted in iStartPosition but never stored; in the
									// 5-byte trace this gives 5 + 4 - 9 = 0 and the buffer is
									// emptied.
									int iNewBufferStreamLength = (arrBufferStream.length + headerLength)
											- iStartPosition;

									if (iNewBufferStreamLength > 0) {
										byte[] arrNewBufferStream = new byte[iNewBufferStreamLength];

										System.arraycopy(arrBufferStream,
												iStartPosition, arrNewBufferStream, 0,
												iNewBufferStreamLength);

										arrBufferStream = arrNewBufferStream;

									} else {
										arrBufferStream = new byte[0];
									}
									iStartPosition = 0;
								}

							}
						}
					}
					if (bDebug)
						System.out.println("Close stream now!");

					oStream.close();

				} catch (Exception ex) {
					if (bDebug)
						System.out
								.println("Server loop error: " + ex.getMessage());

					// A socket closed on this side (close(), STOP or a newer socket) ends here;
					// any other read error closes the socket, marks a peer reset and builds a new
					// client, which takes over the queue.
					if (oSocket.isClosed())
						return;
					tearDown();
					setResetByPeer(true);
					connectToServer(oAddress, iPort);
					return;
				}
			}
		}

		/**
		 * Closes only the socket: the receiver leaves through its closed-socket path and the
		 * sender keeps looping until a newer client interrupts it.
		 */
		public void tearDown() {
			try {
				getSocket().close();
			} catch (IOException ioe) {

				if (bDebug)
					System.out.println("Error when closing server socket.");
			}
		}

		public void addMessage(String sMessage) {
			try {
				// put blocks while the queue is full; an interrupt drops the message and only
				// logs.
				mMessageQueue.put(sMessage);
			} catch (InterruptedException ex) {
				if (bDebug)
					System.out.println(ex.getMessage());
			}
		}

		// Send data to server
		private boolean sendBytes(final byte[] myByteArray) throws IOException {
			return sendBytes(myByteArray, 0, myByteArray.length);
		}

		// Send data to server
		private boolean sendBytes(final byte[] myByteArray, int start, int len)
				throws IOException {
			if (len < 0)
				return false;

			// An empty array fails here because start 0 is not below length 0, so empty messages
			// are never written.
			if ((start < 0) || (start >= myByteArray.length))
				return false;

			DataOutputStream oStream = new DataOutputStream(getSocket()
					.getOutputStream());

			if (len > 0) {
				// The frame goes out as a headerLength-byte length prefix, then the payload, then
				// a flush; only the sending thread calls this.
				oStream.write(
						Utils.intToNetworkByteOrder(len, headerLength), 0,
						headerLength); // write length of the message
				oStream.write(myByteArray, start, len);
				oStream.flush();

				return true;
			} else {
				return false;
			}
		}

		// Send message to server
		public boolean sendMessage(String sMessage) {

			try {
				Socket socket = getSocket();

				// A null socket only logs and falls through to sendBytes, whose failure is caught
				// below and returned as false.
				if (socket == null) {
					if (bDebug)
						System.out.println("Socket is null");

				} else if (socket.getOutputStream() == null) {
					if (bDebug)
						System.out.println("Socket output stream is null");

					// Closes the socket and builds a new client, which takes over the queue.
					tearDown();
					connectToServer(oAddress, iPort);

					return false;
				}

				// Encoded as UTF-8, the charset the receiving thread decodes with.
				return sendBytes(sMessage.getBytes(Charset.forName("UTF-8")));

			} catch (UnknownHostException ex) {

				if (bDebug)
					System.out.println("Unknown Host:" + ex.getMessage());
			} catch (IOException ex) {

				if (bDebug)
					System.out.println("I/O Exception:" + ex.getMessage());
			} catch (Exception ex) {

				if (bDebug)
					System.out.println("Unknown:" + ex.getMessage());
			}

			return false;
		}

	}
}
