/*
 * An OkHttp request body that copies a file to the sink in 8192-byte reads. After each write it
 * reports the running byte count, the file length and a done flag to the listener, tagged with
 * this part's index. The content type is always image/jpg.
 */
package com.dratadex.drz.okhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A file part that reports its bytes written to a ProgressListener.
 */
public class UploadFileRequestBody extends RequestBody {

    private final int index;
    private final File file;
    private final ProgressListener listener;

    public UploadFileRequestBody(int index, File file, ProgressListener listener) {
        this.index = index;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/jpg");
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long total = contentLength();
        long current = 0;
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                sink.write(buf, 0, n);
                current += n;
                // Done becomes true once the count reaches the length read at the start; a
                // 20000-byte file reports 8192, 16384, then 20000 with done set.
                if (listener != null) listener.onProgress(index, current, total, current == total);
            }
        }
    }
}
