/*
 * Posts one JSON body to one table address on a pool thread, using the token the processor fetched
 * once for the whole sheet. run builds its own caller, opens a connection carrying that token and
 * the shared cookies, posts, and logs the status code. Every exception is logged in run, so none
 * leaves the worker thread.
 */
package com.sap.partner.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.apache.log4j.Logger;

public class PartnerDirectoryRunnable implements Runnable {

	static final Logger logger = Logger.getLogger(PartnerDirectoryRunnable.class);

	private String absoluteUri;

	private String userName;

	private String passWord;

	private String jsonBody;

	private String token;

	public PartnerDirectoryRunnable(String url, String userName, String passWord, String jsonBody, String token) {
		this.absoluteUri = url;
		this.userName = userName;
		this.passWord = passWord;
		this.jsonBody = jsonBody;
		this.token = token;
	}

	@Override
	public void run() {
		ParnerDirectoryAPICaller apiCaller = new ParnerDirectoryAPICaller(absoluteUri, userName, passWord);
		HttpURLConnection httpURLconnection = null;
		try {
			// With a non-null token no fetch happens here; a null one would make each worker fetch
			// its own.
			httpURLconnection = apiCaller.openConnectionWithCsrfToken(token);
			int responseCode = apiCaller.getResponse(httpURLconnection, jsonBody);
			logger.info("The Response code :: " + responseCode + " The URL is ::  " + absoluteUri
					+ " The Json Body is :: " + jsonBody);
		} catch (MalformedURLException e) {
			logger.error("Malformed URLException details :: " + e.getMessage());
		} catch (IOException e) {
			logger.error("IOException details :: " + e.getMessage());
		} catch (Exception e) {
			logger.error("Exception details :: " + e.getMessage());
		}
	}

}
