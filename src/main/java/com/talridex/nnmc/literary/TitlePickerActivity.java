package com.talridex.nnmc.literary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Vector;

// 資料創別面 Activity
public class TitlePickerActivity extends Activity implements AdapterView.OnItemClickListener, View.OnTouchListener {
	/**
	 * Index 0 holds the content title and index n holds the folder name for level n, so
	 * onBackPressed, changeContents and onItemClick all assume vecTopTitle.size() == m_nLevel + 1.
	 */
	private TextView textSortName=null;   		// 화면상부제목(경로)을 현시하기 위한 문자현시틀
	private Button searchBtn=null;   			// 서치를 진행하기 위한 Button
	private ImageView imageTitleHeader=null;    // 자료목록머리부분을 현시하기 위한 그림틀
	private ListView listTitles=null; 			// 자료제목들을 가진 ListView

	private short m_nContent=0;         		// 선택된 자료의 종류번호
	private short m_nLevel=0;           		// 자료목록의 현재 단계
	private int   m_nTotalNum=0;        		// 자료들의 수
	private float m_fTopTitleFont=26f; 		    // 상부제목(경로)의 현시크기
	private float m_fViewTitleFont=20f; 	    // 자료제목의 현시크기
	private int   m_nTitleTextLimit=22;  	    // 자료제목흐름현시길이(문자)

	private float m_fWRate=0.0f;          		// 화면의 넓이비률
	private float m_fHRate=0.0f;          		// 화면의 높이비률

	private Intent intent=null; 			   // 자료읽기창에로의 전이를 위한 Intent

	private boolean m_bIsSearch=false; 		   // 현재의 검색여부
	private boolean m_bIsFromTitle=false; 	   // Title아래의 창으로부터의 서치여부

	private String  m_strSearch=null; 		   // 검색문자렬

	private int   m_nTitleW=500; 			   // 자료제목의 넓이(pixel)
	private int   m_nPublishW=300; 		       // 작가이름의 넓이(pixel)

	private ProgressDialog pd=null;            // Progress Dialog

	private SearchDialog searchDlg=null;       // 검색대화창

	private Vector<String> vecTopTitle=null;   // 상부제목들을 가진 Vector
	private Vector<String> vecMain=null;       // 자료종류번호 Vector
	private Vector<String> vecSub=null;        // 하부종류 Vector
	private Vector<String> vecTitle=null;      // 자료제목 Vector
	private Vector<String> vecCode=null;       // 파일번호 Vector
	private Vector<String> vecPublish=null;    // 작가이름 Vector
	private Vector<String> vecAge=null;        // 력사시대 Vector
	private Vector<String> vecLevel=null;      // 자료목록곁단계 Vector
	private Vector<String> vecType=null;       // 자료화일 또는 폴더 Vector
	private Vector<Integer> vecPos=null;       // 자료목록순번호 Vector

	@Override
	public void onBackPressed() {
		// 자료목록의 현재 단계가 0보다 클때
		if(m_nLevel>0)
		{			
            // Drop the entry for the level being left before decrementing, keeping each level's
            // name at the index equal to that level.
            vecTopTitle.remove(m_nLevel);
            m_nLevel--;
            
            changeContents(m_nContent,m_nLevel);
		}
		else
           super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.titles);

		Intent mintent=getIntent();
		m_bIsSearch=mintent.getBooleanExtra("IsSearch", false); // 서치여부 얻기
		m_bIsFromTitle=mintent.getBooleanExtra("IsTitle", false);

		initViews();  // View의 가동지령
		
		// 서치일때는 검색어, 아닐때는 자료종류번호를 얻는다
		if(m_bIsSearch)
			m_strSearch=mintent.getStringExtra("SearchVal"); 
		else
		   m_nContent=mintent.getShortExtra("Content",(short)0);

