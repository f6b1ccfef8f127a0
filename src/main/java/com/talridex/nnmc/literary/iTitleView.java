package com.talridex.nnmc.literary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * This is a single list row built in code. Icon, title, author and age are placed at fixed offsets
 * scaled from a 1024x720 reference.
 */
public class iTitleView extends RelativeLayout
{
	private ImageView IconView=null;         // 파일이나 폴더에 해당한 그림들을 현시하는 ImageView 
	private TextView TextTitle=null;  // 책제목
	private TextView TextPublish=null; // 작가
	private TextView TextAge=null;     // 창작년대

	// 창문의 넓이를 1024, 높이를 720으로 기준하였을 때의 Data
	private int m_nNormalY=110;  // 문자현시틀들의 Y축상에서의 기준좌표
	private int m_nNormalH=26;   // 문자현시틀들의 높이
	private int m_nFileX=60;   // 파일그림의 X축상에서의 기준좌표
	private int m_nFileW=31;   // 파일그림의 넓이
	private int m_nFolderX=50;   // 폴더그림의 X축상에서의 기준좌표
	private int m_nFolderW=33;   // 폴더그림의 넓이
	private int m_nTitleX=110;   // 책제목현시틀의 X축상에서의 기준좌표
	private int m_nTitleW=455;   // 책제목현시틀의 넓이
	private int m_nPublishW=280; // 등록단위현시틀의 넓이
	private int m_nAgeW=110;     // 창작년대현시틀의 넓이
	private int m_nBackW=1024;  // 배경그림의 넓이
	private int m_nBackH=41;  // 배경그림의 높이

	private float m_fFontSize=20;   // 문자크기
	private boolean m_bIsFolder=false; // 폴더여부

	private String m_strTitle="";   // 책제목
	private String m_strPublish=""; // 작가
	private String m_strAge="";     // 창작년대

	private float fWRate=0.0f;   // 창문크기가 기준크기와 다른 경우의 비례수
	private float fHRate=0.0f;   // 창문크기가 기준크기와 다른 경우의 비례수

