/*
 * Splash screen that finds data on mounted storage, records screen metrics in DataManager and,
 * after fading the splash image in and out, opens SortActivity. For each vfat mount point from
 * getMountPath, relative paths held in DataManager and TTSSynthesis are prefixed with the mount
 * where the item exists. Flags stop help and TTS data from being prefixed again once found. Help
 * later reads the screen size and margin set here.
 */
package com.talridex.nnmc.literary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.calvonor.speechsynth.TTSSynthesis;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class LogoActivity extends Activity implements AnimationListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);

		String[] mountPath = getMountPath();
		
		// When getMountPath returns null the loop is skipped and every path stays relative.
		for (int i = 0 ; mountPath != null && i < mountPath.length; i++) {
			File path;
			// Help data counts as found only when both the data file and the index file exist on
			// the same mount.
			if (!DataManager.bHelpDataExist) {
				path = new File(mountPath[i] + DataManager.szHelpData);
				if (path.exists()) 
				{
					path = new File(mountPath[i] + DataManager.szHelpIndex);
					if (path.exists()) {
						DataManager.szHelpData = mountPath[i] + DataManager.szHelpData;
						DataManager.szHelpIndex = mountPath[i] + DataManager.szHelpIndex;
						DataManager.bHelpDataExist = true;
					}
				}
			}
			if (!DataManager.bTTS_DBExist){
				path = new File(mountPath[i] + TTSSynthesis.strDBDir);
				if (path.isDirectory()) {
					TTSSynthesis.strDBDir = mountPath[i] + TTSSynthesis.strDBDir;
					// The temporary paths always point at the primary external storage, whichever
					// mount held the TTS database.
					TTSSynthesis.strTemp1 = Environment.getExternalStorageDirectory().getAbsolutePath() + TTSSynthesis.strTemp1;
					TTSSynthesis.strTemp2 = Environment.getExternalStorageDirectory().getAbsolutePath() + TTSSynthesis.strTemp2;
					DataManager.bTTS_DBExist = true;
				}
			}
			// No flag guards these two, so every mount point is checked against whatever value the
			// path already holds.
			path = new File(mountPath[i] + DataManager.szSamhungData);
			if (path.isDirectory()) {
				DataManager.szSamhungData = mountPath[i] + DataManager.szSamhungData;
			}
			path = new File(mountPath[i] + DataManager.szDataPath);
			if (path.exists()) {
				DataManager.szDataPath = mountPath[i] + DataManager.szDataPath;
				DataManager.bNovelDataExist = true;
			}
		}

		DataManager.ScreenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		DataManager.ScreenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		// Scaled from 130 px at 1024 px wide, e.g. an 800 px screen gives 101.
		DataManager.TextHMargin = (short)(130f * (float)DataManager.ScreenWidth / 1024);	// 1024 넓이에서 130
		
		// A 2500 ms fade-in repeated once in reverse fades back out, 5000 ms in all; fillAfter
		// keeps the final state and onAnimationEnd fires after both passes.
		AlphaAnimation aniFade = new AlphaAnimation(0.0f, 1.0f);
		aniFade.setDuration(2500);
		aniFade.setRepeatCount(1);
		aniFade.setFillAfter(true);
		aniFade.setRepeatMode(Animation.REVERSE);
		aniFade.setAnimationListener(this);
		findViewById(R.id.imgSplash).startAnimation(aniFade);
	}

	// Collects the vfat mount points under /mnt from the output of "mount"; null if there are none
	private String[] getMountPath() {
	    String mtab = "";
	    String path = "/mnt";
	    Process process = null;
	    ArrayList<String> arrMountDir = new ArrayList<String>();
	    try {
	        // Error output is merged into the output, which is read only after the command exits.
	        process = new ProcessBuilder().command("mount").redirectErrorStream(true).start(); 
	        process.waitFor();
	        InputStream is = process.getInputStream(); 
	        byte[] buffer = new byte[1024];
	        int count;
	        while((count = is.read(buffer))!=-1)
	        {
	        	mtab = mtab+new String(buffer, 0, count); 
	        }
	        is.close(); 
	    } catch(Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (process != null)
	        	process.destroy();
	    }

	    // A line is kept only if it contains both "/mnt" and "vfat"; every whitespace-separated
	    // field of it that contains "/mnt" is added as a mount point.
	    String[] lines = mtab.split("\n");
	    for(int i=0; i< lines.length; i++) {
	        if(-1 != lines[i].indexOf(path) && -1 != lines[i].indexOf("vfat")) {
        		String[] blocks = lines[i].split("\\s");
        		for (int j = 0; j < blocks.length; j++) {
		        	if(-1 != blocks[j].indexOf("/mnt")) {
		        		arrMountDir.add(blocks[j]);
		        	}
		        }
	        }
	    }

	    // Returns null, not an empty array, when no mount point was found.
	    String[] mountPath = null;
	    if (arrMountDir.isEmpty())
	    	return mountPath;
	    
	    int len = arrMountDir.size();
    	mountPath = new String[len];
        for (int j = 0; j < len; j++) {
        	mountPath[j] = arrMountDir.get(j);
        }
        return mountPath;
	}

	public void onAnimationEnd(Animation animation) {
		// The splash finishes before SortActivity starts, so back does not return to it.
		finish();
		startActivity(new Intent(this, SortActivity.class)); 
	}
	
	public void onAnimationRepeat(Animation animation){
	}
	
	public void onAnimationStart(Animation animation){
	}
}
