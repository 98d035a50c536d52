package com.LanmeZo.sansinternet;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports on local
 * broadcasts that carry the request's extras. A uri that is not whole is taken relative to the
 * tracks' address, the setting "tracks_url" (by default the string resource of that name).
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the last CANCEL for each uri; a download requested before it is cancelled.
     * Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handled here on the main thread because IntentService would otherwise queue the cancel
     * behind the download it has to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Seen here on the main thread, as the download it stops runs on the worker thread.
        if (intent != null && "com.LanmeZo.sansinternet.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel takes the current time, so it covers every request
            // already made for that uri.
            cancelTimes.put(intent.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI"),
                    intent.getLongExtra("com.LanmeZo.sansinternet.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final Intent request) {
        final Long cancelTime = cancelTimes.get(request.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI"));
        // For example, a cancel at 1000 stops requests stamped 900 or 1000 but not 1100. A request
        // without a TIMESTAMP counts as 0, so any recorded cancel stops it. Entries are never
        // removed.
        return cancelTime != null && cancelTime >= request.getLongExtra("com.LanmeZo.sansinternet.extra.TIMESTAMP", 0);
    }

    /** Sends the result with the extras of the request. */
    private void broadcast(final String result, final Intent request) {
        final Intent broadcast = new Intent("com.LanmeZo.sansinternet.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so receivers get FROM_URI, TO_PATH and the rest.
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL requests are queued here as well; they were handled in onStartCommand.
        if (request == null || request.getAction() != null) return;
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        final File target = new File(request.getStringExtra("com.LanmeZo.sansinternet.extra.TO_PATH"));
        // An existing file without OVERWRITE counts as downloaded, and no network request is made.
        if (target.exists() && !request.getBooleanExtra("com.LanmeZo.sansinternet.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        // Written beside the target and renamed when complete, so the target is never partial.
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            final String tracksUrl = getSharedPreferences("FileDownloader", MODE_PRIVATE)
                    .getString("tracks_url", getString(R.string.tracks_url));
            // An absolute FROM_URI replaces the base; a relative one is resolved against
            // tracks_url.
            connection = (HttpURLConnection) new URL(new URL(tracksUrl),
                    request.getStringExtra("com.LanmeZo.sansinternet.extra.FROM_URI")).openConnection();
            final String accept = request.getStringExtra("com.LanmeZo.sansinternet.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getURL() + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.LanmeZo.sansinternet.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, case-sensitively: "text/html; charset=UTF-8" is
            // checked as "text/html".
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException(connection.getURL() + " is " + type);
            }
            // This is -1 when the length is unknown or exceeds an int; TOTAL_BYTES then carries
            // -1.
            final long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                final byte[] buffer = new byte[8192];
                for (int read; ; ) {
                    // Checked between reads, so a cancel waits until a blocked read returns.
                    if (isCancelled(request)) {
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", request);
                        return;
                    }
                    if ((read = in.read(buffer)) < 0) break;
                    out.write(buffer, 0, read);
                    done += read;
                    // At most one report per 64 KiB, for example every eighth full 8192-byte read;
                    // a tail under 64 KiB is not reported.
                    if (done - reported >= 65536) {
                        reported = done;
                        broadcast("PROGRESS", new Intent(request)
                                .putExtra("com.LanmeZo.sansinternet.extra.TOTAL_BYTES", total)
                                .putExtra("com.LanmeZo.sansinternet.extra.PROGRESS_BYTES", done));
                    }
                }
            }
            // What renameTo does onto an existing file differs by platform, so the old target is
            // removed first.
            if (target.exists()) target.delete();
            if (!part.renameTo(target)) throw new IOException("Unable to write " + target);
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            // Any IOException, including a malformed URL or a non-200 response, drops the partial
            // file and reports ERROR.
            part.delete();
            broadcast("ERROR", new Intent(request).putExtra("com.LanmeZo.sansinternet.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
