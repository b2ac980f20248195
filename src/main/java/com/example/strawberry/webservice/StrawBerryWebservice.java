/*
 * Base class for the API wrappers. It keeps the credentials and builds resourceURL as the base
 * URL, a slash and the resource name, so base B and resource R give B/R. It hands out a fresh
 * AQuery for each request, with or without basic auth. It can also render the same credentials as
 * a Basic header value or as a bare token.
 */
package com.example.strawberry.webservice;

import android.content.Context;
import android.util.Base64;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;

import java.io.UnsupportedEncodingException;

public class StrawBerryWebservice {
    protected String resourceURL;
    private Context context;
    private BasicHandle authHandler;
    protected String username;
    protected String password;

    public StrawBerryWebservice(Context context, String baseURL, String resource,String username,String passwd) {
    		// The handler is built once and attached to every AQuery that getAQuery creates.
    		authHandler = new BasicHandle(username, passwd);
        resourceURL = baseURL + "/" + resource;
        this.username = username;
        this.password = passwd;
        this.context = context;
    }

    /**
     * A new AQuery is made on every call, so requests share only the context and the auth handler.
     */
    protected AQuery getAQuery() {
        return new AQuery(context).auth(authHandler);
    }
    
    protected AQuery getAQueryWithoutAuth() {
        return new AQuery(context);
    }

    public String getUsername() {
    		return username;
  	}
  	
  	public String getPassword() {
  		return password;
  	}
  	
	public String getAuth(){
  	String user_password = getUsername() + ":" + getPassword();
  	
  		String res = "";
  		try {
  			// Base64.DEFAULT ends its output with a line break, which replaceAll strips. For
  			// example, "a:b" encodes to "YTpi" plus a newline and returns as "Basic YTpi". If the
  			// charset lookup throws, res stays empty and "" is returned.
  			res = "Basic " + Base64.encodeToString(user_password.getBytes("utf-8"), Base64.DEFAULT);
  		} catch (UnsupportedEncodingException e) {
  			e.printStackTrace();
  		}  										 
  		return res.replaceAll("(\\r|\\n)", "");
	}
  	
	public String getAuthToken(){
	  	String user_password = getUsername() + ":" + getPassword();
	  	
	  		String res = "";
	  		try {
	  			// Same encoding as getAuth, without the "Basic " prefix.
	  			res = Base64.encodeToString(user_password.getBytes("utf-8"), Base64.DEFAULT);
	  		} catch (UnsupportedEncodingException e) {
	  			e.printStackTrace();
	  		}  										 
	  		return res.replaceAll("(\\r|\\n)", "");
	}
}
