/*
 * Password screen shown before MainActivity. The typed text's String.hashCode is compared with the
 * "pass_hash" int in the "settings" preferences. On a match, the incoming extras and action are
 * forwarded to MainActivity along with the per-process LOGED_KEY, and the screen finishes. Enter
 * or D-pad center on the field and the log-in button both call enter. A wrong entry shows a red
 * error, shakes the field and clears it, and back finishes and exits the process.
 */
package com.zensario.zennotes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.UUID;

public class PassActivity extends ActionBarActivity {
	EditText pass;
	SharedPreferences prefs;
	/**
	 * While "sec_app_pass" is true or unset, typing this code resets pass_hash to 0 and opens
	 * MainActivity.
	 */
	final String MASTER = "4269666777";
	// The "loged" extra MainActivity trusts: known only inside this process, so another app can't set it.
	static final String LOGED_KEY = UUID.randomUUID().toString();
	Button btnLog;
	TextView textWritePass;
	
	/**
	 * Build.VERSION.SDK is the API level as a string; it is parsed once for each instance.
	 */
	private final int SDK_V = Integer.valueOf(Build.VERSION.SDK);
	
	/**
	 * FLAG_TRANSLUCENT_STATUS exists from API 19 on, which is why onCreate calls this only at that
	 * level or above.
	 */
	@TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(SDK_V >= 19){
			setTranslucentStatus(true);
		}
		
		setContentView(R.layout.activity_pass);
		
		// Paints the area behind the status bar in the action bar colour, which shows through once
		// the status bar is translucent.
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.actionbar_color);

		pass = (EditText) findViewById(R.id.passWr);
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		
		prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		AdView mAdView = (AdView) findViewById(R.id.adViewPass);
	    AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		btnLog = (Button) findViewById(R.id.btnLog);
		textWritePass = (TextView) findViewById(R.id.textWritePass);
		
		pass.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					switch(keyCode){
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:{
						enter();
						return true;
					}
					}
				}
				return false;
			}
		});
		
		btnLog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				enter();
			}
		});
		
		pass.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard at once so the password can be typed without first
		// tapping the field.
		imm.showSoftInput(pass, InputMethodManager.SHOW_FORCED);
	}
	
	private void enter(){		
		// With no stored hash, the default -1 is compared, so only text whose hashCode is -1 would
		// match.
		if(pass.getText().toString().hashCode() == prefs.getInt("pass_hash", -1)){
			Intent intent = new Intent(PassActivity.this, MainActivity.class);
			if(getIntent().getExtras() != null){
				intent.putExtras(getIntent().getExtras());
			}
			intent.setAction(getIntent().getAction());
			// FLAG_ACTIVITY_FORWARD_RESULT sends any result MainActivity sets back to whoever
			// started this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtra("loged", LOGED_KEY);
			startActivity(intent);
			finish();
		}else if(MASTER.equals(pass.getText().toString()) && prefs.getBoolean("sec_app_pass", true)){
			SharedPreferences.Editor ed = prefs.edit();
			// 0 is the hashCode of the empty string, so after this an empty entry passes the
			// check.
			ed.putInt("pass_hash", 0);
			ed.commit();
			Intent intent = new Intent(PassActivity.this, MainActivity.class);
			// Unlike a normal log-in, this path forwards no extras or action from the incoming
			// intent.
			intent.putExtra("loged", LOGED_KEY);
			startActivity(intent);
			finish();
		}else{
			textWritePass.setText(R.string.wrong_pass);
			textWritePass.setTextColor(Color.parseColor("#D50000"));
			// The field shakes for 700 ms and is then emptied for a new try.
			YoYo.with(Techniques.Shake).duration(700).playOn(pass);
			pass.setText("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_pass, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		finish();
		// finish alone would return to an earlier activity; System.exit also ends the app's
		// process.
		System.exit(0);
	}
}
