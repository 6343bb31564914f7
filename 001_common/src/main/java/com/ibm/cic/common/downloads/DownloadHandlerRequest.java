/*
 * Describes one download operation as a request object holding a URL string and a download
 * context, both fixed at construction. A settable parent link nests requests into a chain whose
 * top is the root. The concrete kinds are final nested classes with protected constructors, so
 * code outside this package creates them through the Factory; FACTORY calls each constructor
 * directly. Each kind gives a plain toString form and a localized description bound from message
 * templates.
 */
package com.ibm.cic.common.downloads;

import com.ibm.cic.common.core.internal.downloads.Messages;
import com.ibm.cic.common.core.model.internal.NLS;

public abstract class DownloadHandlerRequest {
    
	private DownloadHandlerRequest parentRequest;

    private final String urlString;
    private final IDownloadContext ctxt;
    /**
     * The context must be non-null, but the assert only checks this when assertions are enabled;
     * urlString is not checked. Every new request starts as a root until a parent is set.
     */
    protected DownloadHandlerRequest(IDownloadContext ctxt, String urlString) {
        assert ctxt != null;
        parentRequest = null;
        this.ctxt = ctxt;
        this.urlString = urlString;
    }
    /**
     * @see #getParentRequest()
     */
	public void setParentRequest(DownloadHandlerRequest context) {            
    	// The chain must not loop back on itself, because getRootRequest walks the parents
    	// recursively with no guard against a cycle.
    	this.parentRequest = context;
	}
	/**
	 * @see #setParentRequest(DownloadHandlerRequest)
	 * @return null, or the parent request in which this is embedded.
	 */
	public DownloadHandlerRequest getParentRequest() {		
		return parentRequest;
	}
    public IDownloadContext getDownloadContext () {
        return ctxt;
    }


