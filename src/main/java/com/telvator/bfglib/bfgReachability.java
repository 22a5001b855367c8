/*
 * Reports whether a network is connected and whether it is WiFi or another type, using Android's
 * ConnectivityManager through bfgManager's base context. Each factory method returns a new
 * instance holding a one-time snapshot in reachabilityStatus and localWiFiRef; none of them
 * contacts the host or address it is given. After startNotifier registers an instance as a
 * broadcast receiver, onReceive updates that instance's status from connectivity broadcasts and
 * posts kBFGReachabilityChangedNotification.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;

@SuppressWarnings("unused")
public class bfgReachability extends BroadcastReceiver
{
    private static final String TAG = "bfgReachability";
    /***
     * Posted when the network reachability changes.
     */
    public static final String kBFGReachabilityChangedNotification = "kBFGReachabilityChangedNotification";

    /***
     * NetworkNotReachable indicates that a connection is not possible
     */
    public static final int bfgNetworkNotReachable = 0;
    /***
     * NetworkReachableViaWiFi indicates a connection through a WIFI network
     */
    public static final int bfgNetworkReachableViaWiFi = 1;
    /***
     * NetworkReachableViaWWAN indicates a connection through a carrier's network
     */
    public static final int bfgNetworkReachableViaWWAN = 2;

    /**
     * Set when a snapshot or broadcast saw WiFi; reachabilityForLocalWiFi uses it to keep only a
     * WiFi status.
     */
    private boolean localWiFiRef = false;
    /**
     * Holds one of the three bfgNetwork constants and stays NotReachable unless a connected
     * network is found.
     */
    private int reachabilityStatus = bfgNetworkNotReachable;

    private bfgReachability(){}

    /**
     * Snapshot of the active network only. A connected WiFi network gives the WiFi status, and any
     * other connected type gives WWAN. A null context, manager or active network leaves the status
     * NotReachable. hostName appears only in an error message.
     */
    public static bfgReachability reachabilityWithHostName(String hostName)
    {
        bfgReachability retVal = new bfgReachability();
        Context context = bfgManager.getBaseContext();
        String strErrorMessage = null;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null)
                {
                    if (netInfo.isAvailable() && netInfo.isConnected())
                    {
                        try
                        {
                            int iType = netInfo.getType();
                            if (iType == ConnectivityManager.TYPE_WIFI)
                            {
                                retVal.reachabilityStatus = bfgNetworkReachableViaWiFi;
                                retVal.localWiFiRef = true;
                            }
                            else
                            {
                                retVal.reachabilityStatus = bfgNetworkReachableViaWWAN;
                            }
                        } catch (Exception e)
                        {
                            strErrorMessage = "reachabilityWithHostName: Exception encountered attempting to reach " + hostName;
                        }
                    }
                }
                else
                {
                    strErrorMessage = "reachabilityWithHostName: NetworkInfo was null";
                }
            }
            else
            {
                strErrorMessage = "reachabilityWithHostName: ConnectivityManager was null";
            }
        }
        else
        {
            strErrorMessage = "reachabilityWithHostName: Context was null";
        }
        return retVal;
    }

    /**
     * Like reachabilityWithHostName, but when there is no active network it scans all networks for
     * a connected mobile or WiFi one.
     */
    public static bfgReachability reachabilityWithAddress(InetSocketAddress hostAddress)
    {
        String strErrorMessage = null;
        NetworkInfo netInfo = null;
        InetAddress netAddress = null;

    	Context context = bfgManager.getBaseContext();
        bfgReachability retVal = new bfgReachability();
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = cm.getActiveNetworkInfo();
            if (netInfo == null)
            {
            	// no active network; look for a connected mobile or WiFi network
            	NetworkInfo[] allNetInfo = cm.getAllNetworkInfo();
            	// If no entry matches, the loop leaves netInfo at the last entry, which is why the
            	// check below tests availability again; an empty array leaves netInfo null.
            	for (int i=0; i<allNetInfo.length; i++)
            	{
            		netInfo = allNetInfo[i];
            		if (netInfo.isAvailable()
            		&&	netInfo.isConnected()
            		&& (netInfo.getType() == ConnectivityManager.TYPE_MOBILE || netInfo.getType() == ConnectivityManager.TYPE_WIFI))
            		{ break; }	//stop looking
            	}            	
            }
            
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected())
            {
	            try
	            {
	                // The address is kept only for the log message; the status depends solely on
	                // the network type.
	                netAddress = hostAddress.getAddress();
	                int iType = netInfo.getType();
	                if (iType == ConnectivityManager.TYPE_WIFI)
	                {
	                    retVal.reachabilityStatus = bfgNetworkReachableViaWiFi;
	                    retVal.localWiFiRef = true;
	                }
	                else
	                {
	                    retVal.reachabilityStatus = bfgNetworkReachableViaWWAN;
	                }
	            } catch (Exception e)
	            {
	                strErrorMessage = "reachabilityWithAddress: Exception encountered attempting to reach ";
	            }
            }
            
            if (strErrorMessage != null)
            {
                String strAddress = "Unspecified";
                if (netAddress != null) { strAddress = netAddress.toString(); }
                Log.d(TAG, "reachabilityWithAddress: Exception encountered attempting to reach " + strAddress);
            }
        }
        return retVal;
    }

    public static bfgReachability reachabilityForInternetConnection()
    {
        // Port 0 with the wildcard address; only the device's network state is examined, not this
        // address.
        InetSocketAddress address = new InetSocketAddress(0);
        return bfgReachability.reachabilityWithAddress(address);
    }

    /**
     * Same snapshot, turned into NotReachable when the connected network is not WiFi.
     */
    public static bfgReachability reachabilityForLocalWiFi()
    {
    	InetSocketAddress address = new InetSocketAddress(0);
        bfgReachability retVal = bfgReachability.reachabilityWithAddress(address);
        if (retVal.localWiFiRef == false)
        {
        	retVal.reachabilityStatus = bfgNetworkNotReachable;
        }
        return retVal;
    }

    /**
     * Registers this instance for connectivity broadcasts and returns true. Without a base context
     * it registers nothing and returns false. stopNotifier must be called on the same instance to
     * unregister.
     */
    public boolean startNotifier() {
        boolean retVal = false;
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            IntentFilter aFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, aFilter);
            retVal = true;
        }
        return retVal;
    }

    public void stopNotifier() {
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            context.unregisterReceiver(this);
        }
    }
 
    /**
     * The snapshot value, or the latest broadcast value once startNotifier is active on this
     * instance.
     */
    public int currentReachabilityStatus() {
        return reachabilityStatus;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
            NetworkInfo aNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // When connected, a mobile or WiFi network sets the status. Other types leave it
            // unchanged, and the change notification is posted only if the resulting status is
            // reachable.
            if(!noConnectivity) {
                if(aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    reachabilityStatus = bfgNetworkReachableViaWWAN;
                } else if (aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    reachabilityStatus = bfgNetworkReachableViaWiFi;
                    localWiFiRef = true;
                }
                
                if(reachabilityStatus != bfgNetworkNotReachable) {
                    NSNotification msg = NSNotification.notificationWithName(bfgReachability.kBFGReachabilityChangedNotification, null);
                    NSNotificationCenter.defaultCenter().postNotification(msg, 0);
                }
            }
            else if (aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE || aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                reachabilityStatus = bfgNetworkNotReachable;
                NSNotification msg = NSNotification.notificationWithName(bfgReachability.kBFGReachabilityChangedNotification, null);
                NSNotificationCenter.defaultCenter().postNotification(msg, 0);
            }
        }
    }
}
