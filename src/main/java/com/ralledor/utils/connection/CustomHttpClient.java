/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns the response body as
 * bytes, turning library and I/O failures into the program's own checked exceptions. Each public
 * get or post overload either builds a URL string or wraps the payload in an entity, then hands
 * off to httpGet or httpPost. Those two report progress through the inherited callbacks, execute
 * on a client that getClient creates once and caches, and pass the response to getResponseData.
 * The latest GET and POST requests are kept in fields so that abortConnection, called from another
 * thread, can abort whichever one matches the send type.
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
import com.ralledor.utils.exception.StatusCode;
import com.ralledor.utils.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 说明：它是通过httpClient框架实现数据传输 
 */
public class CustomHttpClient extends HttpConnection {
	private final static String TAG="CustomHttpClient";
	 /**
	  * Used as the charset for URL-encoding form pairs and as the Content-Encoding value for
	  * string bodies.
	  */
	 protected static final String CHARSET="UTF-8";
	
	/**
	 * Built lazily by getClient and then shared by every request made through this instance.
	 */
	private HttpClient customHttpClient;
	/**
	 * Overwritten by each httpGet call and read by abortConnection; it is set to null once that
	 * request is aborted.
	 */
	private HttpGet httpRequest;
	private HttpPost request;
	
	public CustomHttpClient(Context context, int sendType) {
		super(context, sendType);
		// httpPost copies this value into the Content-Type header of every POST, including the raw
		// byte and string overloads, unless setContentType is called again.
		setContentType("application/x-www-form-urlencoded; charset=utf-8");
	}
	
	
	@Override
	public byte[] post(String URL, List<Pair<String, String>> sendDataPairs)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		try {
			// HttpDataUtil turns the pairs into form parameters, and the entity URL-encodes them
			// as UTF-8 into a key=value&key2=value2 body.
			UrlEncodedFormEntity entity=new UrlEncodedFormEntity(HttpDataUtil.makeHttpPostData(sendDataPairs), CHARSET);
			return httpPost(URL, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	@Override
	public byte[] get(String URL, List<Pair<String, String>> sendDataPairs)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		// The query text from HttpDataUtil is appended to URL as it is, with no separator added
		// here.
		return httpGet(URL+HttpDataUtil.makeHttpGetData(sendDataPairs));
	}

	@Override
	public byte[] post(String URL, byte[] data) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
   	    // The raw bytes are sent unchanged as the body.
   	    ByteArrayEntity entity=new ByteArrayEntity(data);
		return httpPost(URL,entity);
	}

