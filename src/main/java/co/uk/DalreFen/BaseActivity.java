package co.uk.DalreFen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Base of MainActivity. Keeps MainMenu in fl_menu, beside ll_container, and toggle() shows or
 * hides it. The menu button iv_main_menu and MainMenu.ToggleMenu.onToggle both end here.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The transaction runs once the subclass has set its content view, which holds fl_menu.
		// After a re-creation the fragment manager restores the menu itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.fl_menu, new MainMenu(), "main_menu").commit();
		}
	}

	/**
	 * Opens the menu when it is hidden and closes it when it is shown.
	 */
	public void toggle() {
		View menu = findViewById(R.id.fl_menu);
		if (menu.getVisibility() == View.VISIBLE) {
			menu.setVisibility(View.GONE);
		} else {
			menu.setVisibility(View.VISIBLE);
		}
	}

}
