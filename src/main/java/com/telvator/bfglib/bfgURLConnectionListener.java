/*
 * Callbacks through which a URL request reports its response code, body bytes, error text and
 * completion.
 */
package com.telvator.bfglib;

public interface bfgURLConnectionListener 
{
    void connection(bfgURLConnectionInterface connection, byte[] data);
    void connection(bfgURLConnectionInterface connection, int responseCode);
    void connection(bfgURLConnectionInterface connection, String error);
    void connectionDidFinishLoading(bfgURLConnectionInterface connection);
}
