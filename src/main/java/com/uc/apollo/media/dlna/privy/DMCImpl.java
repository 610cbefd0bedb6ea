/*
 * Connects the app to a native DLNA media controller and keeps a main-thread registry of the
 * renderer devices it reports. Native calls (open, close, network state, send action) run on a
 * private worker HandlerThread. Native callbacks pass through onMessage to a main-looper handler,
 * which updates the device map and notifies listeners. acquire and release reference-count the
 * session: only the first acquire opens it and only the last release closes it. While open, timed
 * main-thread messages refresh discovery, check device liveness and drive queued per-device
 * actions.
 */
package com.uc.apollo.media.dlna.privy;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.uc.apollo.android.NetworkMonitor;
import com.uc.apollo.annotation.KeepForRuntime;
import com.uc.apollo.impl.DlnaSupport;
import com.uc.apollo.media.dlna.DLNADevInfo;
import com.uc.apollo.media.dlna.DLNAMediaControllerListener;
import com.uc.apollo.util.TimeFormat;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All state is static and the constructor is private, so there is a single controller per process.
 */
public class DMCImpl {
	// number of acquire() calls not yet matched by release()
	private static AtomicInteger refCount = new AtomicInteger();

	/**
	 * Created on the first addListener; it stays null until then, so every reader checks for null
	 * first.
	 */
	private static HashSet<DLNAMediaControllerListener> listeners;
	/**
	 * Keyed by the hashCode of each device's ID string; getDevice hashes the same way to look a
	 * device up.
	 */
	private static SparseArray<DMCDevice> devices = new SparseArray<DMCDevice>();
	/**
	 * Null until ThreadHolder.start runs, and isClosed treats null as closed.
	 */
	static Handler workerHandler;
	/**
	 * Created together with workerHandler; it runs on the main looper.
	 */
	private static Handler mainHandler;

	/**
	 * Starts the worker thread and both handlers at most once.
	 */
	static final class ThreadHolder {
		private static HandlerThread thread;

		static void start() {
			// A non-null workerHandler means the thread already runs, so repeated starts after a
			// close reuse the same thread and handlers.
			if (!DlnaSupport.isAvailable() || workerHandler != null)
				return;

			thread = new HandlerThread("ucmedia.dmc[J]");
			thread.start();
			workerHandler = new WorkerHandler(thread.getLooper());
			mainHandler = new MainHandler();
		}
	}

	/**
	 * The set ignores a listener that is already registered.
	 */
	public static void addListener(DLNAMediaControllerListener listener) {
		if (listeners == null)
			listeners = new HashSet<DLNAMediaControllerListener>();
		listeners.add(listener);
	}