	public iTitleView(Context context,String strType,String strTitle,
			          String strPublish,String strAge)
	{
		super(context);

		// 창문크기에 따르는 크기비례수
		fWRate=DataManager.ScreenWidth/1024f;  
		// The height rate uses 720 as its base, whereas the width uses 1024. A 1280x800 screen
		// gives 1.25 and about 1.11, which scales the background to 1280x45.
		fHRate=DataManager.ScreenHeight/720f;  

		// 배경설정
		setBackgroundDrawable(new BitmapDrawable(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), 
				                                 R.drawable.titleviewback),(int)(m_nBackW*fWRate),(int)(m_nBackH*fHRate), false)));

		// 폴더이면
		if(strType.equals("Folder"))
			m_bIsFolder=true;   // 폴더여부를 인식함

		// 책제목, 작가 및 창작년대를 할당
		m_strTitle=strTitle;
		m_strPublish=strPublish;
		m_strAge=strAge;

		// initViews must run before setTextViews, because the TextViews are created there.
		initViews(context);    // View들을 창조
		setTextViews();        // 문자들을 View에 설정
	}

	private void initViews(Context context)   // View들을 창조
	{		
		// 화면의 Y축상에서의 기준좌표를 따로 따로 얻는다
		int nPointY=(int)(m_nNormalY*fHRate);
		// 화면의 Y축상에서의 높이를 따로 따로 얻는다
		int nHeight=(int)(m_nNormalH*fHRate);

		// 아이콘View를 창조하고 해당한 자원그림을 설정한다
		IconView=new ImageView(context);
		int nWidth;
		LayoutParams lparams;
		if(m_bIsFolder)
		{
			IconView.setBackgroundResource(R.drawable.foldericon); // 폴더그림의 설정
			// 폴더그림의 크기에 따라 넓이와 높이 그리고 좌상의 기준좌표를 설정한다
			nWidth=(int)(m_nFolderW*fWRate);
			lparams=new LayoutParams(nWidth,nHeight);
			lparams.leftMargin=(int)(m_nFolderX*fWRate);
			lparams.topMargin=nPointY;
		}
		else
		{
			IconView.setBackgroundResource(R.drawable.fileicon); // 파일그림의 설정
			// 파일그림의 크기에 따라 넓이와 높이 그리고 좌상의 기준좌표를 설정한다
			nWidth=(int)(m_nFileW*fWRate);
			lparams=new LayoutParams(nWidth,nHeight);
			lparams.leftMargin=(int)(m_nFileX*fWRate);
			lparams.topMargin=nPointY;
		}
		addView(IconView,lparams);  // 아이콘View의 자료창문에로의 부착

		// 책제목을 현시하기 위한 TextView를 창조하고 설정한다
		TextTitle=new TextView(context);
		TextTitle.setTextSize(m_fFontSize); // 글자크기 설정
		TextTitle.setGravity(Gravity.LEFT);  // 왼쪽으로 맞추기
		TextTitle.setTypeface(DataManager.faceChongbong);  // 글자체 설정

		int nPointX=(int)(m_nTitleX*fWRate);  // 좌표
		nWidth=(int)(m_nTitleW*fWRate);        // 넓이
		// 배치문법 클라스의 창조와 넓이 및 높이 그리고 좌표들의 설정
		LayoutParams lparams1=new LayoutParams(nWidth,nHeight);
		lparams1.leftMargin=nPointX;
		lparams1.topMargin=nPointY;
		// 자료현시창에로의 부착
		addView(TextTitle,lparams1);

		// The columns are chained left to right, each starting where the previous one ends. At a
		// rate of 1 the title spans 110–565, the author 565–845 and the age 845–955.
		nPointX+=nWidth;   // 다음의 좌표를 얻는다

		// 문자들을 현시하기 위한 TextView를 창조하고 설정한다
		TextPublish=new TextView(context);
		TextPublish.setTextSize(m_fFontSize); // 글자크기 설정
		TextPublish.setGravity(Gravity.LEFT);  // 왼쪽으로 맞추기
		TextPublish.setTypeface(DataManager.faceChongbong);  // 글자체 설정
		
		nWidth=(int)(m_nPublishW*fWRate); // 넓이
		// 배치문법 클라스의 창조와 넓이 및 높이 그리고 좌표들의 설정
		LayoutParams lparams2=new LayoutParams(nWidth,nHeight);
		lparams2.leftMargin=nPointX;
		lparams2.topMargin=nPointY;
		// 자료현시창에로의 부착
		addView(TextPublish,lparams2);
		
		nPointX+=nWidth;   // 다음의 좌표를 얻는다

		// 문자들을 현시하기 위한 TextView를 창조하고 설정한다
		TextAge=new TextView(context);
		TextAge.setTextSize(m_fFontSize); // 글자크기 설정
		TextAge.setGravity(Gravity.LEFT);  // 왼쪽으로 맞추기
		TextAge.setTypeface(DataManager.faceChongbong);    // 글자체 설정
		
		nWidth=(int)(m_nAgeW*fWRate); // 넓이
		// 배치문법 클라스의 창조와 넓이 및 높이 그리고 좌표들의 설정
		LayoutParams lparams3=new LayoutParams(nWidth,nHeight);
		lparams3.leftMargin=nPointX;
		lparams3.topMargin=nPointY;
		// 자료현시창에로의 부착
		addView(TextAge,lparams3);
	}

	private void setTextViews()  // TextView들에 문자현시
	{
		setTextViewText(TextTitle,m_strTitle);
		setTextViewText(TextPublish,m_strPublish);
		setTextViewText(TextAge,m_strAge);
	}

	private void setTextViewText(TextView view,String strText)  // TextView에 문자현시
	{
		view.setText(strText);
	}
}
