/*
 * Saves the body of a 200 response to a file for requests sent through CustomHttpUrlConnection,
 * replacing its getResponseData so the get and post methods return the file's absolute path as
 * bytes. writeFile reads the status code, reports receive progress, works out the expected length,
 * and hands the stream to the inherited writeFile together with a Progress.
 */
package com.ralledor.utils.connection;

import android.content.Context;

import com.ralledor.utils.exception.ConnectFailException;
import com.ralledor.utils.exception.ConnectTimeoutException;
import com.ralledor.utils.exception.FileIOException;
import com.ralledor.utils.exception.ReceiveFailException;
import com.ralledor.utils.exception.ReceiveTimeoutException;
import com.ralledor.utils.exception.SendFailException;
import com.ralledor.utils.exception.SendTimeoutException;
import com.ralledor.utils.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * CustomHttpUrlConnection的子类，将响应数据写入文件并返回文件路径
 * 
 */
public class DownloadHttpUrlConnection extends CustomHttpUrlConnection {

	public DownloadHttpUrlConnection(Context context,int httpType) {
		super(context,httpType);
	}

	@Override
	protected byte[] getResponseData(String url, HttpURLConnection httpURLConnection, InputStream is) throws FileIOException, ConnectTimeoutException, ConnectFailException, ReceiveFailException, SendFailException, SendTimeoutException, ReceiveTimeoutException 
	{
		// This returns the saved file's path as bytes, or null when writeFile returns null (a status
		// other than 200).
		String path = writeFile(url, httpURLConnection, is);
		// getBytes uses the platform default charset, so callers must decode the path with that
		// same charset.
		return path != null ? path.getBytes() : null;
	}

	private String writeFile(String url, HttpURLConnection httpURLConnection, InputStream is)
	        throws FileIOException, ConnectTimeoutException, ConnectFailException, ReceiveFailException, SendFailException, SendTimeoutException, ReceiveTimeoutException 
	{
		File file = null;
		
		
		int rc = -1;
		try {
	        // getResponseCode sends the request if it has not gone out yet, and an I/O failure
	        // there is reported as ReceiveTimeoutException.
	        rc = httpURLConnection.getResponseCode();
        } catch (IOException e1) {
	        e1.printStackTrace();
	        throw new ReceiveTimeoutException("数据接收失败");
        }
		
		if (rc == HttpURLConnection.HTTP_OK) 
		{
			try
            {
				
				Progress progress = new Progress();
				recvingData(progress);
	            is = httpURLConnection.getInputStream();
	        	// getContentLength returns -1 when the length is unknown, and then available(),
	        	// the bytes readable without blocking (possibly 0), is used as the length.
	        	int totalLength = httpURLConnection.getContentLength();
	    		if (totalLength == -1)
	    			totalLength = is.available();
	            if (is != null)
	                file = writeFile(is,totalLength,progress);
	            // An empty string means no file was produced, which keeps it distinct from the
	            // null returned for non-200 statuses.
	            return file != null ? file.getAbsolutePath() : "";
            } catch (IOException e) {
	            e.printStackTrace();
		        throw new ReceiveTimeoutException("数据接收超时");
            }
			 
		} else {
			// If StatusCode.getErrorMessage returns, execution falls through to return null.
			StatusCode.getErrorMessage(rc);
		}
		return null;
	}

		

}
