/*
 * Wraps a ResponseBody so each read through its source reports to the listener the running byte
 * total, the declared length and whether the end of the stream has been reached. Content type and
 * length are delegated unchanged.
 */
package com.calnefen.rydrawing.update.download;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;

/**
 * @Description: 下载进度的ResponseBody实现类
 */

public class DownloadProgressResponseBody extends ResponseBody {
    private ResponseBody responseBody;
    private DownloadProgressListener progressListener;
    private BufferedSource bufferedSource;

    public DownloadProgressResponseBody(ResponseBody responseBody, DownloadProgressListener listener) {
        this.responseBody = responseBody;
        this.progressListener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Created once and cached, so every caller shares one counting source and the running
        // total is never restarted.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);

                // -1 marks the end of the stream and adds nothing. For example, reads of 8192,
                // 8192, 3000 and then -1 report totals of 8192, 16384, 19384 and 19384, with done
                // true only on the last.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                if (null != progressListener) {
                    // contentLength is -1 when the server gives no length, so a listener computing
                    // a percentage must handle that case.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                }
                return bytesRead;
            }
        };
    }
}
