package com.ibm.cic.common.core.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class InternetUtils {
	private static final String NO_IP_FOUND = "0.0.0.0"; //$NON-NLS-1$
	
	public static String getCurrentHostIp() {
		String localIpAddress = NO_IP_FOUND;
		
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress ip : Collections.list(ni.getInetAddresses())) {
					// Loopback and IPv6 addresses are skipped. The first non-site-local IPv4
					// address wins. Otherwise the last site-local one seen is kept.
					if (ip instanceof Inet4Address && !ip.isLoopbackAddress()) {
						if (ip.isSiteLocalAddress()) {
							// set local address and keep looking for a global,
							// routable address
							localIpAddress = ip.getHostAddress();
						} else {
							// if ip address is routable from Internet, use it
							return ip.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			// unable to get network interfaces, report no IP found instead
		}
		
		return localIpAddress;
	}
}
