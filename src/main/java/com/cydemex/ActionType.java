/*
 * Numeric request type codes that Balancer writes under the callback-type key of every request,
 * one distinct value from 0 to 11 per operation.
 */
package com.cydemex;

public class ActionType {
    static public int AUTHENTICATE = 0;
    static public int CREATE_ROOM = 1;
    static public int JOIN_ROOM = 2;
    static public int LEAVE_ROOM = 3;
    static public int GET_ROOM = 4;
    static public int GET_LIST_ROOM_OF_USER = 5;
    static public int GET_USER = 6;
    static public int UPDATE_POINT = 7;
    static public int GET_LIST_USER = 8;
    static public int GET_LEADER_BOARD = 9;
    static public int NOTIFY_IN_ROOM = 10;
    static public int NOTIFY_USER_LIST = 11;
}
