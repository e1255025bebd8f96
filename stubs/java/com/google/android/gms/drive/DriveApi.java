// Stand-in for Google Play services Drive (play-services-drive, a sign-in service that is not rebuilt): new contents, the root folder (files/drive in the app's data) and the picker.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi {

    public interface DriveContentsResult extends Result {

        DriveContents getDriveContents();
    }

    DriveApi() {
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        // Always reports status 0, so a caller's failure branch never runs here, unlike the real
        // call, which can fail.
        final DriveContents contents = new DriveContents();
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            @Override
            public Status getStatus() {
                return new Status(0);
            }

            @Override
            public DriveContents getDriveContents() {
                return contents;
            }
        });
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new File(client.getContext().getFilesDir(), "drive"));
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }
}
