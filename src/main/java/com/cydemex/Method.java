/*
 * Method names that Balancer writes under the callback-method key of each request. Balancer also
 * joins each one with a colon and a fresh ID to form that request's callback name, for example
 * joinRoom:<id>, which goes to sendMessage together with the request.
 */
package com.cydemex;

public class Method {

    public static String AUTHENTICATE_CALLBACK_NAME = "authenticate";
    public static String CREATE_ROOM_CALLBACK_NAME = "createRoom";
    public static String JOIN_ROOM_CALLBACK_NAME = "joinRoom";
    public static String LEAVE_ROOM_CALLBACK_NAME = "leaveRoom";
    public static String GET_ROOM_CALLBACK_NAME = "getRoom";
    public static String GET_LIST_ROOM_CALLBACK_NAME = "getListRoom";
    public static String GET_USER_CALLBACK_NAME = "getUser";
    public static String UPDATE_POINT_CALLBACK_NAME = "updatePoint";
    public static String GET_LIST_USER_CALLBACK_NAME = "getListUser";
    public static String GET_LEADER_BOARD_CALLBACK_NAME = "getLeaderBoard";
    public static String NOTIFY_IN_ROOM_CALLBACK_NAME = "notifyInRoom";
    public static String NOTIFY_USER_LIST_CALLBACK_NAME = "notifyListUser";
    public static String NOTIFY_ALL_CALLBACK_NAME = "onNotifyMessage";
}
