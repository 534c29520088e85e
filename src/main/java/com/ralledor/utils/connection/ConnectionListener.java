package com.ralledor.utils.connection;

/**
 * Callbacks for each stage of one request: connecting, sending, then receiving.
 */
public interface ConnectionListener {
	/**
	 *正在链接服务器 
	 */
	public void onConnectServer();
	/**
	 * 送数数据
	 * (已经发送的字节  /  总发送字节
	 */
	public void onSendingData(Progress progress);
	/** 
	 * 接收数据
	 * (已经接收的字节  /  总接收字节
	 */
	public void onRecvingData(Progress progress);
}
