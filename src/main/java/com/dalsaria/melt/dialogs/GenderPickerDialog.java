package com.dalsaria.melt.dialogs;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import com.dalsaria.melt.R;

/**
 * Gender picker dialog.
 */
public class GenderPickerDialog implements NumberPicker.OnValueChangeListener {
    private Fragment mFragment;
    private NumberPicker mPicker;
    private String mGender;

    public GenderPickerDialog(Fragment fragment) {
        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_gender_picker, null);

        // Cache reference to fragment to determine if it should get gender picked callback
        mFragment = fragment;

        // Setup gender picker
        mPicker = (NumberPicker) view.findViewById(R.id.picker_gender);
        // Value 0 is male and 1 is female, matching the displayed order and onValueChange.
        mPicker.setMinValue(0);
        mPicker.setMaxValue(1);
        mPicker.setDisplayedValues(new String[] {
                mFragment.getString(R.string.text_male),
                mFragment.getString(R.string.text_female),
        });
        mPicker.setOnValueChangedListener(this);
        // The picker shows male until something is set or picked.
        mGender = mFragment.getString(R.string.text_male);

        // Show dialog
        new AlertDialog.Builder(mFragment.getActivity())
                .setTitle(R.string.dialog_gender_picker_title)
                .setView(view)
                .setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is reported unless the hosting fragment implements listener.
                        if (mFragment instanceof listener) {
                            ((listener) mFragment).onGenderPickerDialogDone(mGender);
                        }
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Called when number picker value is changed.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Stores the localized display text, not the index, so listeners receive that string.
        mGender = newVal == 0 ? mFragment.getString(R.string.text_male) : mFragment.getString(R.string.text_female);
    }

    /**
     * Set gender of number picker.
     */
    public void setValue(String gender) {
        // Update mGender
        mGender = gender;

        // Update picker
        int pos = mGender.equals(mFragment.getString(R.string.text_male)) ? 0 : 1;
        // Any gender string other than the male text maps to position 1, female.
        mPicker.setValue(pos);
    }

    /**
     * The hosting fragment implements this; gender is the string last set or picked.
     */
    public interface listener {
        void onGenderPickerDialogDone(String gender);
    }

}
