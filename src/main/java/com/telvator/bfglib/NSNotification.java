/*
 * Pairs a notification name with an optional payload object. notificationWithName sets both, and
 * also takes a pooled Message from Message.obtain whose obj refers back to the new notification.
 */
package com.telvator.bfglib;

import android.os.Message;

public class NSNotification
{
	private String		m_aName;
	private Object		m_anObject;

	private Message		m_message;

	public static final String BFG_NOTIFICATION_NAME = "notification_name";
	public static final String BFG_NOTIFICATION_DATA= "notification_data";

	public static final NSNotification notificationWithName(String aName, Object anObject)
	{

		NSNotification ret = new NSNotification();
		ret.m_aName = aName;
		ret.m_anObject = anObject;

		Message msg = Message.obtain();
		msg.obj = ret;
		ret.m_message = msg;

		return ret;
	}

	public String getName()
	{
		return m_aName;
	}

	public Object getObject()
	{
		return m_anObject;
	}

	public Message getMessage()
	{
		return m_message;
	}


} //class NSNotification
