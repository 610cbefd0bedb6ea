/*
 * Builds and handles the JSON-header packets that peers exchange while sharing files. Outgoing
 * packets are built with a "msgType" code and their fields. File lists carry metadata plus a
 * base64 thumbnail scaled to 60dp, and parseFileInfos turns that array back into FileInfo objects.
 * handleMessage dispatches on msgType. A received file list (type 2) is registered on the main
 * thread, and a type 6 reply goes to the "i"/"p" address the sender put in the packet. Receiving
 * type 6 releases that package's pending transport tasks. Types 3 and 5 write peer avatar bytes to
 * disk on a background thread.
 */
package com.dorrorex.transport;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.dorrorex.SwofManager;
import com.dorrorex.ShareConfig;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.cache.DrawableCache;
import com.dorrorex.image.BitmapCache;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.image.ThumbnailLoader;
import com.dorrorex.image.SaveThumbnailTask;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.listener.ListCallback;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.model.UserInfo;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.IoUtils;
import com.dorrorex.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TransferMessages {
  /**
   * Type 4 packet carrying the file ids, the transfer id and the resume state exactly as given.
   */
  public static Packet buildResumeMessage(final int[] fileIds, final String fileUId, final int resumeState) {
    final Packet packet = new Packet();
    packet.putInt("msgType", 4);
    packet.putIntArray("fIds", fileIds);
    packet.putString("fUId", fileUId);
    packet.putInt("resumeState", resumeState);
    return packet;
  }

  public static Packet buildFileListMessage(final List<FileInfo> files, final String pkgId, final String fUId) {
    final Packet packet = new Packet();
    packet.putInt("msgType", 2);
    packet.putString("pkgId", pkgId);
    packet.putString("fUId", fUId);
    // "i" and "p" tell the receiver where to send its type 6 reply, since handleMessage's
    // replyRunnable reads them back. The configured host ip is used once a transfer has started,
    // otherwise this device's wifi address.
    packet.putString("i", SwofManager.getInstance().transferStarted ? ShareConfig.hostIp : CommonUtils.getWifiIpAddress(AppContextHolder.context));
    packet.putInt("p", ReceiveService.listenPort);
    // The "fileinfos" array is written straight into the header JSON, where handleMessage reads it
    // with optJSONArray.
    putFileInfos(files, packet.header.json);
    return packet;
  }

  /**
   * Type 3 packet: the avatar bytes travel as the body, and the receiver stores the hash under
   * "avatarHash" plus the user id.
   */
  public static Packet buildAvatarMessage(final String u, final byte[] body, final String hash) {
    final Packet packet = new Packet();
    packet.putInt("msgType", 3);
    packet.putString("u", u);
    packet.putString("h", hash);
    packet.setBody(body);
    return packet;
  }

  /**
   * A null or empty list adds no "fileinfos" key, so the receiver's optJSONArray yields null and
   * parseFileInfos returns an empty list.
   */
  public static void putFileInfos(final List<FileInfo> fileInfos, final JSONObject json) {
    if (fileInfos == null) {
      return;
    }
    final int count = fileInfos.size();
    if (count <= 0) {
      return;
    }
    try {
      final JSONArray jsonArray = new JSONArray();
      for (final FileInfo fileInfo : fileInfos) {
        final JSONObject fileJson = new JSONObject();
        fileJson.put("name", fileInfo.fileName);
        fileJson.put("size", fileInfo.fileSize);
        fileJson.put("resumeState", fileInfo.resumeState);
        fileJson.put("fileType", fileInfo.fileType);
        final int fileType = fileInfo.fileType;
        final String filePath = fileInfo.filePath;
        final int thumbnailId = fileInfo.thumbnailId;
        // The bitmap cached by path is tried first. Otherwise the icon is chosen by fileType: type
        // 2 loads or creates a thumbnail, type 5 only loads one, type 6 uses the APK icon (from
        // the drawable cache or the package file), and any other type gets no icon.
        Bitmap bitmap = BitmapCache.getBitmap(filePath);
        if (bitmap == null) {
          switch (fileType) {
            default: {
              bitmap = null;
              break;
            }
            case 2: {
              bitmap = ThumbnailLoader.loadThumbnailOrCreate(thumbnailId, filePath);
              break;
            }
            case 5: {
              bitmap = ThumbnailLoader.loadThumbnail(thumbnailId, filePath);
              break;
            }
            case 6: {
              Drawable apkIcon;
              if ((apkIcon = (Drawable) DrawableCache.getCache().get(filePath)) == null) {
                apkIcon = FileUtils.getApkIcon(AppContextHolder.context, filePath);
              }
              if (apkIcon != null) {
                bitmap = CommonUtils.drawableToBitmap(apkIcon);
                break;
              }
              bitmap = null;
              break;
            }
          }
        }
        // Scale the longer side to 60dp, keeping the aspect ratio
        int scaledHeight = 0;
        int width = 0;
        if (bitmap != null) {
          final int bitmapWidth = bitmap.getWidth();
          final int height = bitmap.getHeight();
          // Multiplying before dividing keeps integer precision. Example: if dpToPx(60) is 180, a
          // 400x200 bitmap takes this branch and becomes 180 wide and 180*200/400 = 90 high. A
          // square bitmap takes the else branch and becomes 180x180.
          if (bitmapWidth > height) {
            scaledHeight = CommonUtils.dpToPx(60.0f) * height / bitmapWidth;
            width = CommonUtils.dpToPx(60.0f);
          } else {
            width = CommonUtils.dpToPx(60.0f) * bitmapWidth / height;
            scaledHeight = CommonUtils.dpToPx(60.0f);
          }
        }
        // With no bitmap, both sizes stay 0, and the icon fields are only added when scaleBitmap
        // returns a bitmap.
        final Bitmap scaleBitmap = CommonUtils.scaleBitmap(bitmap, width, scaledHeight);
        if (scaleBitmap != null) {
          fileJson.put("icon", CommonUtils.bitmapToBase64(scaleBitmap));
          fileJson.put("iconWidth", scaleBitmap.getWidth());
          fileJson.put("iconHeight", scaleBitmap.getHeight());
        }
        fileJson.put("id", fileInfo.id);
        fileJson.put("duration", fileInfo.duration);
        fileJson.put("wHRatio", fileInfo.widthHeightRatio);
        jsonArray.put(fileJson);
      }
      // The array is attached only after the loop completes, so an exception on any entry leaves
      // the header without "fileinfos" at all.
      json.put("fileinfos", jsonArray);
    } catch (Exception ex) {
    }
  }

  // 包含 icon 信息的文件列表信息
  public static List<FileInfo> parseFileInfos(final FileInfo fileInfo, final JSONArray jsonArray, final String pkgId, final String fUId) {
    // Each entry's local path is built from its name. When the passed fileInfo already has that
    // path, it is updated in place instead of creating a new object.
    final List<FileInfo> fileInfos = new ArrayList<>();
    if (jsonArray == null) {
      return fileInfos;
    } else {
      try {
        for (int i = 0, len = jsonArray.length(); i < len; ++i) {
          final JSONObject jsonObject = jsonArray.getJSONObject(i);
          final String name = jsonObject.getString("name");
          final String path = FileUtils.buildStoragePath(name);
          final long size = jsonObject.getLong("size");
          // A missing fileType becomes -1, while a missing id or resumeState becomes 0. A missing
          // name or size throws and ends the loop.
          final int fileType = jsonObject.optInt("fileType", -1);
          final int id = jsonObject.optInt("id");
          final int resumeState = jsonObject.optInt("resumeState");
          FileInfo info;
          if (fileInfo != null && StringUtils.sameContent(fileInfo.filePath, path)) {
            info = fileInfo;
          } else {
            info = new FileInfo(name, path, pkgId, fileType, fUId, id);
          }
          info.resumeState = resumeState;
          info.fileSize = size;
          final String icon = jsonObject.optString("icon");
          final int iconWidth = jsonObject.optInt("iconWidth");
          final int iconHeight = jsonObject.optInt("iconHeight");
          if (!StringUtils.isBlank(icon)) {
            // The icon is decoded at the sent width and height. It is cached in memory under the
            // file id as a string and saved to disk on a background thread.
            final Bitmap bitmap = CommonUtils.decodeBitmapBytes(iconWidth, iconHeight, Base64.decode(icon, Base64.DEFAULT));
            final String cacheKey = String.valueOf(id);
            BitmapCache.putBitmap(cacheKey, bitmap);
            ThreadUtils.runInBackground(new SaveThumbnailTask(cacheKey, bitmap));
          }
          info.duration = jsonObject.optLong("duration");
          info.widthHeightRatio = jsonObject.optDouble("wHRatio");
          fileInfos.add(info);
        }
      } catch (Exception ex) {
      }
      // Any exception stops the loop, but entries parsed before the failing one are still
      // returned.
      return fileInfos;
    }
  }

  /**
   * Our avatar goes to ip:port only when the flags pass FeatureFlags, we have an avatar, and the
   * peer's hash is blank or differs from ours. A peer already holding the same hash gets nothing.
   * The file read and the send run in the background, and failures are dropped.
   */
  public static void sendMessageAsync(final String remoteAvatarHash, final long flags, final String ip, final int port) {
    if (!FeatureFlags.isFlagSet(flags)) {
      return;
    }
    if (!SwofManager.getInstance().getUserInfo().hasAvatar()) {
      return;
    }
    final String avatarHash = SwofManager.getInstance().getUserInfo().avatarCacheKey;
    if (StringUtils.isBlank(remoteAvatarHash) || !remoteAvatarHash.equals(avatarHash)) {
      ThreadUtils.runInBackground(new Runnable() {
        @Override
        public final void run() {
          try {
            final String userId = SwofManager.getInstance().getUserInfo().userId;
            final Packet avatarMessage = buildAvatarMessage(userId, CommonUtils.readFileBytes(UserInfo.getAvatarFile(userId)), avatarHash);
            MessageChannel.send(ip, port, avatarMessage);
          } catch (Exception ex) {
          }
        }
      });
    }
  }

  public static void handleMessage(final Packet packet, final boolean fromSelf) {
    // The branches are independent checks on the same code. Type 1 is handled for both our own and
    // peer packets, while every other type is ignored when fromSelf is true.
    final int msgType = packet.getInt("msgType");
    if (msgType == 1) {
      final int cType = packet.getInt("cType");
      final int[] fileIds = packet.getIntArray("fIds");
      boolean increase;
      // Our own packet counts up only when cType is 1; a peer's packet counts up for any other
      // cType. Example: a peer packet with cType 1 decrements each listed file, tagged with source
      // 2.
      if (fromSelf) {
        increase = (cType == 1);
      } else {
        increase = (cType != 1);
      }
      for (final int fileId : fileIds) {
        ShareEventDispatcher.getInstance().notifyCountChanged(increase, fileId, fromSelf ? 1 : 2);
      }
    }
    if (msgType == 2 && !fromSelf) {
      final String pkgId = packet.getString("pkgId");
      final String fUId = packet.getString("fUId");
      // The list is parsed on the calling thread, but registration runs on the main thread.
      final List<FileInfo> fileInfos = parseFileInfos(null, packet.header.json.optJSONArray("fileinfos"), pkgId, fUId);
      ThreadUtils.runOnMainThread(new Runnable() {
        @Override
        public final void run() {
          final LinkedTaskManager manager = LinkedTaskManager.getInstance();
          final Runnable replyRunnable = new Runnable() {
            @Override
            public final void run() {
              MessageChannel.send(packet.getString("i"), packet.getInt("p"), buildRemoveMessage(pkgId));
            }
          };
          // Only a positive id from addBatchSizes triggers the type 6 reply and the listener
          // calls. It also maps pkgId to that id and fires state change 4, so a rejected list gets
          // no reply and its sender's pending tasks stay queued.
          final long packageTaskId = manager.addBatchSizes(0L, fileInfos);
          if (packageTaskId > 0L) {
            replyRunnable.run();
            for (final ListCallback listener : manager.batchListeners) {
              listener.onListLoaded(fileInfos);
            }
            manager.sessionSizesByPath.put(pkgId, packageTaskId);
            manager.notifyTaskStateChanged(4, 0, true);
          }
        }
      });
    }
    if (msgType == 3 && !fromSelf) {
      ThreadUtils.runInBackground(new Runnable() {
        @Override
        public final void run() {
          FileOutputStream fileOutputStream = null;
          try {
            final String userId = packet.getString("u");
            final String hash = packet.getString("h");
            final byte[] body = packet.body;
            // peerAvatarFile throws for an unusable user id, and the catch then skips the write,
            // the hash save and the notification.
            final File avatarFile = peerAvatarFile(userId);
            fileOutputStream = new FileOutputStream(avatarFile);
            fileOutputStream.write(body);
            // The hash is saved only after the bytes are written, so a failed write leaves the
            // previous hash in place. The finally block closes the stream in both cases.
            SettingsPrefs.putString("swof_setting", "avatarHash" + userId, hash);
            ShareEventDispatcher.getInstance().notifyCompletionReached();
          } catch (Exception ex) {
          } finally {
            IoUtils.closeQuietly(fileOutputStream);
          }
        }
      });
    }
    if (msgType == 5 && !fromSelf) {
      ThreadUtils.runInBackground(new Runnable() {
        @Override
        public final void run() {
          FileOutputStream fileOutputStream = null;
          try {
            final String userId = packet.getString("u");
            // Type 5 carries the peer's name "n" and avatar index "a". These update the "connect"
            // row whose id matches the user id, with the index stored as text in ext_1.
            final UserInfo userInfo = new UserInfo(userId);
            userInfo.setName(packet.getString("n"));
            userInfo.avatarIndex = packet.getInt("a");
            final RecordDbManager recordDbManager = RecordDbManager.getInstance();
            if (!StringUtils.isBlank(userInfo.userId)) {
              final SQLiteDatabase writableDatabase = recordDbManager.dbHelper.getWritableDatabase();
              if (writableDatabase != null) {
                try {
                  final ContentValues values = new ContentValues();
                  values.put("name", userInfo.name == null ? "" : userInfo.name);
                  values.put("ext_1", String.valueOf(userInfo.avatarIndex));
                  writableDatabase.update("connect", values, "id=?", new String[]{userInfo.userId});
                } catch (Exception e) {
                  new StringBuilder("update connect record, id=").append(userInfo.userId);
                }
              }
            }
            final byte[] body = packet.body;
            // The body is optional: without one, only the name and index are updated.
            if (body != null && body.length > 0) {
              final File avatarFile = peerAvatarFile(userInfo.userId);
              fileOutputStream = new FileOutputStream(avatarFile);
              fileOutputStream.write(body);
            }
            ShareEventDispatcher.getInstance().notifyMessage(userInfo);
          } catch (Exception ex) {
          } finally {
            IoUtils.closeQuietly(fileOutputStream);
          }
        }
      });
    }
    if (msgType == 6 && !fromSelf) {
      // Here "p" is the package id, not a port as in type 2. Removing the pending list means a
      // repeated type 6 finds nothing and sends no task twice.
      final String pkgId = packet.getString("p");
      // pendingFiles.remove(pkgId): 文件传输管理器内部等待文件列表
      final List<TransportTask> tasks = TransferManager.getInstance().pendingFiles.remove(pkgId);
      if (tasks != null) {
        for (final TransportTask task : tasks) {
          SwofManager.getInstance().sendTransportTask(task, null);
        }
      }
    }
  }

  /**
   * Ids containing a path separator, or equal to "." or "..", are rejected, so the avatar file
   * name is a single plain name. The IOException is swallowed by the callers' catch blocks, and
   * nothing is written.
   */
  private static File peerAvatarFile(final String userId) throws IOException {
    if (userId == null || userId.indexOf('/') >= 0 || userId.indexOf('\\') >= 0
        || ".".equals(userId) || "..".equals(userId)) {
      throw new IOException("invalid user id");
    }
    return UserInfo.getAvatarFile(userId);
  }

  /**
   * Sent by the receiver of a type 2 list to confirm it was registered. The sender then sends the
   * tasks waiting under that package id.
   */
  static Packet buildRemoveMessage(final String pkgId) {
    final Packet packet = new Packet();
    packet.putInt("msgType", 6);
    packet.putString("p", pkgId);
    return packet;
  }
}
