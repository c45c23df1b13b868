/*
 * Runs queued download requests on the IntentService worker thread, fetching a URI into a file or
 * directory and reporting each stage through local broadcasts that copy the request intent's
 * extras. onHandleIntent reads the request extras and calls downloadFile, which opens the
 * connection through HttpDownloader and passes it a DownloadProgressListener that broadcasts
 * progress. Cancel intents are acted on in onStartCommand on the main thread, which sets the
 * service's cancelled flag and the current listener's flag. The listener's onProgress returns that
 * flag to HttpDownloader. fromUri and timestamp are shared between the two threads so that a
 * cancel can be matched against the current download.
 */
package com.mivorio.dev128364.app129234;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService
{
    // Constants ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String ACTION_PREFIX = "com.mivorio.dev128364.app129234.FileDownloader";
    /**
     * A cancel intent is matched in onStartCommand by its EXTRA_FROM_URI and EXTRA_TIMESTAMP, and
     * onHandleIntent skips it.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * Each broadcast action is this prefix plus a stage name. Every broadcast carries
     * CATEGORY_DEFAULT and a copy of the originating intent's extras.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast.";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    private static final String EXTRA_PREFIX = "com.mivorio.dev128364.app129234.extra.";
    /**
     * FROM_URI and TO_PATH are required in a request. A missing TIMESTAMP reads as 0, and a
     * missing OVERWRITE reads as true.
     */
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    /**
     * These extras appear only on outgoing broadcasts: the byte counts on PROGRESS and the message
     * on ERROR.
     */
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * getBufferSize takes 5% of the total bytes but never goes below this minimum, so every file
     * under 40 MB gets 2 MB.
     */
    private static final int MIN_SUGGESTED_BUFFER_SIZE = 2 * 1024 * 1024;  // 2 MB
    private static final double SUGGESTED_BUFFER_PERCENTAGE = 0.05;        // 5% of the total file bytes.

    // Instance Variables //////////////////////////////////////////////////////////////////////////////////////////////////////

    LocalBroadcastManager broadcastManager;
    /**
     * A new listener is created for each download and is never cleared, so a cancel or onDestroy
     * flags the most recently created listener.
     */
    DownloadProgressListener task;
    /**
     * Set by a matching cancel or by onDestroy and never cleared in this class, so once it is set,
     * any later request on this instance also ends with a CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * The worker thread writes timestamp and fromUri at the start of each request, and
     * onStartCommand reads them on the main thread to decide whether a cancel targets the current
     * download.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    // Public Constructors /////////////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * Creates the service, naming its worker thread "FileDownloader".
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    // Private Methods /////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Downloads fromUri to toPath and returns the saved file, or null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent sequence)
    {
        // If either argument is null, nothing is broadcast and null is returned.
        if (fromUri != null && toPath != null) {
            // If toPath is a directory, derive a filename from the URI.
            File toFile = new File(toPath);
            if (toFile.isDirectory())
            {
                // The filename is guessed from the URI alone, with no Content-Disposition header
                // or MIME type to go on.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null)
                {
                    toFile = new File(toFile, filename);
                }
                else
                {
                    // This exception is thrown before the try block and is not an IOException, so
                    // it escapes to onHandleIntent without an ERROR broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // If we're not overwriting any existing file, return
            // as the file already exists.
            if (!overwrite && toFile.exists())
            {
                // An existing file counts as success when overwrite is false: no DOWNLOADING
                // broadcast is sent, and onHandleIntent reports DOWNLOADED for the file as it
                // stands.
                return toFile;
            }

            // The wifi lock is released in the finally block whatever the outcome.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "Mivorio-" + FileDownloader.class.getSimpleName());
            try
            {
                // Keep wifi awake while downloading.
                if (lock != null)
                {
                    // With reference counting off, the single release in finally fully releases
                    // the lock even if it were acquired again.
                    lock.setReferenceCounted(false);
                    try
                    {
                        // If acquire is refused, the download goes on without the lock, and isHeld
                        // in finally then skips the release.
                        lock.acquire();
                    }
                    catch (UnsupportedOperationException e)
                    {
                        // Continue without the wifi lock.
                        e.printStackTrace();
                    }
                }

                {
                    // First, let anyone know the download is beginning.
                    String absoluteToPath = toFile.getAbsolutePath();
                    // The request extras are copied first and FROM_URI and TO_PATH are put
                    // afterwards, so TO_PATH carries the resolved absolute file path rather than
                    // the directory the caller passed.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_DOWNLOADING);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (sequence != null)
                    {
                        intent.putExtras(sequence.getExtras());
                    }
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, absoluteToPath);
                    broadcastManager.sendBroadcast(intent);
                }

                // Start the download.
                task = new DownloadProgressListener(fromUri, new Intent(sequence));
                if (fromUri == null)
                {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                // The listener was built just above with a copy of the request intent, so its
                // progress broadcasts carry the same extras. A null connection falls through to
                // the IOException below.
                HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null)
                {
                    // FileNotFoundException is an IOException, so the catch below turns a matching
                    // content type into an ERROR broadcast.
                    if (unacceptableMimeTypes != null && HttpDownloader.hasContentType(connection, unacceptableMimeTypes))
                    {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    // The file is returned once saveToFile finishes without throwing. Cancellation
                    // is not checked here, which is why onHandleIntent tests the cancelled flag
                    // before treating a non-null result as success.
                    HttpDownloader.saveToFile(connection, toFile, task);
                    return toFile;
                }
                // When the connection is null nothing was written, so this is reported as an error.
                throw new IOException("Unable to open connection.");
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // The ERROR carries the exception's message, which may be null, and the method
                // then falls through to return null.
                broadcastError(fromUri, e.getMessage(), sequence);
            }
            finally
            {
                if (lock != null && lock.isHeld())
                {
                    lock.release();
                }
            }
        }

        return null;
    }

    // Public Methods //////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so the broadcast helpers can
        // rely on broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // From here on, the current listener's onProgress returns true.
        cancelled = true;

        if (task != null) {
            task.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent sequence)
    {
        // A cancel was handled in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(sequence.getAction()))
        {
            return;
        }

        // Get the basic parameters.
        fromUri = sequence.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 makes every cancel naming this URI match, whatever the cancel's own
        // timestamp.
        timestamp = sequence.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = sequence.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = sequence.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = sequence.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = sequence.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Validate intent parameters.
        if (fromUri == null || toPath == null)
        {
            // fromUri may be null here, so this ERROR can carry a null FROM_URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), sequence);
            return;
        }

        // A null result means failure. downloadFile has already sent the ERROR broadcast when an
        // IOException caused it.
        File destFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, sequence);

        // The flag is checked before the result, so a download that finished but was cancelled in
        // the meantime is reported as CANCELLED rather than DOWNLOADED. A cancel accepted in
        // onStartCommand has also sent its own CANCELLED broadcast.
        if (cancelled)
        {
            // See if we were cancelled.
            broadcastCancelled(fromUri, sequence);
        }
        else if (destFile != null)
        {
            // Download successful.
            String absoluteToPath = destFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sequence != null)
            {
                intent.putExtras(sequence.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, absoluteToPath);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel is rejected only when both timestamps are set and the cancel's is
                // older. For example, a cancel stamped 100 against a download stamped 200 is
                // ignored, while 200 against 100, or 0 on either side, applies.
                boolean timestampApplies = !(cancelTimestamp != 0L && timestamp != 0L && cancelTimestamp < timestamp);

                // A null URI cancels any download; otherwise the URI and timestamp must match.
                if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampApplies) {
                    // An empty URI never cancels anything. Otherwise the URI must equal fromUri,
                    // which holds the URI of the last request the worker began.
                    cancelled = true;

                    if (task != null) {
                        task.cancelled = true;
                    }

                    // Let anyone else know that we've been cancelled.
                    broadcastCancelled(fromUri, intent);
                    // stopSelf() without a start id stops the service regardless of other pending
                    // starts, which leads to onDestroy setting the flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents still go to super, so they are queued; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    // Private Methods /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void broadcastCancelled(String fromUri, Intent sequence)
    {
        // When called from onStartCommand, the copied extras are those of the cancel intent; when
        // called from onHandleIntent, they are those of the request.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sequence != null)
        {
            intent.putExtras(sequence.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent sequence)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sequence != null)
        {
            intent.putExtras(sequence.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // Private Classes /////////////////////////////////////////////////////////////////////////////////////////////////////////

    final class DownloadProgressListener implements HttpDownloader.ProgressListener
    {
        /**
         * Set by onStartCommand or onDestroy. Once it is set, onProgress stops broadcasting and
         * returns true.
         */
        boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, and in that case getBufferSize yields the 2 MB
         * minimum.
         */
        private long totalBytes;
        private String fromUri;
        private Intent sequence;

        DownloadProgressListener(String fromUri, Intent sequence)
        {
            this.fromUri = fromUri;
            this.sequence = sequence;
        }

        @Override
        public final int getBufferSize()
        {
            // Use a percentage of the total bytes, but no less than the minimum buffer size.
            double bufferSizeDouble = totalBytes * SUGGESTED_BUFFER_PERCENTAGE;
            // For example, 100 MB gives 5,242,880 bytes, while 10 MB gives 524,288, so the
            // 2,097,152-byte minimum wins. The cast to int drops the fraction.
            int bufferSize = Math.max((int)bufferSizeDouble, MIN_SUGGESTED_BUFFER_SIZE);
            return bufferSize;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled)
            {
                // Broadcast progress to anyone that has registered for send progress updates.
                broadcastProgress(fromUri, progressBytes, totalBytes, sequence);
            }
            // The flag is returned even when no broadcast was sent, so true always reports a
            // cancel.
            return cancelled;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sequence)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sequence != null)
            {
                intent.putExtras(sequence.getExtras());
            }
            // The request extras go in first, so these three keys take precedence over any
            // same-named keys.
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