	@Override
	public byte[] get(String URL, byte[] data) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		try {
			// The bytes are decoded as UTF-8 and appended directly to the URL, so they must
			// already be valid query text.
			return httpGet(URL+(new String(data,"utf-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	@Override
	public byte[] post(String URL, String data) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		StringEntity entity;
		try {
			entity = new StringEntity(data,"utf-8");
			// This sets the Content-Encoding header to the charset name; the body itself is
			// already UTF-8 from the constructor.
			entity.setContentEncoding(CHARSET);
			return httpPost(URL, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	/**
	 * @param URL 访问的连接
	 * @param data 请求的参数 采用?key=value&key2=value2形式
	 */
	@Override
	public byte[] get(String URL,String data) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		return httpGet(URL+data);
	}
	
	

	/**
	 * Synchronized so that threads racing on the first request build a single client; because the
	 * result is cached, timeouts changed after the first request have no effect on it.
	 */
	protected synchronized HttpClient getClient() throws ConnectFailException  {
		if(customHttpClient!=null){
			return customHttpClient;
		}
		//创建HttpParams以用来设置HTTP参数（这一部分不是必需的）
		HttpParams params = new BasicHttpParams();

		//设置连接超时和Socket超时
		HttpConnectionParams.setConnectionTimeout(params, getConnectTimeout());
		// The socket timeout limits each wait for incoming data and takes its value from the
		// receive timeout.
		HttpConnectionParams.setSoTimeout(params, getReceiveTimeout());
		//设置HTTP参数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// This is the charset HttpClient assumes for entities whose content type names none.
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		// With expect-continue, a POST sends its headers first and waits for the server's 100
		// Continue before sending the body.
		HttpProtocolParams.setUseExpectContinue(params, true);
		
		// This limits how long a request waits to get a connection from the manager, and it reuses
		// the connect timeout.
		ConnManagerParams.setTimeout(params, getConnectTimeout());
		try {
			// When a key store stream is supplied, it becomes the trust store for HTTPS; otherwise
			// an empty store is used with SSLSocketFactoryEx.
			if(getKeyStoreStream()!=null){
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				try{
					// The stream is closed in the finally block even when loading fails, for
					// example because of a wrong password.
					trustStore.load(getKeyStoreStream(), getPassword());
				}finally{
					getKeyStoreStream().close();
				}
				//https
				SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);
				// Every overload delegates to the browser-compatible verifier, which lets a
				// wildcard certificate name match any depth of subdomain.
				socketFactory.setHostnameVerifier(new X509HostnameVerifier(){

					@Override
					public boolean verify(String host, SSLSession session) {
						return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, session);
					}

					@Override
					public void verify(String host, String[] cns,
							String[] subjectAlts) throws SSLException {
						SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);
					}

					@Override
					public void verify(String host, X509Certificate cert)
							throws SSLException {
						SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cert);
					}

					@Override
					public void verify(String host, SSLSocket ssl)
							throws IOException {
						SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, ssl);
					}});
				//2、注册http https端口监听
				Scheme sch = new Scheme("https", socketFactory, 443);
				// This client keeps its default connection manager, so plain http stays
				// registered, and the line below replaces only the https scheme.
				customHttpClient=new DefaultHttpClient(params);
				customHttpClient.getConnectionManager().getSchemeRegistry().register(sch);
			}else{
				KeyStore trustStore  = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with a null stream creates an empty but initialized store, which the
				// SSLSocketFactory constructor needs.
				trustStore.load(null, null);
				SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
				//2、注册http https端口监听
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// An explicit registry is built here so that both http on port 80 and https on
				// port 443 are served by the thread-safe manager.
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sf, 443));
				// The thread-safe manager lets several threads run requests on the shared client
				// at once.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
				customHttpClient=new DefaultHttpClient(ccm, params);
			}
			return customHttpClient;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		}
	}
	
	 /**
	  * SSL sockets come from its own TLS SSLContext rather than from the trust store given to the
	  * superclass, while hostname checks still use the verifier set on this factory.
	  */
	 public class SSLSocketFactoryEx extends SSLSocketFactory {     
	      

	        SSLContext sslContext = SSLContext.getInstance("TLS");     
	          
	        public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {     
	            super(truststore);     
	              
	            // With all three arguments null, the context uses the platform's default key
	            // managers, trust managers and random source.
	            sslContext.init(null, null, null);     
	        }     
	          
	        @Override     
	        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {     
	            // This layers TLS over a socket that is already connected, and the hostname check
	            // throws an IOException before the socket is returned if the names do not match.
	            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);     
	            getHostnameVerifier().verify(host, sslSocket);
	            return sslSocket;
	        }     
	          
	        @Override     
	        public Socket createSocket() throws IOException {     
	            // This returns an unconnected socket, which HttpClient connects later.
	            return sslContext.getSocketFactory().createSocket();     
	        }     
	    }  
	
	public void shutdownHttpClient(){
		if(customHttpClient!=null && customHttpClient.getConnectionManager()!=null){
			// Shutting down the manager closes its pooled connections.
			customHttpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * 返回结果的时候需要做的一些公共处做
	 * @param url 链接地址
	 * @param response
	 * @throws ConnectFailException
	 * @throws FileIOException
	 * @throws ReceiveFailException
	 * @throws ReceiveTimeoutException
	 * @throws SendFailException
	 * @throws SendTimeoutException
	 */
    protected byte[] getResponseData(String url,HttpResponse response)throws ConnectFailException, FileIOException,
			ReceiveFailException, ReceiveTimeoutException,
			SendFailException, SendTimeoutException {
		int statusCode=response.getStatusLine().getStatusCode();
		if(statusCode!=HttpStatus.SC_OK){
			StatusCode.getErrorMessage(statusCode);
		}
		
		// A new Progress tells the listener that receiving has started before the body is read.
		recvingData(new Progress());
		HttpEntity resEntity = response.getEntity();
		InputStream is = null;
		// Reading the content can only fail once, so an IllegalStateException, for example from
		// content that was already consumed, is reported as a receive failure, and an IOException
		// as a receive timeout.
		try {
			is = resEntity.getContent();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new ReceiveFailException("数据接收失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ReceiveTimeoutException("数据接收失败");
		}
		String charset="UTF-8";
		Header contentTypeHeader = resEntity.getContentType();
		if(contentTypeHeader != null) {
			HeaderElement[] values =contentTypeHeader.getElements();
			if(values != null && values.length > 0) {
				NameValuePair param = values[0].getParameterByName("charset");
				if(param != null) {
					charset=param.getValue();
				}
			}
		}
		
			// The inherited helper reads the whole stream into the returned bytes.
			return getResponseDataFromInputStream(is);
	}
	
	/**
	 * 执行@link HttpGet请求方式
	 * @param URL href地址
	 * @throws ConnectFailException
	 * @throws ConnectTimeoutException
	 * @throws ReceiveTimeoutException
	 * @throws FileIOException
	 * @throws ReceiveFailException
	 * @throws SendFailException
	 * @throws SendTimeoutException
	 * @throws ConnectAbortException
	 */
	private byte[] httpGet(String URL) throws ConnectFailException,
	ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
	ReceiveFailException, SendFailException, SendTimeoutException,
	ConnectAbortException {
		// Tells the listener that the connect stage has started before any request object exists.
		connectingServer();
					
	       // 获取HttpRequset的对象
		if(Log.getCanPrintDebugMsg()){
			// The URL is logged only when debug printing is enabled, while httpPost always logs
			// its URL.
			Log.w("HttpSender", "服务器地址：" + URL);
		}
			// Stored in a field before execution so that abortConnection can reach it while
			// execute blocks.
			httpRequest = new HttpGet(URL);
	
		
		try {
			// Waits 100 ms before sending; an interruption is only printed and the request goes
			// ahead.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			// checkAbortedOnConnecting is consulted only when sendingData returns false.
			if(!sendingData(new Progress())) checkAbortedOnConnecting();
			HttpResponse httpResponse = getClient().execute(httpRequest);
		
			return getResponseData(URL,httpResponse);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ConnectFailException("请求不符合HTTP协议");
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			e.printStackTrace();
			throw new ConnectTimeoutException("服务器连接超时");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new SendFailException("数据发送失败");
		} catch (Exception e) {
			e.printStackTrace();
			throw new SendFailException("数据发送失败");
		}
		
	}
	
	/**
	 * 执行@link HttpPost请求方式
	 * @param URL href地址
	 * @param entity 
	 * @throws ConnectFailException
	 * @throws ConnectTimeoutException
	 * @throws ReceiveTimeoutException
	 * @throws FileIOException
	 * @throws ReceiveFailException
	 * @throws SendFailException
	 * @throws SendTimeoutException
	 * @throws ConnectAbortException
	 */
	private byte[] httpPost(String URL,HttpEntity entity) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		// As in httpGet, the listener hears of the connect stage before the request is built.
		connectingServer();
			request = new HttpPost(URL);
			//设置连接属性
			request.setHeader("Content-Type", getContentType());
			
			request.setEntity(entity);
			Log.i("HttpSender", "服务器地址：" + URL);
			try{
				//发送给服务器的报文
				String sendData = EntityUtils.toString(entity);
				Header[] headers=request.getAllHeaders();
				for(int i = 0; i < headers.length; i++)
				{
					Log.i("HttpSender", headers[i].getName()+","+headers[i].getValue());
				}
				// The size logged is the number of characters in the decoded text, not the number
				// of bytes.
				Log.i("HttpSender", "发送报文：" + sendData+"\n size:"+sendData.length());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Because this call is made outside the try, a setup failure reaches the caller as
		// ConnectFailException without being remapped.
		HttpClient httpClient=getClient();
		try {
			if(!sendingData(new Progress())) checkAbortedOnConnecting();//发送数据时如果停止Aborted，抛出异常
			// If abortConnection aborts this request from another thread, execute fails with an
			// IOException, which the catches below remap.
			HttpResponse response = httpClient.execute(request);
			Log.i("CustomHttpClient","=====client.execute success");
			return getResponseData(URL,response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ConnectFailException("请求不符合HTTP协议");
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			e.printStackTrace();
			throw new ConnectTimeoutException("服务器连接超时");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new SendFailException("数据发送失败");
		} catch (Exception e) {
			e.printStackTrace();
			throw new SendFailException("数据发送失败");
		}
	}
	
	@Override
	public boolean abortConnection() throws ConnectAbortException {
		Log.i(TAG, "===abortConnection isConnectionAbortable:" + isConnectionAbortable());
		if(isConnectionAbortable()){
			// The aborted flag is set before the request is aborted, so the inherited checks see
			// the abort even if no request is live yet.
			setConnectionAborted(true);
			switch(this.getSendType()){
			// Send type 0 means GET and 1 means POST; for any other value the flag is still set
			// and true is returned, but no request is aborted.
			case 0:
				//中止GET请求
				if(httpRequest != null && httpRequest.isAborted() == false){
					// The field is cleared after the abort, so a second call finds nothing to
					// abort and simply returns true.
					httpRequest.abort();
					httpRequest = null;
				}
				break;
			case 1:
				//中止POST请求
				if(request != null && request.isAborted() == false){
					request.abort();
					request = null;
				}
			}
			return true;
		}else{
			return false;
		}
	}

}
