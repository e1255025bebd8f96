// Stand-in for Google Play services Drive (play-services-drive, a sign-in service that is not rebuilt): a folder, kept as a local directory.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DriveFolder {

    public interface DriveFileResult extends Result {
    }

    private final File directory;

    DriveFolder(File directory) {
        this.directory = directory;
    }

    /**
     * Writes the contents to a file named by the change set's title; a write error gives an
     * unsuccessful status (8, internal error).
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        Status status = new Status(0);
        directory.mkdirs();
        // Runs at once on the calling thread. A second file with the same title replaces the first
        // here, while real Drive keeps both.
        try (OutputStream out = new FileOutputStream(new File(directory, changeSet.title))) {
            contents.bytes.writeTo(out);
        } catch (IOException e) {
            status = new Status(8);
        }
        final Status result = status;
        return new PendingResult<DriveFileResult>(() -> result);
    }
}
