/*
 * Serves asynchronous requests from a file cache with one file per URI, in place of the in-memory
 * cache. The blocking getResponse inherited from SolrApiClient still uses the in-memory one. Each
 * call reads a serialized SolrServerResponse from the file that FileCacheHelper gives for the URI
 * and posts it. If the file cannot be opened or deserialized, the response is fetched over the
 * network, posted, and written to that file for later calls.
 */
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

public class SolrCachingApiClient extends SolrApiClient {

	private static final String LOGTAG = "CachingApiClient";

	private final FileCacheHelper mFileCacheHelper;

	public SolrCachingApiClient(String baseDomain, FileCacheHelper fileCacheHelper) {
		super(baseDomain);
		mFileCacheHelper = fileCacheHelper;
	}

	@Override
	protected void getAsyncResponse(final Handler handler, final String uri) {

		CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, "uri: " + uri);

		new Thread(new Runnable() {
			public void run() {

				// Unlike in the parent, a null handler stops all work at once, so no fetch and no
				// file write take place.
				if (handler == null) {
					CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "handler is null");
					return;
				}

				Message message = handler.obtainMessage();
				FileInputStream fis = null;

				try {
					// Get the file
					File file = mFileCacheHelper.getFile(uri);

					// Read the server response from the file
					fis = new FileInputStream(file);
					ObjectInputStream ois = new ObjectInputStream(fis);

					SolrServerResponse response = (SolrServerResponse) ois.readObject();

					ois.close();

					message.obj = response;
					handler.sendMessage(message);
				} catch (Exception exception) {
					// Closes the file stream that stays open when building the object stream or
					// reading from it failed. A close error is ignored so the network fallback
					// still runs.
					try {
						if (fis != null) fis.close();
					} catch (Exception closeException) {
					}
					String exMessage = exception.getMessage();
					if (exMessage == null)
						exMessage = "getAsyncResponse(): Error getting server response from file";
					CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, exMessage);

					// Couldn't read from disk, so fetch a new copy from the server.
					Object fetched = null;
					try {
						// If this also fails, the handler gets a response carrying the exception,
						// as from SolrApiClient, and nothing is saved.
						fetched = processResponse(sendRequest(new HttpGet(uri)));
						message.obj = fetched;
						if (handler != null) {
							handler.sendMessage(message);
						}
					} catch (Exception e) {
						exMessage = e.getMessage();
						if (exMessage == null)
							exMessage = "Error trying to process server response asynchronously";
						CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, exMessage);
						SolrServerResponse failed = new SolrServerResponse();
						failed.setException(e);
						message.obj = failed;
						handler.sendMessage(message);
					}

					// The looper may already have recycled the sent message, so the local
					// response is saved.
					try {
						// fetched stays null when the request threw, so failed responses are never
						// written to disk.
						if (fetched != null) {
							mFileCacheHelper
									.saveFile(uri, (MsaServerResponse) fetched);
						}
					} catch (Exception e) {
						exMessage = e.getMessage();
						if (exMessage == null)
							exMessage = "Error trying to save response on file";
						CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, exMessage);
					}
				}
			}
		}, "CachingApiClientGetAsyncResponse").start();
	}

}
