/*
 * Holds the string keys used in the JSON exchanged with the server: callback routing fields,
 * request payload fields, response code and message, and game-stat fields. They are plain static
 * fields, so reassigning one anywhere changes the key every user of it sees.
 */
package com.cydemex;

/**
 * Define global parameter name
 */
public class Param {

	public static String REQUEST_CALLBACK_TYPE_KEY = "cbtp";
	/**
	 * TcpClient.updateMessages reads this key and REQUEST_CALLBACK_ID_KEY from every reply other
	 * than STOP to pick the callback it goes to.
	 */
	public static String REQUEST_CALLBACK_METHOD_KEY = "cb";
	public static String REQUEST_CALLBACK_ID_KEY = "cbid";
	public static String REQUEST_DATA_KEY = "obj";
	public static String REQUEST_DATA_APP_ID_KEY = "appid";
	public static String REQUEST_DATA_APP_SECRET_KEY = "appsecret";
	public static String REQUEST_DATA_ID_KEY = "id";
	public static String REQUEST_DATA_USER_ID_KEY = "uid";
	public static String REQUEST_CALLBACK_ID_DEFAULT_VALUE = "";
	
	public static String REQUEST_DATA_EXTRAS_KEY = "extras";
	public static String REQUEST_DATA_ROOM_ID_KEY = "rid";	
	public static String REQUEST_DATA_LIST_ID_KEY = "ids";
	public static String REQUEST_DATA_ORDER_BY_KEY = "orderby";
	public static String REQUEST_DATA_IGNORE_ME_KEY = "ignore_me";
	
	public static String RESPONSE_CODE_KEY = "code";
	public static String RESPONSE_MESSAGE_KEY = "msg";
	
	//Game
	public static String REQUEST_DATA_STAMINA_KEY = "stamina";
	public static String REQUEST_DATA_EXP_KEY = "exp";
	public static String REQUEST_DATA_LEVEL_KEY = "level";
	public static String REQUEST_DATA_COIN_KEY = "coin";
	public static String REQUEST_DATA_DIAMOND_KEY = "diamond";
	public static String REQUEST_DATA_POINT_KEY = "point";
	
	public static String REQUEST_DATA_CAPACITY_KEY = "capacity";

}
