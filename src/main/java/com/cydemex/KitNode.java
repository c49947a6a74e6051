/*
 * Connection-level listener that receives Balancer's four forwarded TcpClient callbacks once it is
 * registered through setKitNode.
 */
package com.cydemex;

public interface KitNode {

    public void onKitOpen(String sMessage, int iCode);

    public void onKitSent(String sMessage, int iCode);

    public void onKitMessage(String sMessage, int iCode);

    public void onKitClose(String sMessage, int iCode);
}
