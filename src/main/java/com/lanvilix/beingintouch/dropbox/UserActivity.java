/*
 * onCreate posts ListDropboxFiles with the stored user id under request code 1, and onResponse
 * fills fileNames and the list. A tap starts DownloadFileTask with the chosen name. The task
 * fetches the file with HttpURLConnection off the main thread. On success it puts the path in the
 * static AppConstants.resumeFilePath and finishes, and the screen below reads it there.
 * progressDialog is shared by the list request and the download; each one replaces it.
 */
package com.lanvilix.beingintouch.dropbox;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppConstants;
import com.lanvilix.beingintouch.utils.AppUtils;
import com.lanvilix.beingintouch.utils.PrefsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the files in the user's Dropbox, as the web service reports them, and downloads the one
 * chosen to the public Downloads folder. Like DriveActivity, it hands the saved path back in
 * AppConstants.resumeFilePath and finishes.
 */
public class UserActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {

    /**
     * Backs the list adapter, so a list position is also an index here, which onItemClick relies
     * on.
     */
    private ArrayList<String> fileNames = new ArrayList<>();
    private ListView fileList;
    private TextView noFilesText;
    private Dialog progressDialog;
    /**
     * "0" when no user is stored; sent in both the list request and the download URL.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_files);

        Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.ttf");
        TextView title = (TextView) findViewById(R.id.actionbar_title);
        // The title and back button are looked up with null checks, so the screen still works with
        // a layout that lacks them.
        if (title != null) {
            title.setTypeface(semibold);
            title.setText(getString(R.string.dropbox_title));
        }
        ImageView back = (ImageView) findViewById(R.id.action_bar_iv_left);
        if (back != null) {
            back.setOnClickListener(this);
        }
        noFilesText = (TextView) findViewById(R.id.no_files_tv);
        noFilesText.setVisibility(View.GONE);
        fileList = (ListView) findViewById(R.id.dropbox_files_lv);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name serves as the server-side path, and File.getName trims it to make the
                // local file name.
                new DownloadFileTask().execute(fileNames.get(position));
            }
        });

        userId = PrefsUtils.readString(getString(R.string.pref_user_id), "0");
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            progressDialog = AppUtils.createLoadingDialog(this);
            progressDialog.show();
            HashMap<String, String> map = new HashMap<>();
            map.put("user_id", userId);
            ApiClient.create().postWithCode(this, "ListDropboxFiles", map, 1);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
            // When offline no request is made, and the empty notice shows at once.
            noFilesText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_bar_iv_left) {
            onBackPressed();
        }
    }

    /**
     * The reply is {"response":{"status","message","data":[{"name"}]}}.
     */
    @Override
    public void onResponse(String response, int code) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            JSONObject res = new JSONObject(response).getJSONObject("response");
            int status = res.optInt("status", -1);
            if (status == 1) {
                JSONArray data = res.getJSONArray("data");
                // Cleared before filling, so a repeated reply does not duplicate entries.
                fileNames.clear();
                for (int i = 0; i < data.length(); i++) {
                    fileNames.add(data.getJSONObject(i).getString("name"));
                }
                fileList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, fileNames));
            } else if (status == -10 || status == -11 || status == -12) {
                AppUtils.showLogoutDialog(this, res.optString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the catch too, so a malformed reply or a failing status shows the notice
        // whenever the list is empty.
        noFilesText.setVisibility(fileNames.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // A network error leaves no list, so the empty notice is shown.
        noFilesText.setVisibility(View.VISIBLE);
    }

    /**
     * Downloads params[0] into Downloads and returns the saved path, or null on failure.
     */
    class DownloadFileTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Replaces the list dialog, which is already dismissed, since taps only become
            // possible once the adapter is set.
            progressDialog = AppUtils.createLoadingDialog(UserActivity.this);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // For example, "/Apps/cv.pdf" is saved as "cv.pdf", while the full name is sent to
                // the server.
                String name = new File(params[0]).getName();
                // Both values are URL-encoded, so spaces or '&' in a name reach the server as part
                // of the query value.
                URL url = new URL(AppConstants.getWebServiceUrl() + "DownloadDropboxFile?user_id=" + URLEncoder.encode(userId, "UTF-8")
                        + "&name=" + URLEncoder.encode(params[0], "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The auth token is sent as a request header whose name is the same string
                // resource used as its pref key.
                connection.setRequestProperty(getString(R.string.pref_auth_token),
                        PrefsUtils.readString(getString(R.string.pref_auth_token), ""));
                // Any status other than 200 counts as failure, and nothing is written.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The result is ignored; if the folder cannot be made, FileOutputStream throws and
                // the task returns null.
                downloadDir.mkdirs();
                // A download with the same name overwrites the earlier file.
                File file = new File(downloadDir, name);
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(file);
                // Copies in 8 KB chunks until read returns -1.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                output.close();
                input.close();
                return file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Null comes from either a non-200 status or an exception, and both show the same
            // toast.
            if (path == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.server_error_msg), Toast.LENGTH_SHORT).show();
            } else {
                // A static hand-off: the screen that started this one reads the path once this
                // activity finishes.
                AppConstants.resumeFilePath = path;
                finish();
            }
        }
    }
}