	public static void removeListener(DLNAMediaControllerListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public static SparseArray<DMCDevice> getDevices() {
		return devices;
	}

	/**
	 * Copies the values in SparseArray index order, which is ascending key (ID hash) order.
	 */
	public static DMCDevice[] getDeviceList() {
		DMCDevice[] devs = new DMCDevice[devices.size()];
		for (int i = 0, size = devices.size(); i != size; ++i)
			devs[i] = devices.valueAt(i);
		return devs;
	}

	/**
	 * Only the 0→1 transition opens: two acquire calls leave the count at 2, and only the first
	 * one reaches MSG_OPEN.
	 */
	public static void acquire() {
		if (refCount.getAndIncrement() != 0)
			return;

		// The count has already been raised, so a later release still balances it even when DLNA
		// is unavailable.
		if (!DlnaSupport.isAvailable())
			return;

		ThreadHolder.start();
		workerHandler.sendEmptyMessage(MSG_OPEN);
		// Starts the refresh loop after 6 s; MainHandler re-arms it for as long as sending
		// succeeds.
		mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_SEND_NEXT_ACTION), 6000);
	}

	public static void release() {
		// Only the 1→0 transition closes: with a count of 2, the first release gives 1 and
		// returns, and the second gives 0 and closes.
		if (refCount.getAndDecrement() != 1)
			return;

		if (workerHandler == null)
			return;

		if (!DlnaSupport.isAvailable())
			return;

		workerHandler.sendEmptyMessage(MSG_CLOSE);
		// Drops every pending refresh, device check and timeout message, so no timer outlives the
		// session.
		mainHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Closed while no acquire is outstanding or the worker thread was never started.
	 */
	private static boolean isClosed() {
		return refCount.get() <= 0 || workerHandler == null;
	}

	/**
	 * Handles a devRemoved message from native; an unknown ID only triggers the empty-map check
	 * below.
	 */
	private static void onDeviceRemoved(DMCMessage msg) {
		{
			DMCDevice device = getDevice(msg.deviceId);
			if (device != null) {
				StringBuilder log = new StringBuilder();
				log.append("on device removed - ");

				StringBuilder sb = new StringBuilder();
				sb.append("name: ").append(device.name).append(", ");
				sb.append("state: ").append(DeviceUtils.stateToString(device.state)).append(", ");
				sb.append("position: ").append(TimeFormat.format(device.currentPosition * 1000, true)).append("/")
						.append(TimeFormat.format(device.duration * 1000, true)).append(", ");
				sb.append("id: ").append(device.ID).append(", ");
				sb.setLength(sb.length() - 2);
				log.append(sb.toString());

				// Removes the device before notifying, so listeners already see it gone from
				// getDevices.
				devices.remove(msg.deviceId.hashCode());

				// Any action still pending on the removed device is reported to listeners as
				// failed with code 1 before onDevRemoved.
				if (listeners != null && listeners.size() > 0) {
					String actionName = device.getPendingActionName();
					if (actionName != null) {
						// Callbacks iterate over an array copy, so a listener may add or remove
						// listeners without disturbing the HashSet during iteration.
						DLNAMediaControllerListener[] cb = new DLNAMediaControllerListener[listeners.size()];
						listeners.toArray(cb);
						for (DLNAMediaControllerListener l : cb) {
							l.onDevExecuteActionFailure(device.ID, actionName, 1);
						}
					}
					if (listeners.size() > 0) {
						DLNAMediaControllerListener[] cb = new DLNAMediaControllerListener[listeners.size()];
						listeners.toArray(cb);
						for (DLNAMediaControllerListener l : cb) {
							l.onDevRemoved(device);
						}
					}
				}
			}
			// With no devices left, the liveness check stops and the refresh loop returns to its
			// faster 6 s pace.
			if (devices.size() == 0) {
				mainHandler.removeMessages(MSG_CHECK_DEVICES);
				mainHandler.removeMessages(MSG_SEND_NEXT_ACTION);
				if (!isClosed())
					mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_SEND_NEXT_ACTION), 6000);
			}
		}
	}

	/**
	 * Stores a newly parsed device, notifies listeners and moves the refresh loop to the 15 s pace
	 * used while devices exist.
	 */
	private static void onDeviceAdded(DMCDevice device) {
		{
			StringBuilder log = new StringBuilder();
			log.append("on device added - ");

			StringBuilder sb = new StringBuilder();
			sb.append("name: ").append(device.name).append(", ");
			if (DeviceUtils.isNotEmpty(device.manufacturer))
				sb.append("manufacturer: ").append(device.manufacturer).append(", ");
			if (DeviceUtils.isNotEmpty(device.modelDescription))
				sb.append("modelDescription: ").append(device.modelDescription).append(", ");
			if (DeviceUtils.isNotEmpty(device.modelName))
				sb.append("modelName: ").append(device.modelName).append(", ");
			if (DeviceUtils.isNotEmpty(device.modelNumber))
				sb.append("modelNumber: ").append(device.modelNumber).append(", ");
			sb.append("state: ").append(DeviceUtils.stateToString(device.state)).append(", ");
			sb.append("position: ").append(TimeFormat.format(device.currentPosition, true)).append("/")
					.append(TimeFormat.format(device.duration, true)).append(", ");
			if (DeviceUtils.isNotEmpty(device.url))
				sb.append("url: ").append(device.url).append(", ");
			sb.append("id: ").append(device.ID).append(", ");
			sb.append("advrTimeout: ").append(device.advrTimeout).append(", ");
			sb.append("icon count: ").append(device.icons == null || device.icons.length == 0 ? 0 : device.icons.length)
					.append(", ");
			sb.setLength(sb.length() - 2);
			log.append(sb.toString());

			// append assumes keys arrive in ascending order and falls back to a normal put
			// otherwise; an ID with the same hash replaces the earlier entry.
			devices.append(device.ID.hashCode(), device);
			if (listeners != null && listeners.size() > 0) {
				DLNAMediaControllerListener[] cb = new DLNAMediaControllerListener[listeners.size()];
				listeners.toArray(cb);
				for (DLNAMediaControllerListener l : cb) {
					l.onDevAdded(device);
				}
			}

			// Marks the device alive, then runs a dispatch and timeout pass.
			device.markAlive();

			scheduleTimeoutCheck();
			mainHandler.removeMessages(MSG_SEND_NEXT_ACTION);
			mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_SEND_NEXT_ACTION), 15000);
		}
	}

	/**
	 * id must be non-null, since it is hashed.
	 */
	private static DMCDevice getDevice(String id) {
		return devices.get(id.hashCode());
	}

	/**
	 * Expects data as a two-element String array that is handed to device.updateStatus; any other
	 * shape leaves the type UNKNOWN.
	 */
	private static void onStatusUpdate(DMCMessage msg) {
		{
			DMCDevice device = getDevice(msg.deviceId);
			if (device != null) {
				DLNAMediaControllerListener.StatusType type = DLNAMediaControllerListener.StatusType.UNKNOWN;
				if (msg.data instanceof Object[]) {
					Object[] array = (Object[]) msg.data;
					if (array.length == 2 && array[0] instanceof String && array[1] instanceof String) {
						type = device.updateStatus((String) array[0], (String) array[1]);
					}
				}
				// Only a recognised status type reaches listeners and reruns the dispatch and
				// timeout pass.
				if (type != DLNAMediaControllerListener.StatusType.UNKNOWN && listeners != null && listeners.size() > 0) {
					DLNAMediaControllerListener[] cb = new DLNAMediaControllerListener[listeners.size()];
					listeners.toArray(cb);
					for (DLNAMediaControllerListener l : cb) {
						l.onDevStatusUpdate(device, type);
					}
					scheduleTimeoutCheck();
				}
			}
		}
	}

	/**
	 * Code 0 means success; any other code is passed to listeners as the failure code.
	 */
	private static void onActionResult(DMCMessage msg) {
		{
			boolean succ = msg.code == 0;
			String actionName = (String) msg.data;
			// Maps native action names onto the names listeners see: SetAVTransportURI becomes
			// SetUrl and Play becomes Start.
			if ("SetAVTransportURI".equals(actionName))
				actionName = "SetUrl";
			else if ("Play".equals(actionName))
				actionName = "Start";

			DMCDevice device = getDevice(msg.deviceId);
			if (device != null) {
				device.onActionResult(succ, actionName);

				if (listeners != null) {
					DLNAMediaControllerListener[] cb = new DLNAMediaControllerListener[listeners.size()];
					listeners.toArray(cb);
					if (succ) {
						for (DLNAMediaControllerListener l : cb) {
							l.onDevExecuteActionSuccess(device.ID, actionName);
						}
					} else {
						for (DLNAMediaControllerListener l : cb) {
							l.onDevExecuteActionFailure(device.ID, actionName, msg.code);
						}
					}
				}
				scheduleTimeoutCheck();
			}
		}
	}

	/**
	 * Sends the action built by createNextAction straight to the worker, with no device lookup.
	 */
	public static void sendNextAction() {
		sendAction(DMCAction.createNextAction());
	}

	/**
	 * This method and the device commands below do nothing for an unknown ID, and rerun the
	 * dispatch and timeout pass only when the device call returns true.
	 */
	public static void updateDeviceInfo(String id, String actionName, String data) {
		DMCDevice device = getDevice(id);
		if (device != null) {
			if (device.updateInfo(actionName, data)) {
				scheduleTimeoutCheck();
			}
		}
	}

	public static void startDevice(String id) {
		DMCDevice device = getDevice(id);
		if (device != null) {
			if (device.start()) {
				scheduleTimeoutCheck();
			}
		}
	}

	public static void stopDevice(String id) {
		DMCDevice device = getDevice(id);
		if (device != null) {
			if (device.stop()) {
				scheduleTimeoutCheck();
			}
		}
	}

	public static void setDeviceValue(String id, int _value) {
		DMCDevice device = getDevice(id);
		if (device != null) {
			if (device.setValue(_value)) {
				scheduleTimeoutCheck();
			}
		}
	}

	public static void pauseDevice(String id) {
		DMCDevice device = getDevice(id);
		if (device != null) {
			if (device.pause()) {
				scheduleTimeoutCheck();
			}
		}
	}

	public static void resumeDevice(String id) {
		DMCDevice device = getDevice(id);
		if (device != null) {
			if (device.resume()) {
				scheduleTimeoutCheck();
			}
		}
	}

	public static void resetDevice(String id) {
		DMCDevice device = getDevice(id);
		if (device != null) {
			if (device.reset()) {
				scheduleTimeoutCheck();
			}
		}
	}

	/**
	 * checkTimeouts also sends each device's next queued action. While any device still has a
	 * pending action, a single 2 s MSG_TIMEOUT is kept armed; otherwise it is cancelled.
	 */
	private static void scheduleTimeoutCheck() {
		if (checkTimeouts()) {
			// The hasMessages check keeps repeated calls from stacking several timers.
			if (!mainHandler.hasMessages(MSG_TIMEOUT)) {
				mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_TIMEOUT), 2000);
			}
		} else {
			mainHandler.removeMessages(MSG_TIMEOUT);
		}
	}

	/**
	 * Visits every device even after a pending action is found, because each device may need its
	 * next action or its timeout sent.
	 */
	private static boolean checkTimeouts() {
		boolean needCheckTimeout = false;
		for (int i = 0, len = devices.size(); i != len; ++i) {
			DMCDevice device = devices.valueAt(i);
			if (!needCheckTimeout) {
				needCheckTimeout = device.hasPendingAction();
			}
			// Once a device's timeoutCount reaches 4, its pending action is reported as failed
			// with code 2 and a timeout action is sent instead of the next action.
			if (device.timeoutCount >= 4) {
				StringBuilder log = new StringBuilder();
				log.append("communication with \"").append(device.name).append("\" timeout");

				if (listeners != null && listeners.size() > 0) {
					String actionName = device.getPendingActionName();
					if (actionName != null) {
						DLNAMediaControllerListener[] cb = new DLNAMediaControllerListener[listeners.size()];
						listeners.toArray(cb);
						for (DLNAMediaControllerListener l : cb) {
							l.onDevExecuteActionFailure(device.ID, actionName, 2);
						}
					}
				}
				// Resetting the count means a single timeout action is sent per four counted
				// timeouts.
				device.timeoutCount = 0;
				sendAction(DMCAction.createTimeoutAction(device.ID));
			} else {
				DMCAction action = device.nextAction();
				if (action != null) {
					sendAction(action);
				}
			}
		}
		// True while at least one device still has a pending action, which keeps the 2 s timer
		// running.
		return needCheckTimeout;
	}

	/**
	 * Returns true only when the session is open and DLNA is available, and callers such as the
	 * refresh loop stop re-arming on false.
	 */
	private static boolean sendAction(DMCAction action) {
		if (isClosed()) {
			StringBuilder log = new StringBuilder();
			log.append("reject to send action \"").append(action.name).append("\" to ").append(action.deviceId)
					.append(", DLNAMediaController had not open!");
		} else if (DlnaSupport.isAvailable()) {
			// A positive delay is in milliseconds and defers the native call on the worker thread.
			if (action.delay <= 0)
				workerHandler.obtainMessage(MSG_SEND_ACTION, action).sendToTarget();
			else
				workerHandler.sendMessageDelayed(workerHandler.obtainMessage(MSG_SEND_ACTION, action), action.delay);
			return true;
		}
		return false;
	}

	private static native int nativeOpen();

	private static native int nativeClose();

	private static native int nativeSendAction(String deviceId, String name, int arg1, int arg2, Object data);

	private static native int nativeSetNetworkConnected(int connected);

	/**
	 * Packs the callback arguments into a DMCMessage and posts it to the main looper, so device
	 * and listener state change only on the main thread.
	 */
	@KeepForRuntime
	private static void onMessage(String deviceId, String type, int code, int arg, Object data) {
		DMCMessage msg = new DMCMessage();
		msg.deviceId = deviceId;
		msg.type = type;
		msg.code = code;
		msg.arg = arg;
		msg.data = data;
		mainHandler.obtainMessage(MSG_MESSAGE, msg).sendToTarget();
	}

	public static boolean isSupported() {
		return DlnaSupport.isAvailable();
	}

	/**
	 * Message codes only need to be unique within one handler; this one uses MSG_MESSAGE,
	 * MSG_TIMEOUT, MSG_CHECK_DEVICES and MSG_SEND_NEXT_ACTION.
	 */
	private static final class MainHandler extends Handler {
		MainHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public final void handleMessage(Message msg) {
			{
				switch (msg.what) {
				case MSG_MESSAGE:
					DMCMessage dlnaMsg = (DMCMessage) msg.obj;
					// devAdded data is a String name, or an array whose first element is either
					// the name or a property array, optionally followed by an icon array.
					if ("devAdded".equals(dlnaMsg.type)) {
						DMCDevice device = new DMCDevice();
						parse: {
							// Any data shape that is not handled leaves the name empty, so it
							// becomes "unknown" below.
							if (dlnaMsg.data instanceof String) {
								device.name = (String) dlnaMsg.data;
							} else if (dlnaMsg.data instanceof Object[]) {
								Object[] params = (Object[]) dlnaMsg.data;
								if (params.length > 0) {
									if (params[0] instanceof String)
										device.name = (String) params[0];
									else if (params[0] instanceof Object[]) {
										// device properties come as flattened key/value pairs
										Object[] xml = (Object[]) params[0];
										// Bound is length-1, so an unpaired trailing key is
										// skipped: a 5-element array reads pairs 0–1 and 2–3 only.
										// For example, {"name","TV","advrTimeout",1800} sets name
										// to TV and advrTimeout to 1800.
										for (int j = 0, len = xml.length - 1; j < len; j += 2) {
											String xmlNamespace = (String) xml[j];
											if (xml[j + 1] instanceof String) {
												String value = (String) xml[j + 1];
												if (DeviceUtils.isNotEmpty(value)) {
													if ("name".equals(xmlNamespace))
														device.name = value;
													if ("manufacturer".equals(xmlNamespace))
														device.manufacturer = value;
													if ("modelDescription".equals(xmlNamespace))
														device.modelDescription = value;
													if ("modelName".equals(xmlNamespace))
														device.modelName = value;
													if ("modelNumber".equals(xmlNamespace))
														device.modelNumber = value;
												}
											}
											// advrTimeout is the one property read from an Integer
											// value; empty strings are ignored for the other keys.
											if (xml[j + 1] instanceof Integer) {
												int value = (Integer) xml[j + 1];
												if ("advrTimeout".equals(xmlNamespace))
													device.advrTimeout = value;
											}
										}
									} else
										break parse;

									// each icon is {width, height, url}
									if (params.length != 1 && params[1] instanceof Object[]) {
										// Icons are only read when a second element exists, and
										// are collected into a set before being copied into
										// device.icons.
										HashSet<DLNADevInfo.DevIcon> icons = new HashSet<DLNADevInfo.DevIcon>();
										for (Object o : (Object[]) params[1]) {
											// The first entry that is not a 3-element array ends
											// icon parsing; a well-shaped entry with wrong element
											// types is skipped.
											if (!(o instanceof Object[]) || ((Object[]) o).length != 3)
												break;

											Object[] _params = (Object[]) o;
											if (_params[0] instanceof Integer && _params[1] instanceof Integer
													&& _params[2] instanceof String) {
												DLNADevInfo.DevIcon icon = new DLNADevInfo.DevIcon();
												icon.width = (Integer) _params[0];
												icon.height = (Integer) _params[1];
												icon.url = (String) _params[2];
												icons.add(icon);
											}
										}
										if (icons.size() > 0) {
											device.icons = new DLNADevInfo.DevIcon[icons.size()];
											icons.toArray(device.icons);
										}
									}
								}
							}
						}
						if (!DeviceUtils.isNotEmpty(device.name))
							device.name = "unknown";

						device.ID = dlnaMsg.deviceId;
						onDeviceAdded(device);

						// The first added device starts the 38 s liveness check, and hasMessages
						// keeps later additions from scheduling a second one.
						if (!mainHandler.hasMessages(MSG_CHECK_DEVICES))
							mainHandler.sendMessageDelayed(mainHandler.obtainMessage(MSG_CHECK_DEVICES), 38000);
					} else if ("devRemoved".equals(dlnaMsg.type)) {
						onDeviceRemoved(dlnaMsg);
					} else if ("statusUpdate".equals(dlnaMsg.type)) {
						onStatusUpdate(dlnaMsg);
					} else if ("actionRes".equals(dlnaMsg.type)) {
						onActionResult(dlnaMsg);
					} else {
						StringBuilder log = new StringBuilder();
						log.append("on unsupport msg - ").append(dlnaMsg);
					}
					break;
				// Sends a timeout action for each device that isTimeout reports for the current
				// time, and re-arms only while the map is non-empty.
				case MSG_CHECK_DEVICES:
					boolean hasDevices = false;
					if (devices.size() != 0) {
						hasDevices = true;
						long now = System.currentTimeMillis();
						for (int i = 0, len = devices.size(); i != len; ++i) {
							DMCDevice device = devices.valueAt(i);
							boolean timeout = device.isTimeout(now);
							if (timeout) {
								StringBuilder sb = new StringBuilder();
								sb.append(device.name).append(" timeout");
								sendAction(DMCAction.createTimeoutAction(device.ID));
							}
						}
					}
					if (hasDevices) {
						sendMessageDelayed(obtainMessage(MSG_CHECK_DEVICES), 38000);
					}
					break;
				// Sends a refresh action and re-arms only if it was accepted: 6 s with no devices,
				// 15 s otherwise. After close, sendAction refuses and the loop ends.
				case MSG_SEND_NEXT_ACTION:
					if (sendAction(DMCAction.createRefreshAction())) {
						sendMessageDelayed(obtainMessage(MSG_SEND_NEXT_ACTION),
								devices.size() == 0 ? 6000 : 15000);
					}
					break;
				// Repeats the dispatch and timeout pass every 2 s while some device has a pending
				// action.
				case MSG_TIMEOUT:
					{
						if (checkTimeouts()) {
							sendMessageDelayed(obtainMessage(MSG_TIMEOUT), 2000);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * All native calls run here, in message order, so open, network state, actions and close never
	 * overlap.
	 */
	private static final class WorkerHandler extends Handler {
		WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			{
				// Any Throwable from a native call is caught, so one failure does not end the
				// worker thread's message loop.
				try {
					switch (msg.what) {
					case MSG_SEND_NETWORK_JUDGMENT:
						nativeSetNetworkConnected(msg.arg1);
						break;
					case MSG_OPEN:
						{
							// The current connectivity is given to native before nativeOpen, and
							// later changes arrive through networkListener.
							nativeSetNetworkConnected(NetworkMonitor.getNetworkType() == NetworkMonitor.NetworkType.CONNECTED ? 1 : 0);
							NetworkMonitor.getInstance().addListener(networkListener);
							nativeOpen();
						}
						break;
					case MSG_CLOSE:
						{
							NetworkMonitor.getInstance().removeListener(networkListener);
							nativeClose();
						}
						break;
					case MSG_SEND_ACTION:
						{
							DMCAction action = (DMCAction) msg.obj;
							// A preAction, when present, is sent to native just before the main
							// action.
							try {
								if (action.preAction != null)
									nativeSendAction(action.preAction.deviceId, action.preAction.name,
											action.preAction.arg1, action.preAction.arg2, action.preAction.data);
								nativeSendAction(action.deviceId, action.name, action.arg1, action.arg2, action.data);
							} catch (Throwable e) {

							}
						}
						break;
					}
				} catch (Throwable t) {

				}
			}
		}

	}

	/**
	 * Worker codes 1–4 and main codes 1–4 overlap on purpose in value only; each handler reads
	 * only its own set.
	 */
	private static final int MSG_SEND_NETWORK_JUDGMENT = 4;
	private static final int MSG_CHECK_DEVICES = 3;
	private static final int MSG_SEND_NEXT_ACTION = 4;
	private static final int MSG_OPEN = 1;
	private static final int MSG_CLOSE = 2;
	private static final int MSG_TIMEOUT = 2;
	private static final int MSG_MESSAGE = 1;
	private static final int MSG_SEND_ACTION = 3;

	/**
	 * Posts to the worker handler, so the connectivity change reaches native in order with the
	 * open, close and action calls.
	 */
	private static NetworkMonitor.Listener networkListener = new NetworkMonitor.Listener() {

		@Override
		public void onNetworkChanged(NetworkMonitor.NetworkType type) {
			Message.obtain(workerHandler, MSG_SEND_NETWORK_JUDGMENT,
					type == NetworkMonitor.NetworkType.CONNECTED ? 1 : 0, 0).sendToTarget();
		}

	};

	private DMCImpl() {
	}
}
