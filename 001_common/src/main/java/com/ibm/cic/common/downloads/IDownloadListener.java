package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.downloads.ReceiverFactory;

/**
 * An interface to notify the user of download activity like entering or exiting a http request.
 * The interface does not notify when a download is suspended/resumed.
 */
public interface IDownloadListener {

	/**
	 * A download request together with the receiver that handles it.
	 */
	public static class Access {
		
		private final DownloadHandlerRequest request;
		/**
		 * Not final: the receiver can be replaced by setReceiver once the actual connection is
		 * known.
		 */
		private IReceiver receiver;
		
		public Access(DownloadHandlerRequest request, IReceiver receiver) {
			this.request = request;
			this.receiver = receiver;
		}
		
		/**
		 * Falls back to a basic receiver built from the request URL, so getReceiver is not null
		 * for this constructor.
		 */
		public Access(DownloadHandlerRequest request) {
			this.request = request;
			this.receiver = IReceiverFactory.INSTANCE.createBasicReceiver(request.getUrlString());
		}
		
		public DownloadHandlerRequest getRequest() {
			return request;
		}
		
		/**
		 * Gets the receiver of this access.
		 * 
		 * @return the receiver
		 */
		public IReceiver getReceiver() {
			return receiver;
		}
		
		public void setReceiver(IReceiver receiver) {
			this.receiver = receiver;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(request);
			sb.append(" receiver=");
			sb.append(receiver);
			
			return sb.toString();
		}
	}
	
	/**
	 * Structure used for obtaining information about a particular connection
	 *
	 */
	public interface IReceiver {
		
		/**
		 * Gets the actual URL used for the connection.  This may be a different URL than
		 * the one used by the client.
		 * 
		 * @return the URL
		 */
		public String getURLString();
	}
	
	public interface IHostReceiver extends IReceiver {

		/**
		 * Gets the actual URL used for the connection.  This may be a different URL than
		 * the one used by the client.
		 * 
		 * @return the URL
		 */
		public String getURLString();
		
		/**
		 * Get the protocol used for the connection.
		 * 
		 * @return the protocol like "https"
		 */
		public String getProtocol();
		
		/**
		 * Hostname in use.  This refers to the hostname used for the actual connection.
		 * It is similar to the hostname for the client, but it may be different.
		 * 
		 * @return the hostname or <code>null</code> if not available
		 */
		public String getHost();
		
		/**
		 * Port in use for the actual connection.
		 * 
		 * @return the port
		 */
		public int getPort();
	}

	public interface IReceiverFactory {
		/**
		 * Shared factory created when the interface is first used; every Access built without a
		 * receiver goes through it.
		 */
		public static final IReceiverFactory INSTANCE = new ReceiverFactory();
		
		/**
		 * Creates a simple receiver that only knows the URL.
		 * 
		 * @param urlString the complete fqn URL string
		 * @return the receiver
		 */
		public IReceiver createBasicReceiver(String urlString);

		/**
		 * Unlike createBasicReceiver, this builds a receiver carrying protocol, host and port as
		 * well as the path.
		 */
		public IHostReceiver createHostReceiver(String protocol, String host,
				String path, int port);
	}
	
	/**
	 * Every enter is expected to be paired with an exit for the same request; result is whatever
	 * the request produced.
	 */
	public void enter(DownloadHandlerRequest request);
	public void exit(DownloadHandlerRequest request, Object result);

	/**
	 * Receives the Access so listeners can see which receiver answered with an unauthorized
	 * response.
	 */
	public void receivedUnauthorizedResponse(Access access);

	
	/**
	 * Notifies that a request is about to be sent.
	 * 
	 * @param access
	 */
	public void beforeSendRequest(Access access);
	
	/**
	 * Notify the sending of a request canceled
	 * 
	 * @param access
	 */
	public void sendRequestCanceled(Access access);
	
	/**
	 * Notify the sending of a request generated an exception
	 * 
	 * @param access
	 * @param exception
	 */
	public void sendRequestException(Access access, Exception exception);
	
	/**
	 * Notifies that a response has been received.
	 * 
	 * @param access
	 * @param response
	 */
	public void receivedResponse(Access access, Object response);
	
	/**
	 * Notify that the data stream will be requested. This is before any data is read using a read method.
	 * 
	 * @param access
	 */
	public void openReadingStream(Access access);
	
	/**
	 * Notifies that the data stream is about to be closed.
	 * 
	 * @param access
	 */
	public void closeReadingStream(Access access);
	
	/**
	 * Notifies reading is commencing.
	 * 
	 * @param access
	 */
	public void startReadingStream(Access access);

	/**
	 * Notifies that reading has concluded.
	 * 
	 * @param access
	 */
	public void endReadingStream(Access access);
}
