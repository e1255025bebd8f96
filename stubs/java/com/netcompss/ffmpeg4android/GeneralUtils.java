// Stand-in for ffmpeg4android (com.netcompss, a native transcoder that can't be had here): the file helper the app calls.
package com.netcompss.ffmpeg4android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class GeneralUtils {

    private GeneralUtils() {
    }

    /**
     * Copies the file into the folder under its own name, making the folder if needed. A failure
     * is only printed.
     */
    public static void copyFileToFolder(String filePath, String folderPath) {
        File source = new File(filePath);
        File folder = new File(folderPath);
        folder.mkdirs();
        try {
            Files.copy(source.toPath(), new File(folder, source.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
