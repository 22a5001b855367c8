/*
 * Performs one HTTP request on an AsyncTask background thread and reports the outcome to a
 * bfgURLConnectionListener. doInBackground opens the connection, posts the form body if one was
 * set, reports the response code, and on HTTP 200 reads the whole response into mData; a failure
 * is recorded in mErrorMessage instead. onPostExecute then runs on the UI thread and delivers
 * either the error text or the data followed by connectionDidFinishLoading, unless
 * cancelConnection was called. setHTTPBody must be called before start or startSynchronous,
 * because the body is read only in the background step.
 */
package com.telvator.bfglib;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class bfgURLConnection extends AsyncTask<URL, Void, Void> implements bfgURLConnectionInterface
{
    private static final String TAG = "bfgURLConnection";

    private String              mStrUrl;
    private String              mPostBody;
    private byte[]              mData;
    /**
     * Volatile because it is set on the caller's thread and read on the background thread and in
     * onPostExecute.
     */
    private volatile boolean    mCancelled;
    private String              mErrorMessage;
    private bfgURLConnectionListener    mListener;

    public bfgURLConnection (String strUrl, bfgURLConnectionListener listener)
    {
        mStrUrl = strUrl;
        mPostBody = null;
        mListener = listener;
    }

    public void setHTTPBody (String httpBody)
    {
        mPostBody = httpBody;
    }

    public void start ()
    {
        this.execute();
    }

    public void startSynchronous () {
        try {
            // Blocks for up to 5000 ms. A timeout, interruption or failure is ignored, and a
            // timeout does not stop the task, so the listener callbacks can still arrive later.
            this.execute().get(5000, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException | ExecutionException | TimeoutException e) {
        }
    }

    public void cancelConnection ()
    {
        mCancelled = true;
    }

    /**
     * The placeholders survive encoding because URLEncoder leaves letters and '_' unchanged. For
     * example, "a=b c&d=e" becomes "a__KV_DELIM__b c__KV_SEPARATOR__d__KV_DELIM__e", the space is
     * encoded as '+', and the result is restored to "a=b+c&d=e".
     */
    public String urlEncodeUTF8(String toBeEncoded)
    throws UnsupportedEncodingException
    {
        // Encode the body but keep the '&' and '=' separators unencoded
        toBeEncoded = toBeEncoded.replace("&", "__KV_SEPARATOR__");
        toBeEncoded = toBeEncoded.replace("=", "__KV_DELIM__");
        String encoded = URLEncoder.encode(toBeEncoded, "UTF-8");
        encoded = encoded.replace("__KV_SEPARATOR__", "&");
        encoded = encoded.replace("__KV_DELIM__", "=");
        return encoded;    
    }

    protected Void doInBackground (URL... params)
    {
        HttpURLConnection urlConnection = null;
        mErrorMessage = null;

        try {
            URL url = new URL(mStrUrl);
            urlConnection = (HttpURLConnection)url.openConnection();

            if (mPostBody != null) {
                urlConnection.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body length need not
                // be known before writing.
                urlConnection.setChunkedStreamingMode(0);

                urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(urlEncodeUTF8(mPostBody).getBytes("UTF-8"));
                out.flush();
            }

            // getResponseCode sends the request and waits for the status line. The cancel check
            // comes after it, so a cancelled request still makes the round trip but reports
            // nothing.
            int iResponseCode = urlConnection.getResponseCode();
            if (mCancelled) {
                return null;
            }
            // Runs on the background thread, before any data. For a code other than 200 no error
            // is recorded, so onPostExecute still reports mData, which is null on a fresh
            // connection, and then completion.
            mListener.connection(this, iResponseCode);
            if (iResponseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            mData = bfgUtils.dataFromInputStream(in);
            if (mData == null) {
            }
            in.close();
        }
        catch (IOException e) {
            // When the connection can still report a status message, that message replaces the
            // exception text.
            mErrorMessage = "Unspecified error: " + e.toString();
            if (urlConnection != null) {
                try {
                    String strMessage = urlConnection.getResponseMessage();
                    if (strMessage != null) {
                        mErrorMessage = strMessage;
                    }
                }
                catch (IOException f) {
                }
            }
        }
        catch (Exception e) {
            mErrorMessage = "Unspecified non-IO error: " + e.toString();
        }
        finally {
            // Runs on every path, including the early returns above.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return null;
    }

    protected void onPostExecute(Void v)
    {
        super.onPostExecute(v);
        if (mCancelled) {
            return;
        }
        // A non-null message means one of the catch blocks ran; only the success path gets
        // connectionDidFinishLoading.
        if (mErrorMessage != null) {
            mListener.connection(this, mErrorMessage);
        }
        else {
            mListener.connection(this, mData);
            mListener.connectionDidFinishLoading(this);
        }
    }

}
