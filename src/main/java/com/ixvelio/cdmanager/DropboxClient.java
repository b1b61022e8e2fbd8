/*
 * Creates a new Dropbox API v2 client on each call, authenticated by the given access token.
 */
package com.ixvelio.cdmanager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import java.util.Locale;

public class DropboxClient {

    public static DbxClientV2 getClient(String ACCESS_TOKEN) {
        // Create Dropbox client   //创建Dropbox的客户客户端
        String user_locale = Locale.getDefault().toString();
        // The locale string takes the Locale.toString form, such as "en_US", and tells the API the
        // user's language.
        DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox/manager-series", user_locale);
        return new DbxClientV2(requestConfig, ACCESS_TOKEN);
    }
}
