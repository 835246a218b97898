// Stand-in for com.aspsine.multithreaddownload (no registry serves it): what to download and where to.
package com.aspsine.multithreaddownload;

import java.io.File;

public class DownloadRequest {
    final CharSequence name;
    final String uri;
    final File folder;

    private DownloadRequest(CharSequence name, String uri, File folder) { this.name = name; this.uri = uri; this.folder = folder; }

    public static class Builder {
        private CharSequence name;
        private String uri;
        private File folder;

        public Builder setName(CharSequence name) { this.name = name; return this; }

        public Builder setUri(String uri) { this.uri = uri; return this; }

        public Builder setFolder(File folder) { this.folder = folder; return this; }

        public DownloadRequest build() { return new DownloadRequest(name, uri, folder); }
    }
}
