/*
 * Base class for the library's blocking HTTP transfers: subclasses implement get, post and
 * abortConnection, and this class holds the request method code, content type, fixed timeouts, an
 * optional listener, the abort flags and an optional client key store. A request starts with
 * connectingServer, which clears any earlier abort. As bytes move, sendingData and recvingData
 * tell the listener about progress and tell the loop whether to stop. Response bodies are either
 * read into memory by getResponseDataFromInputStream or streamed into a cache file by writeFile,
 * and both close the input stream. The key store is kept as bytes, so getKeyStoreStream can hand
 * out a fresh stream for each TLS setup.
 */
package com.ralledor.utils.connection;

import android.content.Context;
import android.util.Pair;

import com.ralledor.utils.exception.ConnectAbortException;
import com.ralledor.utils.exception.ConnectFailException;
import com.ralledor.utils.exception.ConnectTimeoutException;
import com.ralledor.utils.exception.FileIOException;
import com.ralledor.utils.exception.ReceiveFailException;
import com.ralledor.utils.exception.ReceiveTimeoutException;
import com.ralledor.utils.exception.SendFailException;
import com.ralledor.utils.exception.SendTimeoutException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * 说明：数据传输的基类，sendType为0时是GET请求，为1时是POST请求
 */
public abstract class HttpConnection {
	/**
	 * Timeouts are in milliseconds, 20 000 for connecting and 30 000 for receiving, and are
	 * exposed through getConnectTimeout and getReceiveTimeout.
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	private static final int RECEIVE_TIMEOUT = 30 * 1000;
	/**
	 * Chunk size for both read loops here; a read may return fewer bytes, and only the returned
	 * count is written.
	 */
	private static final int BUFFER_SIZE = 4096;

	private final Context context;
	private final int sendType;
	/**
	 * Null until setContentType is called.
	 */
	private String contentType;
	private ConnectionListener connectionListener;
	/**
	 * Volatile because abortConnection may run on a different thread than the transfer, and the
	 * loop polling isConnectionAborted must see that write.
	 */
	private volatile boolean connectionAborted;
	private volatile boolean connectionAbortable;
	/**
	 * The whole key store stays in memory so it can be loaded any number of times; the password is
	 * the char array built in setKeyStore.
	 */
	private byte[] keyStoreData;
	private char[] password;

	public HttpConnection(Context context, int sendType) {
		this.context = context;
		this.sendType = sendType;
	}

	public abstract byte[] get(String URL, List<Pair<String, String>> sendDataPairs) throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;

	public abstract byte[] get(String URL, byte[] data) throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;

	public abstract byte[] get(String URL, String data) throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;

	public abstract byte[] post(String URL, List<Pair<String, String>> sendDataPairs) throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;

	public abstract byte[] post(String URL, byte[] data) throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;

	public abstract byte[] post(String URL, String data) throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;

	/**
	 * 中止正在进行的请求
	 * @return 请求可以中止时返回true
	 */
	public abstract boolean abortConnection() throws ConnectAbortException;

