/*
 * Switches fragments inside one container in response to taps on a row of tab buttons, showing the
 * selected button in full color and the rest in gray. The constructor restores the last chosen tab
 * from the stored SYS_GUIDE value and adds only that fragment. Other fragments are added the first
 * time they are selected. selectedIndex is the shared state that each switch reads and then
 * updates.
 */
package com.syrizo.adapter;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syrizo.tms.R;
import com.syrizo.utils.LocalSys;

import java.util.List;

public class TabAdapter implements View.OnClickListener {
	private List<Fragment> fragments;
	private int fragmentContainer;
	private List<View> buttons;

	private int selectedIndex = 0;
	private FragmentActivity fragmentActivity;

	private String SYS_GUIDE = "SYS_GUIDE";

	public TabAdapter(FragmentActivity fragmentActivity, int fragmentLayoutId, List<Fragment> fragments,
			List<View> buttons) {

		this.fragmentActivity = fragmentActivity;
		this.fragmentContainer = fragmentLayoutId;
		this.fragments = fragments;
		this.buttons = buttons;

		setButtonsListener();
	}

	/**
	 * A tap on the tab already selected does nothing.
	 */
	public void onClick(View v) {
		for (int i = 0; i < buttons.size(); i++) {
			if (v == buttons.get(i)) {
				if (i != selectedIndex) {
					changeButtonStyle((ViewGroup) buttons.get(selectedIndex), false);
					changeButtonStyle((ViewGroup) v, true);
					showTab(i);
				}
				break;
			}
		}
	}

	/**
	 * Must run before selectedIndex is updated, since the slide direction compares the target with
	 * the current tab; moving to a higher index uses the left-in set.
	 */
	private FragmentTransaction animFragmentTransaction(int position) {
		FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
		if (position > selectedIndex) {
			transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
		} else {
			transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);
		}
		return transaction;
	}

	private void showTab(int idx) {
		Fragment to = fragments.get(idx);
		Fragment from = fragments.get(selectedIndex);

		FragmentTransaction transaction = animFragmentTransaction(idx);
		if (!to.isAdded()) {
			transaction.add(fragmentContainer, to);
		}
		transaction.hide(from).show(to).commit();
		// The index is stored under SYS_GUIDE, which setButtonsListener reads to choose the
		// starting tab.
		selectedIndex = idx;

		LocalSys.Defs(SYS_GUIDE, String.valueOf(idx));
	}

	private void changeButtonStyle(ViewGroup button, boolean hasFocus) {
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 1 keeps the icon's colors and 0 renders it grayscale; only direct children of
		// the button are styled.
		matrix.setSaturation(hasFocus ? 1 : 0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		int color = fragmentActivity.getResources().getColor(hasFocus ? R.color.tab_text_active : R.color.tab_text_normal);

		View view;
		for (int i = 0; i < button.getChildCount(); i++) {
			view = button.getChildAt(i);

			if (view instanceof ImageView) {
				((ImageView) view).setColorFilter(filter);
			} else if (view instanceof TextView) {
				((TextView) view).setTextColor(color);
			}
		}
	}

	private void setButtonsListener() {
		// A stored index at or beyond the tab count falls back to the first tab.
		int guide = LocalSys.IntVal(LocalSys.Defs(SYS_GUIDE));
		if (guide >= buttons.size())
			guide = 0;

		for (int i = 0; i < buttons.size(); i++) {
			ViewGroup button = (ViewGroup) buttons.get(i);
			button.setOnClickListener(this);

			changeButtonStyle(button, guide == i);
		}

		FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
		transaction.add(fragmentContainer, fragments.get(guide));
		transaction.commit();

		selectedIndex = guide;
	}

	/**
	 * Reapplies visibility in one transaction: only the selected fragment is shown, and every
	 * other one is hidden.
	 */
	public void resume() {
		FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			if (i == selectedIndex)
				transaction.show(fragments.get(i));
			else
				transaction.hide(fragments.get(i));
		}

		transaction.commit();
	}

	public int getCount() {
		return fragments.size();
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public Fragment getCurrentFragment() {
		return fragments.get(selectedIndex);
	}

	public View getCurrentButton() {
		return buttons.get(selectedIndex);
	}
}
