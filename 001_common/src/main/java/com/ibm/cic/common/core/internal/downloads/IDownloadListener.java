/*
 * Callback interface for watching a download request. enter and exit bracket the whole request,
 * while the Access methods report each attempt: before sending, cancel, exception, response,
 * unauthorized response, and the opening, start, end and closing of the reading stream. An Access
 * pairs the request with a receiver that names the endpoint, and receivers are built through the
 * shared IReceiverFactory.INSTANCE.
 */
package com.ibm.cic.common.core.internal.downloads;

public interface IDownloadListener {
	
	public interface IReceiver {
		public String getURLString();
	}
	
	/**
	 * Adds protocol, host and port for receivers tied to a network endpoint.
	 */
	public interface IHostReceiver extends IReceiver {
		public String getURLString();
		public String getProtocol();
		public String getHost();
		public int getPort();
	}
	
	public interface IReceiverFactory {
		/**
		 * Shared factory; the one-argument Access constructor uses it.
		 */
		public static final IReceiverFactory INSTANCE = new ReceiverFactory();
		
		public IReceiver createBasicReceiver(String urlString);
		public IHostReceiver createHostReceiver(String urlString, String protocol, String host, int port);
	}
	
	public void enter(DownloadHandlerRequest request);
	public void exit(DownloadHandlerRequest request, Object result);
	
	public void receivedUnauthorizedResponse(Access access);

	public void beforeSendRequest(Access access);
	public void sendRequestCanceled(Access access);
	public void sendRequestException(Access access, Exception e);
	public void receivedResponse(Access access, Object conn);
	public void openReadingStream(Access access);
	public void closeReadingStream(Access access);
	
	public void startReadingStream(Access access);
	public void endReadingStream(Access access);
	
	public static class Access {
		private DownloadHandlerRequest request;
		private IReceiver receiver;
		
		public Access(DownloadHandlerRequest request, IReceiver receiver) {
			this.request = request;
			this.receiver = receiver;
		}
		/**
		 * Builds a basic receiver from the request's URL string, so request must not be null here.
		 * setReceiver can later replace that receiver.
		 */
		public Access(DownloadHandlerRequest request) {
			this.request = request;
			this.receiver = IReceiverFactory.INSTANCE.createBasicReceiver(request.getUrlString());
		}
		public DownloadHandlerRequest getRequest() {
			return this.request;
		}
		public IReceiver getReceiver() {
			return this.receiver;
		}
		public void setReceiver(IReceiver receiver) {
			this.receiver = receiver;
		}
		/**
		 * Combines the request and the receiver, each through its own toString.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(this.request);
			sb.append(" receiver=");
			sb.append(this.receiver);
			return sb.toString();
		}
	}
}
