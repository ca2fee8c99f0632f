package com.prinenex.plus;

import org.apache.commons.httpclient.NameValuePair;

/** Example: Example URL JSON [name=value ...] prints the replies of PostFile, Post and PostJson. */
public class Example {
	public static void main(String[] args) {
		NameValuePair[] params = new NameValuePair[args.length - 2];
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			params[i - 2] = new NameValuePair(pair[0], pair[1]);
		}
		// A plain JVM has no Context; these calls leave it unused.
		AsyncHttpClient client = AsyncHttpClient.getInstance(null);
		System.out.println(client.PostFile(null, args[0]));
		System.out.println(client.Post(null, args[0], params));
		System.out.println(client.PostJson(null, args[0], args[1]));
	}
}
