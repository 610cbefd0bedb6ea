/*
 * Shows the screen that serves this app's installed APK to nearby devices. onCreate builds an
 * ApkShareServer for the file at the application's sourceDir and hands its serve loop to the
 * server's executor. It then shows the connection details at once, or first opens the
 * write-settings permission screen and continues in onActivityResult under request code 112.
 * showConnectionInfo fills the name and port labels, connects through SwofManager with
 * transferListener and logs an event. onDestroy stops the server and the SwofManager transport.
 */
package com.ai.vshare.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.MessageListener;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.server.ApkShareServer;

public class ApShareActivity extends BaseStatActivity {
    ApkShareServer shareServer;
    /**
     * Receives SwofManager messages once connect has run. It acts only when the code is 13 and the
     * server port is 3999: it makes two views visible, rewrites the port label and logs
     * "ap_s_c_ok". Every other message is ignored.
     */
    private MessageListener transferListener = new MessageListener() {
        @Override
        public final void onMessage(int i, String str, int i2) {
            if (i == 13 && ApShareActivity.this.shareServer.port == 3999) {
                ApShareActivity.this.findViewById(R.id.ib).setVisibility(View.VISIBLE);
                ApShareActivity.this.findViewById(R.id.id).setVisibility(View.VISIBLE);
                ((TextView) ApShareActivity.this.findViewById(R.id.if_the_share_ap_tv_num)).setText(ApShareActivity.this.getResources().getString(R.string.eg) + ApShareActivity.this.shareServer.port);
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "event";
                builder.module = "share";
                builder.action = "ap_s_c_ok";
                builder.send();
            }
        }
    };

    @Override
    protected final String getPageCategory() {
        return "share";
    }

    @Override
    protected final String getPageName() {
        return "ap";
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.bt);
        View findViewById = findViewById(R.id.a2);
        applyTitleStyle(R.string.hd, findViewById(R.id.a3), (TextView) findViewById(R.id.a2));
        findViewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ApShareActivity.this.onBackPressed();
            }
        });
        this.shareServer = new ApkShareServer();
        ApkShareServer server = this.shareServer;
        server.apkPath = getApplicationInfo().sourceDir;
        // apkPath, the installed APK's path from sourceDir, is set before the serve loop is handed
        // to the server's executor.
        server.executor.execute(new ApkShareServer.ServeLoop(server));
        // Settings.System.canWrite exists only from API 23, so older versions show the details at
        // once. On 23 and up without the grant, the write-settings screen for this package opens
        // with request code 112, and showConnectionInfo waits for onActivityResult.
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
            showConnectionInfo();
        } else {
            startActivityForResult(new Intent("android.settings.action.MANAGE_WRITE_SETTINGS", Uri.parse("package:" + getPackageName())), 112);
        }
    }

    private void showConnectionInfo() {
        // The same string resource is both displayed and passed to connect, so the shown name
        // matches the one the connection uses.
        String string = getResources().getString(R.string.ai);
        TextView textView = (TextView) findViewById(R.id.ia);
        textView.setText(string);
        textView.setTextColor(SwofManager.getInstance().getConfig().textColor);
        textView = (TextView) findViewById(R.id.if_the_share_ap_tv_num);
        textView.setTextColor(SwofManager.getInstance().getConfig().textColor);
        textView.setText(getResources().getString(R.string.eg) + this.shareServer.port);
        // transferListener is registered here, so its message handling can begin only after the
        // labels above are filled.
        SwofManager.getInstance().connect(string, this.transferListener);
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "event";
        builder.module = "share";
        builder.action = "ap_s_c";
        builder.send();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping takes two steps: running is cleared, and the server socket is closed if it is
        // still open. An exception from close is swallowed, so the SwofManager shutdown below
        // still runs.
        if (this.shareServer != null) {
            ApkShareServer server = this.shareServer;
            if (server.running) {
                server.running = false;
            }
            if (server.serverSocket != null && !server.serverSocket.isClosed()) {
                try {
                    server.serverSocket.close();
                } catch (Exception e) {
                }
            }
        }
        // The SwofManager state is reset whether or not a server existed.
        SwofManager.getInstance().transferStarted = false;
        SwofManager.getInstance().stopTransport();
        SwofManager.getInstance().stopTransfer();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 112) {
            // The write-settings screen returns no result code: the grant itself is checked. Without
            // it a toast is shown and the connection info stays hidden.
            if (Settings.System.canWrite(this)) {
                showConnectionInfo();
            } else {
                Toast.makeText(this, getResources().getString(R.string.g6), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
