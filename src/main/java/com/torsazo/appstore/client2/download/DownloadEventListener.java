package com.torsazo.appstore.client2.download;

/**
 * 监听下载事件
 */
public interface DownloadEventListener {
	/**
	 *
	 * @param event  下载事件
	 * @param taskId 下载任务ID
	 */
	public void onReceiveDownloadEvent(AppDownloadRequest req, int event, int taskId);
}
