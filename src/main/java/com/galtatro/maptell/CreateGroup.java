/*
 * An activity whose onCreate only calls the superclass and sets no layout, so it shows an empty
 * window.
 */
package com.galtatro.maptell;

import android.app.Activity;
import android.os.Bundle;

public class CreateGroup extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
