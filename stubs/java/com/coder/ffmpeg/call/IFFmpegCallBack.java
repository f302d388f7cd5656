// Stand-in for the ffmpeg library's callback (com.coder.ffmpeg, not served by any registry here).
package com.coder.ffmpeg.call;

public interface IFFmpegCallBack {
    void onStart();

    void onProgress(int progress, long pts);

    void onCancel();

    void onComplete();

    void onError(int errorCode, String errorMsg);
}
