/*
 * Keeps one process-wide list of the receivers it has registered with LocalBroadcastManager.
 * Through this class a receiver is registered only once, and unregisterAll can remove them all at
 * once. Each register or unregister call checks the list before touching LocalBroadcastManager.
 * The Context passed to the first createInstance or getInstance is kept, and later Context
 * arguments are ignored until destroyInstance clears the instance.
 */
package com.sec.android.service.singlesignon.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 *  This class maintains the list of broadcast receivers registered through the LocalBroadcastManager,
 *  so that all of them can be unregistered at once through unregisterAll().
 */
public class BroadcastReceiverHandler {

	private Context mContext = null;
	/**
	 * CopyOnWriteArrayList iterators walk a snapshot, which lets unregisterAll remove entries
	 * while it iterates.
	 */
	private CopyOnWriteArrayList<BroadcastReceiver> broadcastReceiverList = null;
	private volatile static BroadcastReceiverHandler sSSOServiceBroadcastReceiverHandler = null;

	public static void createInstance(Context context) {
		if (sSSOServiceBroadcastReceiverHandler == null) {
			sSSOServiceBroadcastReceiverHandler = new BroadcastReceiverHandler(
					context);
		}
	}

	public static BroadcastReceiverHandler getInstance(Context context) {
		if (sSSOServiceBroadcastReceiverHandler == null) {
			createInstance(context);
		}
		return sSSOServiceBroadcastReceiverHandler;
	}

	public static void destroyInstance() {
		if (sSSOServiceBroadcastReceiverHandler != null) {
			// Only empties the list. Receivers still in it stay registered with
			// LocalBroadcastManager.
			sSSOServiceBroadcastReceiverHandler.broadcastReceiverList.clear();
			sSSOServiceBroadcastReceiverHandler.broadcastReceiverList = null;
			sSSOServiceBroadcastReceiverHandler.mContext = null;
			sSSOServiceBroadcastReceiverHandler = null;
		}
	}

	private BroadcastReceiverHandler(Context context) {
		mContext = context;
		broadcastReceiverList = new CopyOnWriteArrayList<>();
	}

	public void registerBroadcastReceiver(BroadcastReceiver aBroadcastReceiver,
			String aIntentFilterString) {
		if ((aBroadcastReceiver == null) || (aIntentFilterString == null)
				|| (aIntentFilterString.trim().length() == 0)) {
			// Null receivers and blank actions are ignored without any error.
			return;
		}
		// A receiver already in the list is ignored even when it comes with a new action. After
		// register(r, "A") and then register(r, "B"), r still receives only A. Membership uses
		// equals, which is identity unless the receiver overrides it.
		if (!isBroadcastReceiverRegistered(aBroadcastReceiver)) {
			broadcastReceiverList.add(aBroadcastReceiver);
			LocalBroadcastManager.getInstance(mContext).registerReceiver(
					aBroadcastReceiver, new IntentFilter(aIntentFilterString));
		}
	}

	public void unregisterBroadcastReceiver(BroadcastReceiver aBroadcastReceiver) {
		if (aBroadcastReceiver == null) {
			return;
		}
		if (isBroadcastReceiverRegistered(aBroadcastReceiver)) {
			broadcastReceiverList.remove(aBroadcastReceiver);
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
					aBroadcastReceiver);
		}
	}

	public void unregisterAll() {
		if (!broadcastReceiverList.isEmpty()) {
			Iterator<BroadcastReceiver> itr = broadcastReceiverList.iterator();
			while (itr.hasNext()) {
				BroadcastReceiver receiver = itr.next();
				// Removing while iterating is allowed because the iterator walks the snapshot
				// taken when iteration began. It never throws ConcurrentModificationException and
				// still visits every receiver.
				broadcastReceiverList.remove(receiver);
				LocalBroadcastManager.getInstance(mContext)
						.unregisterReceiver(receiver);
			}
		}
	}

	public void sendBroadcast(Intent aIntentAction) {
		if (aIntentAction != null) {
			// Delivered to every local receiver whose filter matches, including receivers not
			// registered through this class.
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(
					aIntentAction);
		}
	}

	private boolean isBroadcastReceiverRegistered(BroadcastReceiver receiver) {
		return broadcastReceiverList.contains(receiver);
	}

}
