/*
 * Sends JSON records over HTTP(S) after a CSRF token handshake. getCSRFToken does a GET with Basic
 * credentials and the token fetch header, returns the token and keeps the response cookies in a
 * static CookieManager that every instance shares. openConnectionWithCsrfToken opens a connection
 * to absoluteUri and, for https addresses, attaches those cookies and a token, fetching one first
 * when none is passed. getResponse then posts a body on that connection and returns the status
 * code, logging the error body when the code isn't 201. A token fetch therefore has to run before
 * the connections that are meant to carry its cookies.
 */
package com.sap.partner.client;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

/**
 * Utility class to call partner directory API
 */
public class ParnerDirectoryAPICaller {

	static final Logger logger = Logger.getLogger(ParnerDirectoryAPICaller.class);

	private static final String HTTP_HEADER_X_CSRF_TOKEN = "X-CSRF-Token";

	public static final String HTTP_METHOD_PATCH = "PATCH";

	public static final String HTTP_METHOD_PUT = "PUT";

	public static final String HTTP_METHOD_POST = "POST";

	public static final String HTTP_METHOD_GET = "GET";

	public static final String HTTP_METHOD_DELETE = "DELETE";

	public static final String APPLICATION_JSON = "application/json";

	public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";

	public static final String HTTP_HEADER_ACCEPT = "Accept";

	private static final String HTTPS = "https://";

	private static final List<String> ALLOWED_HTTP_METHODS;

	static {
		List<String> tmp = new ArrayList<String>(5);
		tmp.add(HTTP_METHOD_PUT);
		tmp.add(HTTP_METHOD_PATCH);
		tmp.add(HTTP_METHOD_POST);
		tmp.add(HTTP_METHOD_GET);
		tmp.add(HTTP_METHOD_DELETE);
		// Wrapping makes the list read-only, so add or remove on ALLOWED_HTTP_METHODS throws
		// UnsupportedOperationException.
		ALLOWED_HTTP_METHODS = Collections.unmodifiableList(tmp);
	}

	public static final String AUTHORIZATION = "Authorization";

	public static final String SEPARATOR = "/";

	private String userName = "sample_user";

	private String password = "<password>";

	/**
	 * Static, so cookies stored by one instance's getCSRFToken are sent by connections opened from
	 * any other instance, including ones on other threads; the null store makes CookieManager use
	 * its default in-memory store, and ACCEPT_ALL accepts cookies from any origin.
	 */
	private static CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	/**
	 * Holds the last token fetched by getCSRFToken and is shared across instances. In
	 * openConnectionWithCsrfToken the parameter of the same name hides this field.
	 */
	private static String xcsrfToken;

	private String absoluteUri;

	public ParnerDirectoryAPICaller(String absoluteUri, String userName, String password) {
		this.absoluteUri = absoluteUri;
		this.userName = userName;
		this.password = password;
	}

	public HttpURLConnection openConnectionWithCsrfToken(String xcsrfToken) throws MalformedURLException, IOException {
		URL url = new URL(absoluteUri);
		HttpURLConnection connection;
		if (absoluteUri.startsWith(HTTPS)) {
			if (xcsrfToken == null) {
				// Only the parameter is assigned here; getCSRFToken sets the static field itself.
				xcsrfToken = getCSRFToken();
			} else {
				logger.info(" xcsrfToken not null");
			}
			// Open the connection and attach the stored cookies and the xcsrf token
			HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
			// The value is in milliseconds, so a read waits up to five minutes before timing out.
			httpsConnection.setReadTimeout(300000);
			Map<String, List<String>> map;
			try {
				// Returns the Cookie header values matching this URI; the empty map means no
				// request headers of our own affect the choice. Each value of each header is then
				// added as its own request property.
				map = cookieManager.get(url.toURI(), Collections.<String, List<String>> emptyMap());
			} catch (URISyntaxException e) {
				logger.error("URISyntaxException  details :: " + e.getMessage());
				// Reached when the URL parsed but isn't a valid URI, for example one with a space;
				// wrapped unchecked because the method declares only IOException.
				throw new IllegalStateException(e);
			}
			for (Map.Entry<String, List<String>> entry : map.entrySet()) {
				for (String value : entry.getValue()) {
					httpsConnection.addRequestProperty(entry.getKey(), value);
				}
			}
			// addRequestProperty appends, so setting X-CSRF-Token again on this connection would
			// send two values.
			httpsConnection.addRequestProperty(HTTP_HEADER_X_CSRF_TOKEN, xcsrfToken);
			connection = httpsConnection;
		} else {
			connection = (HttpURLConnection) url.openConnection();
		}
		return connection;
	}

