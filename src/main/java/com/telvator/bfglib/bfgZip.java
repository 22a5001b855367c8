/*
 * Wraps java.util.zip.ZipFile to hold one open archive and extract its entries into a directory on
 * external storage. zipOpenFile closes any previous archive first. unzipFileTo needs an open
 * archive and mounted external storage. It skips entries that resolve outside the target, and
 * entries already present unless overwrite is set. It copies each file in 4 KB chunks.
 */
package com.telvator.bfglib;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings("unchecked")
public class bfgZip 
{
    private static final String     TAG = "bfgZip";

    private ZipFile zipFile;

    public boolean zipOpenFile(String fileName)
    {
        // Closing first keeps at most one archive open per instance.
        zipCloseFile();
        try {
            zipFile = new ZipFile(fileName);
        }
        catch (Exception e) {
            // A failed open leaves zipFile null, so the method returns false.
            zipFile = null;
        }
        return (zipFile != null);
    }

    public boolean zipCloseFile()
    {
        if (zipFile != null) {
            try {
                zipFile.close();
            }
            catch (Exception e) {
            }
        }
        // Returns true in every case, even when close throws.
        return true;
    }

    public boolean unzipFileTo(String path, boolean overwrite)
    {
        boolean success = true;

        String state = Environment.getExternalStorageState();
        // Returns false unless external storage is mounted, whatever the path argument is.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            success = false;
        }
        else {
            try {
                File outpath = new File(path);
                outpath.mkdirs();

                byte buffer[] = new byte[4096];
                Enumeration e = zipFile.entries();
                while (e.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry)e.nextElement();
                    // Skip entries that would land outside the target directory
                    File target = new File(path + "/" + entry.getName());
                    // Example: under /sdcard/out, an entry "../x" resolves to /sdcard/x, which
                    // lacks the "/sdcard/out/" prefix and is skipped. The trailing separator also
                    // stops a sibling such as /sdcard/outside from matching.
                    if (!target.getCanonicalPath().startsWith(outpath.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    if (!overwrite && target.exists()) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        File dir = new File(path + "/" + entry.getName());
                        dir.mkdirs();
                    }
                    else {
                        InputStream is = zipFile.getInputStream(entry);
                        String outFileName = path + "/" + entry.getName();
                        // Parent directories are created here because an archive may list a file
                        // before, or without, its directory entry.
                        target.getParentFile().mkdirs();

                        OutputStream os = new FileOutputStream(outFileName);
                        try {
                            int iReadAmount;
                            do {
                                iReadAmount = is.read(buffer, 0, buffer.length);
                                if (iReadAmount > 0) {
                                    os.write(buffer, 0, iReadAmount);
                                }
                            }
                            while (iReadAmount >= 0);
                            os.flush();
                        }
                        finally {
                            os.close();
                            is.close();
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception stops extraction partway; files already written stay on disk.
                success = false;
            }
        }

        return success;
    }
}
