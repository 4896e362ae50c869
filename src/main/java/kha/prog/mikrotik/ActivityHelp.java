/*
 * Shows help or a web page in a WebView: with a "dir" extra it loads that URL, otherwise the
 * built-in help HTML. When the URL contains ":8082" it also opens a listening socket on port 8181
 * on a background thread. The screen finishes once that socket accepts a connection or fails, and
 * onDestroy closes the socket so the waiting thread is released.
 */
package kha.prog.mikrotik;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.ServerSocket;

public class ActivityHelp extends Activity {
    volatile ServerSocket serverSocket;
    WebView wb;

    private void setupActionBar() {
        getActionBar().setTitle(R.string.help);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Closes this screen once something connects to the local port.
    private void startSocket() {
        // accept blocks, so it runs off the main thread; finish() is reached after accept returns
        // or after any IOException, including the one raised when onDestroy closes the socket.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerSocket s = serverSocket = new ServerSocket(8181);
                    // onDestroy may have run before the socket existed; then it is closed here.
                    if (isDestroyed())
                        s.close();
                    s.accept().close();
                } catch (IOException e) {
                }
                finish();
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setTheme(this);
        setContentView(R.layout.legend);
        setupActionBar();
        wb = findViewById(R.id.andr);
        if (Build.VERSION.SDK_INT >= 29)
            wb.getSettings().setForceDark(WebSettings.FORCE_DARK_AUTO);
        String dir = getIntent().getStringExtra("dir");
        if (dir != null) {
            wb.getSettings().setBuiltInZoomControls(true);
            wb.getSettings().setDisplayZoomControls(false);
            wb.getSettings().setMediaPlaybackRequiresUserGesture(false);
            // Sign-in pages get JavaScript and a plain WebViewClient, which keeps link navigation
            // inside this WebView instead of handing it to a browser.
            if (dir.contains(":8082")) {
                getActionBar().setTitle("Sign in");
                wb.getSettings().setJavaScriptEnabled(true);
                wb.setWebViewClient(new WebViewClient());
                startSocket();
            }
            wb.loadUrl(dir);
        } else {
            try {
                wb.loadDataWithBaseURL(null, getResources().getString(R.string.help_others), "text/html", "utf-8", null);
            } catch (Exception e) {
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Null unless startSocket ran and its thread created the socket; closing it makes a
        // pending accept throw, which ends the thread.
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return super.onNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