    public boolean isRootRequest() {
        if (parentRequest==null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Recurses one level per ancestor. For example, if C's parent is B and B's parent is A, C
     * calls B.getRootRequest; A has no parent, so B returns A and C returns A.
     */
    public DownloadHandlerRequest getRootRequest() {
        DownloadHandlerRequest rootContext;
        if (parentRequest!=null) {
        	if (parentRequest.getParentRequest()!=null) {
        	    rootContext = parentRequest.getRootRequest();
        	} else {
        		// our parent is the root
        		rootContext = parentRequest; 
        	}
        } else {
        	// we are the root context
            rootContext = this;
        }
        return rootContext;
    }

    public String getUrlString() {
        return urlString;
    }
    /**
     * @return a localized description of this request. The toString() method
     * gives the non-localized form.
     */
    public abstract String getLocalizedRequest();

    
    
    /**
     * Creates the request objects.
     */
    public interface Factory {
        public DownloadHandlerRequest.ExistsRequest createExistsRequest(IDownloadContext ctxt, String urlString);
        public OpenStreamRequest createOpenStreamRequest(IDownloadContext ctxt, String urlString);
        /**
         * A null byteRange is rejected by the OpenStreamForRangeRequest constructor with a
         * NullPointerException.
         */
        public OpenStreamForRangeRequest createOpenStreamForRange(IDownloadContext ctxt, String urlString, ByteRange byteRange);
        public DownloadRequest createDownloadRequest(IDownloadContext ctxt, String urlString, String destination, long expectedSize);
        public DownloadSinkRequest createDownloadSinkRequest(IDownloadContext ctxt, String urlString, IDownloadSink downloadSink, long expectedSize);
        public DownloadHandlerRequest.QueryContentInfoRequest createQueryContentInfoRequest(IDownloadContext ctxt, String urlString);
    }
    /**
     * Each method only calls the matching constructor, so the checks that apply are the ones the
     * constructors make.
     */
    public static final Factory FACTORY = new Factory() {       
        public ExistsRequest createExistsRequest(IDownloadContext ctxt, String urlString) {
            return new ExistsRequest(ctxt, urlString);
        }
        public OpenStreamRequest createOpenStreamRequest(IDownloadContext ctxt, String urlString) {
            return new OpenStreamRequest(ctxt, urlString);
        }
        public OpenStreamForRangeRequest createOpenStreamForRange(IDownloadContext ctxt, String urlString, ByteRange byteRange) {
            return new OpenStreamForRangeRequest(ctxt, urlString, byteRange);
        }
        public DownloadRequest createDownloadRequest(IDownloadContext ctxt, String urlString, String destination, long expectedSize) {
            return new DownloadRequest(ctxt, urlString, destination, expectedSize);
        }
        public DownloadSinkRequest createDownloadSinkRequest(IDownloadContext ctxt, String urlString, IDownloadSink downloadSink, long expectedSize) {
           return new DownloadSinkRequest(ctxt, urlString, downloadSink, expectedSize);
        }
        public QueryContentInfoRequest createQueryContentInfoRequest(IDownloadContext ctxt, String urlString) {
            return new QueryContentInfoRequest(ctxt, urlString);
        }
    };
    
    public static final class ExistsRequest extends DownloadHandlerRequest {
        protected ExistsRequest(IDownloadContext ctxt, String urlString) {
            super(ctxt, urlString);
        }
        public String toString() {
            return "exists:"+getUrlString(); //$NON-NLS-1$
        }
        /* (non-Javadoc)
         * @see com.ibm.cic.common.downloads.DownloadHandlerRequest#getLocalizedRequest()
         */
        public String getLocalizedRequest() {
            return NLS.bind(
                            Messages.DownloadHandlerRequest_Exists, 
                    getUrlString());
        }
    }
    public static final class OpenStreamRequest extends DownloadHandlerRequest {
        protected OpenStreamRequest(IDownloadContext ctxt, String urlString) {
            super(ctxt, urlString);
        }
        public String toString() {
            return "open:"+getUrlString(); //$NON-NLS-1$
        }
        /* (non-Javadoc)
         * @see com.ibm.cic.common.downloads.DownloadHandlerRequest#getLocalizedRequest()
         */
        public String getLocalizedRequest() {
            return NLS.bind(
                            Messages.DownloadHandlerRequest_OpenStream, 
                                getUrlString());
        }

    }
    
    public static final class OpenStreamForRangeRequest extends DownloadHandlerRequest {
        private final ByteRange byteRange;

        protected OpenStreamForRangeRequest(IDownloadContext ctxt, String urlString, ByteRange byteRange) {
            super(ctxt, urlString);
            // Failing here means getByteRange, toString and getLocalizedRequest never see a null
            // range.
            if (byteRange == null) {throw new NullPointerException();}
            this.byteRange = byteRange;
        }
        public ByteRange getByteRange() {
            return byteRange;
        }
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("open:");         //$NON-NLS-1$
            sb.append(getUrlString());
            sb.append(" ");             //$NON-NLS-1$
            sb.append(this.byteRange);
            return sb.toString();
        }
        /* (non-Javadoc)
         * @see com.ibm.cic.common.downloads.DownloadHandlerRequest#getLocalizedRequest()
         */
        public String getLocalizedRequest() {
            // The ByteRange object is passed as the second template argument, next to the URL.
            return NLS.bind(
                            Messages.DownloadHandlerRequest_OpenStreamForRange, 
                                getUrlString(),byteRange);
        }
    }

    public static final class QueryContentInfoRequest extends DownloadHandlerRequest {
        protected QueryContentInfoRequest(IDownloadContext ctxt, String urlString) {
            super(ctxt, urlString);
        }
        public String toString() {
            return "queryContentInfo:"+getUrlString(); //$NON-NLS-1$
        }
        /* (non-Javadoc)
         * @see com.ibm.cic.common.downloads.DownloadHandlerRequest#getLocalizedRequest()
         */
        public String getLocalizedRequest() {
            return NLS.bind(
                            Messages.DownloadHandlerRequest_QueryContentInfo, 
                                getUrlString());
        }
    }
    public static final class DownloadRequest extends DownloadHandlerRequest {
        private final String destination;
		/**
		 * A size of -1 means unknown. Other negative values are rejected only by the constructor
		 * assert, which is active only when assertions are enabled.
		 */
		private final long expectedSize; // may be -1 to denote unknown

        protected DownloadRequest(IDownloadContext ctxt, String urlString, String destination, long expectedSize) {
            super(ctxt, urlString);
            assert expectedSize==-1 || expectedSize>=0;
            this.destination = destination;
            this.expectedSize = expectedSize;
        }
        public String getDestination() {
            return destination;
        }
        public long getExpectedSize() {
			return expectedSize;
		}

		public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("download:");         //$NON-NLS-1$
            sb.append(getUrlString());
            sb.append(" to '"); //$NON-NLS-1$
            sb.append(this.destination);
            sb.append("'"); //$NON-NLS-1$
            sb.append(" expectedSize='");   //$NON-NLS-1$
            // For example, a size of 1024 gives "download:<url> to 'out.bin' expectedSize='1024'",
            // while -1 prints UNKNOWN instead of the number.
            if (this.expectedSize==-1) {
                sb.append("UNKNOWN");       //$NON-NLS-1$
            } else {
                sb.append(this.expectedSize);
            }
            sb.append("'"); //$NON-NLS-1$
            return sb.toString();
        }
        /* (non-Javadoc)
         * @see com.ibm.cic.common.downloads.DownloadHandlerRequest#getLocalizedRequest()
         */
        public String getLocalizedRequest() {
            // Chooses the template by whether the size is known, so -1 never shows up in
            // user-facing text; a known size is boxed as a Long argument.
            if (expectedSize==-1) {
                return NLS.bind(
                                Messages.DownloadHandlerRequest_Download, 
                                        getUrlString(), destination);
            } else {
                return NLS.bind(
                                Messages.DownloadHandlerRequest_DownloadWithSize, 
                                        getUrlString(), destination, Long.valueOf(expectedSize));
            }
        }

    }
    
