package com.obnetra.aartisangrah;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls the song web service. Its address is the setting "songservice.url" (a system property),
 * and this machine's port 8080 when it is not set.
 */
public class webservice {

	public static final String DEFAULT_URL = "http://localhost:8080/";

	/**
	 * Posts text as the form field paramName to the service's method and returns the reply text.
	 * A refused connection or an error status throws.
	 */
	public static String invokeHelloWorldWS(String text, String method, String paramName)
			throws Exception {
		URL url = new URL(System.getProperty("songservice.url", DEFAULT_URL) + method);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write((paramName + "=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			reply.write(buffer, 0, n);
		}
		in.close();
		return reply.toString("UTF-8");
	}
}
