package com.dorrivan;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RequestHandlerSe extends RequestHandlerSe13{

    /**
     * Returns null when the URL cannot be parsed or the connection cannot be opened, so callers
     * must check the result before use.
     */
    protected HttpURLConnection requestConnect(String cpath){
        HttpURLConnection urlConnection=null;
        try{
            URL url=new URL(cpath);
            if (cpath.startsWith("https://")){
                // the platform's default hostname verification applies
                urlConnection = (HttpsURLConnection)url.openConnection();
            } else {
                urlConnection=(HttpURLConnection)url.openConnection();
            }
        }
        catch (Exception e) {
            // on failure no connection is returned
            urlConnection=null;
        }
        return urlConnection;
    }
}
