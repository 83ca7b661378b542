/*
 * Builds and at once shows an alert dialog with two number pickers: month 1 to 12, shown as month
 * names, and day 1 up to a limit that depends on the month. The class listens to both pickers and
 * copies their values into mMonth and mDay. When the month changes, it recomputes the day range
 * and clamps the day to fit. Pressing Done passes the stored month and day to the fragment, but
 * only if the fragment implements the nested listener interface. Because the dialog is already
 * showing when the constructor returns, setValue can be called afterwards to preselect a date.
 */
package com.dalsaria.melt.dialogs;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import com.dalsaria.melt.R;
import com.dalsaria.melt.libs.DateLib;

/**
 * Birth date picker dialog.
 */
public class BirthDatePickerDialog implements NumberPicker.OnValueChangeListener {
    private Fragment mFragment;
    private NumberPicker mMonthPicker;
    private NumberPicker mDayPicker;

    // The values the pickers show before anything is set or picked.
    private int mMonth = 1;
    private int mDay = 1;

    public BirthDatePickerDialog(Fragment fragment) {
        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.dialog_date_picker, null);

        // Cache reference to fragment to determine if it should get date picked callback
        mFragment = fragment;

        // Setup month picker
        mMonthPicker = (NumberPicker) view.findViewById(R.id.picker_month);
        mMonthPicker.setMinValue(1);
        mMonthPicker.setMaxValue(12);
        // The displayed-values array must have max minus min plus one entries, which is 12 here.
        // Array index 0 labels picker value 1.
        mMonthPicker.setDisplayedValues(getMonths());
        mMonthPicker.setOnValueChangedListener(this);

        // Setup day picker
        mDayPicker = (NumberPicker) view.findViewById(R.id.picker_day);
        mDayPicker.setMinValue(1);
        // The initial day range is January's 31 days, which matches the default mMonth of 1.
        mDayPicker.setMaxValue(getMaxDay(1));
        mDayPicker.setOnValueChangedListener(this);

        // Show dialog
        new AlertDialog.Builder(mFragment.getActivity())
                .setTitle(R.string.dialog_date_picker_title)
                .setView(view)
                .setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fragment that does not implement listener gets no callback, and the
                        // dialog simply closes.
                        if (mFragment instanceof listener) {
                            ((listener) mFragment).onDatePickerDialogDone(mMonth, mDay);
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
        // One listener serves both pickers, so it dispatches on the view id. Ids it does not know
        // are ignored.
        switch (picker.getId()) {
            case R.id.picker_month:
                mMonth = newVal;
                // A month change can shrink the range. For example, day 31 followed by a switch to
                // April leaves mDay at 30.
                updateDayPicker();
                break;
            case R.id.picker_day:
                mDay = newVal;
                break;
            default:
                break;
        }
    }

    /**
     * Set month and day of number pickers.
     */
    public void setValue(int month, int day) {
        // Update mMonth and day values
        mMonth = month < 1 || month > 12 ? 1 : month;
        int dayMax = getMaxDay(mMonth);
        // The day is clamped to the range from 1 to that month's maximum. For example, setValue(2,
        // 30) gives day 29, and a day of 0 gives 1.
        mDay = day < 1 ? 1 : day > dayMax ? dayMax : day;

        // Set values to number pickers
        mMonthPicker.setValue(mMonth);
        // The month picker is set first, then updateDayPicker resizes the day range and applies
        // mDay.
        updateDayPicker();
    }

    private void updateDayPicker() {
        // Calculate and update
        int maxDay = getMaxDay(mMonth);
        mDay = mDay > maxDay ? maxDay : mDay;

        // Update day picker
        mDayPicker.setMaxValue(maxDay);
        // The maximum is raised or lowered before the value is set, so the new day fits the range
        // the picker accepts.
        mDayPicker.setValue(mDay);
    }

    /**
     * Each two-digit month number is reformatted through DateLib from pattern MM to MMMM. Position
     * i in the array labels picker value i plus 1.
     */
    private String[] getMonths() {
        return new String[] {
                DateLib.convertFormat("01", "MM", "MMMM"),
                DateLib.convertFormat("02", "MM", "MMMM"),
                DateLib.convertFormat("03", "MM", "MMMM"),
                DateLib.convertFormat("04", "MM", "MMMM"),
                DateLib.convertFormat("05", "MM", "MMMM"),
                DateLib.convertFormat("06", "MM", "MMMM"),
                DateLib.convertFormat("07", "MM", "MMMM"),
                DateLib.convertFormat("08", "MM", "MMMM"),
                DateLib.convertFormat("09", "MM", "MMMM"),
                DateLib.convertFormat("10", "MM", "MMMM"),
                DateLib.convertFormat("11", "MM", "MMMM"),
                DateLib.convertFormat("12", "MM", "MMMM")
        };
    }

    /**
     * No year is known, so February always allows 29 days. Months 4, 6, 9 and 11 get 30 days.
     * Every other value gets 31, including out-of-range input.
     */
    private int getMaxDay(int month) {
        int maxDay = 31;
        switch (month) {
            case 2:
                maxDay = 29;
                break;
            case 4:
                maxDay = 30;
                break;
            case 6:
                maxDay = 30;
                break;
            case 9:
                maxDay = 30;
                break;
            case 11:
                maxDay = 30;
                break;
            default:
                break;
        }
        return maxDay;
    }

    /**
     * The callback receives the month from 1 to 12 and the clamped day.
     */
    public interface listener {
        void onDatePickerDialogDone(int month, int day);
    }

}
