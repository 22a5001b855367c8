/*
 * Keeps a registry of observers by notification name and delivers notifications to them by
 * reflection. addObserver finds a public method on the observer that takes one NSNotification and
 * files it in that name's list. postNotification either calls those methods at once on the
 * caller's thread or, when the delay is positive, sends a Message to this Handler so that
 * handleMessage delivers it later on the Handler's looper thread. One shared instance lives in a
 * static field: defaultCenter returns null until initialize runs, and destroy empties every list
 * and drops the instance.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class NSNotificationCenter extends Handler
{
	// common event names used here
	public final static String BFG_NOTIFICATION_APP_PAUSE = "bfg_app_pause";
	public final static String BFG_NOTIFICATION_APP_RESUME = "bfg_app_resume";
	public final static String BFG_NOTIFICATION_APP_STOP = "bfg_app_stop";

	private static NSNotificationCenter ms_defaultCenter = null;

	/**
	 * Maps each notification name to its observer list; lists are created on the first addObserver
	 * for a name.
	 */
	private HashMap<String, bfgObserverList> m_eventObservers = new HashMap<String, bfgObserverList>();

	public void handleMessage(Message msg)
	{
		// Only messages that carry an NSNotification are delivered; any other message reaching
		// this handler is ignored.
		if (msg.obj instanceof NSNotification)
		{
			NSNotification notification = (NSNotification)msg.obj;
			handleNotification(notification);
		}
	}

	private NSNotificationCenter()
	{
	}

	/**
	 * The implicit Handler constructor binds delayed delivery to the Looper of the thread that
	 * calls this first; on a thread without a Looper, Handler construction throws.
	 */
	public static void initialize()
	{
		if (ms_defaultCenter == null)
			ms_defaultCenter = new NSNotificationCenter();
	}

	public static void destroy()
	{
		if (ms_defaultCenter != null)
		{
			ms_defaultCenter.clearAllObservers();
			ms_defaultCenter = null;
		}
	}

	/**
	 * Empties each per-name list before removing all the name mappings.
	 */
	private void clearAllObservers()
	{
		Set<String> setKeys = m_eventObservers.keySet();
        String strKey;
		bfgObserverList observerList;
        for (Iterator<String> i = setKeys.iterator(); i.hasNext();)
        {
        	strKey = i.next();
        	observerList = m_eventObservers.get(strKey);
        	observerList.removeAllObservers();
        }

		// now clear out the mappings
		m_eventObservers.clear();
	}

	/**
	 * Does nothing before initialize or after destroy; otherwise it delivers at once on the
	 * calling thread, with no delay option.
	 */
	public static void dispatchNotification(NSNotification notification)
	{
		if (ms_defaultCenter != null)
		{
			ms_defaultCenter.handleNotification(notification);
		}
	}

	/**
	 * A notification with a null name, or with a name that has no registered list, is dropped
	 * silently.
	 */
	private void handleNotification(NSNotification notification)
	{
		String strName = notification.getName();
		if (strName != null)
		{
			bfgObserverList observerList = m_eventObservers.get(strName);
			if (observerList != null)
			{
				// iterate through list, notifying observers
				observerList.notifyObservers(notification);
			}
		}
	}

	public static NSNotificationCenter defaultCenter()
	{
		return ms_defaultCenter;
	}

	/**
	 * The delay is in milliseconds; zero or a negative value delivers before this method returns.
	 */
	public void postNotification(NSNotification notification, long delay)
	{
		if (delay > 0)
			sendMessageDelayed(obtainMessage(0, notification), delay);
		else
			handleNotification(notification);
	}

	/**
	 * getMethod matches only public methods, inherited ones included, whose single parameter is
	 * exactly NSNotification. If none is found, the exception is logged and nothing is registered.
	 * Adding the same observer twice for one name keeps the first record. The sender is stored
	 * only for matching on removal, and delivery ignores it.
	 */
	public void addObserver(Object notificationObserver, String notificationSelector, String notificationName, Object notificationSender)
	{
		Class<?>[] classParams = new Class[] {NSNotification.class};
		synchronized (m_eventObservers)
		{
			try
			{
				Method callback = notificationObserver.getClass().getMethod(notificationSelector, classParams);
				if (callback != null)
				{
					bfgObserverList observerList = m_eventObservers.get(notificationName);
					if (observerList == null)
					{
						observerList = new bfgObserverList(notificationName);
					}
					observerList.addObserver(notificationObserver, callback, notificationSender);
					m_eventObservers.put(notificationName, observerList);
				}
			}
			catch (Exception eX)
			{
				Log.e("NSNotificationCenter", "no public method " + notificationSelector + "(NSNotification) to observe " + notificationName, eX);
			}
		}
	}

	/**
	 * Removes the observer from every name list whatever its sender; the name entries stay in the
	 * map even when their lists become empty.
	 */
	public void removeObserver(Object notificationObserver)
	{
		Set<String> setKeys = m_eventObservers.keySet();
        String strKey;
		bfgObserverList observerList;
        for (Iterator<String> i = setKeys.iterator(); i.hasNext();)
        {
        	strKey = i.next();
        	observerList = m_eventObservers.get(strKey);
			observerList.removeObserver(notificationObserver, null);
        }
	}

	/**
	 * With a null sender the observer is removed regardless of sender; otherwise it is removed
	 * only when the stored sender is the same object.
	 */
	public void removeObserver(Object notificationObserver, String notificationName, Object notificationSender)
	{
		bfgObserverList observerList = m_eventObservers.get(notificationName);
		if (observerList != null)
			observerList.removeObserver(notificationObserver, notificationSender);
	}


	/**
	 * Holds the records for one notification name; the constructor does not keep the name.
	 */
	private static class bfgObserverList
	{
		private Vector<bfgObserverRec> m_vctListeners = new Vector<bfgObserverRec>();

		public bfgObserverList(String strEventName)
		{
		}

		public void addObserver(Object observer, Method selector, Object sender)
		{
			bfgObserverRec observerRec = findObserver(observer);
			if (observerRec == null)
			{
				// not there yet, add it
				observerRec = new bfgObserverRec(observer, selector, sender);
				m_vctListeners.add(observerRec);
			}
		}

		/**
		 * Returns how many records remain after the removal attempt.
		 */
		public int removeObserver(Object observer, Object sender)
		{
			bfgObserverRec observerRec;

			observerRec = findObserver(observer);
			if (observerRec != null)
			{
				if (((sender == null) || (observerRec.m_sender == sender)))
				{
					m_vctListeners.remove(observerRec);
				}
			}

			return m_vctListeners.size();
		}

		public void removeAllObservers()
		{
			m_vctListeners.clear();
		}

		/**
		 * A linear scan that matches by reference (==), not equals, so two equal but distinct
		 * observer objects each get their own record.
		 */
		private bfgObserverRec findObserver(Object observer)
		{
			bfgObserverRec observerRec;

			for (int eachObserver = 0; eachObserver < m_vctListeners.size(); eachObserver++)
			{
				observerRec = m_vctListeners.elementAt(eachObserver);
				if (observerRec.m_observer == observer)
				{
					return observerRec;
				}
			}
			return null;
		}

		public void notifyObservers(NSNotification notification)
		{
			bfgObserverRec observerRec;
			// Delivery iterates over a copy, so observers can add or remove records while being
			// notified without disturbing this loop; a record removed during the pass still
			// receives the current notification.
			Vector<bfgObserverRec> vctListeners = new Vector<bfgObserverRec>(m_vctListeners);

			for (int eachObserver = 0; eachObserver < vctListeners.size(); eachObserver++)
			{
				observerRec = vctListeners.elementAt(eachObserver);

				try
				{
					// Access and argument errors are skipped silently. An exception thrown inside
					// an observer is logged with its cause, and the remaining observers are still
					// called.
					observerRec.m_selector.invoke(observerRec.m_observer, notification);
				}
				catch (IllegalAccessException ex)
				{
				}
				catch (IllegalArgumentException ex)
				{
				}
				catch (InvocationTargetException ex)
				{
					Log.e("NSNotificationCenter", "observer of " + notification.getName() + " failed", ex.getCause());
				}
			}
		}

		private class bfgObserverRec
		{
			public Object m_observer;
			public Method m_selector;
			public Object m_sender;

			public bfgObserverRec(Object observer, Method selector, Object sender)
			{
				m_observer = observer;
				m_selector = selector;
				m_sender = sender;
			}
		}
	}
}
