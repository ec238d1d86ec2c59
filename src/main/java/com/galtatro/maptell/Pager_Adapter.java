/*
 * Feeds Welcome's ViewPager with one fragment per string in pages, so the page count is the
 * array's length. getItem builds a new Page and passes its text through the arguments Bundle. Page
 * reads that text back when its view is created.
 */
package com.galtatro.maptell;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The four intro pages of Welcome, each a line of text.
 */
public class Pager_Adapter extends FragmentPagerAdapter {

	static final String[] pages = { "Find the events happening near you on the map",
			"Chat with everyone in each event", "Post your own event where you are",
			"Keep an event private with a password" };

	public Pager_Adapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment page = new Page();
		Bundle args = new Bundle();
		// The arguments Bundle is restored when the framework recreates the fragment; a
		// constructor parameter would be lost then.
		args.putString("text", pages[position]);
		page.setArguments(args);
		return page;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	public static class Page extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The root of welcome_page is cast to TextView, so the layout must have a TextView as
			// its root.
			TextView txt = (TextView) inflater.inflate(R.layout.welcome_page, container, false);
			txt.setText(getArguments().getString("text"));
			return txt;
		}
	}
}
