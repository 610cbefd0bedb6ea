package com.ai.vshare.home.sharecenter.local.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ai.vshare.R;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.home.sharecenter.local.SwofConnectActivity;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.ai.vshare.util.AppConfig;
import com.ai.vshare.util.ShareUtils;
import com.dorrorex.model.WifiConfig;

/**
 * Home page of the share center (SwofActivity): the file category it shows, and the way to a
 * peer, which is the share center's connect page.
 */
public class HomeFragment extends Fragment {
    /** The file type of the page shown; 6 is all files. */
    private int fileType = 6;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.files_share_home, container, false);
    }

    public int getFileType() {
        return fileType;
    }

    public String getPage() {
        return "home";
    }

    public String getTab() {
        return String.valueOf(fileType);
    }

    public String getStatsPage() {
        return "home";
    }

    /** Shows the page of the given file type. */
    public void switchPage(int type) {
        fileType = type;
    }

    /**
     * Opens the connect page; a scanned hotspot code (qrResult) makes it join that hotspot, else
     * it searches. klt is the link type later connection events log.
     */
    public void startConnect(String qrResult, String klt) {
        AppConfig.linkType = klt;
        WifiConfig config = null;
        FileEntry entry = qrResult == null ? null : QrPayloadCodec.decode(qrResult);
        if (entry != null && entry.type == 0) {
            config = ShareUtils.wifiConfigOf(entry);
        }
        SwofConnectActivity.startWithConnectInfo(getActivity(), getPage(), config);
    }
}
