/*
 * Downloads packages one at a time from a FIFO queue and unzips each into its consumer's folder.
 * The head of the queue is always the active download. Adding to an empty queue starts work.
 * downloadOperation runs on a Handler, opens the output file and starts a bfgURLConnection whose
 * callbacks stream bytes into the head's file. When loading finishes, the file is closed, unzipped
 * and removed from the queue, and the next download is posted. Failures re-run or re-queue the
 * same package, and the retry count bounds how often it is tried.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Vector;

public class bfgPackageManager implements bfgURLConnectionListener{

    /**
     * The queue shared by the download steps and the connection callbacks. Index 0 is the package
     * being downloaded, and it stays there until it finishes or is dropped.
     */
    private Vector<bfgPackage> packages = new Vector<bfgPackage>();
    public Vector<bfgPackage> getpackages() { return packages; }

    private final static String TAG = "bfgPackageManager";
    /**
     * Created lazily without locking, so the first call decides which thread's Looper the Handler
     * below binds to.
     */
    private static bfgPackageManager z_sharedInstance = null;

    public static bfgPackageManager sharedInstance()
    {
        if (z_sharedInstance == null)
            z_sharedInstance = new bfgPackageManager();
        return z_sharedInstance;
    }

    public void addPackage(String url, bfgPackageConsumer consumer)
    {
        addPackage(new bfgPackage(url, consumer));
    }

    /**
     * Starts a download only when this package is the sole entry. Otherwise the running chain
     * reaches it after the earlier entries are removed.
     */
    private void addPackage(bfgPackage thePackage)
    {
        packages.add(thePackage);
        if (packages.size() == 1)
            downloadNextPackage();
    }

    /**
     * new Handler() binds to the Looper of the thread that built the manager, so downloadOperation
     * always runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mDownloadInvoker = new Runnable() {
        public void run() {
            downloadOperation();
        }
    };

    /**
     * Adds the flag only once, so calling this repeatedly leaves the URL with a single
     * "&full_package=true".
     */
    private void setPackageFull(bfgPackage thePackage)
    {
        String full = "&full_package=true";
        if (thePackage.geturl().indexOf(full)==-1)
            thePackage.seturl(thePackage.geturl()+full);
    }

    /**
     * Posting instead of calling directly lets the current callback return before the next attempt
     * starts.
     */
    private void downloadNextPackage()
    {
        mHandler.post(mDownloadInvoker);
    }

    private void downloadOperation()
    {
        if (packages.size() > 0)
        {
            bfgPackage pkg = packages.get(0);
            // The count goes up on every attempt for the head package. Attempts 1 and 2 use the
            // plain URL, attempt 3 asks for the full package, and attempt 4 drops it.
            pkg.setretryCount(pkg.getretryCount()+1);
            if (pkg.getretryCount() > 3)
            {
                if (pkg.getoutputStream() != null)
                    try {
                        pkg.getoutputStream().close();
                    } catch (Exception e) { }
                packages.remove(0);
                // Recurses right away so the next queued package starts without waiting for a
                // post.
                downloadOperation();
            }
            else
            {
                if (pkg.getretryCount() == 3)
                    setPackageFull(pkg);

                String strParentDirectory = bfgUtils.stringByDeletingLastPathComponent(pkg.getfilename());
                File parentDirectory = new File(strParentDirectory);

                boolean bPathExists = parentDirectory.exists();
                if (!parentDirectory.exists())
                    bPathExists = parentDirectory.mkdirs();

                // If the cache folder cannot be created, the whole queue is discarded, because
                // every package of this consumer would fail the same way.
                if (!bPathExists)
                    packages.clear();
                else
                {
                    // An open stream from an earlier attempt on the same package is kept.
                    if (pkg.getoutputStream() == null)
                    {
                        try {
                            pkg.setoutputStream(new FileOutputStream(pkg.getfilename()));
                        } catch (Exception e) { }
                    }
                    if (pkg.getoutputStream() != null)
                    {
                        bfgURLConnection connection = new bfgURLConnection(pkg.geturl(), this);
                        connection.start();
                    }
                    else
                        downloadNextPackage();
                }
            }
        }
    }

    /**
     * If the zip cannot be opened or extracted, the package is appended again with its retry count
     * kept. The caller removes the head afterwards, so the copy at the tail is retried later. On
     * success, the zip is deleted and the cache is checked before the consumer is notified.
     */
    private void unzipFile(bfgPackage thePackage)
    {
        boolean success = false;

        bfgZip zipArchive = new bfgZip();

        if (zipArchive.zipOpenFile(thePackage.getfilename()))
        {
            String pathPackage = thePackage.getconsumer().getPackagePath();
            if (pathPackage != null)
            {
                if (zipArchive.unzipFileTo(pathPackage, true))
                    success = true;
                else
                    addPackage(thePackage);
            }

            zipArchive.zipCloseFile();
        }
        else
            addPackage(thePackage);

        if (success)
        {
            bfgUtils.deleteFile(thePackage.getfilename());
            cleanupCache(thePackage);
            thePackage.getconsumer().updated();
        }
    }

    /**
     * Compares the folder contents with the consumer's active list, and accepts a file if either
     * its own name or its .webp-extension name is present. For example, active "a.png" is
     * satisfied by "a.webp". A missing file requeues the package as a full download and returns
     * false. Otherwise, every folder entry not claimed is deleted.
     */
    private boolean cleanupCache(bfgPackage thePackage)
    {
        Vector<String> activeFiles = thePackage.getconsumer().getActiveFiles();
        if (activeFiles != null)
        {
            File cacheDir = new File(thePackage.getconsumer().getPackagePath());
            File[] cacheContent = cacheDir.listFiles();
            HashSet<String> cacheSet = new HashSet<String>();
            HashSet<String> activeSet = new HashSet<String>();
            int i;

            for (i = 0; i < cacheContent.length; i++)
                cacheSet.add(cacheContent[i].getName());
            for (i = 0; i < activeFiles.size(); i++)
                activeSet.add(activeFiles.get(i));

            Object[] activeFilesUnique = activeSet.toArray();
            for (i = 0; i < activeFilesUnique.length; i++)
            {
                String filename = activeFilesUnique[i].toString();
                String filenamewebp = bfgUtils.changeExtension(filename, "webp");

                if (!cacheSet.contains(filename) && !cacheSet.contains(filenamewebp))
                {
                    // a file is missing, so the full package is required
                    setPackageFull(thePackage);
                    addPackage(thePackage);
                    return false;
                }
                cacheSet.remove(filename);
                cacheSet.remove(filenamewebp);
            }

            Object[] unusedCacheFiles = cacheSet.toArray();
            for (i = 0; i < unusedCacheFiles.length; i++)
            {
                String filename = unusedCacheFiles[i].toString();
                bfgUtils.deleteFile(thePackage.getconsumer().getPackagePath() + '/' + filename);
            }
        }
        return true;
    }

    /**
     * Only logs a non-200 status. The body is still written and processed.
     */
    public void connection(bfgURLConnectionInterface connection, int statusCode) {
        if (statusCode != HttpURLConnection.HTTP_OK)
            Log.d(TAG, "connection didReceiveResponse bad status Code = " + statusCode);
    }

    /**
     * Bytes always go to the head package's stream, because only one connection is active at a
     * time.
     */
    public void connection(bfgURLConnectionInterface connection, byte[] data) {
        if (packages == null || packages.size() <= 0)
            return;
        try {
            bfgPackage pkg = packages.get(0);
            if (pkg.getoutputStream() != null) {
                pkg.getoutputStream().write(data);
                pkg.getoutputStream().flush();
            }
        } catch (Exception e) {
        }
    }

    public void connection(bfgURLConnectionInterface connection, String error) {
        // we ignore the error and move along to the next package...
        downloadNextPackage();
    }

    /**
     * Closing and clearing the stream before unzipping makes the next attempt on a requeued
     * package open a fresh file.
     */
    public void connectionDidFinishLoading(bfgURLConnectionInterface connection) {
        if (packages != null && packages.size() > 0)
        {
            bfgPackage pkg = packages.get(0);
            if (pkg.getoutputStream() != null)
                try {
                    pkg.getoutputStream().close();
                    pkg.setoutputStream(null);
                } catch (Exception e) { }
            unzipFile(pkg);
            packages.remove(0);
        }
        downloadNextPackage();
    }
}
