/*
 * Shows a screen of four shelf frames holding eleven shelf buttons (one disabled), plus search and
 * help buttons. The layout comes from design coordinates in DataManager, scaled against a 1024 by
 * 768 base. The screen also makes sure the shared SQLite database in DataManager exists and holds
 * rows. onCreate loads the native library and the fonts, builds the views, then opens the
 * database; each shelf click maps its button to a code from 1 to 10 and starts TitlePickerActivity
 * with it. The database handle stays in DataManager.m_database until the user confirms leaving
 * through the back-press dialog.
 */
package com.talridex.nnmc.literary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SortActivity extends Activity implements View.OnClickListener
{
	//첫번째 책고의 단추들
	private Button btnChongRyok = null, btnChongHyang = null, btnChongChung = null;

	//국문학에 쓰이는 단추들
	private Button btnKoreanGo = null, btnKoreanHyon = null, btnKoreanDan = null;

	//세번째 책고의 단추들
	private Button btnWorld = null, btnKorean = null, btnForeign = null;

	//아동문학
	private Button btnChildren = null;

	//감상문단추(액티뷰띄우기를 하지 않기때문에 쓰이지 않는다.)
	private Button btnImpression = null;

	//도움말과 찾기단추
	private Button btnSearch = null, btnAbout = null;

	/**
	 * Category code last chosen, 1 to 10; it starts at 1 and is overwritten on each shelf click,
	 * so a view matched by none of the branches in onClick would reuse the previous value.
	 */
	private short nContent = 1;
	/**
	 * Shadow height in 1024x768 design pixels; each lower shelf frame is pulled up by this much
	 * before scaling so it overlaps the one above, and the last frame's height is cut by it.
	 */
	private int   nShelfShadowH = 75;//책고의 그림자H

	/**
	 * Holds the most recent search dialog; a new one is built on every search click.
	 */
	private SearchDialog searchDlg = null; 

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sort);

        // Loaded once here at startup, ahead of the font, view and database setup below.
        System.loadLibrary("literary");
        DataManager.faceChongbong = Typeface.createFromAsset(getAssets(), DataManager.FontChongbong);//청봉 글자체 만들기
        DataManager.faceGothic    = Typeface.createFromAsset(getAssets(), DataManager.FontGothic);//고딕체 만들기

        // Called only after both typefaces have been assigned in DataManager.
        DataManager.GetFontMetricsInfo();//글자체정보얻기
        
        initViews();
        
        // Opened after the views are built; the handle then stays in the static
        // DataManager.m_database while this screen lives.
        openDataBase();                  //DB열기
    }
    
    @Override
    public void onBackPressed()
    {
    	// Leaving needs confirmation: setCancelable(false) stops back or outside touches from
    	// dismissing the dialog, only the positive button finishes the activity, and the negative
    	// button just closes the dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("열람을  끝내겠습니까?").
		        setCancelable(false).
		        setPositiveButton("예", new DialogInterface.OnClickListener()
		        {  //끝낸다고 대답을 했을때
	               public void onClick(DialogInterface dialog, int whichButton)
	               {
					   //DB를 반환한다
					   DataManager.m_database.close();
					   // After close, the handle is released and the static field is set to null,
					   // so anything reading DataManager.m_database afterwards sees null rather
					   // than a closed database.
					   DataManager.m_database.releaseReference();
					   SQLiteDatabase.releaseMemory();
					   DataManager.m_database = null;

	            	   // Default back handling, which finishes this activity, runs only after the
	            	   // database has been shut.
	            	   SortActivity.super.onBackPressed();
	               }
	            }).
			   setNegativeButton("아니", null);
		
		AlertDialog alert = builder.create();
		alert.show();
    }

	private void initViews()
	{
		//화면크기에 맞게 책고와 단추들을 배치한다.
		float fWRate = DataManager.ScreenWidth / 1024.0f;
		// Scale factors against a 1024x768 design: on a 1280x800 screen fWRate is 1.25 and fHRate
		// about 1.042, so a design width of 200 becomes (int)(200*1.25)=250 pixels; if ScreenWidth
		// or ScreenHeight is still 0, every scaled size and margin becomes 0.
		float fHRate = DataManager.ScreenHeight / 768.0f;
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rlTitle);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)rl.getLayoutParams();
		params.height = (int)(DataManager.sorttitleH * fHRate);
		rl.setLayoutParams(params);

		FrameLayout frame1 = (FrameLayout)findViewById(R.id.frame1);
		LinearLayout.LayoutParams params11 = (LinearLayout.LayoutParams)frame1.getLayoutParams();
		// Each shelf frame gets the same scaled shelfH height, and buttons are then placed inside
		// it at absolute top-left offsets.
		params11.height = (int)(DataManager.shelfH * fHRate);
		frame1.setLayoutParams(params11);
