/*
 * Gives every playlist screen the same start-up and Up handling. Subclasses answer the abstract
 * hooks, and onCreate calls setContentView() first because the toolbar lookup after it needs the
 * inflated layout. ParentChecker.getParentIntent is the single lookup behind both the up arrow
 * (through isParentReachable) and the Up press. So the arrow appears only when pressing it can
 * open a parent screen.
 */
package com.ixbelix.hitss.populer;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the playlist screens. onCreate runs the screen's setContentView() hook and makes the
 * layout's platform Toolbar (R.id.toolbar) the action bar, with an up arrow only when a parent
 * screen is reachable. onPostCreate hands the theme's colorPrimary to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/**
	 * Tells whether one of the screen's parent classes (getParentClassNamesArray) is an activity of
	 * this app. An empty array means no parent.
	 */
	static class ParentChecker {

		/**
		 * @param style the up-icon style the screen asks for; the platform up arrow serves it
		 */
		boolean isReachable(AndromoActivity activity, String style) {
			// The style argument is not consulted; true means at least one listed parent class
			// resolves to an installed activity.
			return getParentIntent(activity) != null;
		}

		/**
		 * Returns an intent for the first parent class that resolves, or null.
		 */
		static Intent getParentIntent(AndromoActivity activity) {
			String[] classNames = activity.getParentClassNamesArray();
			if (classNames != null) {
				for (String className : classNames) {
					if (className != null && className.length() > 0) {
						Intent intent = new Intent().setClassName(activity, className);
						// resolveActivity returns null for a class name with no matching activity,
						// and that entry is passed over. For example, with {"", "x.Y"} the empty
						// name is skipped and x.Y's intent is returned if it resolves, otherwise
						// null.
						if (intent.resolveActivity(activity.getPackageManager()) != null)
							return intent;
					}
				}
			}
			return null;
		}
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout, which holds the Toolbar R.id.toolbar.
	 */
	protected abstract void setContentView();

	/**
	 * Colours for the screen's own views: the toolbar background and text colour, -1 for none.
	 */
	protected abstract void onToolbarSwatchReady(int background, int textColor);

	/**
	 * Called once a delayed ad may be shown. There is no ad library, so nothing calls for it here.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById; otherwise the lookup finds no toolbar and no action bar
		// is installed.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setActionBar(toolbar);
			ActionBar actionBar = getActionBar();
			// isParentReachable is asked once per creation, so the arrow does not change while the
			// screen lives.
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate follows onCreate, so views a subclass built there exist when it receives
		// the colors.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int titleResId) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
			toolbar.setTitle(titleResId);
	}

	/**
	 * The screens inflate their own menu first; the base adds nothing.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
		// Audio612893 returns this from its onCreateOptionsMenu(Menu), so true keeps the menu it
		// inflated on screen.
		return true;
	}

	/**
	 * Up goes to the parent screen if one resolves; otherwise the screen closes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent parentIntent = ParentChecker.getParentIntent(this);
			// With a parent, CLEAR_TOP brings a running instance of it forward and drops the
			// screens above it; finish then closes this one either way.
			if (parentIntent != null) {
				parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(parentIntent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
