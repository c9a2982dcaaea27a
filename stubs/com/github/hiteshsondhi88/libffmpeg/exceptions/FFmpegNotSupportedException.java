// Stand-in for FFmpegAndroid's FFmpegNotSupportedException: no ffmpeg can be run here.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
