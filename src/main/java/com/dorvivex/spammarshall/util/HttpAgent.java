package com.dorvivex.spammarshall.util;

import com.synametrics.commons.exception.SynametricsException;
import com.synametrics.commons.util.TGlob;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import java.util.Base64;

/**Agent to download a file from a website over HTTP.
 * <p>
 * Title: HttpAgent
 * <p>
 * Description: Makes life simpler when connection to an HTTP website is needed
 */
public class HttpAgent {

    /**
     * Stays set across calls until disconnect() clears it.
     */
    private HttpURLConnection connection = null;
    private InputStream inputStream = null;
    private String proxyHost;
    private String proxyPort;
    private String proxyPwd;
    private String proxyUid;
    
    public HttpAgent(String proxyHost, String proxyPort, String proxyUid, String proxyPwd) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.proxyPwd = proxyPwd;
		this.proxyUid = proxyUid;
    }
    
    /** Close the connection */
    public void disconnect() {
    	try {
            if (inputStream != null) inputStream.close();
    	} catch (IOException ex) {
    	}

    	if (connection != null) {
    		connection.disconnect();
    		connection = null;
    	}
    }

	/**Retrieve specified URL as a string. If the textOnly is set, then the 
	 * content needs to start with "text" for its content type. Otherwise, an
	 * empty string is returned. 
	 * @param urlStr String
	 * @return String
	 */
	public String fetchHtml(String urlStr, boolean textOnly) throws SynametricsException {
		
		// The content type is checked only after the stream is opened. A non-text reply returns ""
		// and leaves the stream open until disconnect().
		getInputStream(urlStr);

		if (textOnly) {
			String cType = connection.getContentType();
			if (cType == null || !cType.startsWith("text")) {
				return "";
			}
		}

		return TGlob.inputStreamToStr(inputStream);
	}

	public String fetchHtml(String urlStr) throws SynametricsException {
		return fetchHtml( urlStr, false);
	}
	
	public HttpURLConnection getConnection() {
		return connection;
	}


	/**
	 * An open connection is reused whatever urlStr is, so call disconnect() before fetching a
	 * different URL.
	 */
	public InputStream getInputStream(String urlStr) throws SynametricsException {
		
		if (connection == null) {
			openConnection(urlStr);
		}

		try {
			inputStream = connection.getInputStream();
		} catch (IOException ioe) {
			throw new SynametricsException( ioe.getMessage(), ioe);
		}

		return inputStream;
		
	}


    public int getResponseCode() {
        // Zero means no connection or an I/O error, never an HTTP status.
        if (connection == null) return 0;
        try {
            return connection.getResponseCode();
        } catch (IOException ex) {
            return 0;
        }
    }

    public static void main(String arg[]) {

    	HttpAgent client = new HttpAgent( "192.168.1.189", "8080", "user", "password");
    	client = new HttpAgent( "", "", "", "");

    	try {
        	String html;
    		html = client.fetchHtml("http://www.abc.com/", true);
    		client.disconnect();

    		html = client.fetchHtml("http://www.vendor.example/files/docs/UsersGuide.pdf", true);
    		System.out.println(html);
    		client.disconnect();
    		
    		html = client.fetchHtml("http://www.vendor.example/files/docs/UsersGuide.pdf", false);
    		System.out.println(html);
		} catch (SynametricsException ex) {
    		ex.printStackTrace();
    	}
	}

	/**Open an HTTP connection to the URL specified. The connection supports 
	 * proxies with and without authentication.
	 * @param urlStr String
	 * @return HttpURLConnection
	 */
	public HttpURLConnection openConnection( String urlStr) throws SynametricsException {
		boolean useProxy = (proxyHost != null && proxyHost.trim().length() > 0);
		boolean useProxyAuth = false;
		String auth = null;

		// System properties are JVM-wide, so these proxy settings affect every HTTP connection in
		// the process, not only this agent.
		Properties sysProps = System.getProperties();

		if (useProxy) {
			sysProps.put( "http.proxySet", "true");
			sysProps.put( "http.proxyHost", proxyHost);
			sysProps.put( "http.proxyPort", proxyPort);
			
			// Authentication is sent only when a proxy is set and the user id is not blank.
			if (proxyUid != null && proxyUid.trim().length() > 0) {
				String credentials = proxyUid + ":" + proxyPwd;
				// The credentials "uid:password" are Base64-encoded. For example, uid "a" and
				// password "b" become "Basic YTpi".
				auth = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
				useProxyAuth = true;
			}
			
		} else {
			sysProps.remove("http.proxyHost");
			sysProps.remove("http.proxyPort");
			sysProps.put( "http.proxySet", "false");
		}

		try {
			URL theURL = new URL(urlStr);
			// This setting is static and applies to every HttpURLConnection.
			HttpURLConnection.setFollowRedirects(true);
			connection = (HttpURLConnection) theURL.openConnection();
			if (useProxy && useProxyAuth) {
				connection.setRequestProperty ("Proxy-Authorization", auth);
				// Only the authenticated path connects here; otherwise the connection opens in
				// getInputStream.
				connection.connect();
			}
			return connection;
		} catch (IOException ex1) {
			throw new SynametricsException( ex1.getMessage(), ex1);
		} catch (Exception e) {
			throw new SynametricsException( e.getMessage(), e);
		}
	}
}
