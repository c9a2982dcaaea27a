/*
 * Shows the splash layout for 2000 ms, then starts StartPage and finishes itself, so going back
 * from StartPage does not return to the splash.
 */
package co.uk.DalreFen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class Splash extends Activity
{
	 SharedPreferences my_pref;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		my_pref=getSharedPreferences("app_data", Context.MODE_PRIVATE);
		
		Handler h = new Handler();
        final Runnable r = new Runnable() 
        {
                public void run() 
                {
                	startActivity(new Intent(Splash.this, StartPage.class));
                	finish();
                }
        };

        h.postDelayed(r, 2000);
	}
	
}