		// 상부제목백과 자료를 창조
		createTopTitleVector();
		// 자료현시
		changeContents(m_nContent,m_nLevel);
	}

	private void initViews()   // View의 가동지령
	{
		// The rates are relative to a 1024x768 layout; a 1280-wide screen gives 1.25.
		m_fWRate=DataManager.ScreenWidth/1024f;      // 화면의 넓이비률
		m_fHRate=DataManager.ScreenHeight/768f;      // 화면의 높이비률

		textSortName=(TextView)findViewById(R.id.textSortName); // 상부제목창
		textSortName.setTextSize(m_fTopTitleFont);
		textSortName.setTypeface(DataManager.faceGothic);
		textSortName.setTextColor(Color.rgb(76, 41, 13));

		imageTitleHeader=(ImageView)findViewById(R.id.imgTitleHeader); // 자료목록머리
		listTitles=(ListView)findViewById(R.id.listTitles);  // 자료목록Listview
		searchBtn=(Button)findViewById(R.id.searchBtn);      // 검색Button
		
		listTitles.setOnItemClickListener(this); // Listview의 자료항목클릭사건
		searchBtn.setOnTouchListener(this);       // 검색Button의 Touch사건

		// 화면의 크기에 따라 자료제목창의 넓이와 작가이름창의 넓이를 설정한다
		m_nTitleW=(int)(m_nTitleW*m_fWRate);
		m_nPublishW=(int)(m_nPublishW*m_fWRate);
	}

	private void createTopTitleVector()  // 상부제목Vector의 창조
	{
		// 이전의 제목들을 없애고
		if(vecTopTitle!=null)
		{
			vecTopTitle.clear();
			vecTopTitle=null;
		}

		// 새 Vector를 창조한다
		vecTopTitle=new Vector<String>();
		// 자료종류에 해당한 제목을 기입한다(제일 윗단계)
		String strTopTitle=getContentTitle(m_nContent);
		if(!strTopTitle.equals(""))
		  vecTopTitle.add(strTopTitle);
	}

	// 자료종류에 해당한 제목을 돌려준다
	private String getContentTitle(short nContent)
	{
		String strTopTitle="";
		switch(nContent)
		{
		case 0: strTopTitle="검색결과"; break;
		case 1: strTopTitle="불멸의 력사"; break;
		case 2: strTopTitle="불멸의 향도"; break;
		case 3: strTopTitle="충성의 한길에서"; break;
		case 4: strTopTitle="조선고전문학선집"; break;
		case 5: strTopTitle="조선현대문학선집"; break;
		case 6: strTopTitle="조선단편집"; break;
		case 7: strTopTitle="세계문학선집"; break;
		case 8: strTopTitle="조선문학작품"; break;
		case 9: strTopTitle="외국문학작품"; break;
		case 10: strTopTitle="아동문학작품"; break;
		}
		return strTopTitle;
	}

	// 자료현시
	private void changeContents(short nMainkind,short nLevel)
	{
		boolean bHasContent=false;

		String strSubkind=null;
		// 자료층이 깊은 곳일 때 그 자료층의 하부제목을 얻는다
		if(nLevel>0)           		    
			strSubkind=vecTopTitle.get(nLevel);  

		// 자료기지열람이 가능한가 
		if(DataManager.m_database==null)
			// 얻지 못했다면 자료기지파일을 연다
			DataManager.m_database=openOrCreateDatabase(DataManager.DATABASE_NAME,MODE_PRIVATE,null);

		String strQuery;
		// 자료이름들을 얻을 자료기지에 대한 질의문의 창조
		if(m_bIsSearch) 
		{
			if(nLevel>0)    // 검색때 검출된 자료목록일 때
				strQuery=getQuery((short)0,strSubkind,null,nLevel);
			else     // 서치검색일때
				strQuery=getQuery((short)0,null,m_strSearch,(short)-1);
		}
		else     // 선택된 종류의 자료목록을 얻을 때
			strQuery=getQuery(nMainkind,strSubkind,null,nLevel); 

		// 자료들을 얻으려는 자료항목들을 등록한다
		String[] strColumns={"_id","mainkind","subkind","title",
				"publish","age","level","type","code","pos"};

		Cursor cursor=null;   // 하부자료목록들을 얻기 위한 Cursor

		// 자료이름들을 얻는다
		try
		{
			// Rows come back ordered by _id, and the list shows them in that order.
			cursor = DataManager.m_database.query(DataManager.DATA_TABLE_NAME,strColumns,strQuery,null,null,null,"_id");
		}
		catch(Exception e){}

		if(cursor!=null)
		{
			// Cursor가 얻어졌으면 화면에 현시하기 위해 vector들을 창조한다
			if(cursor.getCount()>0)
			{
				bHasContent=true;
				clearVectors();
				createVectors();

				// Vector의 항목들에 Cursor의 Data들을 기입한다
				if(cursor.moveToFirst()) 
				{
					do
					{
						String strTemp=cursor.getString(cursor.getColumnIndex("mainkind"));
						vecMain.add(strTemp);
						strTemp=cursor.getString(cursor.getColumnIndex("subkind"));
						vecSub.add(strTemp);
						strTemp=cursor.getString(cursor.getColumnIndex("title"));
						vecTitle.add(strTemp);
						strTemp=cursor.getString(cursor.getColumnIndex("publish"));
						vecPublish.add(strTemp);
						strTemp=cursor.getString(cursor.getColumnIndex("age"));
						vecAge.add(strTemp);
						strTemp=cursor.getString(cursor.getColumnIndex("code"));
						vecCode.add(strTemp);
						strTemp=cursor.getString(cursor.getColumnIndex("level"));
						vecLevel.add(strTemp);
						strTemp=cursor.getString(cursor.getColumnIndex("type"));
						vecType.add(strTemp);
						strTemp=cursor.getString(cursor.getColumnIndex("pos"));
						// The pos column must hold a decimal integer; null or other text throws
						// NumberFormatException while the list is being filled.
						vecPos.add(new Integer(strTemp));

						// The count is reset in createVectors and must equal the vector sizes,
						// because getCount returns it.
						m_nTotalNum++;    // 읽혀진 자료들의 개수를 기억
					} while(cursor.moveToNext());
				}
			}
			// Cursor를 해방한다
			cursor.close();
		}

		// 화면 상부에 제목을 현시한다
		if(bHasContent)
		{
			textSortName.setText(makeTopTitle());
			// 자료들을 현시한다
			listTitles.setAdapter(new VListAdapter());
		}
		else   // 만약 Cursor가 읽혀지지 않았다면(Data가 없을 경우)
		{
			if(m_bIsSearch)
			{
				// 《검색결과가 없습니다》라는 문구를 띄운다
				Toast.makeText(TitlePickerActivity.this, "검색결과가 없습니다.", Toast.LENGTH_SHORT).show();
				// 만약 Title아래의 창으로부터의 서치가 아니라면
				if(!m_bIsFromTitle)
					// Back단추가 눌리게 되였을 때와 같은 동작을 한다
					onBackPressed();
				
				// 대화창 띄우기 
				if(searchDlg!=null) searchDlg=null;
				searchDlg=new SearchDialog(TitlePickerActivity.this,true);
				searchDlg.show();
			}
			else  // 검색개시가 아닌 경우일때(자료목록보기에서)
			{   // 아래층목록이 없을때에는 단계를 되돌린다
				// A folder with no child rows undoes the step onItemClick just took. The vectors
				// and adapter are left untouched, so the previous list stays on screen.
				vecTopTitle.remove(m_nLevel);
				m_nLevel--;
			}
		}
	}

	// 상부제목문구를 만든다
	private String makeTopTitle()
	{
		String strTopTitle="";
		if(vecTopTitle!=null)
		{
		  int nSize=vecTopTitle.size();
		  if(nSize>0)
			  strTopTitle=vecTopTitle.get(0);
		  for(int i=1;i<nSize;i++)
			  strTopTitle+="/"+vecTopTitle.get(i);
		}
		return strTopTitle;
	}

	// 자료목록에 쓰이는 Vector들을 창조한다
	private void createVectors()
	{
		if(vecMain==null)
			 vecMain=new Vector<String>();
		if(vecSub==null)
		     vecSub=new Vector<String>();
		if(vecTitle==null)
		     vecTitle=new Vector<String>();
		if(vecPublish==null)
		     vecPublish=new Vector<String>();
	    if(vecAge==null)
		     vecAge=new Vector<String>();
	    if(vecLevel==null)
		     vecLevel=new Vector<String>();
	    if(vecType==null)
		     vecType=new Vector<String>();
	    if(vecCode==null)
		     vecCode=new Vector<String>();
	    if(vecPos==null)
		     vecPos=new Vector<Integer>();
	    
	    m_nTotalNum=0;
	}
	
	// 자료목록에 쓰이는 Vector들을 없앤다
	private void clearVectors()
	{
		if(vecMain!=null)
		{
			vecMain.clear();
			vecMain=null;
		}
		if(vecSub!=null)
		{
			vecSub.clear();
			vecSub=null;
		}
		if(vecTitle!=null)
		{
			vecTitle.clear();
			vecTitle=null;
		}
		if(vecPublish!=null)
		{
			vecPublish.clear();
			vecPublish=null;
		}
		if(vecAge!=null)
		{
			vecAge.clear();
			vecAge=null;
		}
		if(vecLevel!=null)
		{
			vecLevel.clear();
			vecLevel=null;
		}
		if(vecType!=null)
		{
			vecType.clear();
			vecType=null;
		}
		if(vecCode!=null)
		{
			vecCode.clear();
			vecCode=null;
		}
		if(vecPos!=null)
		{
			vecPos.clear();
			vecPos=null;
		}
	}

	// 질의문에 들어가는 문자렬의 따옴표를 처리한다
	private String escapeQuote(String str)
	{
		// Doubling single quotes keeps the literal inside its SQL quotes, so "O'Neil" becomes
		// "O''Neil". % and _ are not escaped and still act as LIKE wildcards.
		return str.replace("'", "''");
	}
	
	// 자료목록을 열람하기 위하여 자료기지질의문을 창조한다
	private String getQuery(short nMainkind,String strSubkind,String strTitle,short nLevel)
	{
		String strQuery="";
		boolean bIsFirst=true;
		if(nMainkind>0)
		{
			strQuery="mainkind = "+String.valueOf(nMainkind);
			bIsFirst=false;
		}
		if(strSubkind!=null)
		{
			strSubkind=escapeQuote(strSubkind);
			if(!bIsFirst)
			   strQuery+=" AND subkind LIKE '"+strSubkind+"%'";
			else
			{
			   strQuery="subkind LIKE '"+strSubkind+"%'";
			   bIsFirst=false;
			}
		}
		if(strTitle!=null)
		{
			strTitle=escapeQuote(strTitle);
			if(!bIsFirst)
			   strQuery+=" AND title LIKE '"+strTitle+"%'"+" OR "+
			             "title"+" LIKE '%"+strTitle+"'"+" OR "+
			             "title"+" LIKE '%"+strTitle+"%'";
			else
			{
			   strQuery="title LIKE '"+strTitle+"%' OR title LIKE '%"+strTitle+"' OR title LIKE '%"+strTitle+"%'";
			   bIsFirst=false;
			}
		}
		if(nLevel>=0)
		{
			if(!bIsFirst)
			   strQuery+=" AND level = "+String.valueOf(nLevel);
			else
			{
				strQuery="level = "+String.valueOf(nLevel);
			}
		}

		return strQuery;
	}

	// 책목록에서 Item을 눌렀을 때 그 Item에 해당한 책파일의 경로를 얻는다
	private String getFilePathFromCode(String strCode)
	{
		String strPath=DataManager.szDataPath;
		strPath+=strCode.substring(0, 2);
		strPath+="/";
		strPath+=strCode;
		strPath+=".ebk";

		return strPath;
	}

	// 책을 열람하기 위하여 리용하는 함수
	private void openNovel(String title,String strCode,int index)
	{
		// 책열람창으로의 전이를 위한 Intent를 창조한다
		intent=new Intent(this,BookActivity.class);
		intent.putExtra("Title", title);   // 책제목을 Intent에 기입한다
		intent.putExtra("Index", index);   // 책목록번호를 Intent에 기입한다
		intent.putExtra("Content", m_nContent);  // 자료종류를 Intent에 기입한다
		String strPath=getFilePathFromCode(strCode);
		intent.putExtra("FilePath", strPath);	    // 책파일경로를 Intent에 기입한다

		// 파일의 크기를 얻는다
		File file=new File(strPath);
		// File.length() returns 0 both for a missing file and for an empty one, so both cases show
		// the alert instead of opening the book.
		int fileSize=(int)file.length();
		// 얻어지는 파일의 크기가 0일때는(화일이 없을 때)
		if(fileSize==0)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage("도서가 없습니다.").setCancelable(false).setPositiveButton("예",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
							{

							}
			});
			AlertDialog alert=builder.create();
			alert.show();

			Log.i("COMS", "file "+strPath+" is not found!");
		}
		else  // 책열람창에로의 전이작업을 한다
			startActivity(intent);
	}

	// 자료목록ListView에서 Item을 선택했을 때
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	{
		// 만일 자료가 파일이라면
		if(vecType.get(position).equals("File"))
		{	
			int nIndex=vecPos.get(position);
			String strTitle=vecTitle.get(position);
			String strCode=vecCode.get(position);
			
			Log.i("COMS", "open pos="+nIndex+"file title="+strTitle+" code="+strCode);
			
			 // 책열람창으로 넘어가기 위해 열기작업을 진행하는 함수를 호출한다
			openNovel(strTitle,strCode,nIndex); 
		}
		else   // 폴더라면
		{
			Log.i("COMS", "This is folder!");

			// 클릭된 폴더제목을 얻는다
			String strSubkind=vecTitle.get(position);

			// 자료층의 단계를 하나 올린다
			m_nLevel=(short)(new Short(vecLevel.get(position))+1);

			// 자료의 층이 현재 층보다 더 깊다면
			while(m_nLevel>vecTopTitle.size())
				vecTopTitle.add(vecSub.get(position)); // 하부제목속에 상부제목을 첨부한다
			vecTopTitle.add(strSubkind);  // 하부제목속에 선택된 자료의 하부제목을 첨부한다
			// 자료현시함수를 호출한다
			changeContents(m_nContent,m_nLevel);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)   // 서치단추가 눌리웠을 때
	{
		// Touch이면
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			// 서치단추에서 일어난 사건인 경우
			if(v.equals(searchBtn))
			{
				searchBtn.setBackgroundResource(R.drawable.search1);
			}
		}
		else if(event.getAction()==MotionEvent.ACTION_UP)
		{
			if(v.equals(searchBtn))
			{
				searchBtn.setBackgroundResource(R.drawable.search);
				if(searchDlg!=null) searchDlg=null;
				searchDlg=new SearchDialog(TitlePickerActivity.this,true);
				searchDlg.show();
			}
		}

		// Returning false lets the button's own touch handling continue after the background swap.
		return false;
	}

	private class VListAdapter extends BaseAdapter
	{
		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public int getCount()
		{
			return m_nTotalNum;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewgroup)
		{	
			// Recycled rows are reused, and every field is set below on each call, so no text or
			// icon from a previous row remains.
			View v=view;
			if(v==null)
			{
				LayoutInflater inflator=(LayoutInflater)getBaseContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v=inflator.inflate(R.layout.list_item, viewgroup, false);
			}
			ImageView iconView=(ImageView)v.findViewById(R.id.imgItem);
			TextView textTitle=(TextView)v.findViewById(R.id.textTitle);
			TextView textPublish=(TextView)v.findViewById(R.id.textCompany);
			TextView textAge=(TextView)v.findViewById(R.id.textYear);

			LinearLayout.LayoutParams lparam=(LinearLayout.LayoutParams)textTitle.getLayoutParams();
			lparam.width=m_nTitleW;
			textTitle.setLayoutParams(lparam);
			
			LinearLayout.LayoutParams lparam1=(LinearLayout.LayoutParams)textPublish.getLayoutParams();
			lparam1.width=m_nPublishW;
			textPublish.setLayoutParams(lparam1);

			textTitle.setSingleLine(true);
			textTitle.setTextSize(m_fViewTitleFont);
			textTitle.setTypeface(DataManager.faceChongbong);
			textPublish.setSingleLine(true);
			textPublish.setTextSize(m_fViewTitleFont);
			textPublish.setTypeface(DataManager.faceChongbong);
			textAge.setSingleLine(true);
			textAge.setTextSize(m_fViewTitleFont);
			textAge.setTypeface(DataManager.faceChongbong);

			// The mainkind column must parse as a short.
			short nContent=new Short(vecMain.get(position)); // 자료종류번호
			String strTitle=vecTitle.get(position);   // 자료제목
			// 서치이면
			if(m_bIsSearch)
			{   // 자료제목에 자료종류의 제목을 포함시킨다
				// In search mode the kind name is prepended before truncation, so it counts
				// against the length limit.
				strTitle=getContentTitle(nContent)+"/"+strTitle; 
			}
			// 자료제목이 제한된 길이를 초과하였다면
			if(strTitle.length()>m_nTitleTextLimit)
			{
				// Titles are cut to 22 characters plus "...", so at most 25 characters are shown.
				strTitle=strTitle.substring(0, m_nTitleTextLimit); // 길이를 제한수와 같게 잘라버린다
				strTitle+="...";   // 문구뒤에 《...》을 첨가한다
			}
			textTitle.setText(strTitle);
			textPublish.setText(vecPublish.get(position));
			textAge.setText(vecAge.get(position));

			// 자료항목의 종류가 File이면
			if(vecType.get(position).equals("File"))
			    iconView.setImageResource(R.drawable.fileicon);
			else   // Folder이면
				iconView.setImageResource(R.drawable.foldericon);

			return v;
		}
	}
}
