/*
 * Carries one chunk reported by a DownloadRunnable: a response code, the file offset of the chunk,
 * and how many bytes of the reused buffer are valid.
 */
package com.torsazo.appstore.client2.download;

public class DownloadJobResult {
	public static final int DOWNLOADJOB_RESP_OK = 0;
	public static final int DOWNLOADJOB_RESP_FAIL_NETWORK = 1;
	public static final int DOWNLOADJOB_RESP_FAIL_ABNORMAL = 2;
	
	private int mRespCode = DOWNLOADJOB_RESP_OK;
	private int mStart;
	private int mValidDataLen; 
	private byte[] mBuffer;
	
	/**
	 * The buffer is allocated once at this size and refilled for every chunk, so its contents hold
	 * only until the next read.
	 */
	public DownloadJobResult(int bufSize){
		mBuffer = new byte[bufSize];
	}
	public void setRespCode(int respCode){
		mRespCode = respCode;
	}
	public int getRespCode(){
		return mRespCode;
	}
	public void setStart(int start){
		mStart = start;
	}
	public int getStart(){
		return mStart;
	}
	public void setValidDataLen(int validDataLen){
		mValidDataLen = validDataLen;
	}
	public int getValidDataLen(){
		return mValidDataLen;
	}
	public byte[] getBuffer(){
		return mBuffer;
	}
	public int getBufferSize(){
		return mBuffer.length;
	}
	/**
	 * Copies the first validDataLen bytes of buffer. A length larger than either array makes
	 * System.arraycopy throw IndexOutOfBoundsException.
	 */
	public void setValidData(int validDataLen, byte[] buffer){
		System.arraycopy(buffer, 0, mBuffer, 0, validDataLen);
		mValidDataLen = validDataLen;
	}
}
