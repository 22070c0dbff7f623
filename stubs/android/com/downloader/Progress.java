// Stand-in for PRDownloader's Progress: bytes done, total bytes (-1 if unknown), and the id of the download it
// belongs to (downloadId, which the app compares and the real class lacks).
package com.downloader;

public class Progress {
    public final long currentBytes;
    public final long totalBytes;
    public final int downloadId;

    Progress(long currentBytes, long totalBytes, int downloadId) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
        this.downloadId = downloadId;
    }
}
