/*
 * Turns a list of key/value pairs into either an encoded GET query string or a list of name/value
 * objects for a form body.
 */
package com.ralledor.utils.connection;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求参数的拼装
 */
public class HttpDataUtil {
	/**
	 * @return ?key=value&key2=value2形式的参数（UTF-8编码），没有参数时返回""
	 */
	public static String makeHttpGetData(List<Pair<String, String>> sendDataPairs) {
		StringBuilder sb = new StringBuilder();
		for (Pair<String, String> pair : sendDataPairs) {
			// An empty builder marks the first pair, so [("a","1"),("b","x y")] gives
			// "?a=1&b=x%20y"; an empty list leaves the builder empty.
			sb.append(sb.length() == 0 ? "?" : "&");
			sb.append(Uri.encode(pair.first)).append("=").append(Uri.encode(pair.second));
		}
		return sb.toString();
	}

	/**
	 * @return 供UrlEncodedFormEntity使用的参数列表
	 */
	public static List<NameValuePair> makeHttpPostData(List<Pair<String, String>> sendDataPairs) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Pair<String, String> pair : sendDataPairs) {
			// Values are passed through unencoded, in list order.
			list.add(new BasicNameValuePair(pair.first, pair.second));
		}
		return list;
	}
}
