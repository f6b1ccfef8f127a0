package com.calvonor.speechsynth;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class AudioPlayer.
 */
public class AudioPlayer implements Runnable {
	private int frequency;
	private int channelConfiguration;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	private Handler handle;

	private static final int MY_PAUSESTOP = 2;
	private static final int MY_MESSAGE = 4;

	private volatile boolean isPlaying = false;
	private volatile boolean isPausing = false;
	private volatile boolean stopThreadFlag = false;

	private int LOOP_CONTROL = 1;
	/**
	 * 80000 bytes of 16-bit mono PCM at 16000 Hz is 40000 samples, about 2.5 seconds of audio.
	 */
	private final int AUDIO_NUM_SAMPLE = 80000; // bytes collected before a buffer is played
	private final String mpsAudio_path1;
	private final String mpsAudio_path2;

	public int mpsAudio_bLoopFlag = 0; // "0-first buffering, 1-second buffering"
	public int mpsAudio_bLoopIndex = 0; // "0-first buffering, 1-second buffering"
	public boolean mpsAudio_bCallbackFlag = false; // "callback enabled"
	public boolean mpsAudio_bTTSCall = false; // "callback Called"
	public boolean mpsAudio_bTimeEnd = false; // "synthesis end reached"
	public int mpsAudio_nTTSCallback = 0; // "pending callback count"
	private byte[] mpsAudio_pchSampleBuffer = null;
	private int mpsAudio_nLength = 0;
	public volatile String path = null;

