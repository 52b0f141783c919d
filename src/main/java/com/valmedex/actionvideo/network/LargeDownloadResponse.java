package com.valmedex.actionvideo.network;

/**
 * A file fetched by a download: where it was written.
 */
public final class LargeDownloadResponse {
    private final String fileName;

    public LargeDownloadResponse(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The absolute path of the downloaded file.
     */
    public String getFileName() {
        return fileName;
    }
}
