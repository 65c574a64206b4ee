/*
 * Sends HTTP POST requests to one fixed url using Apache HttpClient, with a body that is either a
 * raw string or a URL-encoded form. Headers and timeouts are gathered on the instance first
 * through addHeader and the setters. Each execute call then builds a fresh HttpPost through
 * makePost, which copies every stored header, and a fresh DefaultHttpClient through newClient,
 * which applies the current timeouts. So changes made before a call affect only later calls.
 */
package net.zalvovan.m.billing.raven.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts to one url with the headers and timeouts it holds.
 */
public class HttpConnector
{
	protected String						url;
	protected String						method				= "POST";
	protected String						encoding			= "UTF-8";
	/**
	 * Each key maps to its values in the order they were added, so one header name can be sent
	 * several times.
	 */
	protected Map<String, List<String>>		headers				= new HashMap<String, List<String>>();
	/**
	 * These are in milliseconds: the socket read timeout and the connect timeout, both 30 s by
	 * default. They are applied to each new client in newClient.
	 */
	protected int							soTimeout			= 30000;
	protected int							connectionTimeout	= 30000;
	
	public HttpConnector( String url )
	{
		this.url		= url;
	}
	
	public HttpConnector( String url, String method )
	{
		this( url );
		this.method		= method;
	}
	
	public HttpConnector( String url, String method, String encoding )
	{
		this( url, method );
		this.encoding	= encoding;
	}
	
	/**
	 * Adds one value to the header; a key may carry several values.
	 */
	public void addHeader( String key, String value )
	{
		// A duplicate value is not merged. Adding "Accept" twice with the same value sends two
		// identical header lines.
		List<String> values = headers.get( key );
		
		if ( values == null )
		{
			values = new ArrayList<String>();
			headers.put( key, values );
		}
		values.add( value );
	}
	
	public void setSoTimeout( int soTimeout )
	{
		this.soTimeout = soTimeout;
	}
	
	public void setconnectionTimeout( int connectionTimeout )
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	/**
	 * Posts the string as the body and returns the response body.
	 */
	public String execute( String param ) throws Exception
	{
		HttpPost post = makePost();
		// The string is encoded with the connector's encoding, UTF-8 unless a constructor set it.
		post.setEntity( new StringEntity( param, encoding ) );
		
		// BasicResponseHandler returns the body as a String and throws HttpResponseException for
		// any status of 300 or above.
		return newClient().execute( post, new BasicResponseHandler() );
	}
	
	/**
	 * Posts the map as a form body in the connector's encoding and returns the handler's answer.
	 */
	public String execute( Map<String, String> params, ResponseHandler<String> responseHandler ) throws Exception
	{
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		
		for ( Map.Entry<String, String> entry : params.entrySet() )
		{
			pairs.add( new BasicNameValuePair( entry.getKey(), entry.getValue() ) );
		}
		
		HttpPost post = makePost();
		post.setEntity( new UrlEncodedFormEntity( pairs, encoding ) );
		
		DefaultHttpClient client = newClient();
		
		try
		{
			return client.execute( post, responseHandler );
		}
		finally
		{
			// This runs whether the handler returns or throws, releasing the client's connections
			// for this call.
			client.getConnectionManager().shutdown();
		}
	}
	
	private HttpPost makePost()
	{
		HttpPost post = new HttpPost( url );
		
		// Every value under a key becomes its own header line on the request, added in list order.
		for ( Map.Entry<String, List<String>> entry : headers.entrySet() )
		{
			for ( String value : entry.getValue() )
			{
				post.addHeader( entry.getKey(), value );
			}
		}
		return post;
	}
	
	private DefaultHttpClient newClient()
	{
		// A new client is made per call, so timeouts set between calls take effect on the next
		// request.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout( httpParams, connectionTimeout );
		HttpConnectionParams.setSoTimeout( httpParams, soTimeout );
		
		return client;
	}
}
