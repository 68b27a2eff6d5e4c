/*
 * Keeps a multi-choice list preference in one string. When the dialog opens, each entry is ticked
 * if its value is among the stored ones. The ticks are kept in an array as the user clicks. On OK,
 * the ticked values are joined in entry order and stored if the change listener accepts. The array
 * is filled in onPrepareDialogBuilder and read in onDialogClosed, so the first must run before the
 * second.
 */
package net.quanelix.radarmobilemobile.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference whose dialog lets several entries be ticked. Their values are stored joined
 * by SEPARATOR.
 */
public class ListPreferenceMultiSelect extends ListPreference {

	private static final String SEPARATOR = ",";
	/**
	 * One flag per entry value, at the same index. It stays null until a dialog is first prepared.
	 */
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			// Matches whole stored parts only, so "13" is not ticked by a stored "13 -
			// Bouches-du-Rhône".
			checked[i] = contains(values[i].toString(), getValue(), SEPARATOR);
		}
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel, or a close with no prepared dialog, keeps the stored value unchanged.
		if (!positiveResult || checked == null) return;
		CharSequence[] values = getEntryValues();
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (checked[i]) {
				// The separator goes only between values: ticks on entries 0 and 2 give "a,c", and
				// no ticks give "".
				if (joined.length() > 0) joined.append(SEPARATOR);
				joined.append(values[i]);
			}
		}
		String value = joined.toString();
		if (callChangeListener(value)) setValue(value);
	}

	/**
	 * Tells whether value is one of the values joined by separator.
	 */
	public static boolean contains(String value, String joined, String separator) {
		if (joined == null) return false;
		// split takes the separator as a regular expression. An empty joined string gives one
		// empty part, so only an empty value matches.
		for (String v : joined.split(separator)) {
			if (v.equals(value)) return true;
		}
		return false;
	}
}
