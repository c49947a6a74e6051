/*
 * Per-request listener that Balancer passes to sendMessage with each request.
 */
package com.cydemex;

public interface KitEvent {
    public void onMessage(String sMessage, int iCode);

}
