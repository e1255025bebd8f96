// Stand-in for ffmpeg4android (com.netcompss, a native transcoder that can't be had here): reads the progress of a run from its vk.log.
package com.netcompss.ffmpeg4android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class ProgressCalculator {

    private final String vkLogPath;
    private long from;

    public ProgressCalculator(String vkLogPath) {
        this.vkLogPath = vkLogPath;
    }

    /**
     * 100 once the log, from where the current command's part starts, says "progress=end";
     * 0 before. The stand-in's copy has no steps between.
     */
    public int calcProgress() {
        File log = new File(vkLogPath);
        if (log.length() <= from) {
            return 0;
        }
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            byte[] part = new byte[(int) (file.length() - from)];
            file.seek(from);
            file.readFully(part);
            return new String(part, StandardCharsets.UTF_8).contains("progress=end") ? 100 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The next command's progress is read from what the log gets after this point.
     */
    public void initCalcParamsForNextInter() {
        from = new File(vkLogPath).length();
    }
}
