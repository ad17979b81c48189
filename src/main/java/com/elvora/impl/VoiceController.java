/*
 * Runs a single voice capture session against an RCU. startVoice checks the requested format
 * against the configured UAPI/ADPCM protocols, gets a session from the session manager, stores the
 * callback and posts startAudioStream to the handler, which starts the audio and arms a 10-second
 * start timeout. Audio packets arrive through the audio-feature write subscription, are parsed by
 * handleVoicePacket and are cut into 800-byte frames that go to callbacks through the handler.
 * stopVoice, an RCU end message, disconnect, being kicked and the start timeout each lead to
 * endVoice, which stops audio, ends the session and notifies and clears the callbacks. The
 * callbacks list is guarded by lock and the pending timeout by timeoutLock; voiceState and the
 * frame fields are not locked.
 */
package com.elvora.impl;

import android.os.Handler;

import com.elvora.libuapi.FeatureIdType;
import com.elvora.libuapi.LibUapi;
import com.elvora.libuapi.UapiAudioType;
import com.elvora.libuapi.UapiFeatureDataType;
import com.elvora.uas.ICfgVoiceProtocol;
import com.elvora.uas.IUasLogControl;
import com.elvora.uas.IVoiceCallback;
import com.elvora.uas.IVoiceController;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class VoiceController implements IVoiceController, RcuSessionManager.SessionOwner {

	private static final String TAG = "VoiceCtrlr";

	/**
	 * startAudioStream sets STARTING and markAudioStarted moves it to STREAMING. endVoice sets
	 * FINISHING, but notifyVoiceFinished resets it to INACTIVE in the same call.
	 */
	private static final int STATE_INACTIVE = 0;
	private static final int STATE_STARTING = 1;
	private static final int STATE_STREAMING = 2;
	private static final int STATE_FINISHING = 3;

	private static final int IDLE_TIMEOUT_MS = 30;
	private static final int RETRY_LIMIT = 10;
	/**
	 * These two limits mean stopAudioIfStalled sends stops more than 100 ms apart, and at most 8
	 * of them between counter resets.
	 */
	private static final long RESTART_INTERVAL_MS = 100;
	private static final long MAX_AUDIO_RESTARTS = 8;
	private static final int AUDIO_FRAME_SIZE = 800;

	/**
	 * An RCU end message and the start timeout both report REASON_TIMEOUT; disconnect and kick
	 * report REASON_KICKED; stopVoice reports REASON_STOPPED.
	 */
	private static final int REASON_TIMEOUT = 1;
	private static final int REASON_KICKED = 2;
	private static final int REASON_STOPPED = 0;
	private Object lock = new Object();

	private RcuDataChannel rcu = null;
	private RcuSessionManager sessionManager = null;
	private Handler handler = null;
	/**
	 * This is true from a granted session until endVoice clears it, and startAudioStream does
	 * nothing while it is false.
	 */
	private boolean voiceActive = false;
	private List<IVoiceCallback> callbacks = new ArrayList<IVoiceCallback>();
	private VoiceProtocol voiceProtocols[] = null;
	private int voiceState = STATE_INACTIVE;

	private RcuDataChannel.StateListener disconnectListener = new RcuDataChannel.StateListener() {
		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected() {
			endVoice(REASON_KICKED);
		}
	};

	private RcuDataChannel.WriteListener dataListener = new RcuDataChannel.WriteListener() {
		@Override
		public void onWriteResult(int opCode, byte[] data) {
			// Only writes with op code 54 are parsed as voice packets; every other write is
			// dropped.
			if (opCode == 54) {
				handleVoicePacket(data);
			}
		}
	};

	private int frameOffset = 0;
	private byte[] frameBuffer = null;
	private Object timeoutLock = new Object();
	private VoiceStartTimeout pendingTimeout = null;
	/**
	 * This starts at the same value resetRestartCounters sets, so a stop is allowed once at least
	 * 1 ms has passed.
	 */
	private long lastRestartTime = System.currentTimeMillis() - RESTART_INTERVAL_MS;
	private long audioRestartCount = 0;

	@SuppressWarnings("unused")
	private VoiceController() {
		rcu = null;
	}

	public VoiceController(RcuImpl rcu, RcuSessionManager sessMgr,
			Handler h) {
		this.rcu = rcu;

		this.sessionManager = sessMgr;
		this.handler = h;

		if (rcu == null)
			throw new InvalidParameterException("rcu = null!");

		if (sessMgr == null)
			throw new InvalidParameterException("sessMgr = null!");

		if (h == null)
			throw new InvalidParameterException("handler = null!");

		// This stays null when the configuration returns no protocols.
		ArrayList<ICfgVoiceProtocol> protocolList = null;

		ICfgVoiceProtocol[] configuredProtocols = rcu.getRcuMatchingConfig()
				.getSupportedFeatures().getAllConfiguredVoiceProtocols();

		// Only UAPI entries with ADPCM encoding are kept, in configured order; the first kept
		// one becomes the default protocol.
		if (configuredProtocols != null) {
			protocolList = new ArrayList<ICfgVoiceProtocol>(0);

			for (ICfgVoiceProtocol vp : configuredProtocols) {
				if (ICfgVoiceProtocol.VOICE_PROTO_UAPI == vp.getProto()
						&& ICfgVoiceProtocol.VOICE_ENCODING_ADPCM == vp.getEncoding()) {
					protocolList.add(vp);
				}
			}
		}

		if (protocolList != null)
			this.voiceProtocols = protocolList
					.toArray(new VoiceProtocol[0]);

		UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "Supported ["
				+ (this.voiceProtocols.length) + "] Voice formats found:");

		for (VoiceProtocol p : voiceProtocols) {
			UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, p.describe());
		}

		// The listeners are registered only after the protocol list is built, so incoming audio
		// never sees a half-built controller.
		this.rcu.registerStateListener(disconnectListener);
		this.rcu.subscribeWrite(FeatureIdType.UAPIFeatureIDAudio, dataListener);
	}

	/**
	 * The method only handles a vp whose proto and encoding are both 1. It compares vp only with
	 * the first configured entry that has the same proto and encoding.
	 */
	private ICfgVoiceProtocol findMatchingProtocol(RcuImpl rcu,
			VoiceProtocol vp) {
		ICfgVoiceProtocol[] rcuProtocols = rcu.getRcuMatchingConfig()
				.getSupportedFeatures().getAllConfiguredVoiceProtocols();

		if (rcuProtocols != null) {
			if ((vp.proto == 1)
					&& (vp.encoding == 1)) {
				for (ICfgVoiceProtocol p : rcuProtocols) {
					if (vp.proto == p.getProto()
							&& (vp.encoding == p.getEncoding())) {
						if (vp.bps == p.getBps()
								&& (vp.encoding == p.getEncoding())
								&& (vp.sampRate == p.getSampRate())
								&& (vp.channelCount == p.getChannelCount())) {
							return p;
						} else
							break;
					}
				}
			}
		}

		return null;
	}

	/**
	 * For example, after a reset at time t, calls at t+50 and t+150 send only one stop at t+50;
	 * the second is 100 ms later, which is not more than 100.
	 */
	private void stopAudioIfStalled() {
		long currentTime = System.currentTimeMillis();
		if (((currentTime - lastRestartTime) > RESTART_INTERVAL_MS)
				&& (audioRestartCount < MAX_AUDIO_RESTARTS)) {
			LibUapi.stopAudio(rcu.getCommandId());
			lastRestartTime = currentTime;
			audioRestartCount++;
		}
	}

	/**
	 * Each callback is posted exactly once and the list is then cleared, so a later session needs
	 * startVoice to add its callback again.
	 */
	private void notifyVoiceFinished(final int reason) {
		synchronized (lock) {
			for (final IVoiceCallback cb : callbacks) {
				handler.post(new Runnable() {
					public void run() {
						cb.onVoiceFinished(reason);
					}
				});
			}
			callbacks.clear();
		}
		voiceState = STATE_INACTIVE;
		frameBuffer = null;
		frameOffset = 0;
	}

	/**
	 * The new task's constructor cancels any earlier pending task and records itself as
	 * pendingTimeout.
	 */
	private void scheduleStartTimeout(long delay) {
		VoiceStartTimeout task = new VoiceStartTimeout();

		handler.postDelayed(task, delay);
	}

	/**
	 * This runs on the handler thread. It does nothing unless a session is active and the state is
	 * INACTIVE or FINISHING.
	 */
	private void startAudioStream(ICfgVoiceProtocol p) {
		resetRestartCounters();
		if (voiceActive) {
			if ((voiceState != STATE_STARTING)
					&& (voiceState != STATE_STREAMING)) {
				// The timeout is armed before startAudio, so a start that never produces audio
				// ends after 10 s.
				scheduleStartTimeout(10000L);

				int sampleRate = p.getSampRate();
				int bps = p.getBps();
				// ADPCM is passed to LibUapi.startAudio as IMA ADPCM; any other encoding as none.
				int format = p.getEncoding() == ICfgVoiceProtocol.VOICE_ENCODING_ADPCM
						? UapiAudioType.UAPI_AUDIO_COMPRESSION_IMA_ADPCM
						: UapiAudioType.UAPI_AUDIO_COMPRESSION_NONE;

				LibUapi.startAudio(rcu.getCommandId(), sampleRate, true, bps,
						format);
				voiceState = STATE_STARTING;
			} else {
				UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG,
						"startVoice(): state = " + voiceState);
			}
		}
	}

	private void handleVoicePacket(byte[] data) {
		UapiFeatureDataType packet = new UapiFeatureDataType(data);

		UapiAudioType uapi = new UapiAudioType(packet.mFeatureData);

		// 0: audio start, 3: audio payload, 4: audio end
		switch (uapi.audioMessageType) {
		case 0:
			markAudioStarted();
			break;
		case 3:
			byte[] audioData = uapi.getAudioPayloadData();
			if (null != audioData) {
				feedAudioFrames(audioData);
			}
			break;
		case 4:
			// An end message from the RCU is reported to callbacks as REASON_TIMEOUT.
			endVoice(REASON_TIMEOUT);
			break;
		}
	}

	private void cancelStartTimeout() {
		synchronized (timeoutLock) {
			if (pendingTimeout != null)
				pendingTimeout.cancel();
			pendingTimeout = null;
		}
	}

	private void endVoice(int reason) {
		// An end that comes after startVoice was granted but before its posted start ran still
		// tears down, so that start finds voiceActive false.
		if (voiceActive && (voiceState != STATE_FINISHING)) {
			// Cancelling first keeps a pending start timeout from calling endVoice a second time.
			cancelStartTimeout();
			LibUapi.stopAudio(rcu.getCommandId());
			sessionManager.endSession(this);
			voiceActive = false;
			voiceState = STATE_FINISHING;
		}

		// NB: We deliver the final status immediately; we don't wait around for
		// acknowledgement from the RCU.
		notifyVoiceFinished(reason);
	}

	/**
	 * For example, 1000 bytes send one 800-byte frame and keep 200; a following 600 bytes complete
	 * the next frame. Any receipt also moves STARTING to STREAMING.
	 */
	private void feedAudioFrames(byte[] audioData) {
		if (voiceState == STATE_STARTING || voiceState == STATE_STREAMING) {
			int index = 0;
			markAudioStarted();
			while (index < audioData.length) {
				if (frameBuffer == null) {
					frameOffset = 0;
					frameBuffer = new byte[AUDIO_FRAME_SIZE];
				}
				int bytesToCopy = Math.min(AUDIO_FRAME_SIZE - frameOffset,
						audioData.length - index);
				System.arraycopy(audioData, index, frameBuffer, frameOffset,
						bytesToCopy);
				frameOffset += bytesToCopy;
				index += bytesToCopy;
				if (AUDIO_FRAME_SIZE == frameOffset) {
					synchronized (lock) {
						for (final IVoiceCallback cb : callbacks) {
							// The completed array is captured here, and a fresh buffer is
							// allocated for the next frame, so a frame already posted is never
							// overwritten.
							final byte[] frame = frameBuffer;
							handler.post(new Runnable() {
								public void run() {
									cb.onVoiceDataAvailable(frame);
								}
							});
						}
					}
					frameBuffer = null;
					frameOffset = 0;
				}
			}
		} else {
			// Audio that arrives outside STARTING or STREAMING is discarded, and the RCU is told
			// to stop, subject to the rate limit.
			stopAudioIfStalled();
		}
	}

	private void resetRestartCounters() {
		lastRestartTime = System.currentTimeMillis() - RESTART_INTERVAL_MS;
		audioRestartCount = 0;
	}

	private void markAudioStarted() {
		if (voiceState == STATE_STARTING) {
			voiceState = STATE_STREAMING;
		}
	}

	/**
	 * The field named cancelled works in reverse: true means the timeout is armed. run acts only
	 * while it is true.
	 */
	private class VoiceStartTimeout implements Runnable {
		private boolean cancelled = false;

		VoiceStartTimeout() {
			synchronized (timeoutLock) {
				if (pendingTimeout != null)
					pendingTimeout.cancel();
				pendingTimeout = this;
				cancelled = true;
			}
		}

		public void cancel() {
			// This clears the flag rather than removing the posted runnable, so an already
			// scheduled run becomes a no-op.
			cancelled = false;
			synchronized (timeoutLock) {
				if (equals(pendingTimeout)) {
					pendingTimeout = null;
				}
			}
		}

		@Override
		public void run() {
			// The timeout gives up only if it is still armed and no audio has moved the state to
			// STREAMING.
			if (cancelled && voiceState == STATE_STARTING) {
				UasLogger
						.logDebug(
								IUasLogControl.LOG_RCU_MGR,
								TAG,
								"VoiceStartTimeoutCheck: voice not yet started. Giving up");
				endVoice(REASON_TIMEOUT);
			}
		}
	}

	/* Public functions */
	@Override
	public int getPriority() {
		return RcuSessionManager.LEVEL_AUDIO;
	}

	@Override
	public VoiceProtocol getDefaultVoiceProtocol() {
		VoiceProtocol[] supportedProtocols = getAllSupportedVoiceProtocols();
		// Returns the first configured UAPI/ADPCM protocol, or null when none passed the
		// constructor's filter.
		return ((supportedProtocols != null && supportedProtocols.length != 0) ? supportedProtocols[0]
				: null);
	}

	@Override
	public boolean wantsSession() {
		// Always returns false, so this owner never asks the session manager for a session on its
		// own.
		return false;
	}

	@Override
	public VoiceProtocol[] getAllSupportedVoiceProtocols() {
		return voiceProtocols;
	}

	@Override
	public void onKicked() {
		UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG, "onKicked()");
		// The end is posted so that teardown runs on the handler thread like every other state
		// change.
		handler.post(new Runnable() {
			public void run() {
				endVoice(REASON_KICKED);
			}
		});
	}

	void decodeAndDeliver(byte[] data) {
		byte[] decodedAudio = LibUapi.decodeAudio(rcu.getCommandId(), data);

		if (decodedAudio != null) {
			// Decoded audio takes the same framing path as raw payloads; a null result from
			// decodeAudio is dropped.
			feedAudioFrames(decodedAudio);
		}
	}

	@Override
	public boolean startVoice(IVoiceCallback cb) {
		// The empty-list check in the two-argument overload runs first, so the default protocol is
		// non-null whenever it is used.
		return startVoice(cb, this.getDefaultVoiceProtocol());
	}

	@Override
	public boolean startVoice(IVoiceCallback cb, ICfgVoiceProtocol fmt) {
		boolean forwardVoice = false;
		// Make sure we research at least one profile supported by RCU
		if (voiceProtocols == null || voiceProtocols.length == 0) {
			UasLogger.logWarning(IUasLogControl.LOG_RCU_MGR, TAG,
					"No supported voice protocols configured for this RCU");
			return false;
		}

		// Make sure the voice format requested is on the list of supported
		// formats
		for (ICfgVoiceProtocol p : voiceProtocols) {
			if (fmt.isMatching(p)) {
				// The configured entry replaces the caller's format, so the start uses the
				// configured sample rate, bps and encoding.
				fmt = p;
				forwardVoice = true;
				break;
			}
		}

		if (!forwardVoice) {
			UasLogger
					.logDebug(IUasLogControl.LOG_RCU_MGR, TAG,
							"Specified voice Protocol is not supported");
			return false;
		}

		// A refused session leaves voiceActive false and adds no callback.
		voiceActive = sessionManager.startSession(this);
		if (!voiceActive) {
			UasLogger.logDebug(IUasLogControl.LOG_RCU_MGR, TAG,
					"startVoice(): startRcuSession() failed!");
			return false;
		}

		synchronized (lock) {
			// The callback is added only after the session is granted; each successful call adds
			// one more callback.
			callbacks.add(cb);
		}

		final ICfgVoiceProtocol sf = fmt;
		// Returning true means the request was accepted. Audio starts later, when the posted task
		// runs.
		handler.post(new Runnable() {
			public void run() {
				startAudioStream(sf);
			}
		});
		return true;
	}

	@Override
	public boolean stopVoice() {
		// Returns whether the stop task could be queued, not whether voice was running.
		return (handler.post(new Runnable() {
			public void run() {
				endVoice(REASON_STOPPED);
			}
		}));
	}
}