	/**
	 * Sends a GET with Basic credentials and "X-CSRF-Token: Fetch", returns the token from the
	 * response header and stores the response cookies. The cast means absoluteUri must be https.
	 * Throws RuntimeException when the connection can't be opened or the response carries no token.
	 */
	public String getCSRFToken() {
		logger.info("getCSRFToken is :: " + absoluteUri);
		URL url = null;
		HttpsURLConnection connection = null;
		try {
			url = new URL(absoluteUri);
			connection = (HttpsURLConnection) url.openConnection();
		} catch (MalformedURLException e) {
			logger.error("MalformedURLException  details :: " + e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException(e);
		} catch (IOException e) {
			logger.error("IOException  details :: " + e.getMessage());
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		String credentials = userName + ":" + password;
		String base64 = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		// Basic scheme: base64 of user:password in UTF-8, e.g. user a with password b gives Basic
		// YTpi.
		connection.addRequestProperty(AUTHORIZATION, "Basic " + base64);
		connection.addRequestProperty(HTTP_HEADER_ACCEPT, "*/*");
		connection.addRequestProperty(HTTP_HEADER_X_CSRF_TOKEN, "Fetch");

		// Failures here are logged, not thrown; getHeaderFields below triggers the request again
		// if needed, and a missing token then ends in the RuntimeException.
		try {
			connection.setRequestMethod(HTTP_METHOD_GET);
			connection.connect();
		} catch (ProtocolException e1) {
			logger.error("ProtocolException  details :: " + e1.getMessage());
			e1.printStackTrace();
		} catch (IOException e) {
			logger.error("IOException  details :: " + e.getMessage());
			e.printStackTrace();
		}
		Map<String, List<String>> map = connection.getHeaderFields();
		List<String> tokens = map.get(HTTP_HEADER_X_CSRF_TOKEN);
		// An absent header and an empty value list both count as no token.
		if (tokens == null || tokens.size() < 1) {
			throw new RuntimeException("Request " + absoluteUri + " did not return a X-CSRF-TOKEN");
		}
		// When the header repeats, only its first value is kept.
		xcsrfToken = tokens.get(0);
		logger.info("The csrf token was received");
		try {
			// Keep the Set-Cookie values so openConnectionWithCsrfToken can send them along with
			// the token.
			cookieManager.put(url.toURI(), map);
		} catch (URISyntaxException e) {
			logger.error("URISyntaxException  details :: " + e.getMessage());
			throw new IllegalStateException(e);
		} catch (IOException e) {
			logger.error("IOException  details :: " + e.getMessage());
			e.printStackTrace();
		}

		return xcsrfToken;
	}

	/**
	 * Posts jsonBody on a connection from openConnectionWithCsrfToken and returns the status code.
	 * A 201 has its body read to the end; any other code logs the error body. Protocol and I/O
	 * failures are logged and give 0; only a null connection throws.
	 */
	public Integer getResponse(HttpURLConnection httpURLconnection, String jsonBody) throws Exception {
		// Stays 0 when writing or reading the status fails, so callers get 0 instead of an HTTP
		// code.
		int responseCode = 0;
		if (httpURLconnection != null) {
			try {
				httpURLconnection.setDoOutput(true);
				httpURLconnection.setDoInput(true);
				httpURLconnection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, APPLICATION_JSON);
				httpURLconnection.setRequestProperty(HTTP_HEADER_ACCEPT, APPLICATION_JSON);
				// Set before getOutputStream, which connects; after connecting, setRequestMethod
				// throws ProtocolException.
				httpURLconnection.setRequestMethod(HTTP_METHOD_POST);

				try (OutputStream os = httpURLconnection.getOutputStream()) {
					// getBytes() uses the platform default charset, so non-ASCII text is sent in
					// that encoding.
					os.write(jsonBody.getBytes());
					os.flush();
				}

				// Blocks until the server answers, or, on https connections, until the five-minute
				// read timeout passes.
				responseCode = httpURLconnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_CREATED) {
					try (BufferedReader in = new BufferedReader(
							new InputStreamReader(httpURLconnection.getInputStream()))) {
						String inputLine;
						StringBuffer response = new StringBuffer();
						while ((inputLine = in.readLine()) != null) {
							response.append(inputLine);
						}
					}
					logger.info("The Response is code is :: " + responseCode + "for this JSON Body is :: " + jsonBody);
				} else {
					logger.error("POST request not worked");
					// getErrorStream can be null when there is no error body; readErrorString then
					// logs a read error and returns null.
					String errorResponse = readErrorString(httpURLconnection.getErrorStream());
					logger.error("Error response is :: " + errorResponse);
				}
			} catch (ProtocolException e1) {
				logger.error("The Json Body is failing for this request :: " + jsonBody);
				logger.error("ProtocolException details :: " + e1.getMessage());
			} catch (IOException e) {
				logger.error("The Json Body is failing for this request :: " + jsonBody);
				logger.error("IOException details :: " + e.getMessage());
			}

		} else {
			logger.error("Error Getting Connection details");
			throw new Exception("Error Getting Connection details");
		}

		return responseCode;
	}

	/**
	 * Joins all lines with their line breaks removed, e.g. lines a and b give ab; any read
	 * failure, including a null stream, gives null instead of partial text.
	 */
	private String readErrorString(InputStream inputStream) {
		String result = null;
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream)));
			String inputLine = "";
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine);
			}
			result = sb.toString();
		} catch (Exception e) {
			logger.error("Error reading InputStream");
			result = null;
		} finally {
			// Closing the reader also closes the wrapped streams down to the given one.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error("Error closing InputStream");
				}
			}
		}
		return result;
	}

}
