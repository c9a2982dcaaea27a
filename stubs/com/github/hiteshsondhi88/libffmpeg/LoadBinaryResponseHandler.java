// Stand-in for FFmpegAndroid's LoadBinaryResponseHandler: told whether the host's ffmpeg is there.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    public void onStart() {
    }

    public void onFailure() {
    }

    public void onSuccess() {
    }

    public void onFinish() {
    }
}
