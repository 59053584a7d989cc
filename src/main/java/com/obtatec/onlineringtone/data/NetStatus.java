/*
 * Network states the app records, updated on connectivity changes.
 */
package com.obtatec.onlineringtone.data;

public enum NetStatus {
	WIFI_NET,       // wifi network
	MOB_NET,        // mobile GPRS network
	NO_NET          // nothing
}
