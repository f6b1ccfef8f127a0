/*
 * Drives a native text-to-speech engine and plays its output through AudioPlayer. SynthTTSPlay
 * runs the native TextToSpeech with gbPlay set, so NativePlay forwards each PCM chunk into
 * AudioPlayer, which writes the chunks to two alternating temp files and plays them on its own
 * thread. TTSThread watches AudioPlayer's pending-callback counter and posts MY_CALLBACK to
 * ttsHandle, whose handler calls the native WaveToCallBack and decrements that counter. The native
 * side reports open, close, stop, pause and page-position events through NativeCallBack. The flags
 * gbPlay, gbPause and gbAnimation and AudioPlayer's public counter fields are shared by these
 * threads.
 */
package com.calvonor.speechsynth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import com.talridex.nnmc.literary.BookActivity;

/**
 * TTSSynthesis class.
 */
public class TTSSynthesis{

	private BookActivity mAct;
	private TTSThread ttsThread;
	private AudioPlayer playerInstance;
	private Thread playingThread;

	/**
	 * Toggled by TTSPause and TTSResume and cleared by MY_PAUSESTOP; while true, TTSThread posts
	 * no callbacks.
	 */
	public boolean gbPause = false;
	/**
	 * True from speechReading until speechStoping; NativePlay drops audio chunks and SynthTTSPlay
	 * refuses new text while it is false or true respectively.
	 */
	public boolean gbPlay = false;
	/**
	 * Set while speechReading runs; TTSThread skips its posting loop during that time, so no
	 * MY_CALLBACK is queued while TextToSpeech is being called.
	 */
	private boolean gbAnimation = false;
	public boolean gbDBLoaded = false;

	SeekBar seekPitch;
	SeekBar seekSpeed;

	private String playText = new String();

	/**
	 * Ends the TTSThread loop once TTSFree sets it.
	 */
	private volatile boolean stopThreadFlag = false;

	private static final int MY_PROGRESS = 1;
	private static final int MY_PAUSESTOP = 2;
	private static final int MY_CALLBACK = 3;
	private static final int MY_MESSAGE = 4;

	/**
	 * Event codes the native engine passes as the first argument of NativeCallBack.
	 */
	private final int CM_SEND = 0;
	private final int CM_POST = 1;
	private final int CM_DLLINSTANCE = 2;
	private final int CM_STOPTTS = 3;
	private final int CM_PAUSETTS = 4;
	private final int CM_PLAYTTS = 5;
	private final int CM_OUTOPEN = 6;
	private final int CM_OUTCLOSE = 7;
	private final int CM_DLLDESTROY = 8;
	private final int CM_REALVIEW = 9;

	private final int PITCH_MINVALUE = 75;
	private final int PITCH_MAXVALUE = 300;
	private final int PITCH_DEFAULT = 150;
	private final int SPEED_MINVALUE = 50;
	private final int SPEED_MAXVALUE = 200;
	private final int SPEED_DEFAULT = 100;

	/**
	 * AudioPlayer adds ".wav" because these contain no dot, so the files become /TTS/Temp1.wav and
	 * /TTS/Temp2.wav; the values are read only when the constructor builds the player.
	 */
	public static String strTemp1 = "/TTS/Temp1"; // temp file path
	public static String strTemp2 = "/TTS/Temp2"; // temp file path
	public static String strDBDir = "/TTS_DB"; // dictionary path
    
	// -----------------------------------------------------
	// TTSSynthesis Constructor
	// -----------------------------------------------------
	public TTSSynthesis(BookActivity act, boolean bLoad) {
		mAct = act;
		if (bLoad) {
			// Loads the native library before any native method is called; skipping it leaves
			// gbDBLoaded false.
			DictLoad();
		}
		try {
			// ttsHandle is a field initializer, which Java runs before this constructor body, so
			// the player receives a live handler for its error and pause-stop messages.
			playerInstance = new AudioPlayer(ttsHandle, strTemp1, strTemp2);
		} catch (Exception e) {
		}
		playingThread = new Thread(playerInstance);
		playingThread.start();

		ttsThread = new TTSThread();
		ttsThread.start();
	}
	