	/**
	 * Instantiates a new audio player.
	 * 
	 * @param h
	 *            using message queue
	 */
	public AudioPlayer(Handler h, String path1, String path2) throws IOException {
		setFrequency(16000);
		setChannelConfiguration(AudioFormat.CHANNEL_CONFIGURATION_MONO);

		handle = h;
		mpsAudio_path1 = sanitizePath(path1);
		mpsAudio_path2 = sanitizePath(path2);

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("SD Card is not mounted.  It is " + state + ".");
		}
		// Both parent directories must exist or be creatable, otherwise construction fails.
		File directory = new File(mpsAudio_path1).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}
		directory = new File(mpsAudio_path2).getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}
	}

	/**
	 * Makes the path absolute and adds a .wav extension when it has no dot: "TTS/Temp1" becomes
	 * "/TTS/Temp1.wav". A null path throws.
	 */
	private String sanitizePath(String path) {
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (!path.contains(".")) {
			path += ".wav";
		}
		return path;
	}

	/**
	 * Gets the audio encoding.
	 * 
	 * @return the audio encoding
	 */
	public int getAudioEncoding() {
		return audioEncoding;
	}

	/**
	 * Gets the channel configuration.
	 * 
	 * @return the channel configuration
	 */
	public int getChannelConfiguration() {
		return channelConfiguration;
	}

	/**
	 * Gets the frequency.
	 * 
	 * @return the frequency
	 */
	public int getFrequency() {
		return frequency;
	}

	/**
	 * Checks if is playing.
	 * 
	 * @return true, if is playing
	 */
	public boolean isPlaying() {
		return isPlaying;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Polls every 100 ms for a path set by playDevice; runs until setStopThreading.
		while (!stopThreadFlag) {
			if (path != null) {
				try {
					Log.e("playProcess", "start");
					playProcess();
					Log.e("playProcess", "end");

				} catch (Exception e) {
					// Clearing path keeps the loop from retrying the same file after a failure;
					// the error text goes to the handler as MY_MESSAGE.
					path = null;
					Message msg = handle.obtainMessage(MY_MESSAGE, e.getMessage());
					handle.sendMessage(msg);
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * core playing process.
	 * @throws IOException
	 */
	public void playProcess() throws IOException {
		// set process priority
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		long count = 0;
        
		// get the buffer size to use with this audio record
		int bufferSize = AudioTrack.getMinBufferSize(getFrequency(), getChannelConfiguration(), getAudioEncoding());

		// create an audiotrack object
		AudioTrack playInstance = new AudioTrack(AudioManager.STREAM_MUSIC, getFrequency(), getChannelConfiguration(),
				getAudioEncoding(), bufferSize, AudioTrack.MODE_STREAM);

		// create file
		File file = new File(path);
		if (!file.exists()) {
			playInstance.release();
			throw new IOException("Play File no exist. ");
		}

		// open file stream
		InputStream is = new FileInputStream(file);
		long length = file.length();

		byte[] tempBuffer = new byte[bufferSize];

		playInstance.play();
		while (isPlaying) {
			// While paused the loop polls every 10 ms without reading, so the file position is
			// kept.
			if (isPausing) {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
				continue;
			}
			
			int bufferReadResult = bufferSize;

			// Clamp the read to the bytes left, so the total never passes the length taken when
			// the file was opened. For length 10000 and buffer 4096 the reads are 4096, 4096, then
			// 1808.
			if (bufferSize + count >= length) {
				bufferReadResult = (int) (length - count);
			}

			// read data into the buffer
			bufferReadResult = is.read(tempBuffer, 0, bufferReadResult);
			if (bufferReadResult < 0) break;

			// send to audiotrack
			playInstance.write(tempBuffer, 0, bufferReadResult);
    
			count += bufferReadResult;
			if (count >= length) break;
		}
       
		is.close(); // close file

		// stop audio play and recording
		playInstance.stop();

		// clean up audio track
		playInstance.release();

		// delete play path
		path = null;

		// if isplaying is true, set it false and playing finish callback
		if (isPlaying) {
			// Reached only when the file played to its end; after MainStop clears isPlaying, this
			// and the chaining to the other file are skipped.
			setPlaying(false);
			audioPlayerDidFinishPlaying();
		}
	}

	/**
	 * Sets the channel configuration.
	 * 
	 * @param channelConfiguration
	 *            the new channel configuration
	 */
	public void setChannelConfiguration(int channelConfiguration) {
		this.channelConfiguration = channelConfiguration;
	}

	/**
	 * Sets the frequency.
	 * 
	 * @param frequency
	 *            the new frequency
	 */
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	/**
	 * Sets the playing.
	 * 
	 * @param isPlaying
	 *            the new playing
	 */
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	/**
	 * Sets the pausing.
	 * 
	 * @param isPause
	 *            the new pausing
	 */
	public void setPausing(boolean isPause) {
		this.isPausing = isPause;
	}

	/**
	 * Sets the stop threading.
	 */
	public void setStopThreading() {
		this.stopThreadFlag = true;
	}

	/**
	 * clear sound buffering.
	 */
	public void playBufferFree() {
		mpsAudio_pchSampleBuffer = null;
		mpsAudio_nLength = 0;
	}

	/**
	 * free playing path
	 */
	public void playLinkFree(int bLink) {
		File file;
		if (bLink == 0)
			file = new File(mpsAudio_path1);
		else
			file = new File(mpsAudio_path2);
		if (file.exists()) file.delete();
	}
	
	/**
	 * reset playing parameter. 
	 * */
	public void playFree() {
		// Deletes both temp files and resets all chunking state, so a new text starts at slot 0.
		playLinkFree(0);
		playLinkFree(1);
        
		playBufferFree();
        mpsAudio_bLoopFlag = 0;
		mpsAudio_bCallbackFlag = false;
		mpsAudio_bTTSCall = false;
		mpsAudio_bTimeEnd = false;
		mpsAudio_nTTSCallback = 0;
        if (LOOP_CONTROL == 1)
        	mpsAudio_bLoopIndex = 0;
        path = null;
	}

	/**
	 * Main Play.
	 * @param bLoop - first/second buffering flag.
	 * @param prevBuffer - playing processing data. 
	 * @param nNumber
	 */
	public void MainPlay(int bLoop, byte[] prevBuffer, int nNumber) {
		Log.e("TTSCallBack", "MainPlay " + bLoop + " Number = " + nNumber);
        
		// With loop control on, the first chunk after a start is played at once; later chunks are
		// gathered until at least AUDIO_NUM_SAMPLE bytes are held, so each file covers the time
		// the next synthesis step needs. Each early return adds one pending callback so the
		// synthesizer is asked for more.
		if (LOOP_CONTROL == 1) {
			// first buffering
			if (!mpsAudio_bCallbackFlag) {
				// alloc first buffer
				TTSVoiceMalloc(prevBuffer, nNumber);
       		} else {
				if (mpsAudio_pchSampleBuffer == null) {
					// alloc new buffer
					TTSVoiceMalloc(prevBuffer, nNumber);
					if (nNumber < AUDIO_NUM_SAMPLE) {
						Log.e("TTSCallBack", "Malloc = " + nNumber);
						mpsAudio_nTTSCallback++;
						return;
					}
				} else {
					// append to current buffer
					TTSVoiceRealloc(prevBuffer, nNumber);
					if (mpsAudio_nLength < AUDIO_NUM_SAMPLE) {
						Log.e("TTSCallBack", "Realloc = " + mpsAudio_nLength);
						mpsAudio_nTTSCallback++;
						return;
					}
				}
           	}
			TTSVoicePlay(mpsAudio_bLoopIndex);
		} else {
			TTSVoiceMalloc(prevBuffer, nNumber);
			TTSVoicePlay(bLoop);
		}
	}

	/**
	 * Main Stop.
	 */
	public void MainStop() {
		if (path != null) {
			Log.w("TTSCallBack", "MainStop " + isPlaying);
			if (isPlaying) {
				// handleMessage is called directly, not queued, so the pause state is cleared on
				// this thread before returning. Clearing isPlaying makes playProcess leave its
				// loop at the next chunk.
				setPlaying(false);
				Message msg = handle.obtainMessage(MY_PAUSESTOP);
				handle.handleMessage(msg);
				setPausing(false);
			}
		}
	}

	/**
	 * realloc buffer.
	 * @param prevBuffer - origin buffer data
	 * @param nNumber - add buffer size.
	 */
	public void TTSVoiceRealloc(byte[] prevBuffer, int nNumber) {
		// Grows the held buffer by nNumber bytes, earlier bytes first. Requires a non-null buffer,
		// and nNumber must not exceed prevBuffer's length. For example, 60000 held plus 30000 new
		// gives 90000.
		int nLength = mpsAudio_nLength + nNumber;
		byte[] tempBuffer = mpsAudio_pchSampleBuffer;
	    
		// "realloc"
		mpsAudio_pchSampleBuffer = new byte[nLength];
		System.arraycopy(tempBuffer, 0, mpsAudio_pchSampleBuffer, 0, mpsAudio_nLength);
		System.arraycopy(prevBuffer, 0, mpsAudio_pchSampleBuffer, mpsAudio_nLength, nNumber);
		mpsAudio_nLength = nLength;
	}

	/**
	 * Malloc buffer.
	 * @param prevBuffer - origin data buffer
	 * @param nNumber - malloc buffer size
	 */
	public void TTSVoiceMalloc(byte[] prevBuffer, int nNumber) {
		// "malloc"
		mpsAudio_pchSampleBuffer = new byte[nNumber];
		// The bytes are copied, so the caller may reuse prevBuffer after return; nNumber larger
		// than prevBuffer's length throws.
		System.arraycopy(prevBuffer, 0, mpsAudio_pchSampleBuffer, 0, nNumber);
		mpsAudio_nLength = nNumber;
	}

	/**
	 * TTS Stop.
	 */
	public void TTSVoiceEnd() {
		// Flushes the last partial buffer, shorter than AUDIO_NUM_SAMPLE, when synthesis ends;
		// nothing happens if no bytes were gathered since the last file.
		if (mpsAudio_pchSampleBuffer != null) {
			Log.w("TTSCallBack", "TTSEnd = " + mpsAudio_bLoopIndex + " " + mpsAudio_nLength);
			TTSVoicePlay(mpsAudio_bLoopIndex);
			mpsAudio_bTimeEnd = true;
		}
	}

	/**
	 * TTS Play.
	 */
	public void TTSVoicePlay(int bLoop) {
		// free playing path
		playLinkFree(bLoop);

		try {
			File file;
			OutputStream os;

			// open file stream
			if (bLoop == 0)
				file = new File(mpsAudio_path1);
			else
				file = new File(mpsAudio_path2);
			
			if (file.exists()) {
				// error recovery
				Log.e("TTSVoicePlay", "Aleady Exist = " + bLoop);
				file.delete();
			}

			file.createNewFile();
			os = new FileOutputStream(file);
			// write to file
			os.write(mpsAudio_pchSampleBuffer, 0, mpsAudio_nLength);

			os.close(); // close file
		} catch (Exception e) {
			Message msg = handle.obtainMessage(MY_MESSAGE, e.getMessage());
			handle.sendMessage(msg);
		}

		// free sound buffering
		playBufferFree();

		// Only one file plays at a time. When a file is already playing, this one waits on disk
		// and audioPlayerDidFinishPlaying starts it once the current one ends.
		if (path == null) { // nothing playing yet
			Log.w("TTSVoicePlay", "NewPlay " + bLoop);
			mpsAudio_bLoopFlag = bLoop;
			playDevice();
		} else {
			Log.w("TTSVoicePlay", "Prepare " + bLoop);
		}

		// The write slot flips after every file, so the next chunk goes to the other temp file and
		// never overwrites the one being played.
		if (LOOP_CONTROL == 1) {
			// loop
			if (mpsAudio_bLoopIndex == 0) {
				mpsAudio_bLoopIndex = 1;
			} else {
				mpsAudio_bLoopIndex = 0;
			}
		}
	}

	/**
	 * Play Device.
	 */
	public void playDevice() {
		Log.w("TTSPlayBack", "PlayDevice " + mpsAudio_bLoopFlag);
        
		if (mpsAudio_bLoopFlag == 0) {
			path = mpsAudio_path1;
		} else {
			path = mpsAudio_path2;
		}
	       
		if (path != null) {
			setPlaying(true);
		}
	}

	/**
	 * Play Finished Call backing.
	 */
	public void audioPlayerDidFinishPlaying() {
		// Deletes the file just played, flips to the other slot and starts it if it was already
		// written. Unless synthesis has ended, each finished file adds one pending callback so
		// another chunk is requested; after the end the flag is cleared once instead.
		Log.w("TTSPlayBack", "FinishPlaying " + mpsAudio_bLoopFlag);

		// free playing path
		playLinkFree(mpsAudio_bLoopFlag);
		if (mpsAudio_bLoopFlag == 0) {
			mpsAudio_bLoopFlag = 1;
		} else {
			mpsAudio_bLoopFlag = 0;
		}
		File file;
		// play next path file if exist. 
		if (mpsAudio_bLoopFlag == 0) {
			file = new File(mpsAudio_path1);
		} else {
			file = new File(mpsAudio_path2);
		}
		if (file.exists()) {
			playDevice();
		}
		if (!mpsAudio_bTimeEnd) {
			mpsAudio_nTTSCallback++;
		} else {
			mpsAudio_bTimeEnd = false;
		}
	}
}
