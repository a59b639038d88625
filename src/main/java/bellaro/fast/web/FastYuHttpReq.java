/*
 * Sends GET or form-encoded POST requests to a preset URL through one shared Apache HttpClient and
 * reports each outcome to a FastYuCallBack. Callers set the target with setUrl and, for POST, add
 * form fields with SetParam before calling httpGet or httpPost. Both request methods get their
 * client from getHttpClient, which builds it on first use and caches it statically. A 200 response
 * reports code 1 with the body text, any other status reports -1 with the numeric status, and
 * exceptions report -1 (or -99 for POST I/O errors) with a short message.
 */
package bellaro.fast.web;

import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.util.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class FastYuHttpReq {
	/**
	 * Built once by getHttpClient and then shared by every instance and thread; its pooled
	 * connection manager is the thread-safe one.
	 */
	private static HttpClient fastyuHttpClient;
	private String url="";
	/**
	 * Form fields for httpPost; each SetParam call appends a pair and keeps duplicate keys.
	 * Nothing in this class clears the list, so a reused instance sends earlier fields again.
	 */
	private List<NameValuePair> keyVals=new ArrayList<NameValuePair>();
	
	public void httpGet(FastYuCallBack callback){
		BufferedReader bin = null; 
		boolean isBin=false;
		// The 20000 ms socket timeout takes effect only if this call creates the shared client;
		// otherwise the client keeps the timeout it was first built with.
		HttpClient httpClient=FastYuHttpReq.getHttpClient(20000);
		HttpGet httpGet=new HttpGet(this.url);
		try{
			HttpResponse httpResp=httpClient.execute(httpGet);
			HttpEntity entity = httpResp.getEntity();
			if(httpResp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				if(callback!=null){
					callback.callBack(1, "success",entity==null?null:EntityUtils.toString(entity));
				}
			}else{
				if(callback!=null){
					 // The third argument here is the int status code, while the success path
					 // passes the body String or null, so receivers get different types.
					 callback.callBack(-1, "failed", httpResp.getStatusLine().getStatusCode());
				 }
			}
			// Releases any unread body so the pooled connection can go back to the pool; with only
			// 2 connections per route, unreleased ones would block later requests.
			if(entity!=null){
				entity.consumeContent();
			}
		}catch(ClientProtocolException e){
			 if(callback!=null){
				 callback.callBack(-1, "failed", "ClientProtocolException");
			 }
		}catch(IOException e){
			 if(callback!=null){
				 callback.callBack(-1, "failed", "IOException1");
			 }
		}finally{
			if(isBin){
				try{
					if(bin!=null){
						bin.close();
					}
				}catch(IOException e){
					 if(callback!=null){
						 callback.callBack(-1, "failed", "IOException2");
					 }
				}
			}
		}
	}
	
	public void setUrl(String url){
		this.url=url;
	}
	
	public void SetParam(String key,String val){
		keyVals.add(new BasicNameValuePair(key, val));
	}
	
	public void httpPost(FastYuCallBack callback,int timeOut){
		BufferedReader bin = null; 
		boolean isBin=false;
		HttpClient httpClient=FastYuHttpReq.getHttpClient(timeOut);
		HttpPost httpPost=new HttpPost(this.url);
		try{
			// Encodes the pairs as application/x-www-form-urlencoded in UTF-8, so key "a" with
			// value "b c" is sent as "a=b+c".
			UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(keyVals,"UTF-8");
			httpPost.setEntity(reqEntity);
			HttpResponse httpResp=httpClient.execute(httpPost);
			HttpEntity entity = httpResp.getEntity();
			if(httpResp.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				if(callback!=null){
					callback.callBack(1, "success",entity==null?null:EntityUtils.toString(entity));
				}
			}else{
				if(callback!=null){
					 callback.callBack(-1, "failed", httpResp.getStatusLine().getStatusCode());
				 }
			}
			if(entity!=null){
				entity.consumeContent();
			}
			reqEntity.consumeContent();
		}catch(ClientProtocolException e){
			 if(callback!=null){
				 callback.callBack(-1, "failed", "ClientProtocolException");
			 }
		}catch(IOException e){
			 if(callback!=null){
				 // POST I/O failures report -99 with the exception's own message, unlike GET's
				 // fixed -1 and "IOException1".
				 callback.callBack(-99, "failed", e.getMessage());
			 }
		}finally{
			if(isBin){
				try{
					if(bin!=null){
						bin.close();
					}
				}catch(IOException e){
					 if(callback!=null){
						 callback.callBack(-1, "failed", "IOException2");
					 }
				}
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls build only one client. TimeOut sets both the
	 * socket read timeout and the wait for a free pooled connection, but only on the first call.
	 * The client uses HTTP/1.1 without Expect-continue, at most 2 connections per route and 5 in
	 * total, http on port 80, https on port 443, and BEST_MATCH cookies.
	 */
	private synchronized static HttpClient getHttpClient(int TimeOut) {
	    if (fastyuHttpClient ==null) { 
	        HttpParams params = new BasicHttpParams();    
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        // ASCII is only the default charset for entities that name none; the POST entity names
	        // UTF-8 itself.
	        HttpProtocolParams.setContentCharset(params, "ASCII");
	        HttpProtocolParams.setUseExpectContinue(params, false);
	        HttpProtocolParams.setUserAgent(params,  Config.User_Agent);
	        
	        HttpConnectionParams.setConnectionTimeout(params, Config.conntimeout); 
	        HttpConnectionParams.setSoTimeout(params,TimeOut);
	        
	        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(2); 
	        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
	        ConnManagerParams.setMaxTotalConnections(params, 5);
	        ConnManagerParams.setTimeout(params,TimeOut);
	        
	        SchemeRegistry schReg = new SchemeRegistry();
	        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        schReg.register(new Scheme("https",SSLSocketFactory.getSocketFactory(), 443));
	        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
	        DefaultHttpClient defClient=new DefaultHttpClient(conMgr, params);
	        defClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
	        fastyuHttpClient=defClient;
        }
        return fastyuHttpClient;
	}
	public void httpPost(FastYuCallBack callback){
		// Uses Config.reqFailedTime as the timeout, which applies only if this call creates the
		// shared client.
		this.httpPost(callback,Config.reqFailedTime);
	}

}
