/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns the body of a 200
 * response as bytes, with every overload appending its data to the URL string. Each public get or
 * post builds that string and passes it to getHttpData or postHttpData. Those call
 * connectingServer, open a connection through getHttpURLConnection, report progress through
 * sendingData and recvingData, read the result through the overridable getResponseData, and
 * disconnect in finally. getHttpURLConnection chooses a client-certificate TLS setup when the base
 * class supplies a key store stream, default TLS for other https URLs, and plain HTTP otherwise.
 * The httpUrlConn field holds the most recently opened connection so abortConnection can
 * disconnect it.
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

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * HttpURL连接类
 */
public class CustomHttpUrlConnection extends HttpConnection 
{
	private final static String TAG = "CustomHttpUrlConnection";
	/**
	 * Set by getHttpURLConnection and cleared only by abortConnection, because getHttpData and
	 * postHttpData disconnect and null their own local reference instead.
	 */
	private HttpURLConnection httpUrlConn = null;

	public CustomHttpUrlConnection(Context context, int sendType) 
	{
		super(context, sendType);
		// postHttpData sends this value as the Content-Type header through getContentType.
		setContentType("application/x-www-form-urlencoded");
	}

	@Override
    public byte[] post(String urlString, List<Pair<String, String>> sendDataPairs) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, SendTimeoutException 
    {
		// makeHttpGetData encodes the pairs and the result is concatenated onto the URL, so this
		// POST carries its data in the URL.
		return postHttpData(urlString + HttpDataUtil.makeHttpGetData(sendDataPairs));
	}
	
	@Override
	public byte[] get(String urlString, List<Pair<String, String>> sendDataPairs) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException 
	{
		return getHttpData(urlString + HttpDataUtil.makeHttpGetData(sendDataPairs));
	}

