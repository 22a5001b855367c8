/*
 * Methods a caller uses to configure and launch a URL request.
 */
package com.telvator.bfglib;

public interface bfgURLConnectionInterface 
{
    public void start();
    public void startSynchronous();
    public void setHTTPBody(String httpBody);
}
