/*
 * Sends blocking HTTP POST requests through a Commons HttpClient and returns the response body as
 * a String, or a String starting with "err:" on failure. Each instance configures its own client
 * with browser-compatible cookies, the default retry handler, 10-second connect and read timeouts
 * and a UTF-8 content charset. PostFile, Post and PostJson each build a PostMethod, execute it on
 * the calling thread and release its connection in a finally block.
 */
package com.prinenex.plus;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class AsyncHttpClient {
	/**
	 * Values are in milliseconds, as HttpClient timeouts expect.
	 */
	private static final int TIMEOUT_CONNECTION = 10000;
	private static final int TIMEOUT_SOCKET = 10000;
	private HttpClient mHttpClient = null;
	public final static String UTF_8 = "UTF-8";
	private ThreadPoolExecutor threadPool;
	/**
	 * WeakHashMap holds its Context keys weakly, so an entry can vanish once its Context is no
	 * longer strongly reachable elsewhere.
	 */
	private final Map<Context, List<WeakReference<Future<?>>>> requestMap;

	private AsyncHttpClient(Context mContext) {
		mHttpClient = getHttpClient();
		threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		requestMap = new WeakHashMap<Context, List<WeakReference<Future<?>>>>();
	}

	private HttpClient getHttpClient() {
		HttpClient mHttpClient = new HttpClient();
		mHttpClient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

		mHttpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler());
		// 连接超时
		mHttpClient.getHttpConnectionManager().getParams()
				.setConnectionTimeout(TIMEOUT_CONNECTION);

		mHttpClient.getHttpConnectionManager().getParams()
				.setSoTimeout(TIMEOUT_SOCKET);
		mHttpClient.getParams().setContentCharset(UTF_8);
		return mHttpClient;
	}

	/**
	 * Shared by Post and PostJson, which both pass null for cookies and userAgent.
	 */
	private PostMethod getHttpPost(String url, String cookies, String userAgent) {
		PostMethod mPost = new PostMethod(url);
		mPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		mPost.setRequestHeader("Connection", "Keep-Alive");// 维持长连接
		mPost.setRequestHeader("Content-Type", "application/zsml");
		mPost.setRequestHeader("Cookie", cookies);
		mPost.setRequestHeader("User-Agent", userAgent);
		return mPost;
	}

	public String PostFile(Context mContext, String url) {
		String result = "";
		// Post请求
		PostMethod mHttpPost = new PostMethod(url);
		mHttpPost.getParams().setSoTimeout(TIMEOUT_SOCKET);
		// HTTP Header参数的键值对
		mHttpPost.setRequestHeader("Connection", "Keep-Alive");// 维持长连接
		mHttpPost.setRequestHeader("Content-Type", "application/zsml");
		mHttpPost.setRequestHeader("Cookie", null);
		mHttpPost.setRequestHeader("User-Agent", null);
		try {
			int statusCode = this.mHttpClient.executeMethod(mHttpPost);
			// Any non-200 status becomes a String, for example 404 gives "err:404", so callers can
			// tell errors from bodies only by the "err:" prefix.
			if (statusCode != HttpStatus.SC_OK) {
				result = "err:" + statusCode;
			} else {
				try {
					result = mHttpPost.getResponseBodyAsString();
				} catch (IOException e) {
					// A 200 response whose body cannot be read yields "err:200".
					result = "err:" + statusCode;
				}
			}
		} catch (HttpException e) {
			return "err:" + e.getMessage();
		} catch (IOException e) {
			return "err:" + e.getMessage();
		} finally {
			// Runs on every path, including the early returns in the catch blocks, so the
			// connection always goes back to the manager.
			mHttpPost.releaseConnection();
		}
		return result;
	}

	public String Post(Context mContext, String url, NameValuePair[] param) {
		String result = "";
		// Post请求
		PostMethod mHttpPost = getHttpPost(url, null, null);
		// The pairs are added to the request body as form parameters, after the headers from
		// getHttpPost.
		mHttpPost.addParameters(param);
		try {
			int statusCode = this.mHttpClient.executeMethod(mHttpPost);
			if (statusCode != HttpStatus.SC_OK) {
				result = "err:" + statusCode;
			} else {
				try {
					result = mHttpPost.getResponseBodyAsString();
				} catch (IOException e) {
					result = "err:" + statusCode;
				}
			}
		} catch (HttpException e) {
			return "err:" + e.getMessage();
		} catch (IOException e) {
			return "err:" + e.getMessage();
		} finally {
			mHttpPost.releaseConnection();
		}
		return result;
	}

	public String PostJson(Context mContext, String url, String json) {
		String result = "";
		// Post请求
		PostMethod mHttpPost = getHttpPost(url, null, null);
		mHttpClient.setConnectionTimeout(TIMEOUT_CONNECTION);
		// Raises this request's read timeout to 40000 ms, replacing the 10000 ms set in
		// getHttpPost.
		mHttpPost.getParams().setSoTimeout(TIMEOUT_SOCKET * 4);

		mHttpPost.setRequestBody(json);
		try {
			int status = mHttpClient.executeMethod(mHttpPost);
			// Unlike Post, the status is not checked, so a non-200 body is returned as is; the
			// status appears only if reading the body fails.
			try {
				result = mHttpPost.getResponseBodyAsString();
			} catch (IOException e) {
				result = "err:" + status;
			}
		} catch (HttpException e) {
			return "err:" + e.getMessage();
		} catch (IOException e) {
			return "err:" + e.getMessage();
		} finally {
			mHttpPost.releaseConnection();
		}
		return result;
	}

	public static AsyncHttpClient getInstance(Context mContext) {
		// Each call builds a new client and thread pool; nothing is shared between instances.
		return new AsyncHttpClient(mContext);
	}
}
