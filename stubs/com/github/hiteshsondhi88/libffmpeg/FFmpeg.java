// Stand-in for FFmpegAndroid's FFmpeg (whose binaries run only on Android): runs the host's /usr/bin/ffmpeg with the
// same arguments on a background thread, and reports to the handler on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance guards a single running command with a volatile flag, streams merged stdout
 * and stderr line by line as progress, and posts every handler call to the main looper, ending
 * with success only on exit status 0.
 */
public class FFmpeg {

    private static final String BINARY = "/usr/bin/ffmpeg";

    private static FFmpeg instance;

    private volatile boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Never throws FFmpegNotSupportedException, unlike the library on an unsupported CPU; a
     * missing or non-executable host binary gives onFailure instead.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final boolean present = new File(BINARY).canExecute();
        post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                if (present) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            }
        });
    }

    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
        }
        running = true;
        final List<String> command = new ArrayList<String>();
        command.add(BINARY);
        for (String arg : cmd) {
            command.add(arg);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    public void run() {
                        handler.onStart();
                    }
                });
                final StringBuilder output = new StringBuilder();
                boolean ok;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        post(new Runnable() {
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    ok = process.waitFor() == 0;
                } catch (IOException e) {
                    output.append(e.toString());
                    ok = false;
                } catch (InterruptedException e) {
                    output.append(e.toString());
                    ok = false;
                }
                final boolean success = ok;
                running = false;
                post(new Runnable() {
                    public void run() {
                        if (success) {
                            handler.onSuccess(output.toString());
                        } else {
                            handler.onFailure(output.toString());
                        }
                        handler.onFinish();
                    }
                });
            }
        }, "ffmpeg").start();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
