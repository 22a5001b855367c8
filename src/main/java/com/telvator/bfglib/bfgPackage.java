/*
 * Describes one package download: the URL, the consumer that receives it, a retry counter, the
 * path of the local zip file and the stream that bytes are written to. bfgPackageManager queues
 * these objects, changes their fields while each download runs, and reads the consumer when it
 * unpacks the zip.
 */
package com.telvator.bfglib;

import java.io.OutputStream;

public class bfgPackage {

    private int retryCount = 0;
    public int getretryCount() { return retryCount; }
    public void setretryCount(int _retryCount) { retryCount = _retryCount; }

    private String url;
    public String geturl() { return url; }
    public void seturl(String _url) { url = _url; }

    private bfgPackageConsumer consumer;
    public bfgPackageConsumer getconsumer() { return consumer; }
    public void setconsumer(bfgPackageConsumer _consumer) { consumer = _consumer; }

    private String filename;
    public String getfilename() { return filename; }
    public void setfilename(String _filename) { filename = _filename; }

    private OutputStream outputStream;
    public OutputStream getoutputStream() { return outputStream; }
    public void setoutputStream(OutputStream _outputStream) { outputStream = _outputStream; }

    /**
     * The zip path comes from the consumer, so theConsumer must not be null. For example, a
     * package path of "/cache" gives "/cache/package.zip", which the manager later unzips back
     * into that same folder.
     */
    public bfgPackage(String theURL, bfgPackageConsumer theConsumer) {
        url = theURL;
        consumer = theConsumer;
        filename = consumer.getPackagePath() + "/package.zip";
    }
};
