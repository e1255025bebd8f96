// Stand-in for ffmpeg4android (com.netcompss, a native transcoder that can't be had here): a command that can't be run.
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends Exception {

    public CommandValidationException(String message) {
        super(message);
    }
}
