/*
 * Singleton client on top of TcpClient that turns room, user, point, leaderboard and notification
 * calls into JSON requests and hands each one to sendMessage. Every request carries the same
 * envelope: an ActionType code, a Method name, a fresh callback ID from generateUUID, and the app
 * ID and secret stored by setProductID, with the call's own arguments nested under the data key.
 * Connection events from TcpClient pass through the onKit overrides to a single KitNode, while
 * each request brings its own KitEvent to sendMessage. Callers set credentials and the KitNode,
 * then connect, then send requests. Each request method returns false when it rejects its input or
 * cannot build the message, and otherwise returns whatever sendMessage returns.
 */
package com.cydemex;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Balancer extends TcpClient {

    private static final String TAG = Balancer.class.getSimpleName();

    public enum ErrorType {
        SUCCESS, FAILURED, WRONG_PARAM
    }

    /**
     * Sole instance, created lazily by getInstance; the private constructor leaves that method as
     * the only way to obtain one.
     */
    private static Balancer _instance = null;

    /**
     * Copied into every request envelope when the request is built, so they stay null until
     * setProductID runs, and org.json's put drops a key whose value is null, so requests built
     * before that go out without credentials.
     */
    private String appID;
    private String appSecret;
    /**
     * When set, JSON build errors are printed to standard output; setVerbose also passes the same
     * value on to TcpClient.
     */
    private boolean bDebug = false;

    /**
     * 65535 characters, compared against String.length() of the serialized request, which counts
     * UTF-16 chars rather than encoded bytes; only createRoom, updatePoint and getListUser check
     * it, returning false without sending when it is exceeded.
     */
    private final int MAX_SENDING_BUFFER_SIZE = 64 * 1024 - 1;
    /**
     * 51200 characters (50 * 1024), the tighter bound used by notifyInRoom and notifyListUser
     * instead of the 65535 limit.
     */
    private final int MAX_NOTIFY_BUFFER_SIZE = 50 * 1024;

    /**
     * Receiver of connection events; while it is null, every forwarded event is dropped.
     */
    private KitNode oKitNode = null;

    private Balancer() {
    }

    /**
     * Puts delim only between elements: {"a","b","c"} with "," gives "a,b,c", one element gives
     * that element alone, an empty array gives the empty string, and StringBuilder appends a null
     * element as "null".
     */
    private String join(String delim, String[] arrData) {
        int len = arrData.length;
        if (len == 0) return "";
        StringBuilder sb = new StringBuilder(arrData[0]);
        for (int iLoop = 1; iLoop < len; iLoop++) {
            sb.append(delim).append(arrData[iLoop]);
        }
        return sb.toString();
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static Balancer getInstance() {
        if (_instance == null) {
            _instance = new Balancer();
        }
        return _instance;
    }

    /**
     * Replaces any earlier receiver; passing null turns forwarding off again.
     */
    public void setKitNode(KitNode oKitNode_) {
        oKitNode = oKitNode_;
    }

    /**
     * The four overrides relay TcpClient's connection callbacks unchanged to oKitNode, and the
     * null check makes events that arrive before setKitNode simply ignored.
     */
    @Override
    public void onKitSent(String sMessage, int iCode) {
        if (oKitNode != null)
            oKitNode.onKitSent(sMessage, iCode);
    }

    @Override
    public void onKitOpen(String sMessage, int iCode) {
        if (oKitNode != null)
            oKitNode.onKitOpen(sMessage, iCode);
    }

    @Override
    public void onKitMessage(String sMessage, int iCode) {
        if (oKitNode != null)
            oKitNode.onKitMessage(sMessage, iCode);
    }

    @Override
    public void onKitClose(String sMessage, int iCode) {
        if (oKitNode != null)
            oKitNode.onKitClose(sMessage, iCode);
    }

    /**
     * Keeps this class's flag and TcpClient's debug flag in step, so one call controls both.
     */
    public void setVerbose(boolean bDebug_) {
        bDebug = bDebug_;
        super.setDebug(bDebug_);
    }

    /**
     * Must run before any request method, since each request reads these two fields at build time
     * and puts them into its envelope.
     */
    public void setProductID(String appID_, String appSecret_) {
        appID = appID_;
        appSecret = appSecret_;
    }

    /**
     * Resolves the host name, then asks TcpClient to connect. An unresolvable name does not throw:
     * the failure reaches the KitNode as an onKitOpen call carrying the exception message and the
     * exception's hash code as iCode, so that callback also receives failed opens.
     */
    public void connect(String pullHost_, int pullPort_) {
        // A connection that was closed (by close(), STOP or a bad frame) is opened anew
        setSystemClosed(false);
        // The reset-by-peer flag is set only when no connection is up, so calling connect on a
        // live link leaves it as it was.
        if (!isConnected())
            setResetByPeer(true);
        try {
            connectToServer(InetAddress.getByName(pullHost_), pullPort_);
        } catch (UnknownHostException ex) {
            onKitOpen(ex.getMessage(), ex.hashCode());
        }
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    public void close() {
        super.tearDown();
    }

    /**
     * Rejects an empty login ID with false; a null one throws NullPointerException from isEmpty
     * instead. The callback name is the method name, a colon and the new ID, e.g.
     * authenticate:<id>, so two identical requests still get distinct names. No length check is
     * made, so the message is sent whatever its size.
     */
    public boolean authenticate(String loginID, KitEvent oKitListener) {
        if (loginID.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.AUTHENTICATE_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.AUTHENTICATE);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.AUTHENTICATE_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_USER_ID_KEY, loginID);
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            return super.sendMessage(jsonObject.toString(), callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Capacity is sent exactly as given, with no range check. Properties are serialized to JSON
     * text and stored as a string under the extras key, not as a nested object, so
     * {"map":"forest"} travels as the string {\"map\":\"forest\"}; an empty map sends "{}", and a
     * null map throws NullPointerException.
     */
    public boolean createRoom(String creatorUserID, HashMap<String, String> properties, int iCapacity, KitEvent oKitListener) {
        if (creatorUserID.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.CREATE_ROOM_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.CREATE_ROOM);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.CREATE_ROOM_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_USER_ID_KEY, creatorUserID);
            jsonDataObject.put(Param.REQUEST_DATA_CAPACITY_KEY, iCapacity);
            JSONObject jsonPropertiesObject = new JSONObject();
            for (Map.Entry<String, String> itDetail : properties.entrySet()) {
                jsonPropertiesObject.put(itDetail.getKey(), itDetail.getValue());
            }
            // Stored as a string, so after the outer toString its quotes are escaped and each one
            // adds a character toward the 65535 limit.
            jsonDataObject.put(Param.REQUEST_DATA_EXTRAS_KEY, jsonPropertiesObject.toString());
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            String sMessage = jsonObject.toString();
            // Checked only after full serialization, so the whole envelope, credentials included,
            // counts toward the limit.
            if (sMessage.length() > MAX_SENDING_BUFFER_SIZE) {
                return false;
            }
            return super.sendMessage(sMessage, callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Both IDs must be non-empty; they sit side by side in the data object.
     */
    public boolean joinRoom(String userID, String roomID, KitEvent
            oKitListener) {
        if (userID.isEmpty() || roomID.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.JOIN_ROOM_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.JOIN_ROOM);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.JOIN_ROOM_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_USER_ID_KEY, userID);
            jsonDataObject.put(Param.REQUEST_DATA_ROOM_ID_KEY, roomID);
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            return super.sendMessage(jsonObject.toString(), callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Builds the same envelope as joinRoom; only the LEAVE_ROOM code and the leaveRoom method name
     * tell the two requests apart.
     */
    public boolean leaveRoom(String userID, String roomID, KitEvent
            oKitListener) {
        if (userID.isEmpty() || roomID.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.LEAVE_ROOM_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.LEAVE_ROOM);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.LEAVE_ROOM_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_USER_ID_KEY, userID);
            jsonDataObject.put(Param.REQUEST_DATA_ROOM_ID_KEY, roomID);
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            return super.sendMessage(jsonObject.toString(), callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Only the room ID goes into data; no user ID is sent with this request.
     */
    public boolean getRoom(String roomID, KitEvent oKitListener) {
        if (roomID.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.GET_ROOM_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.GET_ROOM);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.GET_ROOM_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_ROOM_ID_KEY, roomID);
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            return super.sendMessage(jsonObject.toString(), callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Sent with type code GET_LIST_ROOM_OF_USER (5) and method name getListRoom; data holds only
     * the user ID.
     */
    public boolean getListRoom(String userID, KitEvent oKitListener) {
        if (userID.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.GET_LIST_ROOM_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.GET_LIST_ROOM_OF_USER);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.GET_LIST_ROOM_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_USER_ID_KEY, userID);
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            return super.sendMessage(jsonObject.toString(), callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Same shape as getListRoom, with only the user ID in data, but sent with GET_USER (6) and the
     * getUser method name.
     */
    public boolean getUser(String userID, KitEvent oKitListener) {
        if (userID.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.GET_USER_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.GET_USER);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.GET_USER_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_USER_ID_KEY, userID);
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            return super.sendMessage(jsonObject.toString(), callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * An empty point map returns false before anything is built, as an empty user ID does. Points
     * are written straight into the data object beside the user ID, not nested: user "u1" with
     * {"score":10} gives data {user-ID key:"u1","score":10}.
     */
    public boolean updatePoint(String userID, HashMap<String, Integer> pointlist, KitEvent oKitListener) {
        if (userID.isEmpty() || pointlist.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.UPDATE_POINT_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.UPDATE_POINT);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.UPDATE_POINT_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_USER_ID_KEY, userID);
            // Runs after the user ID is put, so a point whose key equals
            // Param.REQUEST_DATA_USER_ID_KEY overwrites the user ID with its number.
            for (Map.Entry<String, Integer> itDetail : pointlist.entrySet()) {
                jsonDataObject.put(itDetail.getKey(), itDetail.getValue());
            }
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            String sMessage = jsonObject.toString();
            if (sMessage.length() > MAX_SENDING_BUFFER_SIZE) {
                return false;
            }
            return super.sendMessage(sMessage, callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Recipients travel as one comma-joined string under the list-ID key, e.g. {"a","b"} becomes
     * "a,b". Only an empty array is rejected, so {""} still sends, carrying an empty list string.
     */
    public boolean getListUser(String[] arrUserID, KitEvent oKitListener) {
        if (arrUserID.length == 0) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.GET_LIST_USER_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.GET_LIST_USER);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.GET_LIST_USER_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_LIST_ID_KEY, join(",", arrUserID));
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            String sMessage = jsonObject.toString();
            if (sMessage.length() > MAX_SENDING_BUFFER_SIZE) {
                return false;
            }
            return super.sendMessage(sMessage, callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * orderBy is sent verbatim; emptiness is the only check made on it.
     */
    public boolean getLeaderBoard(String orderBy, KitEvent oKitListener) {
        if (orderBy.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.GET_LEADER_BOARD_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.GET_LEADER_BOARD);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.GET_LEADER_BOARD_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_ORDER_BY_KEY, orderBy);
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            return super.sendMessage(jsonObject.toString(), callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * The numeric code and the reason go under the response code and message keys inside data, and
     * ignoreMeFlg is sent as a JSON boolean. An empty reason is rejected, while code accepts any
     * int.
     */
    public boolean notifyInRoom(String roomID, int code, String reason, boolean ignoreMeFlg, KitEvent oKitListener) {
        if (roomID.isEmpty() || reason.isEmpty()) {
            return false;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.NOTIFY_IN_ROOM_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.NOTIFY_IN_ROOM);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.NOTIFY_IN_ROOM_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_ROOM_ID_KEY, roomID);
            jsonDataObject.put(Param.REQUEST_DATA_IGNORE_ME_KEY, ignoreMeFlg);
            jsonDataObject.put(Param.RESPONSE_CODE_KEY, code);
            jsonDataObject.put(Param.RESPONSE_MESSAGE_KEY, reason);
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            String sMessage = jsonObject.toString();
            // An over-long notification returns false before sendMessage, just as a build error
            // does, so the boolean result alone does not tell the two apart.
            if (sMessage.length() > MAX_NOTIFY_BUFFER_SIZE) {
                return false;
            }
            return super.sendMessage(sMessage, callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }

    /**
     * Combines getListUser's comma-joined recipient list with notifyInRoom's payload fields and
     * its 51200 limit; an empty array or an empty reason returns false.
     */
    public boolean notifyListUser(String[] arrUserID, int code, String reason, boolean ignoreMeFlg, KitEvent oKitListener) {
        if (arrUserID.length == 0 || reason.isEmpty()) {
            return false;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String callbackID = generateUUID();
            String callbackName = Method.NOTIFY_USER_LIST_CALLBACK_NAME + ":" + callbackID;
            jsonObject.put(Param.REQUEST_CALLBACK_TYPE_KEY, ActionType.NOTIFY_USER_LIST);
            jsonObject.put(Param.REQUEST_CALLBACK_METHOD_KEY, Method.NOTIFY_USER_LIST_CALLBACK_NAME);
            jsonObject.put(Param.REQUEST_CALLBACK_ID_KEY, callbackID);
            jsonObject.put(Param.REQUEST_DATA_APP_ID_KEY, appID);
            jsonObject.put(Param.REQUEST_DATA_APP_SECRET_KEY, appSecret);

            JSONObject jsonDataObject = new JSONObject();
            jsonDataObject.put(Param.REQUEST_DATA_LIST_ID_KEY, join(",", arrUserID));
            jsonDataObject.put(Param.REQUEST_DATA_IGNORE_ME_KEY, ignoreMeFlg);
            jsonDataObject.put(Param.RESPONSE_CODE_KEY, code);
            jsonDataObject.put(Param.RESPONSE_MESSAGE_KEY, reason);
            jsonObject.put(Param.REQUEST_DATA_KEY, jsonDataObject);

            String sMessage = jsonObject.toString();
            if (sMessage.length() > MAX_NOTIFY_BUFFER_SIZE) {
                return false;
            }
            return super.sendMessage(sMessage, callbackName, oKitListener);
        } catch (JSONException ex) {
            if (bDebug) System.out.println(ex.getMessage());
        }
        return false;
    }
}
