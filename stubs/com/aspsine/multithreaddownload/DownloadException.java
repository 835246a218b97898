// Stand-in for com.aspsine.multithreaddownload (no registry serves it): a failed download.
package com.aspsine.multithreaddownload;

public class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) { super(message, cause); }
}
