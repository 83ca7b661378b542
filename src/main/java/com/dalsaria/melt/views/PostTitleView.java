/*
 * Wraps an editable post title in a tappable container. Input passes through two filters in order:
 * the first upper-cases it, and the second drops any inserted chunk that contains whitespace. The
 * hint is shown only when the value set through setText is empty. setEnabled switches editing and
 * the container's click handling together, and a tap on the container focuses the field and asks
 * for the soft keyboard.
 */
package com.dalsaria.melt.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dalsaria.melt.R;

public class PostTitleView extends RelativeLayout implements View.OnClickListener {

	private RelativeLayout mContainer;
	private EditText mEdit;
	private String mHint;
	private Context mContext;
	
	public PostTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// For the setFocus function
		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    
		inflater.inflate(R.layout.view_post_title, this);
		
		mContainer = (RelativeLayout)findViewById(R.id.container);
		mHint = context.getResources().getString(R.string.hint_post_title);
		mEdit = (EditText)findViewById(R.id.field);
		
		initEditText();
		
		setText("");
	}
	
	@Override
	public void onClick(View v) {
		// Only the container's id is handled, and this class registers itself on the container
		// only in setEnabled(true).
		switch (v.getId()) {
		case R.id.container:
			setFocus();
			break;
		}
	}
	
	public Editable getText() {
		return mEdit.getText();
	}
	
	public void setText(String text) {
		// The hint is chosen only here, from the value being set: "" shows the stored hint, and
		// any other value, including null, clears it.
		mEdit.setHint("".equals(text) ? mHint : "");
		mEdit.setText(text);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		mEdit.setEnabled(enabled);
		
		if (enabled) {
			// Detaching the listener when disabled keeps taps on the container from focusing a
			// field that cannot be edited.
			mContainer.setOnClickListener(this);
		}
		else {
			mContainer.setOnClickListener(null);
		}
	}
	
	// Show the keyboard
	public void showKeyboard() {
		mEdit.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
	}
	
    // Titles are upper case and can't contain spaces:
    // any input that contains whitespace is dropped
    private void initEditText() {
    	InputFilter noSpacesFilter = new InputFilter() {
    		// Checks the whole inserted range, so a single space anywhere rejects it all: pasting
    		// "NEW YORK" inserts nothing, while typing "A" passes.
    		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {    			
    			for (int i = start; i < end; i++) {
    				if (Character.isWhitespace(source.charAt(i))) return "";
    			}
    			
    			// Returning null accepts the input unchanged, and returning "" replaces it with
    			// nothing.
    			return null;
    		}
    	};
    	
    	// Filters run in array order, so the whitespace check sees text already upper-cased by
    	// AllCaps.
    	mEdit.setFilters(new InputFilter[] {
    		new InputFilter.AllCaps(), noSpacesFilter    			
    	});
    }
	
	private void setFocus() {
		mEdit.requestFocus();
		
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
	}
}
