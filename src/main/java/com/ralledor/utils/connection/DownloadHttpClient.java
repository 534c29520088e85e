/*
 * Saves a response to a file for requests sent through CustomHttpClient's HttpResponse path, by
 * replacing getResponseData so callers receive the saved file's absolute path as bytes, not the
 * body. writeFile checks the status, reports receive progress, opens the entity stream and passes
 * it with the entity's length to the inherited stream-writing writeFile. An empty path comes back
 * when no file is produced.
 */
package com.ralledor.utils.connection;

import android.content.Context;

import com.ralledor.utils.exception.ConnectFailException;
import com.ralledor.utils.exception.FileIOException;
import com.ralledor.utils.exception.ReceiveFailException;
import com.ralledor.utils.exception.ReceiveTimeoutException;
import com.ralledor.utils.exception.SendFailException;
import com.ralledor.utils.exception.SendTimeoutException;
import com.ralledor.utils.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 文件下载请求发送类
 * 
 */
public class DownloadHttpClient extends CustomHttpClient {
	public DownloadHttpClient(Context context,int httpType) {
		super(context,httpType);
	}


	@Override
	protected byte[] getResponseData(String url, HttpResponse hres) throws ConnectFailException, FileIOException, ReceiveFailException, ReceiveTimeoutException, SendFailException, SendTimeoutException
	{
		return writeFile(url,hres).getBytes();
	}
	
	private String writeFile(String url,HttpResponse hres) throws ConnectFailException, FileIOException, ReceiveFailException, ReceiveTimeoutException, SendFailException, SendTimeoutException	
	{	
		int rc = hres.getStatusLine().getStatusCode();
		// A non-200 status goes to StatusCode.getErrorMessage, and if that call returns, the body
		// is still written.
		if (rc != HttpStatus.SC_OK) 
		{
			StatusCode.getErrorMessage(rc);
		}
	
		Progress progress = new Progress();
		recvingData(progress);
		InputStream inputStream = null;
		File fp = null;
		try 
		{
			// HttpEntity.getContent throws IllegalStateException when the content cannot be
			// provided, which becomes a receive failure, while I/O errors become a receive
			// timeout.
			inputStream = hres.getEntity().getContent();
		}
		catch (IllegalStateException e1)
		{
			e1.printStackTrace();
			throw new ReceiveFailException("数据接收失败");
		} 
		catch (IOException e1)
		{
			e1.printStackTrace();
			throw new ReceiveTimeoutException("数据接收超时");
		}
			
		if (inputStream != null)
			fp = writeFile(inputStream,hres.getEntity().getContentLength(),progress);
		
		return fp != null ? fp.getAbsolutePath() : "";
	}

}
