/*
 * Forwards straight to SettingsActivity and finishes itself, so launching it only opens the
 * settings screen.
 */
package com.appnext.widget.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MockActivity extends AppCompatActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		startActivity(new Intent(this, SettingsActivity.class));
		
		finish();
	}
}
