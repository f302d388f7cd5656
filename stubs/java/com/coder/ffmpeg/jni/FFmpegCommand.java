// Stand-in for the ffmpeg library's command runner (com.coder.ffmpeg, not served by any registry here):
// each command runs in the machine's ffmpeg program, on the calling thread, and reports its progress as
// a percent of the input's duration, read from ffmpeg's log.
package com.coder.ffmpeg.jni;

import com.coder.ffmpeg.call.IFFmpegCallBack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegCommand {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static Process running;
    private static boolean cancelled;

    private FFmpegCommand() { }

    public static void runCmd(String[] cmd, IFFmpegCallBack callBack) {
        Process process;
        synchronized (FFmpegCommand.class) {
            try {
                process = new ProcessBuilder(Arrays.asList(cmd)).redirectErrorStream(true).start();
            } catch (IOException e) {
                callBack.onError(-1, e.getMessage());
                return;
            }
            running = process;
            cancelled = false;
        }
        callBack.onStart();
        double duration = 0;
        String last = "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                last = line;
                Matcher m = DURATION.matcher(line);
                if (duration == 0 && m.find()) {
                    duration = seconds(m);
                }
                m = TIME.matcher(line);
                if (duration > 0 && m.find()) {
                    double time = seconds(m);
                    callBack.onProgress((int) Math.min(100, time * 100 / duration), (long) (time * 1000));
                }
            }
            int code = process.waitFor();
            synchronized (FFmpegCommand.class) {
                if (running == process) {
                    running = null;
                }
                if (cancelled) {
                    callBack.onCancel();
                    return;
                }
            }
            if (code == 0) {
                callBack.onComplete();
            } else {
                callBack.onError(code, last);
            }
        } catch (IOException | InterruptedException e) {
            callBack.onError(-1, e.getMessage());
        }
    }

    public static synchronized void cancel() {
        if (running != null) {
            cancelled = true;
            running.destroy();
        }
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }
}
