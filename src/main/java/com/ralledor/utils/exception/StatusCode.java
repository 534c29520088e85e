/*
 * Maps an HTTP status code to a message for the user, and turns any code of 400 or more into a
 * ConnectFailException carrying that message.
 */
package com.ralledor.utils.exception;

/**
 * HTTP状态码对应的提示信息
 */
public class StatusCode {
	/**
	 * @param statusCode HTTP状态码
	 * @return 状态码的提示信息
	 * @throws ConnectFailException 状态码为400及以上（错误状态）时抛出
	 */
	public static String getErrorMessage(int statusCode) throws ConnectFailException {
		String message;
		switch (statusCode) {
		case 400:
			message = "请求格式错误";
			break;
		case 401:
			message = "请求未授权";
			break;
		case 403:
			message = "服务器拒绝访问";
			break;
		case 404:
			message = "请求的资源不存在";
			break;
		case 500:
			message = "服务器内部错误";
			break;
		case 502:
			message = "网关错误";
			break;
		case 503:
			message = "服务不可用";
			break;
		default:
			message = "服务器返回状态码：" + statusCode;
		}
		// Codes below 400 return their message, so 302 gets the generic text with the code
		// appended; 404 throws with its own text, and 418 throws with the generic text.
		if (statusCode >= 400) {
			throw new ConnectFailException(message);
		}
		return message;
	}
}
