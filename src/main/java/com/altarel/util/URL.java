package com.altarel.util;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Proxy;
import java.net.URLConnection;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import app.media4.PathEncoder;
import app.media4.PathUtils;
import app.media4.UrlDecoder;

public final class URL implements Serializable {
	
	private static final long serialVersionUID = 0L;
	
	private String m_host;

	private String m_path = "";

	private String m_scheme = "";

	private String m_spec;

	private int m_port = -1;

	private String m_query = "";
	
	/**
	 * Index in the spec of the first character after '#'; -1 when there is no fragment.
	 */
	private int m_fragmentIndex = -1;

    /**
     * Creates a new file URL for a given file path.
     * @param path - file path (e.g. /sdcard/myvideo.mp4).
     * @return file URL.
     */
    public static URL fromFilePath(String path) {
        int pathLen = path.length();
        StringBuilder localBuilder = new StringBuilder(17 + pathLen);
        localBuilder.append("file://localhost");
        if (pathLen > 0 && path.charAt(0) == '/')
            localBuilder.append(path);
        else {
            localBuilder.append('/');
            localBuilder.append(path);
        }
        return new URL(localBuilder.toString());
    }

    /**
	 * Creates a new <code>URL</code>.
	 * 
     * @param spec A <code>String</code> specifying a standard URL.
     */
    public URL(String spec) {
    	m_spec = spec;
        parse(spec);
    }

    private void parse(String spec) {
    	int len = spec.length();
    	// Empty specs and specs longer than 32767 characters are rejected.
    	if (len > 32767 || len == 0) {
    		throw new IllegalArgumentException("not an URL");
    	}
    	
    	String scheme = null;
    	int i = 0;
    	while (i < len) {
    		char ch = spec.charAt(i);
    		// A '/' before any ':' means there is no scheme, which leads to the exception below.
    		if (ch == '/') {
    			i = 0;
    			break;
    		}
    		
    		if (ch == ':') {
    			scheme = spec.substring(0, i).toLowerCase();
    			++i;
    			break;
    		}
    		
    		++i;
    	}
    	
    	m_scheme = scheme;
    	if (m_scheme == null || m_scheme.length() == 0) {
    		throw new IllegalArgumentException("missing URL scheme: " + spec);
    	}
    	
    	boolean file = m_scheme.equals("file");
    	int slashesFound = 0;
    	// Skips past the first two '/' characters after the colon. With fewer than two, only the
    	// scheme is set; host stays null and path stays "".
    	while (i < len && slashesFound < 2) {
    		if (spec.charAt(i++) == '/') {
    			++slashesFound;
    		}
    	}
    	
    	if (i < len && spec.charAt(i) == '/') {
    		++slashesFound;
    	}
    	
    	if (slashesFound != 2) {
    		return;
    	}
    	
    	int end = len;
    	// File URLs keep '#' and '?' as part of the path.
    	if (!file) {
    		// HTTP etc. supports fragment and query
    		int idx = spec.indexOf('#', i);
    		// A '#' that is the last character is ignored and stays in the path.
    		if (idx >= 0 && idx + 1 < len) {
    			end = idx;
    			m_fragmentIndex = idx + 1;
    		}
    	
    		idx = spec.indexOf('?', i);
    		// A '?' counts only before the fragment, so a '?' inside the fragment is not a query.
    		if (idx > 0 && idx < end) {
    			m_query = spec.substring(idx + 1, end);
    			end = idx;
    		}
    	}
    	
    	int start = i;
    	int idx = i;
    	int colon = i;
    	while (idx < end) {
    		char ch = spec.charAt(idx);
    		if (ch == ':') {
    			m_host = spec.substring(start, idx);
    			colon = idx;
    		} else if (ch == '/') {
    			break;
    		}
    		
    		++idx;
    	}
    	
    	if (m_host != null) {
    		try {
    			m_port = Integer.parseInt(spec.substring(colon + 1, idx));
    		} catch (NumberFormatException ex) {
    			m_port = -1;
    		}
    	} else {
    		m_host = spec.substring(start, idx);
    	}
    	
    	// The path keeps its leading '/' and is "" when absent.
    	m_path = spec.substring(idx, end);
    }
    
