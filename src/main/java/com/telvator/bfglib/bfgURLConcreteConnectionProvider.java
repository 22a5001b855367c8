/*
 * Creates a bfgURLConnection for each request, passing the delegate on as its listener.
 */
package com.telvator.bfglib;

class bfgURLConcreteConnectionProvider implements bfgURLConnectionProvider {

	@Override
	public bfgURLConnectionInterface provide(String URL, Object delegate) {
		
		// A delegate that is not a bfgURLConnectionListener throws ClassCastException; null passes
		// through.
		return new bfgURLConnection(URL, (bfgURLConnectionListener) delegate);
	
	}

}