//Chongryok
		btnChongRyok = new Button(this);
		btnChongRyok.setBackgroundResource(R.drawable.chongryokbtn_xml);
		btnChongRyok.setText("불멸의 력사");
		// Width, height and margins of each button are DataManager design values multiplied by the
		// matching factor and truncated to int; the same pattern repeats for every shelf button
		// below.
		FrameLayout.LayoutParams params12 = new FrameLayout.LayoutParams(
			(int)(DataManager.chongryokW * fWRate), (int)(DataManager.chongryokH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params12.leftMargin = (int)(DataManager.chongryokX * fWRate);
		params12.topMargin = (int)(DataManager.chongryokY * fHRate);
		frame1.addView(btnChongRyok, params12);
//ChongHyang
		btnChongHyang = new Button(this);
		btnChongHyang.setBackgroundResource(R.drawable.chonghyangbtn_xml);
		btnChongHyang.setText("불멸의 향도");
		FrameLayout.LayoutParams params13 = new FrameLayout.LayoutParams(
			(int)(DataManager.chonghyangW * fWRate), (int)(DataManager.chonghyangH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params13.leftMargin = (int)(DataManager.chonghyangX * fWRate);
		params13.topMargin = (int)(DataManager.chonghyangY * fHRate);
		frame1.addView(btnChongHyang, params13);
//ChongChung
		btnChongChung = new Button(this);
		btnChongChung.setBackgroundResource(R.drawable.chongchungbtn_xml);
		btnChongChung.setText("충성의 한길에서");
		FrameLayout.LayoutParams params14 = new FrameLayout.LayoutParams(
			(int)(DataManager.chongchungW * fWRate), (int)(DataManager.chongchungH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params14.leftMargin = (int)(DataManager.chongchungX * fWRate);
		params14.topMargin = (int)(DataManager.chongchungY * fHRate);
		frame1.addView(btnChongChung, params14);
//국문학책고
		FrameLayout frame2 = (FrameLayout)findViewById(R.id.frame2);
		LinearLayout.LayoutParams params21 = (LinearLayout.LayoutParams)frame2.getLayoutParams();
		// The shadow is subtracted before scaling, and the compound *= on an int truncates: an XML
		// topMargin of 0 becomes -75, and with fHRate 0.5 it becomes -37 (from -37.5), pulling
		// this frame up over the shelf above.
		params21.topMargin -= nShelfShadowH; 
		params21.topMargin *= fHRate; 
		params21.height = (int)(DataManager.shelfH * fHRate);
		frame2.setLayoutParams(params21);
//KoreanGo
		btnKoreanGo = new Button(this);
		btnKoreanGo.setBackgroundResource(R.drawable.koreangobtn_xml);
		btnKoreanGo.setText("조선고전문학선집");
		FrameLayout.LayoutParams params22 = new FrameLayout.LayoutParams(
			(int)(DataManager.koreangoW * fWRate), (int)(DataManager.koreangoH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params22.leftMargin = (int)(DataManager.koreangoX * fWRate);
		params22.topMargin = (int)(DataManager.koreangoY * fHRate);
		frame2.addView(btnKoreanGo, params22);
//KoreanHyon
		btnKoreanHyon = new Button(this);
		btnKoreanHyon.setBackgroundResource(R.drawable.koreanhyonbtn_xml);
		btnKoreanHyon.setText("조선현대문학선집");
		FrameLayout.LayoutParams params23 = new FrameLayout.LayoutParams(
			(int)(DataManager.koreanhyonW * fWRate), (int)(DataManager.koreanhyonH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params23.leftMargin = (int)(DataManager.koreanhyonX * fWRate);
		params23.topMargin = (int)(DataManager.koreanhyonY * fHRate);
		frame2.addView(btnKoreanHyon, params23);
//KoreanDaN
		btnKoreanDan = new Button(this);
		btnKoreanDan.setBackgroundResource(R.drawable.koreandanbtn_xml);
		btnKoreanDan.setText("조선단편집");
		FrameLayout.LayoutParams params24 = new FrameLayout.LayoutParams(
			(int)(DataManager.koreandanW * fWRate), (int)(DataManager.koreandanH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params24.leftMargin = (int)(DataManager.koreandanX * fWRate);
		params24.topMargin = (int)(DataManager.koreandanY * fHRate);
		frame2.addView(btnKoreanDan, params24);
//세번째 책고
		FrameLayout frame3 = (FrameLayout)findViewById(R.id.frame3);
		LinearLayout.LayoutParams params31 = (LinearLayout.LayoutParams)frame3.getLayoutParams();
		params31.topMargin -= nShelfShadowH; 
		params31.topMargin *= fHRate; 
		params31.height = (int)(DataManager.shelfH * fHRate);
		frame3.setLayoutParams(params31);
//World
		btnWorld = new Button(this);
		btnWorld.setBackgroundResource(R.drawable.worldbtn_xml);
		btnWorld.setText("세계문학선집");
		FrameLayout.LayoutParams params32 = new FrameLayout.LayoutParams(
			(int)(DataManager.worldW * fWRate), (int)(DataManager.worldH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params32.leftMargin = (int)(DataManager.worldX * fWRate);
		params32.topMargin = (int)(DataManager.worldY * fHRate);
		frame3.addView(btnWorld, params32);
//국내
		btnKorean = new Button(this);
		btnKorean.setBackgroundResource(R.drawable.koreanbtn_xml);
		btnKorean.setText("조선문학작품");
		FrameLayout.LayoutParams params33 = new FrameLayout.LayoutParams(
			(int)(DataManager.koreanW * fWRate), (int)(DataManager.koreanH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params33.leftMargin = (int)(DataManager.koreanX * fWRate);
		params33.topMargin = (int)(DataManager.koreanY * fHRate);
		frame3.addView(btnKorean, params33);
//국외
		btnForeign = new Button(this);
		btnForeign.setBackgroundResource(R.drawable.foreignbtn_xml);
		btnForeign.setText("외국문학작품");
		FrameLayout.LayoutParams params34 = new FrameLayout.LayoutParams(
			(int)(DataManager.foreignW * fWRate), (int)(DataManager.foreignH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params34.leftMargin = (int)(DataManager.foreignX * fWRate);
		params34.topMargin = (int)(DataManager.foreignY * fHRate);
		frame3.addView(btnForeign, params34);
//아동문학
		FrameLayout frame4 = (FrameLayout)findViewById(R.id.frame4);
		LinearLayout.LayoutParams params41 = (LinearLayout.LayoutParams)frame4.getLayoutParams();
		params41.topMargin -= nShelfShadowH; 
		params41.topMargin *= fHRate; 
		// Unlike the frames above, this bottom frame's height leaves out the shadow: with shelfH
		// 300 and fHRate 1.0 it is (int)((300-75)*1.0)=225.
		params41.height = (int)((DataManager.shelfH - nShelfShadowH) * fHRate);
		frame4.setLayoutParams(params41);
		btnChildren = new Button(this);
		btnChildren.setBackgroundResource(R.drawable.childrenbtn_xml);
		btnChildren.setText("아동문학작품");
		FrameLayout.LayoutParams params42 = new FrameLayout.LayoutParams(
			(int)(DataManager.childrenW * fWRate), (int)(DataManager.childrenH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params42.leftMargin = (int)(DataManager.childrenX * fWRate);
		params42.topMargin = (int)(DataManager.childrenY * fHRate);
		frame4.addView(btnChildren, params42);
//감상문
		btnImpression = new Button(this);
		btnImpression.setBackgroundResource(R.drawable.impressionbtn_xml);
		btnImpression.setText("감상문");
		FrameLayout.LayoutParams params43 = new FrameLayout.LayoutParams(
			(int)(DataManager.impressionW * fWRate), (int)(DataManager.impressionH * fHRate), Gravity.TOP | Gravity.LEFT
		);
		params43.leftMargin = (int)(DataManager.impressionX * fWRate);
		params43.topMargin = (int)(DataManager.impressionY * fHRate);
		frame4.addView(btnImpression, params43);
		// A disabled button delivers no clicks, so the listener set on it below does not fire;
		// onClick also returns early for it.
		btnImpression.setEnabled(false);//감상문 관련 클릭 처리부는 일단 막아 놓는다.

		btnAbout = (Button)findViewById(R.id.btnHelp);
		RelativeLayout.LayoutParams params51 = (RelativeLayout.LayoutParams)btnAbout.getLayoutParams();
		// Only the right margins of the XML-defined help and search buttons are scaled; their
		// sizes come from the layout.
		params51.rightMargin = (int)(25.0f * fWRate);
		btnAbout.setLayoutParams(params51);

		btnSearch = (Button)findViewById(R.id.btnSearch);
		RelativeLayout.LayoutParams params52 = (RelativeLayout.LayoutParams)btnSearch.getLayoutParams();
		params52.rightMargin = (int)(25.0f * fWRate);
		btnSearch.setLayoutParams(params52);

		//Listener처리
		btnChongRyok.setOnClickListener(this);
		btnChongHyang.setOnClickListener(this);
		btnChongChung.setOnClickListener(this);

		btnKoreanGo.setOnClickListener(this);
		btnKoreanHyon.setOnClickListener(this);
		btnKoreanDan.setOnClickListener(this);

		btnWorld.setOnClickListener(this);
		btnKorean.setOnClickListener(this);
		btnForeign.setOnClickListener(this);

		btnChildren.setOnClickListener(this);
		btnImpression.setOnClickListener(this);

		btnSearch.setOnClickListener(this);
		btnAbout.setOnClickListener(this);
	}

	private void openDataBase()
	{
		// Opens the app's private database file, creating an empty one if none exists, so the
		// table creation and row count below have a handle to work on.
		DataManager.m_database = openOrCreateDatabase(DataManager.DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
		
		//DB가 비여있으면 자산의 DB를 복사한다.
		DataManager.m_database.execSQL //테블“Literary”원본표  
		(
			"CREATE TABLE IF NOT EXISTS Literary (_id INTEGER PRIMARY KEY," +
			"code TEXT," +
			"mainkind TEXT," +
			"subkind TEXT," +
			"title TEXT," +
			"age TEXT," +
			"publish TEXT," +
			"level TEXT," +
			"type TEXT," +
			"pos TEXT);"
		);

		// A row count of zero marks a fresh or empty database; the whole table is queried only to
		// get that count.
		Cursor cursor = DataManager.m_database.query(DataManager.DATA_TABLE_NAME, null, null, null, null, null, null);
		if(cursor.getCount() == 0)
		{
			cursor.close();
			// The handle is closed before the asset is copied because the copy overwrites the same
			// file that getDatabasePath returns.
			DataManager.m_database.close();
			DataManager.m_database.releaseReference();
			SQLiteDatabase.releaseMemory();
			DataManager.m_database = null;

	        InputStream in = null;
	        OutputStream out = null;
	        try
	        {
	            in = getAssets().open(DataManager.DATABASE_NAME);
	            out = new FileOutputStream(new File(getDatabasePath(DataManager.DATABASE_NAME).getAbsolutePath()));
	            // Copies in 8 KB chunks; read returns -1 at the end of the stream, which ends the
	            // loop.
	            byte[] data = new byte[8192];
	            int n;
	            while((n = in.read(data)) > 0) out.write(data, 0, n);
	            out.close();
	        } catch (IOException e)
	        {
	            // On a failed copy the trace is printed and execution continues, so the reopen
	            // below still runs on whatever file is present.
	            e.printStackTrace();
	        }
	        finally
	        {
				if(in != null) try {in.close();} catch (IOException e) {e.printStackTrace();}
			}
		}
		else cursor.close();

		// The handle is null here only when the copy branch ran, so the database is reopened from
		// the copied file; otherwise the handle opened at the top is kept.
		if(DataManager.m_database == null) DataManager.m_database = openOrCreateDatabase(DataManager.DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
	}
	
	private void showTitleList(short n)
	{//추출을 진행한다.
		// TitlePickerActivity receives IsSearch=false and the category code as a short extra, so
		// the receiver has to read it as a short.
		Intent intent = new Intent(this, TitlePickerActivity.class);//TitleView전환
		intent.putExtra("IsSearch", false);//찾기이냐?
		intent.putExtra("Content", n);     //어느 분류?
		startActivity(intent);
	}
	
	private void openHelp()
	{//Help문서를 연다.
		// The flag is read from DataManager, not computed here; when it is false a notice is shown
		// instead of starting Help.
		if(DataManager.bHelpDataExist)
		{
			Intent intent = new Intent(this, Help.class);
			intent.putExtra("Help", true);
			startActivity(intent);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("도움말자료가 없습니다.").
			        setCancelable(false).
			        setPositiveButton("예", new DialogInterface.OnClickListener()
			        {
		               // The only button just dismisses the notice.
		               public void onClick(DialogInterface dialog, int id){
		               }
		        });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the XML buttons have ids matched here; the shelf buttons were created in code with
		// no id set, so they fall to default and are told apart by reference.
		switch(v.getId())
		{
			case R.id.btnHelp: //도움말
				openHelp();
				break;
			case R.id.btnSearch://찾기
				// Each click builds a new dialog with false as its second argument and shows it,
				// dropping the previous reference.
				if(searchDlg != null) searchDlg = null;
				searchDlg = new SearchDialog(this, false/*찾기*/);
				searchDlg.show();
				break;
			default:
				// Codes follow shelf order: the first shelf gives 1 to 3, the second 4 to 6, the
				// third 7 to 9 and the children button 10, so btnKorean, for example, yields 8.
				if(v.equals(btnChongRyok)) nContent = 1;
				else if(v.equals(btnChongHyang)) nContent = 2;
				else if(v.equals(btnChongChung)) nContent = 3;
				else if(v.equals(btnKoreanGo)) nContent = 4;
				else if(v.equals(btnKoreanHyon)) nContent = 5;
				else if(v.equals(btnKoreanDan)) nContent = 6;
				else if(v.equals(btnWorld)) nContent = 7;
				else if(v.equals(btnKorean)) nContent = 8;
				else if(v.equals(btnForeign)) nContent = 9;
				else if(v.equals(btnChildren)) nContent = 10;
				else if(v.equals(btnImpression)) return; //감상문은 처리하지 않는다
				// Reached for every shelf button except the impression one, which returns above.
				showTitleList(nContent);//추출표제열람
				break;
		}
	}
}