    public URL(String scheme, String host, String path) {
    	this(scheme, host, -1, path, null, null);
    }
    
    public URL(String scheme, String host, int port, String path, Map<String, String> params, String fragment) {
    	// A port of -1 means none is written into the spec.
    	if (scheme == null || scheme.length() == 0 ||  
    			host == null || host.length() == 0 ||  
    			port < -1 || port > 65535 ||  
    			path == null || path.length() == 0) {
    		throw new IllegalArgumentException();
    	}
    	
    	m_scheme = scheme.toLowerCase();
        m_host = host;
        m_port = port;
        m_path = path;
        
        if (params != null) {
            StringBuilder builder = new StringBuilder(64);
            int count = 0;
            Set<String> keys = params.keySet();
            
            // Keys are appended as given, and only values are encoded. Parameter order follows the
            // map's iteration order.
            for (String key : keys) {
            	// ignore null values
            	String value = params.get(key);
            	if (value == null) {
            		continue;
            	}
            	
            	if (count++ != 0) {
            		builder.append('&');
            	}
            	
            	builder.append(key);
            	builder.append('=');
            	builder.append(PathEncoder.encode(value));
            }
            
            // If every value is null, the query stays "".
            if (count > 0) {
                // rebuild query string from given parameters
                m_query = builder.toString();
            }
        }
    	
    	StringBuilder builder = new StringBuilder(128);
    	builder.append(m_scheme);
    	builder.append("://");
    	builder.append(m_host);
    	if (m_port != -1) {
    		builder.append(':');
    		builder.append(m_port);
    	}

    	// Append path, query, fragment and assign the spec string
        if (m_path.charAt(0) != '/') {
        	builder.append('/');
        }
        builder.append(m_path);
        // A non-empty params map always adds '?', so a map holding only null values leaves a
        // trailing '?'.
        if (params != null && params.size() > 0 && builder.charAt(builder.length() - 1) != '?') {
        	builder.append('?');
        }
        builder.append(m_query);
        if (fragment != null && fragment.length() > 0) {
            // Points past the '#' about to be appended, matching what parse records.
            int idx = builder.length() + 1;
            builder.append('#');
            builder.append(fragment);
            m_fragmentIndex = idx;
        }
        
        m_spec = builder.toString();
    }

    /**
     * Creates a new file URL.
     * @param file - file.
     */
    public URL(File file) {
    	// No parsing happens here: port stays -1, the query stays "", and the path is absolute.
    	String path = file.getAbsolutePath();
    	int len = path.length();
    	StringBuilder builder = new StringBuilder(17 + len);
    	builder.append("file://localhost");
    	builder.append(path);
    	m_spec = builder.toString();
    	m_scheme = "file";
    	m_host = "localhost";
    	m_path = path;
    }

	/**
     * Creates a file URL for a given file.
     * @param file - file.
     * @return file URL.
     */
    public static URL fromFile(File file) {
        return new URL(file);
    }

    /**
     * Creates a resource URL for a given resource id.
     * @param resourceId - resource id.
     * @return resource URL.
     */
    public static URL fromResourceId(int resourceId) {
        StringBuilder localBuilder = new StringBuilder(32);
        localBuilder.append("res://localhost/rid/");
        localBuilder.append(resourceId);
        return new URL(localBuilder.toString());
    }
    
    public String getQueryParam(String paramName) {
    	int idx = m_query.indexOf(paramName + "=");
    	while (idx > 0 && m_query.charAt(idx - 1) != '&') {
    		idx = m_query.indexOf(paramName + "=", idx + 1);
    	}
    	if (idx < 0) {
    		return null;
    	}
    	
    	// The value runs from just after "name=" to the next '&' or the end of the query, and is
    	// decoded before being returned.
    	int start = idx + paramName.length() + 1;
    	int end = m_query.indexOf('&', start);
    	if (end < 0) {
    		end = m_query.length();
    	}
    	
    	return UrlDecoder.decode(m_query.substring(start, end));
    }
    
    public int getQueryInt(String paramName, int defaultValue) {
    	String value = getQueryParam(paramName);
    	if (value != null) {
    		try {
				// An unparseable value leaves the default in place.
				defaultValue = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				// keep the default value
			}
    	}
    	return defaultValue;
    }
    
