/*
 * Sends form POSTs and plain GETs through Apache HttpClient and returns each response body decoded
 * as UTF-8. Both public methods build a request and pass it to execute. execute opens a fresh
 * default client for that one call and closes it once the body has been read, so no connection
 * state is kept between calls.
 */
package dev.pelderex.botstudio.util.http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

	/**
	 * Posts the key and value pairs as a form and returns the response body, whatever its status.
	 */
	public static String httpPost(String url, String... keyValuePairs) throws IOException {
		List<NameValuePair> params = new ArrayList<>();
		// Pairs are read two at a time, and a trailing key without a value is skipped; for example
		// ("a","1","b") sends only a=1.
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			params.add(new BasicNameValuePair(keyValuePairs[i], keyValuePairs[i + 1]));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return execute(post);
	}

	public static String httpGetString(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	private static String execute(HttpUriRequest request) throws IOException {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// The handler reads the body while the response is still open, and the
			// try-with-resources closes the client only after that string is built.
			return client.execute(request, response -> EntityUtils.toString(response.getEntity(), "UTF-8"));
		}
	}
}
