/*
 * Stores server responses as serialized files in the app cache directory, leaving bookkeeping to
 * the base class through listOfFiles and processQueue.
 */
package com.dalbebex.lib.msa.util;

import android.content.Context;

import com.dalbebex.lib.msa.io.MsaServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;

public class FileCacheHelper extends com.dalbebex.util.FileCacheHelper {
    
    public FileCacheHelper(Context context) {
        super(context);
        File theCacheDir = context.getCacheDir();
        // When the inherited cacheDir is a different File object, that path is deleted, which
        // succeeds only for a file or an empty directory.
        if(cacheDir != theCacheDir) {
            cacheDir.delete();
            cacheDir = theCacheDir;
            if (!cacheDir.exists())
                cacheDir.mkdir();
        }
    }

    public void saveFile(String filename, MsaServerResponse response) throws Exception {
        // Encoding flattens keys into one file name, e.g. "a/b?c" becomes "a%2Fb%3Fc".
        filename = URLEncoder.encode(filename, "UTF-8");
        File file = new File(cacheDir, filename);
        file.createNewFile();
        FileOutputStream fo = new FileOutputStream(file);
        ObjectOutputStream oo = new ObjectOutputStream(fo);
        try {
            // response must be Serializable, or writeObject throws to the caller; an existing file
            // is overwritten from the start.
            oo.writeObject(response);
        } finally {
            oo.close();
        }
        
        synchronized(listOfFiles) {
            // Removing first keeps one entry per name, and processQueue then runs under the same
            // lock.
            if(listOfFiles.contains(filename)) {
                listOfFiles.remove(filename);
            }

            listOfFiles.add(filename);
            processQueue();
        }
    }
}