    public long getQueryLong(String paramName, long defaultValue) {
    	String value = getQueryParam(paramName);
    	if (value != null) {
    		try {
				defaultValue = Long.parseLong(value);
			} catch (NumberFormatException ex) {
				// keep the default value
			}
    	}
    	return defaultValue;
    }
    
    public String getFileName() {
        return PathUtils.getFileNameWithoutExtension(m_path);
    }

    /**
     * URL host.
     * @return host.
     */
    public String getHost() {
        return m_host;
    }

    /**
     * URL path.
     * @return path.
     */
    public String getPath() {
        return m_path;
    }

	public String getDecodedPath() {
		return PathUtils.getExtension(m_path);
	}

	public String getParentPath() {
		return PathUtils.getFileName(m_path);
	}

    @Override
    public boolean equals(Object o) {
        if (o instanceof URL) {
            URL url = (URL) o;
            return m_spec.equals(url.m_spec);
        }
        return false;
    }

    /**
     * URL scheme: http, https, file, etc.
     * @return scheme
     */
    public String getScheme() {
        return m_scheme;
    }

    /**
     * File URL.
     * @return {@code true} if this is a file URL.
     */
    public boolean isFile() {
        return m_scheme.equals("file");
    }

    /**
     * Local URL.
     * @return {@code true} if this is a file, media store, asset, tth or resource URL.
     */
    public boolean isLocal() {
        return m_scheme.equals("file") || m_scheme.equals("media-store") || m_scheme.equals("asset") || m_scheme.equals("tth")
                || m_scheme.equals("res");
    }

    @Override
    public int hashCode() {
        return m_spec.hashCode();
    }

    /**
     * Network URL.
     * @return {@code true} if this is an http, https, rtsp, vzw, gendev or dbx URL.
     */
    public boolean isNetwork() {
        return m_scheme.equals("http") || m_scheme.equals("https") || m_scheme.equals("rtsp") || m_scheme.equals("vzw")
                || m_scheme.equals("gendev") || m_scheme.equals("dbx");
    }

    /**
     * Resource URL.
     * @return {@code true} if this is a resource URL.
     */
    public boolean isResource() {
        return m_scheme.equals("res");
    }

    /**
     * Opens a connection to this URL.
     * @return connection.
     * @throws IOException - in case of error.
     */
    public URLConnection openConnection2() throws IOException {
        return (openConnection3((Proxy)null));
    }

    /**
     * Opens a stream to this URL.
     * @return stream.
     * @throws IOException - in case of error.
     */
    public InputStream openStream() throws IOException {
        // optimize for file URLs
        if (isFile()) {
            // File URLs are read straight from the path, bypassing URLConnection.
            return (new FileInputStream(m_path));
        }
        return (openConnection2().getInputStream());
    }

    /**
     * URL string.
     * @return string.
     */
    public String getSpec() {
        return m_spec;
    }
    
    public File toFile() {
    	return isFile() ? new File(getPath()) : null;
    }
    
    @Override
    public String toString() {
    	return m_spec;
    }

    /**
     * Opens a connection to this URL, optionally routing it through a proxy.
     * @param proxy - proxy (optional)
     * @return connection.
     * @throws IOException - in case of error.
     */
    public URLConnection openConnection3(Proxy proxy) throws IOException {
        URLConnection connection;
        if (null == proxy) {
            // java.net.URL throws MalformedURLException for schemes without a registered handler.
            // The connection is wrapped for Firebase performance monitoring.
            connection = (URLConnection)FirebasePerfUrlConnection.instrument(new java.net.URL(m_spec).openConnection());
        }
        else {
            connection = (URLConnection)FirebasePerfUrlConnection.instrument(new java.net.URL(m_spec).openConnection(proxy));
        }

        if (connection instanceof HttpsURLConnection) {
            try {
                // use a TLS socket factory with the default key and trust managers
                SSLContext context = SSLContext.getInstance("TLS");
                // Null arguments select the default key managers, trust managers and random
                // source. If this setup fails, the connection keeps its own default socket
                // factory.
                context.init(null, null, null);
                SSLSocketFactory sf = context.getSocketFactory();
                ((HttpsURLConnection) connection).setSSLSocketFactory(sf);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return connection;
    }
}
