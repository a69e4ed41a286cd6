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

/**
 * Loads responses from files serialized per URI. Any failure falls back to the server and rewrites
 * the file. The in-memory cache is not used here.
 */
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

				// Without a handler nothing is read or fetched.
				if (handler == null) {
					CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "handler is null");
					return;
				}

				Message message = handler.obtainMessage();

				try {
					// Get the file
					File file = mFileCacheHelper.getFile(uri);

					// Read the server response from the file
					FileInputStream fis = new FileInputStream(file);
					ObjectInputStream ois = new ObjectInputStream(fis);

					// Needs SolrServerResponse to stay Serializable with a matching
					// serialVersionUID. Otherwise every read fails and falls back to the server.
					SolrServerResponse response = (SolrServerResponse) ois.readObject();

					ois.close();

					message.obj = response;
					handler.sendMessage(message);
				} catch (Exception exception) {
					String exMessage = exception.getMessage();
					if (exMessage == null)
						exMessage = "getAsyncResponse(): Error getting server response from file";
					CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, exMessage);

					// Couldn't read from disk, so fetch a new copy from the server.
					try {
						// If this also fails, message.obj stays null. The handler then gets no
						// message and nothing is saved.
						message.obj = processResponse(sendRequest(new HttpGet(uri)));
						if (handler != null) {
							handler.sendMessage(message);
						}
					} catch (Exception e) {
						exMessage = e.getMessage();
						if (exMessage == null)
							exMessage = "Error trying to process server response asynchronously";
						CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, exMessage);
					}

					try {
						if (message.obj != null) {
							mFileCacheHelper
									.saveFile(uri, (MsaServerResponse) message.obj);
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
