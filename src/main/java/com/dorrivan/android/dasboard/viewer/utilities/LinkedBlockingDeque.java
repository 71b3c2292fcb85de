package com.dorrivan.android.dasboard.viewer.utilities;

/**
 * The deque ReportDownloader queues its tasks in; the JDK's deque does the work.
 */
public class LinkedBlockingDeque<E> extends java.util.concurrent.LinkedBlockingDeque<E>
{
	private static final long serialVersionUID = 1L;
}
