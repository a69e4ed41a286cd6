/*
 * Builds request URIs on a changeable domain and fetches JSON responses over plain HTTP through
 * one thread-safe connection pool. getAsyncResponse runs a GET on a new thread and looks the URI
 * up in the application cache first. On a miss it parses the body into a ServerResponse, caches
 * it, and then posts it to the given Handler. Parameters are sent not as a query string but as
 * sorted "key:value" path segments. Exceptions on the worker thread are logged and send no
 * message.
 */
package com.dalbebex.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.models.ServerResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	

	protected static final String LOGTAG = "ApiClient";
	/**
	 * At most this many connections are open at once across all hosts.
	 */
	private static final int MAX_TOTAL_CONNECTIONS = 10; 
	private final HttpClient httpClient;
	/**
	 * Host, with an optional port, used as the URI authority; changing it affects only URIs built
	 * afterwards.
	 */
	private String baseDomain; 


	public ApiClient(String baseDomain) {
		
		setBaseDomain(baseDomain);
		
		HttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(httpParams, MAX_TOTAL_CONNECTIONS);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		SchemeRegistry schemeRegistry = new SchemeRegistry();

		// Only http on port 80 is registered, matching the scheme that buildUri always sets.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

		httpClient = new DefaultHttpClient(connectionManager, httpParams);

	}

	public void setBaseDomain(String baseDomain) {
		this.baseDomain = baseDomain;
	}

	public String getBaseDomain() {
		return baseDomain;
	}

	protected String buildUri(String path) {

		Uri.Builder uri = new Uri.Builder();

		uri.scheme("http");
		uri.authority(baseDomain);
		uri.path(path);

		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.API, LOGTAG, uri.toString());

		return uri.build().toString();
	}

	protected String buildUri(String path, Map<String,String> reqParams) throws Exception {
		String apiRequest ="";

		apiRequest = buildUri(path);

		reqParams.put("platform", "android");

		apiRequest = addParamsToUri(apiRequest, reqParams);
		
		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.API, LOGTAG, apiRequest.toString());

		return apiRequest;
	}

	// Appends the parameters sorted by key as "/key:value/" path segments
	protected String addParamsToUri(String apiRequest, Map<String,String> reqParams) throws Exception {
		// Sorting by key gives the same URI for the same parameters in any order, which matters
		// because the URI is the cache key.
		Map<String,String> sortedParams = new TreeMap<String,String>(reqParams);

		if (reqParams.size() > 0) {
			apiRequest += "/";
			Set<Entry<String,String>> entries = sortedParams.entrySet();          

			for (Entry<String, String> entry : entries) {
				// A "/" in a value becomes "+" and is then escaped as "%2B", while a space becomes
				// "+", so "a/b c" becomes "a%2Bb+c". Keys are not encoded, and a null value
				// throws.
				apiRequest += entry.getKey()+":"+URLEncoder.encode(entry.getValue().replace("/", "+"),"ISO-8859-1")+"/";
			}
		}

		return apiRequest;
	}

	protected HttpResponse sendRequest(HttpGet httpGet) throws Exception {
		HttpResponse httpResponse = null;

		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (Exception ex) {
			throw ex;
		}

		return httpResponse;
	}

	protected HttpResponse sendPostRequest(HttpPost httpPost) throws Exception {
		HttpResponse httpResponse = null;

		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception ex) {
			throw ex;
		}

		return httpResponse;
	}

	/**
	 * Reads the whole body in the platform default charset, ending each line with "\n", then
	 * parses it as a JSON object. Invalid JSON is logged and yields null, not an exception.
	 */
	private ServerResponse processResponse(HttpResponse response) throws Exception {
		ServerResponse sResponse = null;

		try {
			InputStream result = response.getEntity().getContent();   

			BufferedReader reader = new BufferedReader(new InputStreamReader(result), 8192);

			String line = null;

			StringBuilder sb = new StringBuilder();

			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}

			result.close();

			String serverString = sb.toString();

			// Lets make sure we can turn this into a JSON object
			try {
				JSONObject jObject = new JSONObject(serverString);
				sResponse = ServerResponse.getServerResponseFromJSON(jObject);
				
			} catch (JSONException je) {
				CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.API, LOGTAG, je.getMessage());
			}

		} catch (Exception e) {
			throw e;
		}

		return sResponse;
	}

	protected void getAsyncResponse(final Handler handler, final String uri) {
		
		Thread clientThread = new Thread(new Runnable() {
			public void run() {
			
				try {
					ServerResponse response = 
							(ServerResponse)CoreApplication.getCacheHelper().get(uri);
					if (response == null) {
						// Only a cache miss reaches the network, and the fresh response is stored
						// under the same URI.
						response = processResponse(sendRequest(new HttpGet(uri)));
						CoreApplication.getCacheHelper().put(uri, response);
					} else {
						CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.API, LOGTAG, "Using cache for "+uri);
					}
					
					// With a null handler the call only fills the cache.
					if (handler != null) {
						// obtainMessage ties the message to the handler, so the result, which may
						// be null, arrives on the handler's thread in obj.
						Message msg = handler.obtainMessage();
						msg.obj = response;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.API, LOGTAG, e.getMessage());
				}
			}
		}, "ApiClientGetAsyncResponse");
		clientThread.start();
	}
}
