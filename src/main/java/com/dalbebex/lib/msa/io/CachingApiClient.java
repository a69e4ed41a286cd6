package com.dalbebex.lib.msa.io;

import android.os.Handler;
import android.os.Message;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.util.FileCacheHelper;
import com.dalbebex.log.VvmLogger.VvmLogType;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;

/**
 * Serves each request from the file cache keyed by its URI, and falls back to the network only
 * when reading the cache fails in any way.
 */
public class CachingApiClient extends MsaApiClient {
	private static final String LOGTAG = "CachingApiClient";
	
	private final FileCacheHelper mFileCacheHelper;
	
	public CachingApiClient(String baseDomain, final FileCacheHelper fileCacheHelper) {
		super(baseDomain);
		mFileCacheHelper = fileCacheHelper;
	}
	
	@Override
	protected void getAsyncResponse(final Handler handler, final String uri) {
		CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, "uri: " + uri);

		// When both the cache and the network fail, the handler gets a message whose obj is null.
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (handler == null) {
					CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "handler is null");
				}
				else {
					final Message msg = handler.obtainMessage();
					FileInputStream inputStream = null;

					try {
						File file = mFileCacheHelper.getFile(uri);
						inputStream = new FileInputStream(file);
						ObjectInputStream in = new ObjectInputStream(inputStream);
						// Any failure here falls through to the network fetch below, including a
						// missing file or an object of another class.
						MsaServerResponse msaServerResponse = (MsaServerResponse) in.readObject();
						in.close();
						msg.obj = msaServerResponse;
						handler.sendMessage(msg);
					} catch (Exception e) {
						try {
							if (inputStream != null) inputStream.close();
						} catch (Exception closeException) {
						}
						String errorMessage = e.getMessage();
						if (errorMessage == null) errorMessage = "getAsyncResponse(): Error trying to get server response from file";
						CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, errorMessage);

						// Cache miss or unreadable cache: fetch from the server and store the result
						MsaServerResponse response = null;
						try {
							JSONArray jsonResponse = processResponse(sendRequest(new HttpGet(uri)));
							// Must come after processResponse, which sets mTotalCount for this
							// response.
							response = new MsaServerResponse(jsonResponse, mTotalCount);
							msg.obj = response;
 
							if (handler != null)
								handler.sendMessage(msg);
						} catch (Exception ex) {
							errorMessage = ex.getMessage();
							if (errorMessage == null) errorMessage = "getAsyncResponse(): Error trying to process MSA Server Response";
							CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, errorMessage);
							// The handler is told of the failure by a message without a response.
							handler.sendMessage(msg);
						}
						// Runs after the message is sent, which the handler's looper may already
						// have recycled, so the local response is saved. It is set only by a
						// successful fetch, so a failed fetch writes no cache entry.
						try {
							if (response != null)
								mFileCacheHelper.saveFile(uri, response);
						} catch (Exception exc) {
							errorMessage = exc.getMessage();
							if (errorMessage == null) errorMessage = "saveFile(): Error trying to save MSA Server Response on file";
							CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, errorMessage);
						}
					}
				}
			}
		}, "CachingApiClientGetAsyncResponse");
		t.start();
	}
}
