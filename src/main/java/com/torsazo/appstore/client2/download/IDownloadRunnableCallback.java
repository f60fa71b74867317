/*
 * Callback through which a download job hands back its DownloadJobResult.
 */
package com.torsazo.appstore.client2.download;

public interface IDownloadRunnableCallback {
    public boolean NotifyResult(DownloadJobResult dr);
}