	public int getSendType() {
		return sendType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getConnectTimeout() {
		return CONNECT_TIMEOUT;
	}

	public int getReceiveTimeout() {
		return RECEIVE_TIMEOUT;
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public boolean isConnectionAborted() {
		return connectionAborted;
	}

	public void setConnectionAborted(boolean connectionAborted) {
		this.connectionAborted = connectionAborted;
	}

	public boolean isConnectionAbortable() {
		return connectionAbortable;
	}

	/**
	 * 开始一次请求：清除之前的中止状态，请求可以中止，向观察者发送通知
	 */
	protected void connectingServer() {
		// Clearing the flag first lets one object start a new request after an earlier one was
		// aborted; without it, every later transfer would stop at its first progress check.
		setConnectionAborted(false);
		connectionAbortable = true;
		if (connectionListener != null) {
			connectionListener.onConnectServer();
		}
	}

	/**
	 * @return 请求已中止时返回false
	 */
	protected boolean sendingData(Progress progress) {
		if (connectionListener != null) {
			connectionListener.onSendingData(progress);
		}
		// The listener is notified even when the request is aborted; the false result is what
		// tells the caller's loop to stop.
		return !isConnectionAborted();
	}

	/**
	 * @return 请求已中止时返回false
	 */
	protected boolean recvingData(Progress progress) {
		if (connectionListener != null) {
			connectionListener.onRecvingData(progress);
		}
		return !isConnectionAborted();
	}

	/**
	 * Gives an abort a way out at steps that have no progress loop, by throwing instead of
	 * returning a flag.
	 */
	protected void checkAbortedOnConnecting() throws ConnectAbortException {
		if (isConnectionAborted()) {
			throw new ConnectAbortException("连接已中止");
		}
	}

	/**
	 * Any IOException while reading, whatever its cause, is reported as ReceiveTimeoutException,
	 * and the stream is closed in every outcome.
	 */
	protected byte[] getResponseDataFromInputStream(InputStream is) throws ReceiveTimeoutException {
		try {
			return readAll(is);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ReceiveTimeoutException("数据接收超时");
		} finally {
			close(is);
		}
	}

	/**
	 * 将数据写入缓存目录下的新文件，并通知接收进度
	 * @return 写入的文件，请求中止时返回null
	 */
	protected File writeFile(InputStream is, long total, Progress progress) throws FileIOException {
		// progress.current is not reset here, so the caller passes a Progress that starts at zero;
		// reads of 4096, 4096 and 1808 bytes take it to 4096, 8192, then 10000.
		FileOutputStream fos = null;
		try {
			// createTempFile makes a new, uniquely named file with the "download" prefix and the
			// default ".tmp" suffix, so repeated downloads do not overwrite each other; on success
			// the caller owns the file.
			File file = File.createTempFile("download", null, context.getCacheDir());
			fos = new FileOutputStream(file);
			progress.setTotal(total);
			byte[] buffer = new byte[BUFFER_SIZE];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				progress.setCurrent(progress.getCurrent() + len);
				if (!recvingData(progress)) {
					// On abort the partial file is removed so no truncated download stays in the
					// cache, and null tells the caller the transfer stopped.
					fos.close();
					file.delete();
					return null;
				}
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// Failures while creating, writing or reading all surface as FileIOException.
			throw new FileIOException("文件写入失败");
		} finally {
			close(fos);
			close(is);
		}
	}

	public HostnameVerifier getHostnameVerifier() {
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

	/**
	 * 设置证书库，库中同时存放客户端的私钥和信任的服务器证书
	 */
	public void setKeyStore(InputStream keyStore, String password) throws FileIOException {
		try {
			// The whole stream is read before returning, but it is not closed here, so the caller
			// closes it; password must be non-null because toCharArray is called on it.
			this.keyStoreData = readAll(keyStore);
			this.password = password.toCharArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileIOException("证书读取失败");
		}
	}

	/**
	 * @return 每次调用都返回一个从头读取证书库的新流，未设置证书库时返回null
	 */
	public InputStream getKeyStoreStream() {
		return keyStoreData == null ? null : new ByteArrayInputStream(keyStoreData);
	}

	/**
	 * Returns the stored array itself, so changes made by a caller affect later key store loads.
	 */
	public char[] getPassword() {
		return password;
	}

	/**
	 * Type and algorithms come from platform defaults, and the protocol name is "TLS".
	 */
	public String getKeyStoreType() {
		return KeyStore.getDefaultType();
	}

	public String getClientAgreement() {
		return "TLS";
	}

	public String getClientTrustManager() {
		return TrustManagerFactory.getDefaultAlgorithm();
	}

	public String getClientKeyManager() {
		return KeyManagerFactory.getDefaultAlgorithm();
	}

	/**
	 * Reads to the end of the stream, leaves the stream open, and gives a zero-length array for an
	 * empty stream.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}

	/**
	 * Close that accepts null and logs and swallows IOException, so cleanup in a finally block
	 * cannot replace an exception already being thrown.
	 */
	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
