/*
 * Collects a search term in a dialog and opens TitlePickerActivity with it. The Enter key or the
 * search button runs searchProc; the erase button clears the field and the cancel button closes
 * the dialog. The term is cleaned up before it is sent, and when the dialog belongs to the title
 * picker, that screen is closed first so the new result list takes its place.
 */
package com.talridex.nnmc.literary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public class SearchDialog extends Dialog implements View.OnClickListener {
	private EditText SearchEdit = null;
	private ImageView SearchErase = null;
	private ImageView SearchBtn = null;
	private ImageView CancelBtn = null;
	private Context act = null;
	private boolean bIsTitlePickerSearch = false;
	
	public SearchDialog(Context context, boolean bFlag) {
		super(context);
		act = context;
		bIsTitlePickerSearch = bFlag;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window background is swapped for a drawable resource so the layout's own look shows
		// instead of the default dialog frame.
		setContentView(R.layout.search);
		getWindow().setBackgroundDrawableResource(R.drawable.empty);

		initViews();
		setListener();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Enter starts the search, and the key is still passed on to the default handling.
		if(keyCode == KeyEvent.KEYCODE_ENTER) {
			searchProc();
		}
		return super.onKeyUp(keyCode, event);
	}

	private void initViews() {
		SearchEdit = (EditText)findViewById(R.id.SearchEdit);
		SearchEdit.setTypeface(DataManager.faceChongbong);			
		SearchEdit.setTextSize(20);
		
		SearchErase = (ImageView)findViewById(R.id.SearchErase);
		SearchBtn = (ImageView)findViewById(R.id.SearchBtn);
		CancelBtn = (ImageView)findViewById(R.id.CancelBtn);
	}
	
	private void setListener() {
		// The container is registered too, but no case in onClick matches it, so its clicks are
		// taken and ignored.
		findViewById(R.id.SearchRelative).setOnClickListener(this);
		SearchErase.setOnClickListener(this);
		SearchBtn.setOnClickListener(this);
		CancelBtn.setOnClickListener(this);
	}
	
	private void searchProc() {
		if(SearchEdit.getText().length() > 0) {
			// Every % in the term becomes # before the length check.
			String strSearch = SearchEdit.getText().toString().replace("%", "#");
			// Cuts the term to 25 UTF-16 units. Each later replacement swaps three characters for
			// three, so the limit still holds.
			if(strSearch.length() > 25)
				strSearch = strSearch.substring(0, 25);
			// Only the first matching branch runs: if a term holds two different triples, only the
			// first one checked is replaced, though every occurrence of it is.
			if(strSearch.contains("\uf113\uf114\uf115"))	{			
				strSearch = strSearch.replaceAll("\uf113\uf114\uf115", "김일성");
			} else if(strSearch.contains("\uf116\uf117\uf118"))	{
				strSearch = strSearch.replaceAll("\uf116\uf117\uf118", "김정일");
			} else if(strSearch.contains("\uf120\uf121\uf122"))	{
				strSearch = strSearch.replaceAll("\uf120\uf121\uf122", "김정은");
			}
			startSearch(strSearch);
		}
	}
	
	private void startSearch(String strSearch) {		
		// From the title picker, the dialog and its host activity are closed before the new search
		// screen is started.
		if(bIsTitlePickerSearch) {
			dismiss();
			((Activity)act).finish();
		}
		Intent intentResultList = new Intent(act, TitlePickerActivity.class);
		intentResultList.putExtra("IsSearch",true	);
		intentResultList.putExtra("SearchVal", strSearch);
		
		// IsTitle tells the result screen which kind of search started it.
		if(bIsTitlePickerSearch)
			intentResultList.putExtra("IsTitle", true);
		else
			intentResultList.putExtra("IsTitle", false);
		
		act.startActivity(intentResultList);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.SearchErase:
			// TextView treats null as empty text, so this clears the field.
			SearchEdit.setText(null);
			break;
		case R.id.CancelBtn:
			cancel();
			break;
		case R.id.SearchBtn:
			searchProc();
			break;
		}
	}
}
