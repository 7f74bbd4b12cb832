/*
 * Handles download requests one at a time. Each response must be 2xx and not of a listed MIME
 * type, and its body is streamed into a .part file that is renamed into place when complete. Local
 * broadcasts copying the request's extras go out in order: DOWNLOADING, any PROGRESS, then
 * DOWNLOADED or ERROR.
 */
package com.elsatro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP to TO_PATH on a worker thread, one intent after the other,
 * and tells how it goes by local broadcasts that carry the extras of the intent.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String toPath = intent.getStringExtra("com.elsatro.extra.TO_PATH");
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        // This is sent before connecting, so DOWNLOADING is seen even when the connection fails at
        // once.
        broadcast(new Intent("com.elsatro.FileDownloader.broadcast.DOWNLOADING"), intent);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(intent.getStringExtra("com.elsatro.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.elsatro.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division passes only 200 through 299; for example, 304 / 100 is 3, which
            // throws.
            if (code / 100 != 2)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elsatro.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the part before any ';' is compared, so "audio/mpeg; charset=x" matches a
            // listed "audio/mpeg". A missing header or list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
            {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                    done += count;
                    // a few times a file
                    if (done - reported >= Math.max(total / 10, 65536))
                    {
                        // Reports come no more often than every tenth of the length or every 65536
                        // bytes, whichever gap is larger. For example, a total of 10,000,000 gives
                        // steps of 1,000,000, while an unknown length of -1 gives 0, so the 65536
                        // floor applies.
                        reported = done;
                        broadcast(new Intent("com.elsatro.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.elsatro.extra.PROGRESS_BYTES", done)
                                .putExtra("com.elsatro.extra.TOTAL_BYTES", total), intent);
                    }
                }
            }
            // Renaming only after the stream is closed keeps a partial download from appearing
            // under the target path.
            if (!partial.renameTo(new File(toPath)))
            {
                throw new IOException("Unable to move " + partial + " to " + toPath);
            }
            broadcast(new Intent("com.elsatro.FileDownloader.broadcast.DOWNLOADED"), intent);
        }
        catch (IOException e)
        {
            // Deleting the partial file is best effort; its result is ignored.
            partial.delete();
            broadcast(new Intent("com.elsatro.FileDownloader.broadcast.ERROR")
                    .putExtra("com.elsatro.extra.ERROR_MESSAGE", e.toString()), intent);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent broadcast, Intent intent)
    {
        // Receivers can tell downloads apart by the request's own extras, such as TO_PATH.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