	@Override
	public byte[] post(String urlString, byte[] httpDataByte) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, SendTimeoutException 
	{
		try 
		{
			// The bytes are decoded as UTF-8, a charset every Java platform must support, and the
			// text is appended to the URL.
			return postHttpData(urlString + new String(httpDataByte, "utf-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	@Override
    public byte[] get(String urlString, byte[] sendData) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException
    {
		try 
		{
			return getHttpData(urlString + new String(sendData, "utf-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
	    }
    }
    
    @Override
	public byte[] post(String urlString, String params) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, SendTimeoutException 
    {
	    // params is appended verbatim, so it must already carry any '?' or '&' separator and any
	    // URL encoding the server expects.
	    return postHttpData(urlString + params);
    }

	@Override
    public byte[] get(String urlString, String params) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException
	{
		return getHttpData(urlString + params);
	}
	

	private HttpURLConnection getHttpURLConnection(String urlString) throws ConnectFailException, ConnectTimeoutException 
	{
		// Each call opens its own connection; the field keeps the one in progress for
		// abortConnection().
		try 
		{
			URL url = new URL(urlString);
			
			// With a key store stream, one store is the source of both the client key managers and
			// the trust managers, giving mutual TLS.
			if(getKeyStoreStream() != null)
			{
				httpUrlConn = (HttpsURLConnection) url.openConnection();

				// This sets a JVM-wide property, so it affects SSL debug output for the whole
				// process, not only this connection.
				System.setProperty("javax.net.debug", "ssl,handshake");
				SSLContext context = null;
				KeyStore tks = null;	
				try 
				{
					context = SSLContext.getInstance(getClientAgreement());
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(getClientTrustManager());
					KeyManagerFactory km = KeyManagerFactory.getInstance(getClientKeyManager());
					tks = KeyStore.getInstance(getKeyStoreType());
					// getPassword unlocks the key store here and the private keys inside it in
					// km.init.
					tks.load(getKeyStoreStream(), getPassword());
					km.init(tks, getPassword());
					tmf.init(tks);
					// A null SecureRandom lets the SSLContext use its default source of
					// randomness.
					context.init(km.getKeyManagers(), tmf.getTrustManagers(), null);
				} 
				catch (Exception e) 
				{
					// Any failure here, such as an unknown algorithm name or a wrong password, is
					// reported as ConnectFailException.
					e.printStackTrace();
					throw new ConnectFailException("SSL证书获取失败");
				} 
			
				
				// context is non-null here, because every failure that would leave it null has
				// already thrown above.
				SSLSocketFactory ssf = context.getSocketFactory();				
				((HttpsURLConnection) httpUrlConn).setSSLSocketFactory(ssf);	
				((HttpsURLConnection) httpUrlConn).setHostnameVerifier(getHostnameVerifier());
			}
			else
				try 
				{
					// Upper-casing makes the scheme test case-insensitive, so "https" and "HTTPS"
					// both take the TLS branch.
					if(url.getProtocol().toUpperCase().equals("HTTPS"))   
					{  
				        try  
				        {  
				             SSLContext sc = SSLContext.getInstance("TLS");   
				 
				             // 使用系统默认的证书校验
				             sc.init(null, null, null);   
				                        
				             // This replaces the process-wide default socket factory, so every
				             // HttpsURLConnection created afterwards uses it.
				             HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());   
				             httpUrlConn = (HttpsURLConnection) url.openConnection();
				        }
				        catch (NoSuchAlgorithmException e) {   
				            e.printStackTrace();   
				            throw new ConnectFailException("服务器连接失败");
				        }   
				        catch (KeyManagementException e) {   
				            e.printStackTrace();   
				            throw new ConnectFailException("服务器连接失败");
				        }   
				    }   
					else   
					{  
						httpUrlConn = (HttpURLConnection) url.openConnection();
					}  					
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				throw new ConnectFailException("服务器连接失败");
			} 
		
			// Both timeouts are in milliseconds, and HttpURLConnection treats 0 as no timeout.
			httpUrlConn.setConnectTimeout(getConnectTimeout());
			httpUrlConn.setReadTimeout(getReceiveTimeout());
			// identity asks the server for an uncompressed body, so the stream and the
			// Content-Length that the download subclass reads describe the same bytes.
			httpUrlConn.setRequestProperty("Accept-Encoding", "identity");  
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			throw new ConnectFailException("错误的URL地址");
		} 
		catch (IOException e) 
		{
			// An IOException from openConnection on the key store path lands here as a timeout,
			// while the same failure on the other paths is caught inside as ConnectFailException.
			e.printStackTrace();
			throw new ConnectTimeoutException("服务器连接超时");
		}

		return httpUrlConn;
	}
	
	/**
	 * Host name verifier that logs each host and returns true for every host and session.
	 */
	public class NullHostNameVerifier implements HostnameVerifier 
	{   
        @Override   
        public boolean verify(String hostname, SSLSession session) {   
            Log.i("RestUtilImpl", "Approving certificate for " + hostname);   
            return true;   
        }   
	} 

	/**
	 * No request method is set, so HttpURLConnection uses its default, GET.
	 */
	private byte[] getHttpData(String urlString)
		throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException 
	{
		connectingServer();
		InputStream is = null;
		// This local shadows the field, which keeps the same connection for abortConnection().
		HttpURLConnection httpUrlConn = null; 

		try 
		{
			if(Log.getCanPrintDebugMsg())
				Log.i("Linyt", "=====getHttpData URL:" + urlString);
			
			// The URL is parsed first so that a malformed address becomes ConnectFailException
			// before any progress is reported.
			@SuppressWarnings("unused")
			URL url = new URL(urlString);
			// When sendingData returns false, checkAbortedOnConnecting runs before the connection
			// is opened.
			if (!sendingData(new Progress()))// 发送请求的进度,向观察者发送通知
				checkAbortedOnConnecting();
			// The request goes out lazily, when getResponseData calls getResponseCode.
			httpUrlConn = getHttpURLConnection(urlString);
			httpUrlConn.setRequestProperty("Accept-Encoding", "identity");  
			
			return getResponseData(urlString, httpUrlConn, is);
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
			throw new ConnectFailException("URL地址格式非法");
		} 
		finally 
		{
			if (is != null) 
			{
				try 
				{
					is.close();
					is = null;
				} 
				catch (IOException e) 
				{
					Log.e("HttpSender", Log.getStackTraceString(e));
					e.printStackTrace();
				}
			}
			if (httpUrlConn != null) 
			{
				// This frees the local connection, while the field keeps its reference until
				// abortConnection.
				httpUrlConn.disconnect();
				httpUrlConn = null;
			}
		}
	}

	/**
	 * Errors are mapped by phase: failures while connecting become ConnectFail or ConnectTimeout,
	 * write failures become SendTimeout, and every other exception after that, including
	 * ReceiveFailException from getResponseData, becomes ReceiveTimeoutException.
	 */
	private byte[] postHttpData(String urlString) throws ConnectFailException, ReceiveTimeoutException, ConnectTimeoutException, FileIOException, SendTimeoutException 
	{
		connectingServer();
		DataOutputStream dos = null;
		InputStream is = null;
		HttpURLConnection httpUrlConn = null;

		try 
		{
			try 
			{
				Log.w("HttpSender", "HttpUrl post服务器地址："+ urlString);
				@SuppressWarnings("unused")
				URL url = new URL(urlString);
				httpUrlConn = getHttpURLConnection(urlString);
				httpUrlConn.setDoOutput(true);
				httpUrlConn.setDoInput(true);
				httpUrlConn.setRequestMethod("POST");
				httpUrlConn.setUseCaches(false);
				httpUrlConn.setInstanceFollowRedirects(true);
				httpUrlConn.setRequestProperty("Content-Type", getContentType());
				httpUrlConn.setRequestProperty("Accept-Encoding", "identity");  
				// The request method and all properties must be set before connect(), because
				// HttpURLConnection rejects changes once connected.
				httpUrlConn.connect();
			} 
			catch (MalformedURLException e) 
			{
				e.printStackTrace();
				throw new ConnectFailException("URL地址格式非法");
			} 
			catch (ProtocolException e) 
			{
				e.printStackTrace();
				throw new ConnectFailException("通讯协议异常");
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				// The abort check runs before the timeout is thrown for this failure.
				checkAbortedOnConnecting();
				throw new ConnectTimeoutException("服务器连接超时");
			}

			try 
			{ 
				if (!sendingData(new Progress()))// 发送请求的进度,向观察者发送通知
					checkAbortedOnConnecting();
				StringBuffer sbParam = new StringBuffer();

				// The request data has already gone out in the URL built by the post overloads,
				// and the body is whatever sbParam holds.
				dos = new DataOutputStream(httpUrlConn.getOutputStream());
				dos.writeBytes(sbParam.toString());

				dos.flush();
				dos.close();
				// Nulling dos after the close keeps the finally block from closing it a second
				// time.
				dos = null;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				throw new SendTimeoutException("数据发送超时");
			}
			

			// Receive progress is reported before getResponseData blocks on the server's reply.
			recvingData(new Progress());// 接收请求的进度,向观察者发送通知

			return getResponseData(urlString, httpUrlConn, is);
		} 
		catch (ConnectFailException | ConnectTimeoutException | FileIOException | SendTimeoutException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			// 以上其余异常均作为接收超时抛出
			e.printStackTrace();
			throw new ReceiveTimeoutException("数据接收超时");
		} 
		finally 
		{
			if (dos != null) 
			{
				try 
				{
					dos.close();
					dos = null;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			if (is != null) 
			{
				try 
				{
					is.close();
					is = null;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			if (httpUrlConn != null) 
			{
				httpUrlConn.disconnect();
				httpUrlConn = null;
			}
		}

	}

	/**
	 * getResponseCode sends the request if it has not gone out yet, and only a 200 status leads to
	 * reading the body through getResponseDataFromInputStream. Any other code goes to
	 * StatusCode.getErrorMessage, and null is returned if that call returns. Subclasses override
	 * this to change what the response becomes.
	 */
	protected byte[] getResponseData(String url, HttpURLConnection httpURLConnection, InputStream is) throws FileIOException, ConnectTimeoutException, ConnectFailException, ReceiveTimeoutException, ReceiveFailException, SendFailException, SendTimeoutException
	{
		int rc = -1;
		try 
		{
			rc = httpURLConnection.getResponseCode();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();
			throw new ReceiveTimeoutException("数据接收失败");
		}

		if (rc == HttpURLConnection.HTTP_OK) 
		{
			try 
			{
				is = httpURLConnection.getInputStream();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				throw new ReceiveTimeoutException("数据接收超时");
			} 
			
			return getResponseDataFromInputStream(is);
		} 
		else 
		{
			StatusCode.getErrorMessage(rc);
		}	
		return null;
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {	
		// This default verifier is applied only on the client-certificate path in
		// getHttpURLConnection.
		return HttpsURLConnection.getDefaultHostnameVerifier();		
	}

	/**
	 * This acts only when the base class reports the connection abortable: it marks the abort,
	 * disconnects the last connection that getHttpURLConnection opened, and returns true,
	 * otherwise false.
	 */
	@Override
	public boolean abortConnection() throws ConnectAbortException {
		if(isConnectionAbortable())
		{
			setConnectionAborted(true);
			
			if (httpUrlConn != null)
			{
				httpUrlConn.disconnect();
				httpUrlConn = null;
			}
			return true;
		}
		else
			return false;
	}


}
