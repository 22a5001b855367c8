/*
 * Factory that creates a URL request for a given URL and listener.
 */
package com.telvator.bfglib;

public interface bfgURLConnectionProvider 
{
    bfgURLConnectionInterface provide(String strUrl, Object listener);
}
