/*
 * Downloads one URL through a worker loop driven by jobs. setDownloadJob copies a job in and
 * releases a semaphore; run waits on it, fetches the job's byte range over HTTP, and hands each
 * received chunk to the callback through one shared DownloadJobResult. START or CONTINUE proceeds,
 * PAUSE keeps the thread waiting, and STOP ends it. Setting the volatile close flag from another
 * thread makes the loops exit at their next check. Failures are reported with zero valid length
 * and the thread waits for the next job, except unexpected exceptions, which end it.
 */
package com.torsazo.appstore.client2.download;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadRunnable implements Runnable {
	
	private final String TAG = "DownloadThread";
	private static final int CONNECTION_TIMEOUT = 30000;	//连接超时.ms
	private static final int SOCKET_TIMEOUT = 20000;		//读取超时.ms
	/**
	 * Written by setClose from other threads and checked between each blocking step. Volatile
	 * makes the write visible without locking.
	 */
	private volatile boolean isClose ;
	private String mResURL;
	private IDownloadRunnableCallback mCallback;
	/**
	 * Starts with no permits, so run blocks until the first setDownloadJob.
	 */
	private Semaphore mDownloadJobSemaphore = new Semaphore(0);
	private DownloadJob mDownloadJob = new DownloadJob();
	private DownloadJobResult mDownloadJobResult;
	DownloadRunnable(IDownloadRunnableCallback callback, String URL, int bufferSize){
		mDownloadJobResult = new DownloadJobResult(bufferSize);
		mCallback = callback;
		mResURL = URL;
	}
	public void setClose(boolean flag) {
		this.isClose = flag;
	}
	/**
	 * The fields are copied into this runnable's own job instead of keeping the caller's object.
	 * Then one permit is released to wake waitForNewJob.
	 */
	public void setDownloadJob (DownloadJob downloadJob){
		mDownloadJob.setAction(downloadJob.getAction());
		mDownloadJob.setDelay(downloadJob.getDelay());
		mDownloadJob.setLength(downloadJob.getLength());
		mDownloadJob.setStart(downloadJob.getStart());
		mDownloadJobSemaphore.release();
	}
	@Override
	public void run() {
		Log.e("dltrace", "DownloadRunnable  --->  run  --->  START ---> threadID:"+Thread.currentThread().getId());
		try{
			while (!isClose) {//如果任务没关闭
				// False means STOP or an interrupt, and the thread then ends without reporting a
				// result.
				if (false==waitForNewJob()) {
					return;
				}

				Thread.sleep(500);
				
				if (isClose) {//等待结束后再次判断任务是否被关闭
					return;
				}
				//采用 apache HttpClient 接口实现
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		        HttpGet pageGet = new HttpGet(mResURL);
				// The Range end is inclusive, so start 1000 and length 500 request
				// bytes=1000-1499.
				pageGet.setHeader("Range","bytes="+mDownloadJob.getStart()+"-"+(mDownloadJob.getStart()+mDownloadJob.getLength()-1));
			
				InputStream inStrm = null;
				try {
			        //请求 ranged 数据
					mDownloadJobResult.setStart(mDownloadJob.getStart());
					// The result's start was set before the request, so a failure report carries
					// the requested offset.
					HttpResponse response = httpClient.execute(pageGet);
					// Only 206 carries the range asked for; 200 carries the whole file, which is
					// that range only when it starts at 0.
					int status = response.getStatusLine().getStatusCode();
					if (status != 206 && (status != 200 || mDownloadJob.getStart() != 0)) {
						throw new IOException("HTTP status " + status);
					}
					inStrm = response.getEntity().getContent();
					if ( isClose ) {
						inStrm.close();
						httpClient.getConnectionManager().shutdown();
						return;
					}
					if ( true==doReceiveData(inStrm) ){
						if (isClose) {
							Log.e("dltrace", "InputStream  before  --->  tiem:"+System.currentTimeMillis()/1000);
							inStrm.close();
							Log.e("dltrace", "InputStream  after  --->  tiem:"+System.currentTimeMillis()/1000);
							httpClient.getConnectionManager().shutdown();
							return;
						}
						inStrm.close();
						// The continue still runs the finally below, so each job's HTTP client is
						// shut down before waiting for the next job.
						continue;
					} else {
						Log.v(TAG, "Exception occured when receiving data, closed="+isClose);
						
						// If the runnable is not closed, a short read is reported as a network
						// failure. If it is closed, nothing is reported and control falls through
						// to the return after the try.
						if (!isClose) {
							mDownloadJobResult.setRespCode(DownloadJobResult.DOWNLOADJOB_RESP_FAIL_NETWORK);
							mDownloadJobResult.setValidDataLen(0);
							
							inStrm.close();
							mCallback.NotifyResult(mDownloadJobResult);
							continue;
						} else {
							inStrm.close();
							httpClient.getConnectionManager().shutdown();
						}
					}
				} catch (IOException e){
					// I/O errors, including a rejected status, are reported as abnormal, and the
					// loop goes back to waiting.
					if (null != inStrm )
						inStrm.close();
					e.printStackTrace();
					pageGet.abort();
					mDownloadJobResult.setRespCode(DownloadJobResult.DOWNLOADJOB_RESP_FAIL_ABNORMAL);
					mDownloadJobResult.setValidDataLen(0);
					mCallback.NotifyResult(mDownloadJobResult);
					continue ;
				} finally{
					httpClient.getConnectionManager().shutdown();
				}
				// Reached only after a short read while closed.
				return;
			}
		} catch ( Exception e ) {
			// Anything else, such as an interrupt during either sleep, is reported as a network
			// failure and ends the thread.
			e.printStackTrace();
			mDownloadJobResult.setRespCode(DownloadJobResult.DOWNLOADJOB_RESP_FAIL_NETWORK);
			mDownloadJobResult.setValidDataLen(0);
			mCallback.NotifyResult(mDownloadJobResult);
			return;
		} finally {
			Log.e("dltrace", "DownloadRunnable  --->  run  --->  END ---> threadID:"+Thread.currentThread().getId());
		}
	}
	
	/**
	 * 从网络接收数据, 并通过回调函数保存数据
	 * */
	private boolean doReceiveData( InputStream inStrm ){
		// Reads the job's length in chunks no larger than the buffer. A 4096-byte buffer and
		// length 10000 give chunks of 4096, 4096 and 1808, reported at start, start+4096 and
		// start+8192. Returns true when all bytes were read, when closed, or when the callback
		// asks to stop. Returns false when the stream ends early or throws.
		byte[] buffer = mDownloadJobResult.getBuffer();
		int totalWanted = mDownloadJob.getLength();
		int totalHasRead = 0;
		BufferedInputStream bfInStream = null;
		try {
			bfInStream = new BufferedInputStream(inStrm);
			boolean bcont;
			int onceTotalHasRead, offset, onceHasRead, onceWanted;
			
			while ( totalWanted > totalHasRead) {
				if( isClose ){break;}
				onceTotalHasRead = 0;
				offset = 0;
				// 一次性读取数据大小
				onceWanted = ((totalWanted-totalHasRead) > buffer.length ? buffer.length : totalWanted-totalHasRead);
				// Keeps reading until the chunk is full, because read may return fewer bytes than
				// asked.
				do {
					if ( isClose) {
						bfInStream.close();
						return true;
					}
					onceHasRead = bfInStream.read(buffer, offset, onceWanted-onceTotalHasRead);
					if (-1 == onceHasRead ) {
						bfInStream.close();
						return false;
					}
					onceTotalHasRead += onceHasRead;
					offset += onceHasRead;
				} while ( onceTotalHasRead!=onceWanted );
				if ( onceTotalHasRead != onceWanted ) {
					bfInStream.close();
					return false;
				}
				if (isClose) {break;}
				
				mDownloadJobResult.setRespCode(DownloadJobResult.DOWNLOADJOB_RESP_OK);
				mDownloadJobResult.setStart(mDownloadJob.getStart()+totalHasRead);
				mDownloadJobResult.setValidDataLen(onceWanted);
				totalHasRead += onceTotalHasRead;
				
				// The callback must use the buffer before returning, since the next read
				// overwrites it. A false return stops this job without any failure report.
				bcont = mCallback.NotifyResult(mDownloadJobResult);
				if(isClose){break;}

				if(bcont){
					try {
						// 限速延迟
						Thread.sleep(mDownloadJob.getDelay());
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break ;
				}
			}

			bfInStream.close();
			return true;
		} catch ( IOException e ) {
			e.printStackTrace();
			try { bfInStream.close(); } catch( IOException e1 ) { e1.printStackTrace(); }
		}
		return false;
	}
	
	/**
	 * 等待新的下载任务
	 * 阻塞，直到来任务 或 需要终止任务
	 * @return true: 有新任务, false: 终止任务
	 */
	private boolean waitForNewJob() {
		// 通过信号量阻塞等待
		boolean retVal = false, bwait = true;
		// PAUSE consumes the permit and keeps waiting, as does an action that matches no case. An
		// interrupt returns false.
		while (bwait) {
			try {
				mDownloadJobSemaphore.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return retVal;
			}
			switch (mDownloadJob.getAction()) {
				case DownloadJob.DOWNLOADJOB_ACTION_START://开始
					retVal = true;
					bwait = false;
					break;
				case DownloadJob.DOWNLOADJOB_ACTION_CONTINUE://继续
					retVal = true;
					bwait = false;
					break;
				case DownloadJob.DOWNLOADJOB_ACTION_PAUSE://暂停
					retVal = false;
					bwait = true;
					break;
				case DownloadJob.DOWNLOADJOB_ACTION_STOP://结束
					retVal = false;
					bwait = false;
					break;
			}
		}
		return retVal;
	}
	
}
