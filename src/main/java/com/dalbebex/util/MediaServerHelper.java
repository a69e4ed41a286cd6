package com.dalbebex.util;

public class MediaServerHelper {
	/**
	 * Version 176 turns every "/original/" segment into "/story/", and any other version into
	 * "/big/". Null comes back unchanged.
	 */
	public static String replaceImageVersion(String imgUrl, int imageVersion) {
        if(imgUrl != null) {
               if(imageVersion == 176) {
                   imgUrl = imgUrl.replace("/original/", "/story/");
               } else {
                     imgUrl = imgUrl.replace("/original/", "/big/");
               }

        }
        return imgUrl;
    }


	public static String buildUrlFromFilename(String imgUrl, int imageVersion, String baseUrl) {
		// The literal text "null" is returned as is. A filename is put on the base address; a full
		// URL is kept.
		if(imgUrl != null && !imgUrl.equals("null")) {
			if(!imgUrl.contains("://")) {
				imgUrl = "http://" + baseUrl + "/" + imgUrl;
			}
			if(imageVersion == 176) {
				imgUrl = imgUrl.replace("/original/", "/story/");
			} else {
				imgUrl = imgUrl.replace("/original/", "/big/");
			}
		}
		return imgUrl;
	}
}
