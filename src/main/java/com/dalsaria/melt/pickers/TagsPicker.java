/*
 * Shows a single-choice dialog that lets the logged-in user pick one of their bio tags, or none.
 * Two parallel lists keep display titles and returned values aligned by index, with index 0
 * meaning no tag.
 */
package com.dalsaria.melt.pickers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dalsaria.melt.R;
import com.dalsaria.melt.services.AuthService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagsPicker {

    private static final int MAX_LENGTH = 24;
    private int mSelected = 0;
    private ArrayList<String> mTagTitles = new ArrayList<>();
    private ArrayList<String> mTagValues = new ArrayList<>();
    private AlertDialog mDialog;

    public interface listener {
        void onTagsPickerSelected();
    }

    public listener listener;

    public TagsPicker(Context context) {
        // Drops duplicates while keeping first-seen order, by passing the list through a
        // LinkedHashSet and refilling the same list in place.
        ArrayList<String> tags = AuthService.user.bioTags();
        Set<String> s = new LinkedHashSet<>(tags);
        tags.clear();
        tags.addAll(s);

        mTagValues = (ArrayList<String>) tags.clone();
        // The blank value at index 0 pairs with the text_melt title, so getSelected returns "" for
        // that first choice.
        mTagValues.add(0, "");

        mTagTitles = new ArrayList<>();
        mTagTitles.add(context.getString(R.string.text_melt));

        for (String tag : tags) {
            tag = "#"+tag;
            // Caps titles at 24 characters plus an ellipsis. For example, a 30-character tag
            // becomes a 31-character title, which is cut to 24 and shown as 25.
            if (tag.length()>MAX_LENGTH) tag = tag.substring(0, MAX_LENGTH)+"\u2026";
            mTagTitles.add(tag);
        }

        CharSequence[] options = mTagTitles.toArray(new String[tags.size()]);

        mDialog = new AlertDialog.Builder(context)
            .setTitle(R.string.text_tags_picker_title)
            .setSingleChoiceItems(options, mSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int indexSelected) {
                    mSelected = indexSelected;
                    // listener is called with no null check, so it must be assigned before the
                    // user can click. Choosing an item does not close the dialog; callers use
                    // hide.
                    listener.onTagsPickerSelected();
                }
            })
            .setCancelable(true)
            .create();
    }

    public boolean hasOptions() {
        return mTagValues.size()>1;
    }

    public String getSelected() {
        return mTagValues.get(mSelected);
    }

    public void show() {
        mDialog.show();
    }

    public void hide() {
        mDialog.dismiss();
    }

}
