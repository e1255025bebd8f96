// Stand-in for ffmpeg4android's loader (com.netcompss, a native transcoder that can't be had here): runs an ffmpeg command by copying its input to its output.
package com.netcompss.loader;

import android.content.Context;

import com.netcompss.ffmpeg4android.CommandValidationException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class LoadJNI {

    /**
     * The input is the value after -i, the output the last argument; -y lets an existing output be
     * replaced. A missing input is a CommandValidationException. vk.log in the work folder gets
     * the command, then "progress=end" when the copy is done or the error when it failed.
     */
    public void run(String[] args, String workFolder, Context context) throws CommandValidationException {
        int in = Arrays.asList(args).indexOf("-i");
        if (in < 0 || in + 2 >= args.length) {
            throw new CommandValidationException("no input and output in: " + Arrays.toString(args));
        }
        File input = new File(args[in + 1]);
        if (!input.isFile()) {
            throw new CommandValidationException("input not found: " + input);
        }
        File output = new File(args[args.length - 1]);
        CopyOption[] options = Arrays.asList(args).contains("-y")
                ? new CopyOption[]{StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0];
        try (Writer log = new FileWriter(new File(workFolder, "vk.log"))) {
            log.write(String.join(" ", args) + "\n");
            log.flush();
            try {
                Files.copy(input.toPath(), output.toPath(), options);
                log.write("progress=end\n");
            } catch (IOException e) {
                log.write("error: " + e + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * run has finished its copy when it returns, so there is no transcoder left to stop.
     */
    public void fExit(Context context) {
    }
}