	// -----------------------------------------------------
	// TTS Free
	// -----------------------------------------------------
	public void TTSFree() {
		// Waits until no callbacks are pending before both loops are stopped and the temp files
		// are deleted by playFree.
		speechSleep();

		stopThreadFlag = true;
		playerInstance.setStopThreading();
		playerInstance.playFree();
	}
	
	// -----------------------------------------------------
	// Alert Message Display
	// -----------------------------------------------------
	private void alertMessageDisplay(String title, String message) {
		new AlertDialog.Builder(mAct).setTitle(title).setMessage(message)
				.setNeutralButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
					}
				}).show();
	}
	
	// -----------------------------------------------------
	// DB Load
	// -----------------------------------------------------
	public void DictLoad() {
		System.loadLibrary("speechsynthesis");

		System.out.println(strDBDir);
		// Only a return value of exactly 1 marks the dictionary as loaded; any other value leaves
		// gbDBLoaded false, so DictFree then skips FreeDB.
		int nResult = LoadDB(strDBDir);
		System.out.println("Dictionary load return value = " + nResult);
		if (nResult == 1) {
			gbDBLoaded = true;
		}
	}
	
	// -----------------------------------------------------
	// Dict Free
	// -----------------------------------------------------
	public void DictFree() {
		if (gbDBLoaded) {
			FreeDB();
		}
		gbDBLoaded = false;
	}
   
	// -----------------------------------------------------
	// active state check
	// -----------------------------------------------------
	public boolean IsRunning() {
		return gbPlay;
	}
	
	// -----------------------------------------------------
	// Synth TTS Play
	// return = 1; success
	// return = 0; fail
	// -----------------------------------------------------
	public int SynthTTSPlay(String currentTxt) {
		// Returns 1 only when nothing is playing and the text is non-empty; otherwise the text is
		// ignored and 0 is returned.
		int nResult = 0;
		if (!IsRunning()) {
			if (currentTxt.length() > 0) {
				nResult = 1;
				playText = currentTxt;
				startNoteAnimation();
			}
		}
		return nResult;
	}
	
	// -----------------------------------------------------
	// Synth TTS Pause
	// -----------------------------------------------------
	public void SynthTTSPause() {
		if (IsRunning()) {
			// Passes the current pause state, not its inverse, to the native side.
			WaveToOutPause(gbPause);
		}
	}
	
	// -----------------------------------------------------
	// Synth TTS Stop
	// -----------------------------------------------------
	public void SynthTTSStop() {
		speechStoping(true);
	}
	
	// -----------------------------------------------------
	// TTS will play
	// -----------------------------------------------------
	private void ttsWillPlay() {
	}
	
	// -----------------------------------------------------
	// TTS Did Play
	// -----------------------------------------------------
	private void ttsDidPlay() {
	}
	
	// -----------------------------------------------------
	// Start Playing with Animation
	// -----------------------------------------------------
	private void startNoteAnimation() {
		gbAnimation = true;
		ttsWillPlay();
		speechReading();
	}
	
	// -----------------------------------------------------
	// Stop Playing with Animation
	// -----------------------------------------------------
	private void stopNoteAnimation() {
		ttsDidPlay();
		gbAnimation = false;
	}
	
	// -----------------------------------------------------
	// Speech Reading
	// -----------------------------------------------------
	private void speechReading() {
		Log.w("speechReading", "play: " + playerInstance.mpsAudio_nTTSCallback);

		// Blocks until callbacks left over from an earlier run are drained, so the new text does
		// not mix with the previous text's counters.
		speechSleep();

		Log.w("speechReading", "selected play: " + playerInstance.mpsAudio_nTTSCallback);
		// Must be set before TextToSpeech, because NativePlay forwards audio chunks only while
		// gbPlay is true.
		gbPlay = true;

		int nResult = TextToSpeech(playText);

		if (nResult == 0) {
			Log.e("speechReading", "selected fail");
			speechStoping(true);
		}

		stopNoteAnimation();
	}
	
	// -----------------------------------------------------
	// Speech Sleep
	// -----------------------------------------------------
	private void speechSleep() {
		while (playerInstance.mpsAudio_nTTSCallback != 0) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}
	
	// -----------------------------------------------------
	// Speech Stoping
	// -----------------------------------------------------
	private void speechStoping(boolean bEnabled) {
		Log.w("speechStoping", "stop: " + gbPlay + " " + playerInstance.mpsAudio_nTTSCallback + " "
				+ playerInstance.mpsAudio_bTTSCall);

		if (gbPlay) {
			// MainStop clears the player's isPlaying, which ends the read loop in playProcess; it
			// acts only when a temp file is currently playing.
			playerInstance.MainStop();
			NotificationStop();
			gbPlay = false;
		}
	}
	
	// -----------------------------------------------------
	// Notification Stop
	// -----------------------------------------------------
	private void NotificationStop() {}
	// -----------------------------------------------------
	// Notification Resume
	// -----------------------------------------------------
	private void NotificationResume() {}
	// -----------------------------------------------------
	// Notification Pause
	// -----------------------------------------------------
	private void NotificationPause() {}
	
	// -----------------------------------------------------
	// Main Open
	// -----------------------------------------------------
	private int MainOpen() {
		// Deletes both temp files and resets the buffer, loop index and counters so the new output
		// starts at the first file.
		playerInstance.playFree();

		Log.e("TTSCallBack", "MainOpen");
		NotificationResume();
		return 1;
	}
	
	// -----------------------------------------------------
	// Main Close
	// -----------------------------------------------------
	private void MainClose() {
		speechStoping(false);
		playerInstance.playFree();

		WaveToOutStop();
		// Posting to mNextRowHandler calls mAct.playVoice on the handler's thread, which continues
		// reading at m_voiceNextPos once this output is closed.
		mNextRowHandler.sendEmptyMessage(0);
		Log.e("TTSCallBack", "MainClose");
	}
	
	// -----------------------------------------------------
	// Main Pause
	// -----------------------------------------------------
	private void MainPause() {
		if (gbPlay) {
			if (gbPause) {
				TTSResume();
			} else {
				TTSPause();
			}
		} else {
			Log.e("TTSCallBack", "MainPause:nil");
		}
	}
	
	// -----------------------------------------------------
	// TTS Resume
	// -----------------------------------------------------
	private void TTSResume() {
		if (gbPlay) {
			Log.e("TTSCallBack", "MainPause:resume " + playerInstance.isPlaying());
			playerInstance.setPausing(false);
			NotificationResume();
			gbPause = false;
		}
	}
	
	// -----------------------------------------------------
	// TTS Pause
	// -----------------------------------------------------
	private void TTSPause() {
		if (gbPlay) {
			Log.e("TTSCallBack", "MainPause:pause " + playerInstance.isPlaying());
			playerInstance.setPausing(true);
			NotificationPause();
			gbPause = true;
		}
	}
	
	// -----------------------------------------------------
	// TTS Callback
	// -----------------------------------------------------
	private void TTSCallback() {
		int nResult;

		// A result of -1 runs MainClose, whose playFree resets mpsAudio_nTTSCallback to 0, so the
		// branch below then takes the first path and does not decrement.
		nResult = playCallback();

		if (playerInstance.mpsAudio_nTTSCallback == 0) {
			// none
			Log.w("TTSThread", "TimerClose " + nResult + " " + playerInstance.mpsAudio_nTTSCallback);
		} else {
			// A zero result makes TTSVoiceEnd write whatever partial buffer remains to the current
			// temp file so it is still played.
			if (nResult == 0) {
				playerInstance.TTSVoiceEnd();
				Log.w("TTSThread", "--------------Finished Voice Play-------!!!!!!!!");
			}
			Log.w("TTSThread", "TimerEnd " + nResult + " " + playerInstance.mpsAudio_nTTSCallback);
			// From now on MainPlay accumulates chunks until 80000 bytes are buffered, which at
			// 16000 Hz mono 16-bit is 40000 samples, or 2.5 seconds, before it writes a file.
			playerInstance.mpsAudio_bCallbackFlag = true;
			playerInstance.mpsAudio_nTTSCallback--;
		}
	}

	class TTSThread extends Thread {

		public void run() {
			while (!stopThreadFlag) {
				while (!gbAnimation) {
					// mpsAudio_bTTSCall marks a callback already posted but not yet handled;
					// waiting here keeps at most one MY_CALLBACK in the queue.
					if (playerInstance.mpsAudio_bTTSCall) {
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}
						continue;
					}
					// Each posted callback is matched by a decrement in TTSCallback, so this inner
					// loop repeats until the count reaches zero or playback is paused.
					if ((playerInstance.mpsAudio_nTTSCallback == 0) || gbPause) {
						break;
					}
					// thread initial condition check!

					Log.w("TTSThread", "TimerStart " + playerInstance.mpsAudio_nTTSCallback);
					playerInstance.mpsAudio_bTTSCall = true;
					//  "call PostMessage"
					Message msg = ttsHandle.obtainMessage(MY_CALLBACK);
					ttsHandle.sendMessage(msg);
				}
            
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Built without a Looper argument, so it is bound to the thread that constructs this object
	 * and runs TTSCallback and the native WaveToCallBack there.
	 */
	private Handler ttsHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case (MY_PROGRESS):
				Log.w("handleMessage", "MY_PROGRESS");
				break;

			// AudioPlayer.MainStop calls handleMessage directly, so this case runs on the stopping
			// thread and gbPause is cleared before MainStop returns.
			case (MY_PAUSESTOP):
				Log.w("handleMessage", "MY_PAUSESTOP");
				gbPause = false;
				break;

			case (MY_CALLBACK):
				Log.w("handleMessage", "MY_CALLBACK");
				TTSCallback();
				// Cleared only after TTSCallback finishes, which releases TTSThread to post the
				// next callback.
				playerInstance.mpsAudio_bTTSCall = false;
				break;

			case (MY_MESSAGE):
				Log.w("handleMessage", "MY_MESSAGE");
				// Shows the exception message AudioPlayer sends; a null message is concatenated as
				// the text "null".
				alertMessageDisplay("Run Error", "" + msg.obj);
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	Handler mNextRowHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAct.playVoice(mAct.m_voiceNextPos);
			super.handleMessage(msg);
		}
	};

	Handler mNextPageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 and arg2 carry the wparam and lparam the native side sent with CM_REALVIEW.
			mAct.checkOverPage(msg.arg1, msg.arg2);
			super.handleMessage(msg);
		}
	};

	private int playCallback() {
		int nResult;
		nResult = WaveToCallBack();
		if (nResult == -1) {
			MainClose();
			nResult = -1;
		}
		return nResult;
	}

	public void NativeCallBack(int click, int message, int wparam, int lparam) {
		// CM_SEND, CM_POST and CM_PLAYTTS are accepted and ignored; codes with no case, such as
		// CM_DLLINSTANCE and CM_DLLDESTROY, also do nothing.
		switch (click) {

		case CM_SEND:
			break;
        
		case CM_POST:
			break;
        
		case CM_OUTOPEN:
			MainOpen();
			break;
        
		case CM_OUTCLOSE:
			MainClose();
			break;
        
		case CM_PLAYTTS:
			break;
        
		case CM_STOPTTS:
			playerInstance.MainStop();
			break;
        
		case CM_PAUSETTS:
			MainPause();
			break;
        
		case CM_REALVIEW:
			Message msg = new Message();
			msg.arg1 = wparam;
			msg.arg2 = lparam;
			mNextPageHandler.sendMessage(msg);
			Log.e("TTSCallBack", "MainRealText = " + wparam + ", " + lparam);
			break;
		}
	}

	public void NativePlay(int message, byte[] prevBuffer, int nNumber) {
		if (gbPlay) {
			// The message value becomes MainPlay's bLoop; that method reads it only when
			// LOOP_CONTROL is not 1.
			playerInstance.MainPlay(message, prevBuffer, nNumber);
		}
	}

	/* -----------------------------------------------------
		Native functions
	   ----------------------------------------------------- */
	public native int SetSynthValue(boolean isPitch, int value, int option);
	public native int GetPitchValue();
	public native int GetSpeedValue();

	public native int TextToWav(String stringFromJava, String pathtag);
	public native int TextToSpeech(String stringFromJava);

	public native int WaveToCallBack();
	public native int WaveToOutStop();
	public native int WaveToOutPause(boolean bPause);

	public native int LoadDB(String key);
	public native int FreeDB();
}
