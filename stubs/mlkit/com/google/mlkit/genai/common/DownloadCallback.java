// Stand-in for ML Kit GenAI, which no registry here serves: only the members that MainActivity calls.
package com.google.mlkit.genai.common;

public interface DownloadCallback {
    void onDownloadStarted(long bytesToDownload);

    void onDownloadProgress(long totalBytesDownloaded);

    void onDownloadCompleted();

    void onDownloadFailed(GenAiException e);
}
