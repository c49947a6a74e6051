package com.cydemex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Stand-in for the game server, which can't be had here: not the real server. It listens on
 * loopback, reads and writes frames as TcpClient does (a 4-byte big-endian length, then UTF-8
 * JSON), answers STOP to a wrong appid/appsecret, answers every other request with its cb, cbid
 * and obj and code 0, and pushes notifyInRoom and notifyListUser to the connected clients. It keeps
 * no rooms, users or points.
 *
 * Run: GameServerStub [port] [appid] [appsecret], defaults 9092 app secret.
 */
public class GameServerStub {

	private final ServerSocket oServer;
	private final String appID;
	private final String appSecret;
	private final List<Socket> arrClients = new CopyOnWriteArrayList<Socket>();
	/**
	 * Every request as it arrived, for the tests to read.
	 */
	public final BlockingQueue<JSONObject> arrReceived = new LinkedBlockingQueue<JSONObject>();

	public GameServerStub(int iPort, String appID_, String appSecret_) throws IOException {
		appID = appID_;
		appSecret = appSecret_;
		oServer = new ServerSocket(iPort, 50, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket oSocket = oServer.accept();
						arrClients.add(oSocket);
						new Thread(new Runnable() {
							public void run() {
								serve(oSocket);
							}
						}).start();
					}
				} catch (IOException ex) {
					// The server socket was closed
				}
			}
		}).start();
	}

	public int getPort() {
		return oServer.getLocalPort();
	}

	// Drops every client connection and keeps listening
	public void dropClients() throws IOException {
		for (Socket oSocket : arrClients)
			oSocket.close();
	}

	public void close() throws IOException {
		oServer.close();
		dropClients();
	}

	private void serve(Socket oSocket) {
		try {
			DataInputStream oStream = new DataInputStream(oSocket.getInputStream());
			while (true) {
				byte[] arrData = new byte[oStream.readInt()];
				oStream.readFully(arrData);
				answer(oSocket, new JSONObject(new String(arrData, Charset.forName("UTF-8"))));
			}
		} catch (Exception ex) {
			// The client left, or sent what isn't a JSON request
		} finally {
			arrClients.remove(oSocket);
			try {
				oSocket.close();
			} catch (IOException ex) {
			}
		}
	}

	private void answer(Socket oSocket, JSONObject oRequest) throws IOException {
		arrReceived.add(oRequest);
		if (!appID.equals(oRequest.optString(Param.REQUEST_DATA_APP_ID_KEY))
				|| !appSecret.equals(oRequest.optString(Param.REQUEST_DATA_APP_SECRET_KEY))) {
			send(oSocket, "STOP");
			return;
		}
		JSONObject oData = oRequest.optJSONObject(Param.REQUEST_DATA_KEY);
		JSONObject oAnswer = new JSONObject();
		oAnswer.put(Param.REQUEST_CALLBACK_METHOD_KEY, oRequest.opt(Param.REQUEST_CALLBACK_METHOD_KEY));
		oAnswer.put(Param.REQUEST_CALLBACK_ID_KEY, oRequest.opt(Param.REQUEST_CALLBACK_ID_KEY));
		oAnswer.put(Param.RESPONSE_CODE_KEY, 0);
		oAnswer.put(Param.RESPONSE_MESSAGE_KEY, "OK");
		oAnswer.put(Param.REQUEST_DATA_KEY, oData);
		send(oSocket, oAnswer.toString());

		int iType = oRequest.optInt(Param.REQUEST_CALLBACK_TYPE_KEY, -1);
		if (iType == ActionType.NOTIFY_IN_ROOM || iType == ActionType.NOTIFY_USER_LIST) {
			JSONObject oNotify = new JSONObject();
			oNotify.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.NOTIFY_ALL_CALLBACK_NAME);
			oNotify.put(Param.REQUEST_CALLBACK_ID_KEY, UUID.randomUUID().toString());
			oNotify.put(Param.RESPONSE_CODE_KEY, oData.opt(Param.RESPONSE_CODE_KEY));
			oNotify.put(Param.RESPONSE_MESSAGE_KEY, oData.opt(Param.RESPONSE_MESSAGE_KEY));
			boolean bIgnoreMe = oData.optBoolean(Param.REQUEST_DATA_IGNORE_ME_KEY);
			for (Socket oClient : arrClients) {
				try {
					if (oClient != oSocket || !bIgnoreMe)
						send(oClient, oNotify.toString());
				} catch (IOException ex) {
					// That client is gone; the others still get it
				}
			}
		}
	}

	private static void send(Socket oSocket, String sMessage) throws IOException {
		byte[] arrData = sMessage.getBytes(Charset.forName("UTF-8"));
		synchronized (oSocket) {
			DataOutputStream oStream = new DataOutputStream(oSocket.getOutputStream());
			oStream.writeInt(arrData.length);
			oStream.write(arrData);
			oStream.flush();
		}
	}

	public static void main(String[] args) throws IOException {
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
		GameServerStub oServer = new GameServerStub(iPort, args.length > 1 ? args[1] : "app",
				args.length > 2 ? args[2] : "secret");
		System.out.println("Game server stand-in listening on 127.0.0.1:" + oServer.getPort());
	}
}
