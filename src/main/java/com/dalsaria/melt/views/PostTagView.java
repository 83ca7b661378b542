/*
 * Displays one tag label from an inflated layout, starting blank.
 */
package com.dalsaria.melt.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsaria.melt.R;

public class PostTagView extends RelativeLayout {

	private TextView mText;
	
	public PostTagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    
		inflater.inflate(R.layout.view_post_tag, this);
		
		mText = (TextView)findViewById(R.id.field);
	    
		setText("");
	}
	
	public void setText(String text) {
		// A non-empty value gains a leading '#', so "food" shows as "#food", while "" stays blank;
		// a null text throws here because equals is called on it.
		if (!text.equals("")) text = "#" + text;
		mText.setText(text);
	}
}
