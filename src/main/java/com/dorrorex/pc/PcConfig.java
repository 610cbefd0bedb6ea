package com.dorrorex.pc;

import android.graphics.Bitmap;

import com.dorrorex.model.FileGroup;
import com.dorrorex.model.FileInfoBean;
import com.dorrorex.model.TransportFileBean;

import java.io.File;
import java.util.List;

/**
 * Settings of the share-to-PC server: the version of the PC page, the PC client's download
 * address, and the data source the server lists and serves.
 */
public final class PcConfig {
    private static final PcConfig INSTANCE = new PcConfig();

    /**
     * Static, so it is read without getInstance().
     */
    public static String version;
    public String downloadUrl;
    public DataSource dataSource;

    public static PcConfig getInstance() {
        return INSTANCE;
    }

    /** The phone's content as the PC sees it. */
    public interface DataSource {
        /** The icon of a list type ("app", "image", "music", "video"), or null. */
        Bitmap getTypeIcon(String type);

        void openFile(TransportFileBean entry);

        void openPath(String url);

        List<TransportFileBean> listFiles(String path);

        List<FileInfoBean> getApps();

        void reloadApps();

        List<FileGroup> getAlbums(boolean isFolder);

        List<TransportFileBean> getMusic();

        List<TransportFileBean> getVideos();

        /** The title of list 0, 1 or 2 (apps, photos, music). */
        String getLabel(int id);

        /**
         * Told of each file the PC has sent to the phone.
         */
        void onFileReceived(File file);
    }
}