    public static final class DownloadSinkRequest extends DownloadHandlerRequest {
        
        private final IDownloadSink downloadSink;
		/**
		 * Same rule as DownloadRequest: -1 means unknown, and any other negative value is only
		 * caught by the assert.
		 */
		private final long expectedSize; // may be -1 to denote unknown

        protected DownloadSinkRequest(IDownloadContext ctxt, String urlString, IDownloadSink downloadSink, long expectedSize) {
            super(ctxt, urlString);
            assert expectedSize==-1 || expectedSize>=0;
            this.downloadSink = downloadSink;
            this.expectedSize = expectedSize;
        }
        public IDownloadSink getDownloadSink() {
            return downloadSink;
        }
        public long getExpectedSize() {
			return expectedSize;
		}

		public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("download:");         //$NON-NLS-1$
            sb.append(getUrlString());
            sb.append(" to '"); //$NON-NLS-1$
            // The sink appears through its own toString, so what this text shows depends on the
            // sink implementation.
            sb.append(this.downloadSink);
            sb.append("'"); //$NON-NLS-1$
            sb.append(" expectedSize='");   //$NON-NLS-1$
            if (this.expectedSize==-1) {
                sb.append("UNKNOWN");       //$NON-NLS-1$
            } else {
                sb.append(this.expectedSize);
            }
            sb.append("'"); //$NON-NLS-1$
            return sb.toString();
        }
        /* (non-Javadoc)
         * @see com.ibm.cic.common.downloads.DownloadHandlerRequest#getLocalizedRequest()
         */
        public String getLocalizedRequest() {
            // Sink requests have no message template, so the localized form is the same
            // untranslated text as toString.
            return toString();
        }

    }

}
