/*
 * Runs a remote-finder request: findRemote() takes a session from RcuSessionManager, then on the
 * handler thread sends an alert level over the BLE connection and arms an optional timeout. Stop,
 * cancel, timeout, disconnect, kick and a failed send all funnel into finishFinder(), which clears
 * the timer, releases the session and reports the result to the stored callback. Sessions are only
 * requested while the state listener reports the RCU connected.
 */
package com.elvora.impl;

import android.os.Handler;

import com.elvora.uas.IFinderCallBack;
import com.elvora.uas.IFinderController;
import com.elvora.uas.IUasLogControl;

import java.security.InvalidParameterException;

public class FinderControllerImpl implements IFinderController, RcuSessionManager.SessionOwner {
	private static final String TAG = "FINDER";

	/**
	 * Set only when the session manager grants a session; finishFinder() tests and clears it, so
	 * repeated finish calls do nothing.
	 */
	private boolean sessionStarted = false;
	private RcuDataChannel rcu = null;
	/**
	 * True between the data channel's connect and disconnect callbacks; findRemote() asks for a
	 * session only while it is set.
	 */
	private boolean rcuBusy = false;
	private Handler handler = null;
	private RcuSessionManager sessionManager = null;
	private RcuBleConnection uapiConnection = null;

	private IFinderCallBack callback = null;

	private FinderControllerImpl() {
	}

	@Override
	public int getPriority() {
		// A lower level outranks a higher one.
		return RcuSessionManager.LEVEL_FINDER;
	}

	@Override
	public boolean wantsSession() {
		// Returning false makes endSession() drop this owner from the queue instead of granting
		// it a session.
		return false; // Only granted via startSession()
	}

	public FinderControllerImpl(RcuImpl rcu, RcuSessionManager sessionManager, RcuBleConnection uapiConnection,
			Handler handler) {
		super();
		this.rcu = rcu;
		this.sessionManager = sessionManager;
		this.handler = handler;
		this.uapiConnection = uapiConnection;

		if (null == rcu) {
			throw new InvalidParameterException("rcu = null!");
		}

		if (null == sessionManager) {
			throw new InvalidParameterException("sessMgr = null!");
		}

		if (null == uapiConnection) {
			throw new InvalidParameterException("uapiConn = null!");
		}

		if (null == handler) {
			throw new InvalidParameterException("handler = null!");
		}

		// rcuListener is an instance field initializer, so it is already set here even though it
		// is declared below the constructor; registration happens only after all null checks pass.
		rcu.registerStateListener(rcuListener);
	}

	private RcuDataChannel.StateListener rcuListener = new RcuDataChannel.StateListener() {
		@Override
		public void onConnected() {
			rcuBusy = true;
		}// onConnected()

		// Finishing is posted to the handler so it runs on the same thread as startFinder() and
		// the other finish paths.
		@Override
		public void onDisconnected() {
			rcuBusy = false;
			handler.post(new Runnable() {
				@Override
				public void run() {
					finishFinder(IFinderCallBack.FINDER_INTERRUPTED);
				}
			});
		}
	};// rcuListener

	private void onFinderStarted() {
	}

	private final Runnable finderTimeout = new Runnable() {
		@Override
		public void run() {
			onFinderTimeout();
		}
	};

	private void onFinderTimeout() {
		UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "finderTimeoutHandler()");
		finishFinder(IFinderCallBack.FINDER_TIMED_OUT);
	}

	void stopFinder() {
		finishFinder(IFinderCallBack.FINDER_SUCCESS);
	}

	private void finishFinder(int result) {
		if (sessionStarted) {
			// FINDER_SUCCESS skips the switch, so stopFinder() ends the session without sending
			// any further alert level.
			if (IFinderCallBack.FINDER_SUCCESS != result) {
				switch (result) {
				case IFinderCallBack.FINDER_CANCELLED:
					// Must run before sessionStarted is cleared below, or startFinder() returns
					// without sending the level 0 request.
					startFinder(0, -1);
					break;
				case IFinderCallBack.FINDER_INTERRUPTED:
					// Nothing to do.
					break;
				case IFinderCallBack.FINDER_TIMED_OUT:
					break;
				}
			}// if(0!=result)

			sessionStarted = false;
			handler.removeCallbacks(finderTimeout);
			sessionManager.endSession(this);
			notifyFinderFinished(result);
		}// if (sessionStarted)
	}// finishFinder()

	@Override
	public boolean cancelFindRemote() {
		return handler.post(new Runnable() {
			@Override
			public void run() {
				finishFinder(IFinderCallBack.FINDER_CANCELLED);
			}
		});
	}

	@Override
	public boolean findRemote(IFinderCallBack callback, int level) {
		return findRemote(callback, level, -1);
	}

	@Override
	public boolean findRemote(IFinderCallBack callback, final int level, final int timeout) {
		// When the RCU is not connected, sessionStarted keeps its current value, so the call
		// succeeds only if a session is already held.
		if (rcuBusy) {
			sessionStarted = sessionManager.startSession(this);
		}

		if (sessionStarted) {
			this.callback = callback;

			return handler.post(new Runnable() {
				@Override
				public void run() {
					startFinder(level, timeout);
				}
			});
		} else {
			UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "findRemote(): startRcuSession() failed!");
			return false;
		}
	}

	/**
	 * A repeated call replaces any pending timeout; a timeout of zero or less leaves the alert
	 * running until it is stopped, cancelled or interrupted. Example: findRemote(cb, 2, 5000)
	 * schedules FINDER_TIMED_OUT 5000 ms after the send.
	 */
	private void startFinder(int level, int timeout) {
		if (sessionStarted) {
			UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "startFinder(): level: " + level + "timeout: " + timeout);
			boolean success = uapiConnection.setAlertLevel(level);
			if (success) {
				handler.removeCallbacks(finderTimeout);
				if (timeout > 0) {
					handler.postDelayed(finderTimeout, timeout);
				}// if (timeout > 0)
				onFinderStarted();
			} else {
				finishFinder(IFinderCallBack.FINDER_INTERRUPTED);
			}
		}
	}

	private void notifyFinderFinished(final int result) {
		// The callback is cleared before posting, so each stored callback is told at most one
		// result.
		final IFinderCallBack listener = this.callback;
		if (null != listener) {
			this.callback = null;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinderFinished(result);
				}
			});
		}
	}

	@Override
	public void onKicked() {
		// sessionStarted stays set until the posted finish, so the find is reported as ended.
		handler.post(new Runnable() {
			@Override
			public void run() {
				finishFinder(IFinderCallBack.FINDER_INTERRUPTED);
			}
		});
	}
}
