/*
 * Runs a chain of callbacks that ends in a background download. connectClient builds and connects
 * the shared client. onConnected reads the account name and asks for new Drive contents.
 * contentsCallback then either opens the picker or, when creatingFile is set, writes a new file in
 * the root folder. The picker's result starts FetchFileTask, which sets fileTitle, mimeType,
 * fileStream and fetchSucceeded on a worker thread; they are read back on the main thread in
 * onPostExecute. Only a successful pdf- or doc-like fetch reaches SaveFileTask, and the other
 * outcomes end in showErrorDialog, whose OK button finishes the activity.
 */
package com.lanvilix.beingintouch.drive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.OpenFileActivityBuilder;
import com.google.android.gms.plus.Plus;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.AppConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick a file from Drive and saves it to the public Downloads folder. The flow is:
 * GET_ACCOUNTS permission (API 23+), connect the client, read the account name, open the picker,
 * fetch the file, then save it. The saved path goes to AppConstants.resumeFilePath and the activity
 * finishes.
 */
public class DriveActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Codes 1 and 2 come back through onActivityResult, resolution results in its default branch
     * and picker results in their own case; 456 is matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_RESOLUTION = 1;
    private static final int REQUEST_DRIVE_OPEN_FILE = 2;
    private static final int REQ_PERMISSION_CONTACTS = 456;

    /**
     * Shared by every Drive call. It is created lazily in connectClient or
     * onRequestPermissionsResult, so repeated connect attempts reuse one instance, and it is
     * disconnected in onStop.
     */
    private GoogleApiClient client;
    private boolean permissionRequested;
    /**
     * Set in onConnected and used as the selected account of FetchFileTask's credential, so a
     * fetch relies on onConnected having run first, which the picker flow guarantees.
     */
    private String accountName;
    /**
     * Matches Drive.SCOPE_FILE requested on the client, so the REST credential asks for the same
     * file-level access.
     */
    private static final String[] SCOPES = { DriveScopes.DRIVE_FILE };

    /**
     * Chooses what contentsCallback does with new contents: onClickCreateFile sets it to true to
     * write a file, and requestNewContents sets it to false to open the picker.
     */
    private boolean creatingFile = false;

    /**
     * Created once per activity and reused by the Drive service that each FetchFileTask builds.
     */
    private final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    private final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Written on FetchFileTask's worker thread and handed to SaveFileTask after onPostExecute; it
     * stays null if the metadata request returned null.
     */
    private InputStream fileStream = null;

    private String mimeType = "";
    private String fileTitle="";
    /**
     * False when the metadata or the content could not be fetched; then nothing is saved and the
     * read error is shown.
     */
    private Boolean fetchSucceeded=true;

    /**
     * Starts the chain at once; on API 23 and later nothing connects until GET_ACCOUNTS is
     * granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive);

        connectClient();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Picker results carry the chosen DriveId, and every other code, including
        // REQUEST_CODE_RESOLUTION, falls to the default branch.
        switch (requestCode) {
            case REQUEST_DRIVE_OPEN_FILE:
                if (resultCode == RESULT_OK) {
                    // The REST fetch needs the resource id string rather than the DriveId object,
                    // so only that string is passed to the task.
                    DriveId driveId = data.getParcelableExtra(
                            OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
                    FetchFileTask task = new FetchFileTask();
                    task.execute(driveId.getResourceId());
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                // After a resolution screen, a cancel ends the activity, and any other result
                // retries the connection, which leads back to onConnected on success.
                if(resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    connectClient();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * creatingFile is set before the request so that contentsCallback takes the create branch.
     */
    public void onClickCreateFile(View view) {
        creatingFile = true;
        Drive.DriveApi.newDriveContents(client)
                .setResultCallback(contentsCallback);
    }

    /**
     * The writing happens on a separate thread because the contents' output stream is blocking
     * I/O. The file is then created in the root folder with a text/plain type and the starred
     * flag, and the result goes to createdCallback.
     */
    private void createFile(final DriveApi.DriveContentsResult result) {
        final DriveContents driveContents = result.getDriveContents();
        Thread thread = new Thread() {
            @Override
            public void run() {
                OutputStream outputStream = driveContents.getOutputStream();
                Writer writer = new OutputStreamWriter(outputStream);
                try {
                    writer.write("Hello Sam!");
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle("samTest2")
                        .setMimeType("text/plain")
                        .setStarred(true).build();

                DriveFolder rootFolder = Drive.DriveApi.getRootFolder(client);
                rootFolder.createFile(client, changeSet, driveContents)
                        .setResultCallback(createdCallback);
            }
        };

        thread.start();
    }

    /**
     * The dialog cannot be cancelled, so OK is its only exit, and OK finishes the activity; each
     * error shown here therefore closes the screen.
     */
    private void showErrorDialog(String msg)
    {
        try {
            ContextThemeWrapper ctw;
            // Below Honeycomb (API 11) a light theme without a title bar is used, and from API 11
            // a Holo light dialog theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ctw = new ContextThemeWrapper(this,
                        android.R.style.Theme_Light_NoTitleBar);
            } else {
                ctw = new ContextThemeWrapper(this,
                        android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            }
            AlertDialog.Builder popup = new AlertDialog.Builder(ctw);
            popup.setCancelable(false);
            popup.setMessage(msg)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    dialog.cancel();
                                    finish();
                                }
                            });
            AlertDialog alert = popup.create();
            alert.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * In the picker branch the contents object itself is not used. A failed status stops the chain
     * and leaves the activity open.
     */
    private final ResultCallback<DriveApi.DriveContentsResult> contentsCallback = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult driveContentsResult) {
            if(driveContentsResult.getStatus().isSuccess()) {
                if(creatingFile) {
                    createFile(driveContentsResult);
                } else {
                    openFilePicker();
                }
            }
        }
    };

    private final ResultCallback<DriveFolder.DriveFileResult> createdCallback = new ResultCallback<DriveFolder.DriveFileResult>() {
        @Override
        public void onResult(DriveFolder.DriveFileResult driveFileResult) {

        }
    };

    /**
     * The Plus account name is what the REST credential later needs. If it is null or the call
     * throws, only a toast appears, the chain stops, and the activity stays open.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try {
            accountName = Plus.AccountApi.getAccountName(client);
            if (accountName == null)
                Toast.makeText(this, "Not able to access your email account", Toast.LENGTH_LONG).show();
            else
                requestNewContents();
        } catch (Exception e) {
            Toast.makeText(this, "Not able to access your email account", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Without a resolution, only the platform's error dialog is shown. With one, the
        // resolution activity's result arrives in onActivityResult's default branch, which either
        // reconnects or finishes.
        if (!connectionResult.hasResolution()) {
            // show the localized error dialog.
            GoogleApiAvailability.getInstance().getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
            return;
        } else {
            try {
                connectionResult.startResolutionForResult(this, REQUEST_CODE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Sends the metadata and content requests off the main thread. Results are stored in the
     * activity's fields instead of being returned, so onFetchResult reads them after the
     * background work ends.
     */
    class FetchFileTask extends AsyncTask<String, Void, Void> {

        private ProgressDialog progressDialog;

        /**
         * Every exception, including the Play services and recoverable-auth ones, only clears
         * fetchSucceeded, and the method always returns null.
         */
        protected Void fetchFile(final String... params) {
            try {
                String fileId = params[0];
                // A fresh credential is built for each fetch, with exponential back-off for its
                // token requests and the account that onConnected read.
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(SCOPES));
                credential.setBackOff(new ExponentialBackOff());
                credential.setSelectedAccountName(accountName);
                // The service's root URL comes from AppConstants.getWebServiceUrl instead of the
                // library default, so every request goes to that host.
                com.google.api.services.drive.Drive drive = new com.google.api.services.drive
                        .Drive.Builder(httpTransport, jsonFactory, credential)
                        .setApplicationName(getString(R.string.app_name))
                        .setRootUrl(AppConstants.getWebServiceUrl())
                        .build();
                Thread.sleep(2000);
                // Only four fields are requested: downloadUrl feeds the content request, and title
                // and mimeType feed SaveFileTask.
                com.google.api.services.drive.model.File file = drive.files().get(fileId)
                        .setFields("downloadUrl,title,mimeType,webViewLink").execute();

                if (file != null) {
                    String downloadUrl = file.getDownloadUrl();
                    fileTitle = file.getTitle();
                    mimeType = file.getMimeType();
                    // The response body is kept open as a stream and consumed later by
                    // SaveFileTask, so it is not read or closed here.
                    fileStream = drive.getRequestFactory().buildGetRequest(new GenericUrl(downloadUrl))
                            .execute().getContent();
                }
            } catch (GooglePlayServicesAvailabilityIOException e) {
                fetchSucceeded=false;
                e.printStackTrace();
            } catch (UserRecoverableAuthIOException e) {
                fetchSucceeded=false;
                e.printStackTrace();
            } catch (Exception e) {
                fetchSucceeded=false;
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread through onPostExecute, after fetchFile has set the shared
         * fields.
         */
        protected void onFetchResult(Void status) {
            super.onPostExecute(status);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }


            // A failed fetch is checked first so that its message wins. Otherwise the type must
            // contain one of four substrings: application/pdf passes via pdf, application/msword
            // via msword, and the Word XML type via document, while image/png fails and asks the
            // user to pick again.
            if(!fetchSucceeded || !(mimeType.contains("pdf") || mimeType.contains("doc") || mimeType.contains("msword") || mimeType.contains("document")))
            {
                if(!fetchSucceeded) {
                    showErrorDialog("Not able to read the file!");
                }else {
                    showErrorDialog("Please choose pdf or doc file!");
                }
            }else
            {
                // The task is built with the fields this fetch filled in, including the
                // still-unread stream.
                SaveFileTask task=new SaveFileTask(DriveActivity.this,fileTitle,fileStream,mimeType);
                task.execute();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            return fetchFile(params);
        }

        @Override
        protected void onPostExecute(Void status) {
            onFetchResult(status);
        }

        /**
         * The progress dialog cannot be cancelled and is dismissed in onFetchResult. If showing it
         * throws, the error is logged and the fetch still runs.
         */
        @Override
        protected void onPreExecute() {
            try {

                progressDialog = new ProgressDialog(DriveActivity.this,
                        R.style.AppCompatAlertDialogStyle);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Fetching file..");
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the fetched stream into Downloads as title plus extension, then records the path and
     * finishes the activity. If the copy fails, an error is shown and no path is recorded.
     */
    class SaveFileTask extends AsyncTask<String, String, String> {

        Context context;
        private InputStream inputStream;
        String fileName;

        /**
         * Resolved when the task is created; both the written file and the recorded path are built
         * from it.
         */
        File downloadDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        private ProgressDialog progressDialog;
        /**
         * Set in writeFile on the worker thread and read in finishDownload so that the same path
         * is rebuilt there.
         */
        String fileExtension;
        String mimeType;

        public SaveFileTask(Context context, String fileName, InputStream stream, String type) {
            this.context = context;
            this.inputStream = stream;
            this.mimeType=type;
            // Only the last path segment of the title is kept, so a title such as reports/cv
            // becomes cv and the file goes straight into Downloads.
            this.fileName=fileName == null ? null : new File(fileName).getName();
        }
        protected String writeFile(final String... params) {
            try {
                InputStream input = new BufferedInputStream(inputStream, 8192);
                // Any type without pdf in it, including the msword and document cases, is saved as
                // .doc. For example, application/pdf with title cv gives cv.pdf, and
                // application/msword gives cv.doc.
                if(mimeType.contains("pdf"))
                {
                    fileExtension=".pdf";
                }else
                {
                    fileExtension=".doc";
                }
                OutputStream output = new FileOutputStream(
                        downloadDir + "/" + fileName+ fileExtension);
                // Copies in 1024-byte chunks through an 8192-byte buffered stream until read
                // returns -1, which marks the end of the download.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress("" + (int)(total*100));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // finishDownload only checks whether this name is null, so any non-null value
                // counts as success.
                return fileName + fileExtension;
            } catch (Exception e) {
                // Any exception, such as an unwritable Downloads folder or a stream error, ends in
                // the null result below.
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            return null;

        }

        /**
         * Runs on the main thread. A null status shows the save error and records nothing;
         * otherwise the path is stored and the activity finishes.
         */
        protected void finishDownload(String status) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // writeFile answers null when the copy failed.
            if (status == null) {
                showErrorDialog("Not able to save the file!");
                return;
            }
            // Rebuilt exactly as in writeFile and stored in the static AppConstants field, so it
            // is set only after a complete copy; for example, the Downloads path plus /cv.pdf.
            AppConstants.resumeFilePath=downloadDir + "/" + fileName+ fileExtension;
            finish();
        }

        @Override
        protected String doInBackground(String... params) {
            return writeFile(params);
        }

        @Override
        protected void onPostExecute(String status) {
            finishDownload(status);
        }

        /**
         * The progress dialog cannot be cancelled and is dismissed in finishDownload. If showing
         * it throws, the copy still runs.
         */
        @Override
        protected void onPreExecute() {
            try {

                progressDialog = new ProgressDialog(DriveActivity.this,
                        R.style.AppCompatAlertDialogStyle);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Downloading..");
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The picker intent is built from the connected client, and its result returns to
     * onActivityResult as REQUEST_DRIVE_OPEN_FILE. If the launch fails, this is only logged and
     * the activity stays open.
     */
    private void openFilePicker() {
        IntentSender intentSender = Drive.DriveApi
                .newOpenFileActivityBuilder()
                .build(client);
        try {
            startIntentSenderForResult(
                    intentSender,REQUEST_DRIVE_OPEN_FILE, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void connectClient()
    {
        // On API 23 and later, a false result from checkAccountPermission means a request has
        // started, and onRequestPermissionsResult connects later. Below 23 the permission is
        // granted at install, so the client connects at once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(checkAccountPermission()) {
                if (client == null) {

                    client = new GoogleApiClient.Builder(this)
                            .addApi(Drive.API)
                            .addScope(Drive.SCOPE_FILE)
                            .addApi(Plus.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                }
                client.connect();
            }
        }
        else
        {
            if(client==null) {
                client = new GoogleApiClient.Builder(this)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addApi(Plus.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            client.connect();
        }
    }

    /**
     * Clears creatingFile so that the contents result opens the picker instead of writing a file.
     */
    private void requestNewContents() {
        creatingFile = false;
        Drive.DriveApi.newDriveContents(client)
                .setResultCallback(contentsCallback);
    }

    /**
     * Returns whether GET_ACCOUNTS is already granted. If it is not, the method also starts the
     * request, either directly or behind a rationale dialog, and returns false, so the caller
     * waits for onRequestPermissionsResult.
     */
    private boolean checkAccountPermission() {
        permissionRequested = true;
        int permissionAccount = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.GET_ACCOUNTS);

        List<String> permissions = new ArrayList<>();
        boolean isPermissionEnabled;
        if (!(permissionAccount == PackageManager.PERMISSION_GRANTED)) {
            permissions.add(android.Manifest.permission.GET_ACCOUNTS);
            isPermissionEnabled = false;
        } else {
            isPermissionEnabled = true;
        }

        if (!permissions.isEmpty()) {
            // The rationale appears when the user has denied the permission before. Its Cancel
            // button only closes the dialog, so no request is made and the client never connects.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.GET_ACCOUNTS))
            {
                permissionRequested = false;
                showDialog("App requires permission to access your email account.",
                        "Ok",
                        "Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                ActivityCompat.requestPermissions( DriveActivity.this,
                                        new String[]
                                                { android.Manifest.permission.GET_ACCOUNTS },
                                        REQ_PERMISSION_CONTACTS);

                            }
                        });
            }
            else
            {
                permissionRequested = true;
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.GET_ACCOUNTS },
                        REQ_PERMISSION_CONTACTS);
            }
        }
        return isPermissionEnabled;
    }

    /**
     * The negative button has no listener, so it only dismisses the dialog; the action is tied to
     * the positive button alone.
     */
    private void showDialog(String msg, String positiveLabel, String negativeLabel,
                            android.content.DialogInterface.OnClickListener positiveOnClick) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(positiveLabel, positiveOnClick);
        builder.setNegativeButton(negativeLabel, null);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(client==null) {
                        client = new GoogleApiClient.Builder(this)
                                .addApi(Drive.API)
                                .addScope(Drive.SCOPE_FILE)
                                .addApi(Plus.API)
                                .addConnectionCallbacks(this)
                                .addOnConnectionFailedListener(this)
                                .build();
                    }
                    client.connect();
                }
                break;
            }
        }
    }

    /**
     * Disconnects whenever the activity stops, for example while the picker or a resolution screen
     * is in front. Reconnecting happens only through connectClient or the permission result, not
     * through any lifecycle callback.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(client!= null)
        {
            client.disconnect();
        }
        super.onPause();
    }

}
