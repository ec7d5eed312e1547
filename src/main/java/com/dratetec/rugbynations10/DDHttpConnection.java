/*
 * Sends one HTTP request on a thread of its own, started as soon as the object is built. When post
 * data is given, the bytes go out as a single multipart/form-data file part in a POST; without
 * post data a no-cache GET is sent. A 200 response body is read into a buffer that grows in
 * 128-byte steps. The outcome goes to the DDHttpResponse: didComplete with the bytes and their
 * count, or didError for any other status, an exception or cancellation. The class id and request
 * id given to the constructor are handed back unchanged, so one receiver can tell requests apart.
 */
package com.dratetec.rugbynations10;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DDHttpConnection implements Runnable
{
	private static final int READ_CHUNK_SIZE = 128;
	private int m_id;
	private int m_classid;
	private String m_url;
	private byte[] m_postdata;
	/**
	 * Checked before each chunk is read; when true, the partial body is dropped and didError is
	 * reported.
	 */
	private boolean m_connectionCancelled;
	private byte[] m_requestData;
	private int m_requestDataLength;
	private DDHttpResponse m_interface;
	private Thread m_thisThread;
	
	DDHttpConnection(DDHttpResponse inter,int classid,int id,String url,byte[] postdata)
	{
		m_id = id;
		m_classid = classid;
		m_url = url;
		m_postdata = postdata;
		m_connectionCancelled = false;
		m_requestData = null;
		m_requestDataLength = 0;
		m_interface = inter;
		
		// All fields are assigned before the thread starts, so run() sees them fully set;
		// callbacks then arrive on this worker thread, not the caller's.
		m_thisThread = new Thread(this);
		m_thisThread.start();
	}
	
	/**
	 * Keeps reading until len bytes are in or the stream ends, so a short count means only end of
	 * stream; for example, asking for 128 with 100 bytes left returns 100.
	 */
	private int readBytes(InputStream is,byte ret[],int off,int len) throws IOException
	{
		int totalread = 0;
		while(len>0)
		{
			int n = is.read(ret,off,len);
			if(n<0)
				break;
			off += n;
			len -= n;
			totalread += n;
		}
		return totalread;
	}
	
	@Override
	public void run()
	{
		HttpURLConnection con = null;
		InputStream input = null;
		String boundary = "---------------------------14737809831466499882746641449";
		String newLine = "\r\n";
		String dashdash = "--";
		String disposition = "Content-Disposition: form-data; name=\"log\"; filename=\"log\"\r\n";
		String contenttype = "Content-Type: application/octet-stream\r\n\r\n";
		String closing = newLine+dashdash+boundary+dashdash+newLine;

		boolean success = false;
		
		try
		{
			URL url = new URL(m_url);
			
			con = (HttpURLConnection)url.openConnection();
			if(m_postdata!=null)
			{
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection","Keep-Alive");
				con.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
				// The length is the preamble plus the post data plus the closing boundary; every
				// header string is ASCII, so its char count equals the bytes written below.
				con.setRequestProperty("Content-Length",""+((newLine+dashdash+boundary+newLine+disposition+contenttype).length()+m_postdata.length+closing.length()));
				OutputStream output = con.getOutputStream();

				// The multipart body is the blank line, the boundary line, the part headers, the
				// raw post bytes and then the closing boundary line.
				output.write(newLine.getBytes());
				output.write(dashdash.getBytes());
				output.write(boundary.getBytes());
				output.write(newLine.getBytes());
				
				output.write(disposition.getBytes());
				output.write(contenttype.getBytes());
				output.write(m_postdata);				
				output.write(closing.getBytes());
				
				output.flush();
			}
			else
			{
				con.setDoInput(true);
				con.setUseCaches(false);
				con.setRequestMethod("GET");
				con.setRequestProperty("Cache-Control","no-cache");
			}
		
			int rc = con.getResponseCode();
			if(rc==HttpURLConnection.HTTP_OK)
			{
				// get response stream
				input = con.getInputStream();
				
				// grab response data
				m_requestDataLength = 0;
				// The buffer is always one chunk plus one byte past the data held, so the next
				// 128-byte read at offset m_requestDataLength always fits.
				m_requestData = new byte[READ_CHUNK_SIZE+1];
				do
				{
					if(m_connectionCancelled)
					{
						m_requestData = null;
						m_requestDataLength = 0;
						break;
					}
					int off = readBytes(input,m_requestData,m_requestDataLength,READ_CHUNK_SIZE);
					m_requestDataLength += off;
					// A read of fewer than 128 bytes marks the end. For a 300-byte body: 128, then
					// 256, then 44 more gives 300 and success. A body of exactly 256 bytes ends on
					// a third read that returns 0.
					if(off!=READ_CHUNK_SIZE)
					{
						success = true;
						break;
					}
					byte newbuff[] = new byte[m_requestDataLength+READ_CHUNK_SIZE+1];
					System.arraycopy(m_requestData,0,newbuff,0,m_requestDataLength);
					m_requestData = null;
					System.gc();
					m_requestData = newbuff;
				}
				while(true);
				input.close();
				input = null;
			}
			// Any status other than 200 leaves success false, so it is reported through didError.
			con.disconnect();
		}
		catch(Exception e)
		{
			try
			{
				if(con!=null)
					con.disconnect();
				if(input!=null)
					input.close();
			}
			catch(Exception e2) {}
		}
		
		if(success)
			m_interface.didComplete(m_classid,m_id,m_requestData,m_requestDataLength);
		else
			m_interface.didError(m_classid,m_id);
	}
}
