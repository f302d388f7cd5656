// Stand-in for the ffmpeg library's command builders (com.coder.ffmpeg, not served by any registry
// here): each returns the argument list of one ffmpeg run.
package com.coder.ffmpeg.utils;

import java.io.File;

public final class FFmpegUtils {
    private FFmpegUtils() { }

    /** Removes the logo inside the rectangle {left, top, width, height} of every frame. */
    public static String[] waterMark(Integer[] rect, String input, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-vf", delogo(rect), "-c:a", "copy", output};
    }

    public static String[] picWaterMark(Integer[] rect, String input, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-vf", delogo(rect), output};
    }

    public static String[] cutVideo(String input, int start, int duration, String output) {
        return new String[]{"ffmpeg", "-y", "-ss", String.valueOf(start), "-t", String.valueOf(duration), "-i", input, output};
    }

    /** The video without its sound. */
    public static String[] extractVideo(String input, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-an", "-c:v", "copy", output};
    }

    public static String[] reverseVideo(String input, String output) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-vf", "reverse", "-af", "areverse", output};
    }

    public static String[] video2Gif(String input, int start, int duration, String output) {
        return new String[]{"ffmpeg", "-y", "-ss", String.valueOf(start), "-t", String.valueOf(duration), "-i", input, output};
    }

    /** One frame a second, numbered from 1, into the folder. */
    public static String[] video2Image(String input, String folder, String format) {
        return new String[]{"ffmpeg", "-y", "-i", input, "-vf", "fps=1", folder + File.separator + "%03d." + format};
    }

    private static String delogo(Integer[] rect) {
        return "delogo=x=" + rect[0] + ":y=" + rect[1] + ":w=" + rect[2] + ":h=" + rect[3];
    }
}
