/*
 * Decides which owner may use one RCU. startSession() grants the session to a caller whose
 * priority number is equal to or lower than the current owner's, and tells the displaced owner
 * through onKicked(). Owners can wait in a per-level queue via setQueued(). When the holder calls
 * endSession(), the scan moves toward higher level numbers, and the first queued owner that still
 * wants a session gets it. All three entry points share one lock.
 */
package com.elvora.impl;

import com.elvora.uas.IUasLogControl;

public class RcuSessionManager {

	public interface SessionOwner {
		public int getPriority();

		public boolean wantsSession();

		public void onKicked();
	};

	public static final int LEVEL_UNKNOWN = 0;
	public static final int LEVEL_GOD = 1;
	public static final int LEVEL_UAS = 2;
	public static final int LEVEL_OTA = 3;
	public static final int LEVEL_AUDIO = 4;
	public static final int LEVEL_FINDER = 5;
	public static final int LEVEL_SETUP = 6;
	public static final int LEVEL_BATTERY = 7;
	public static final int LEVEL_RF_SETUP = 8;
	public static final int LEVEL_NONE = 9;

	private static final String TAG = "RcuSessionManager";
	
	private RcuImpl rcu;

	private static final String[] LEVEL_NAMES = { "<Unknown>",
			"God",
			"Uas",
			"Ota",
			"Audio", "Finder",
			"Setup",
			"Battery",
			"RfSetup",
			"None" };
	/**
	 * Indexed by priority level, so it holds one waiting owner per level; slots 0 and 1 stay empty
	 * because setQueued() rejects those levels.
	 */
	private SessionOwner[] sessionQueue = new SessionOwner[LEVEL_NONE];

	private Object lock = new Object();

	private RcuSessionManager() {
		this.rcu = null;
	}

	public RcuSessionManager(RcuImpl rcu) {
		super();
		this.rcu = rcu;
	}

	/**
	 * Placeholder owner at LEVEL_NONE, so an idle manager yields to any owner at level 9 or below
	 * and owner never needs a null check.
	 */
	private SessionOwner noOwner = new SessionOwner() {
		@Override
		public int getPriority() {
			return RcuSessionManager.LEVEL_NONE;
		}

		@Override
		public boolean wantsSession() {
			return false;
		}

		@Override
		public void onKicked() {
		}
	};

	private SessionOwner owner = noOwner;

	private String levelName(SessionOwner newSessionOwner) {
		int level = newSessionOwner.getPriority();
		// Levels outside 0..9 map to "<Unknown>" instead of indexing past LEVEL_NAMES.
		level = ((0>level) || (LEVEL_NONE<level))? 0: level;
		return LEVEL_NAMES[ level];
	}

	private void kickCurrentOwner() {
		owner.onKicked();
		owner = noOwner;
	}

	public int getCurrentPriority() {
		return owner.getPriority();
	}

	public boolean endSession(SessionOwner sessionOwner) {
		synchronized (lock) {
			if (owner == sessionOwner) {
				UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "endSession(" + rcu.getAddress() +") for [" +levelName(owner) +"]" );
				// Clear owner before looking for the next queued sessions
				owner = noOwner;

				String who = levelName(sessionOwner);
				// Start any queued sessions in order of priority
				int myLevel = sessionOwner.getPriority();

				// Only levels numbered above the ending owner's are scanned; e.g. Finder (5)
				// ending checks 6, 7 and 8. Each visited slot is emptied before the check, so
				// owners that no longer want a session are dropped, and the nested startSession()
				// call re-enters the same lock, which Java monitors allow.
				for (int level = myLevel + 1; level < LEVEL_NONE; ++level) {
					SessionOwner nextOwner = sessionQueue[level];
					sessionQueue[level] = null;

					if ((null != nextOwner) && (nextOwner.wantsSession())) {
						if (startSession(nextOwner)) {
							break;
						}
					}
				}// for (int level = myLevel + 1; level < LEVEL_NONE; ++level)
			}// if (owner == sessionOwner)

			return true;
		}
	}// endSession()

	public boolean setQueued(SessionOwner sessionOwner, boolean isQueued) {
		synchronized (lock) {
			if (null != sessionOwner) {
				int myLevel = sessionOwner.getPriority();
				// Accepts levels 2 through 8 only; a null owner counts as a successful no-op.
				if ((myLevel < LEVEL_UAS) || (LEVEL_NONE <= myLevel)) {
					return false;
				} else {
					if (isQueued) {
						sessionQueue[myLevel] = sessionOwner;
					} else {
						sessionQueue[myLevel] = null;
					}
					return true;
				}
			}// if (null != sessionOwner)

			return true;
		}// synchronized (lock)
	}// setQueued()

	/**
	 * Example: while Audio (4) holds the session, Finder (5) is refused because 4 >= 5 fails. Ota
	 * (3) passes that test, so Audio's onKicked() runs under the lock and then Ota becomes the
	 * owner.
	 */
	public boolean startSession(SessionOwner newSessionOwner) {
		synchronized (lock) {
			if (null == newSessionOwner) {
				UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG, "startRcuSession(" + rcu.getAddress() + "): newSessionOwner=null");
				return false;
			} else if (newSessionOwner.equals(owner)) {
				UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "startRcuSession(" + rcu.getAddress() + "): Session held by ["
						+ levelName(newSessionOwner) +"]");
				return true;
			} else if (owner.getPriority() >= newSessionOwner.getPriority()) {
				// New session owner has higher(or equal) priority, so will
				// replace
				// the current one.
				UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "startRcuSession(" + rcu.getAddress() + "): Granting to [" +levelName(newSessionOwner) +"]. "
						+ (LEVEL_NONE == owner.getPriority()?"":"Kicking ["+ levelName(owner) +"]"));
				kickCurrentOwner();
				owner = newSessionOwner;
				return true;
			} else {
				UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "startRcuSession(" + rcu.getAddress() + "): Not granting session to ["
						+ levelName(newSessionOwner) + "]. Already in use by ["+ levelName(owner) +"]");
				return false;
			}
		}
	}// startRcuSession()
}// RcuSessionManager
