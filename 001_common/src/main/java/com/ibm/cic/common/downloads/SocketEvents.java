/*
 * A process-wide hub, reached through INSTANCE, that keeps a list of SocketListener objects and
 * passes each reported socket failure to all of them. Adding, removing and copying the list are
 * synchronized. The fire methods call listeners outside the lock, on a snapshot, so a listener may
 * add or remove listeners, or take its time, without holding up threads that register.
 */
package com.ibm.cic.common.downloads;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Tells listeners of failures on the sockets of downloads. Handlers report a failed connect with
 * {@link #fireSocketConnectFailed(SocketToConnect, Throwable)} and a failure on a connected
 * socket with {@link #fireFailedSocketEvent(IEventWithSocket, Throwable)}.
 */
public class SocketEvents {

	public static final SocketEvents INSTANCE = new SocketEvents();

	/**
	 * Listens to socket failures.
	 */
	public interface SocketListener {

		public void onSocketConnectFailed(SocketToConnect stc, Throwable t);

		public void onFailedSocketEvent(IEventWithSocket event, Throwable t);
	}

	/**
	 * Something happening on a socket.
	 */
	public interface IEventWithSocket {

		public Socket getSocket();

		/**
		 * @return the kind of event, such as "read" or "write"
		 */
		public String getEventTypeName();
	}

	/**
	 * A socket being connected to an address.
	 */
	public static class SocketToConnect {

		private final Socket socket;
		/**
		 * The address is kept as an Object and only printed by toString, so any form of address
		 * can be passed.
		 */
		private final Object address;

		/**
		 * @param socket
		 * @param address where the socket connects to
		 */
		public SocketToConnect(Socket socket, Object address) {
			this.socket = socket;
			this.address = address;
		}

		public Socket getSocket() {
			return socket;
		}

		public Object getAddress() {
			return address;
		}

		public String toString() {
			return "connect " + address; //$NON-NLS-1$
		}
	}

	/**
	 * Duplicates are kept, so a listener added twice is called twice, and each remove takes out
	 * one occurrence.
	 */
	private final List<SocketListener> listeners = new ArrayList<SocketListener>();

	private SocketEvents() {
	}

	public synchronized void addSocketListener(SocketListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeSocketListener(SocketListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Copies the list under the lock, so firing works over a fixed array even while other threads
	 * change the list.
	 */
	private synchronized SocketListener[] getListeners() {
		return listeners.toArray(new SocketListener[listeners.size()]);
	}

	public void fireSocketConnectFailed(SocketToConnect stc, Throwable t) {
		// Listeners are called in the order they were added; an exception thrown by one stops the
		// rest from being called.
		for (SocketListener l : getListeners()) {
			l.onSocketConnectFailed(stc, t);
		}
	}

	public void fireFailedSocketEvent(IEventWithSocket event, Throwable t) {
		for (SocketListener l : getListeners()) {
			l.onFailedSocketEvent(event, t);
		}
	}
}
