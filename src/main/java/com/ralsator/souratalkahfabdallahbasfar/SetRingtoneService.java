/*
 * onHandleIntent runs on the IntentService worker thread, one request at a time. Each request goes
 * through getSoundDirectory, copyItem, addToMediaStore and then RingtoneManager. getSoundDirectory
 * picks the target folder, copyItem chooses a source stream and copies it, and addToMediaStore
 * registers the copy and returns the content uri that becomes the default. Whatever the outcome,
 * exactly one broadcast is sent.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of its type. RINGTONE_TYPE takes RingtoneManager's values:
 * 1 ringtone, 2 notification sound, 4 alarm sound. The result goes out as a local RINGTONE_SET
 * or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.AUDIO_FOLDER");
        // With no RINGTONE_TYPE extra, the type is TYPE_RINGTONE.
        final int type = intent.getIntExtra("com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // The action starts as ERROR and becomes RINGTONE_SET only after the default has been set,
        // so a null item, an IOException or a failed insert all report ERROR.
        String action = "com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.ERROR";
        if (item != null) {
            try {
                // The copy must be complete before MediaStore sees it, because the row records the
                // file's path and size.
                final File file = copyItem(item, folder, getSoundDirectory(type));
                final Uri contentUri = addToMediaStore(file, item, type);
                if (contentUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, contentUri);
                    action = "com.ralsator.souratalkahfabdallahbasfar.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent(action);
        // Because the intent carries CATEGORY_DEFAULT, a receiving filter must list that category
        // too.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Any type other than notification or alarm, including TYPE_ALL (7), falls through to the
     * Ringtones folder.
     */
    private static File getSoundDirectory(int type) {
        final String name;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                name = Environment.DIRECTORY_RINGTONES;
                break;
        }
        return Environment.getExternalStoragePublicDirectory(name);
    }

    /**
     * The source is the downloaded file when the shared cache map has one, the asset under the
     * playlist folder for an asset item, else the remote uri. The copy keeps the uri's file name.
     */
    private File copyItem(AudioItem item, String folder, File directory) throws IOException {
        // An existing directory passes; otherwise mkdirs must create it and its parents, or the
        // request fails.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        // The name is the uri's last path segment, so a uri ending in /audio/track01.mp3 becomes
        // track01.mp3 in the target folder, and a later copy with the same name overwrites it.
        final File outFile = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // The map may be null, and then the cache is skipped.
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        final InputStream in;
        // A downloaded copy wins over the asset or the network. An asset path gets the folder
        // prefix only when the folder is non-empty: folder audio and uri a.mp3 open audio/a.mp3.
        if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
            in = new FileInputStream(cacheMap.getFilePath(item.uri));
        } else if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The nested finally blocks close the output and then the input even when a read or write
        // throws; the exception then reaches onHandleIntent and becomes an ERROR broadcast.
        try {
            final OutputStream out = new FileOutputStream(outFile);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream, and only the count bytes it filled are
                // written.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return outFile;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) {
        final String path = file.getAbsolutePath();
        // The extension comes from the copied path, for example mp3 for track01.mp3; an unknown
        // extension leaves mimeType null, and audio/mpeg is used instead.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // For types 1, 2 and 4, exactly one of the three flags is true, and IS_MUSIC is always
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // getContentUriForPath picks the internal or the external audio table from the path.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy made earlier under the same path leaves a row behind; the new one replaces it.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // insert returns null when it fails, and onHandleIntent then sends ERROR instead of
        // setting the default.
        return getContentResolver().insert(contentUri, values);
    }
}
