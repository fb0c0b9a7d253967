/*
 * Shows a privacy text that is downloaded when the screen opens, on a portrait-only screen that
 * slides in and out. onCreate starts an AsyncTask on the thread pool; readTextFromInternet fetches
 * the text from a fixed address on that background thread, and the result is posted back to the UI
 * thread into privacy_text. A download error is logged and yields an empty string, so the view is
 * then cleared rather than left unchanged.
 */
package com.alvero.mindmap.todolist.todomaps;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvero.mindmap.todolist.todomaps.classes.UIHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class PrivacyActivity extends AppCompatActivity {

    private  TextView privacy_text;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is locked before super.onCreate, so the activity is created in portrait
        // from the start.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        overridePendingTransition(R.anim.trans_left_in, 0);

        UIHelper.setStatusBarLightMode(this, true);
        UIHelper.setMeizuStatusBarDarkIcon(this, false);
        UIHelper.setMiuiStatusBarDarkMode(this, false);

        privacy_text = findViewById(R.id.privacy_text);

        // The network read runs off the main thread; only the setText call is posted back through
        // runOnUiThread, because views may be touched only on the UI thread.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    final String text = readTextFromInternet();
                    PrivacyActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            privacy_text.setText(text);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        LinearLayout btnBack = this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed(); //상단바 백버튼 을눌렀을때
            }
        });
    }

    @Override
    public void onBackPressed()  {
        super.onBackPressed();
        // Plays the exit slide after the back navigation, matching the slide-in from onCreate.
        overridePendingTransition(0, R.anim.trans_left_out);
    }

    /**
     * Catches every error from opening the address or reading it, logs it, and returns "" in that
     * case, so its caller gets no exception from the download itself.
     */
    private String readTextFromInternet() throws Exception {
        URL url = null;
        String text = "";
        try {
            url = new URL("http://privacy-host.example/todomaps/privacy.txt");
            URLConnection connection = url.openConnection();
            connection.connect();
            // download the file
            InputStream input = url.openStream();
            try {
                text = readTextFromStream(input);
            } finally {
                input.close();
            }

        } catch(Exception e) {
            Log.e("ERROR DOWNLOADING", "Unable to download" + e.getMessage());
        }
        return text;
    }

    //Create a method that converts an input stream into a String.
    private String readTextFromStream(InputStream input) throws Exception {
        // Uses the platform default charset. Each line gets a "\n" added, so text that is not
        // empty always ends in a newline; for example, the two lines "a" and "b" give "a\nb\n".
        InputStreamReader reader = new InputStreamReader(input);
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuffer buffer = new StringBuffer("");

        String str = "";
        while ((str = bufferedReader.readLine()) != null) {
            buffer.append(str);
            buffer.append("\n");
        }
        return buffer.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
