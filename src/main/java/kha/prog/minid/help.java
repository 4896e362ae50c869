/*
 * Shows a web page whose URL comes in the "dir" extra, with pinch zoom on and zoom buttons hidden;
 * without the extra the view stays empty. A click on the back image finishes the screen.
 */
package kha.prog.minid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import kha.prog.mikrotik.R;

public class help extends Activity implements View.OnClickListener
{
   ImageView back;
	WebView webView;
	@Override
	public void onClick(View v)
	{
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("mainShared", vpn.get);
		
		// Unlike the other screens, an unknown theme value sets no theme here, so the activity
		// keeps its default.
		if(prefs.getString("context.theme", "context.theme1").equals("context.theme1")){setTheme(R.style.light1);}
		else if(prefs.getString("context.theme", "context.theme1").equals("context.theme2")){setTheme(R.style.light2);}
		else if(prefs.getString("context.theme", "context.theme1").equals("context.theme3"))setTheme(R.style.light3);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.legend);
		
    back = (ImageView) findViewById(R.id.back);
	back.setOnClickListener(this);
	webView = (WebView)findViewById(R.id.andr);
		if(getIntent().hasExtra("dir")){
			
			String url = getIntent().getStringExtra("dir");
			
		
   webView.getSettings().setBuiltInZoomControls(true);

   webView.getSettings().setDisplayZoomControls(false);
			webView.loadUrl(url);
      
		}
	}
	
	
	
}
