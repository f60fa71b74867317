package com.torsazo.appstore.client2.download;

/**
 * Sizes are long, wider than the int offsets used by DownloadJob and DownloadJobResult.
 */
public interface DownloadProgressListener {
	/* 指示下载进度
	 * @param total	下载文件总大小
	 * @param progress 已下载文件大小
	 */
	public void updateProgress(AppDownloadRequest req, long total, long progress, long speed, long remainTimes);
}
