package com.torsazo.appstore.client2.download;

/**
 * 监听下载事件
 */
public interface DownloadEventListener {
	/**
	 *
	 * @param event  下载事件
	 * @param result 下载结果
	 */
	public void onReceiveDownloadEvent(AppDownloadRequest req, int event, int result);
}
