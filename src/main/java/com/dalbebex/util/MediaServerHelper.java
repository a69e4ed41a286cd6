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
		// The literal text "null" is returned as is.
		if(imgUrl != null && !imgUrl.equals("null")) {
			if(imageVersion == 176) {
				imgUrl = imgUrl.replace("/original/", "/story/");
			} else {
				imgUrl = imgUrl.replace("/original/", "/big/");
			}
		}
		return imgUrl;
	}
}
