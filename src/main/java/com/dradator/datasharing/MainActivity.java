/*
 * Hosts the navigation drawer and swaps content fragments in one frame under the tag
 * "current_fragment", while keeping a binding to TetherService and a BillingManager for the pro
 * purchase. onCreate either exits early (no SIM connection, or first run), restores the saved
 * fragment, or loads the menu fragment named by the launching intent. Menu choices go through
 * loadMenuFragment, which builds the fragment 250 ms later, after the drawer starts closing. The
 * flags destroyed and stateSaved keep that delayed work and back handling from running after
 * teardown or after state is saved. setCurrentFragment records a fragment that the next
 * selectMenuItem uses as the source of an exit transition.
 */
package com.dradator.datasharing;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dradator.datasharing.billing.BillingManager;
import com.dradator.datasharing.dashboard.ActivityLogFragment;
import com.dradator.datasharing.dashboard.AboutUsFragment;
import com.dradator.datasharing.dashboard.BaseFragment;
import com.dradator.datasharing.dashboard.DashboardFragment;
import com.dradator.datasharing.dashboard.SettingsFragment;
import com.dradator.datasharing.tether.TetherAggregatedStats;
import com.dradator.datasharing.tether.TetherClient;
import com.dradator.datasharing.tether.TetherEventsCallback;
import com.dradator.datasharing.tether.TetherManager;
import com.dradator.datasharing.tether.TetherService;
import com.dradator.datasharing.tether.TetherServiceApi;
import com.dradator.datasharing.tether.TetherStatus;
import com.dradator.datasharing.util.AndroidHelper;
import com.dradator.datasharing.telephony.SimInfo;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.ShareEvent;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class MainActivity extends AppCompatActivity implements BillingManager.PurchaseListener
{
	/**
	 * Parallel arrays: index i of menuIds is the menu item for the fragment class at index i of
	 * fragmentClassNames. The launching intent's "fragment" extra indexes menuIds, so it must be 0
	 * to 2; 0 is the dashboard.
	 */
	private static final int[] menuIds = { R.id.menu_dashboard, R.id.menu_activity_log, R.id.menu_settings };
	private static final String[] fragmentClassNames = { DashboardFragment.class.getName(), ActivityLogFragment.class.getName(), SettingsFragment.class.getName() };

	/**
	 * Set by setCurrentFragment and cleared by selectMenuItem. The delayed load also sets
	 * pendingFragment to the new fragment for the activity log, about and settings screens, so it
	 * becomes the exit-transition source for the next switch.
	 */
	private boolean fragmentPending;
	private Fragment pendingFragment;
	private BillingManager billingManager;

	private Handler handler;
	/**
	 * Result of the last bindService call; onDestroy unbinds only when it is true.
	 */
	private boolean serviceBound;
	/**
	 * Set in onDestroy and checked by the delayed runnables, which may fire after the activity is
	 * gone.
	 */
	private boolean destroyed;
	/**
	 * True between onSaveInstanceState and the next onResume; while set, back presses are ignored
	 * and loadMenuFragment may skip the load.
	 */
	private boolean stateSaved;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private View purchasedView;
	private MenuItem proMenuItem;
	/**
	 * -1 means no menu item matches the current screen, as when setCurrentFragment gets a fragment
	 * class outside fragmentClassNames.
	 */
	private int selectedMenuId = -1;

	/**
	 * Set while connected to TetherService and null otherwise; onDestroy checks it before
	 * unregistering.
	 */
	private TetherServiceApi tetherService;


	private final ServiceConnection tetherConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			tetherService = TetherServiceApi.Stub.asInterface(service);

			// Register our callback for tether events
			try
			{
				// If the call fails, the exception is dropped and this connection delivers no
				// tether events to the activity.
				tetherService.registerCallback(tetherListener);
			}
			catch (RemoteException ex)
			{
				// ignore remote exception
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			tetherService = null;

			// The binding is retried 500 ms later; destroyed is checked again inside the runnable
			// because the activity may be destroyed during the wait.
			if (!destroyed)
			{
				// Try reconnection
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (!destroyed)
						{
							bindTetherService();
						}
					}
				}, 500);
			}
		}
	};

	/**
	 * The same instance is passed to registerCallback and unregisterCallback.
	 */
	private final TetherEventsCallback.Stub tetherListener = new TetherEventsCallback.Stub()
	{
		@Override
		public void onStateChanged(int interfaceType, int state)
		{

		}

		@Override
		public void onInterfacesChanged(boolean[] interfaces)
		{

		}

		@Override
		public void onErrorReported(String message)
		{

		}

		@Override
		public void onClientsChanged(List<TetherClient> clients)
		{

		}

		@Override
		public void onUsageUpdated(TetherStatus status)
		{

		}

		@Override
		public void onStatsUpdated(TetherAggregatedStats stats)
		{

		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("current_fragment");
		if (currentFragment != null)
		{
			outState.putInt("fragment", currentFragment.getId());
			// The fragment instance is saved under the tag so that onCreate can get it back with
			// getFragment; selectedMenuId is saved so the drawer's checked item can be restored.
			getSupportFragmentManager().putFragment(outState, "current_fragment", currentFragment);
		}
		outState.putInt("selected", selectedMenuId);

		super.onSaveInstanceState(outState);
		// Set after super so that the flag covers the time the fragment manager has saved its
		// state.
		stateSaved = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate must still run on the early-exit paths, or the platform rejects the
		// activity; finish then closes the screen before any view, billing or binding is set up.
		if (!checkFeatureSupported())
		{
			Toast.makeText(this, R.string.unsupported_feature, Toast.LENGTH_LONG).show();
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		else if (!showWelcomeIfNeeded())
		{
			// showWelcomeIfNeeded has already started WelcomeActivity and finished this activity
			// when it returns false.
			super.onCreate(savedInstanceState);
			return;
		}

		// The theme must be set before super.onCreate and setContentView so the dark or light
		// style applies to the inflated views.
		setTheme(AppPreferences.isAppDarkTheme(this) ? R.style.AppThemeDark : R.style.AppTheme);
		super.onCreate(savedInstanceState);
		destroyed = false;
		handler = new Handler();
		// Billing setup and the purchase query start here; the activity stays the purchase
		// listener until onDestroy removes it.
		billingManager = new BillingManager(this);
		billingManager.setPurchaseListener(this);
		billingManager.startSetup();
		billingManager.queryPurchases();

		// Opening the app removes the notifications with the ids that
		// NotificationActivityProxy.cancelNotifications cancels.
		NotificationActivityProxy.cancelNotifications(this);

		setContentView(R.layout.activity_main);

		// Set up the drawer.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(MenuItem item)
			{
				int id = item.getItemId();
				// loadMenuFragment returns true only when it schedules no load, and only then is
				// the item checked here directly.
				if (loadMenuFragment(id, null))
				{
					item.setChecked(true);
				}

				if (drawerLayout != null)
				{
					drawerLayout.closeDrawers();
				}

				return true;
			}
		});

		View navHeader = navigationView.getHeaderView(0);
		purchasedView = navHeader.findViewById(R.id.purchased);
		proMenuItem = navigationView.getMenu().findItem(R.id.menu_pro_version);
		ImageView imgNavHeaderBg = (ImageView) navHeader.findViewById(R.id.header_image);
		imgNavHeaderBg.setImageResource(AppPreferences.isAppDarkTheme(this) ? R.drawable.bg_nav_header_dark : R.drawable.bg_nav_header);

		// Try to restore fragment
		if (savedInstanceState != null)
		{
			Fragment currentFragment = null;
			try
			{
				// getFragment can throw when the saved state no longer matches the fragment
				// manager; the exception is dropped and the code falls through to a fresh load
				// below.
				currentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "current_fragment");
			}
			catch (Exception ignored)
			{
			}

			if (currentFragment != null)
			{
				// menuIds[0], the dashboard, is used when no selected id was saved.
				selectedMenuId = savedInstanceState.getInt("selected", menuIds[0]);

				// The restored fragment replaces whatever the frame holds, without reordering;
				// commitAllowingStateLoss lets the commit go through even if state has already
				// been saved.
				getSupportFragmentManager().beginTransaction().setReorderingAllowed(false).replace(R.id.content_frame,
						currentFragment,
						"current_fragment").show(currentFragment).commitAllowingStateLoss();

				// Select the menu item depending on the current fragment
				if (navigationView != null)
				{
					navigationView.setCheckedItem(selectedMenuId);
				}

				// Bind tethering manager
				bindTetherService();

				// Returning here skips the intent-driven load and the provisioning dialog, which
				// only run on a fresh start.
				return;
			}
		}

		int fragmentIndex = 0;
		try
		{
			// Defaults to 0, the dashboard, when the intent carries no "fragment" extra; the catch
			// covers extras that cannot be read.
			fragmentIndex = getIntent().getIntExtra("fragment", 0);
		}
		catch (Exception ignored)
		{
		}

		selectMenuItem(menuIds[fragmentIndex]);

		// Bind tethering manager
		bindTetherService();

		showProvisioningDialog();
	}

	@Override
	protected void onDestroy()
	{
		// Set first so that any runnable still queued by loadMenuFragment or the reconnect logic
		// returns without doing work.
		destroyed = true;

		// Unregister from tether events
		try
		{
			if (tetherService != null)
			{
				tetherService.unregisterCallback(tetherListener);
			}
		}
		catch (RemoteException ignored)
		{
		}

		// Unbind tethering service
		if (serviceBound)
		{
			// When onCreate exited early, no binding, billing manager or service exists, so each
			// of these steps is skipped.
			unbindService(tetherConnection);
		}

		if (billingManager != null)
		{
			billingManager.removePurchaseListener(this);
			billingManager.dispose();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		stateSaved = false;

		// billingManager is null only after an early exit from onCreate, when purchasedView is
		// unset too, so onStatusChanged must not run then. Otherwise the pro badge and menu are
		// refreshed each time the screen returns, since a purchase may have completed while it was
		// away.
		if (billingManager != null)
		{
			onStatusChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode, Intent data)
	{
		Tracker tracker =
				((DataSharingApplication) getApplication()).getPrimaryTracker();
		// BillingManager gets the result first; only results it does not handle reach the default
		// handling.
		if (!billingManager.handlePurchaseResult(tracker, requestCode,
		                                         resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public BillingManager getBillingManager()
	{
		return billingManager;
	}

	private void bindTetherService()
	{
		Intent tethering = new Intent(this, TetherService.class);
		// BIND_AUTO_CREATE starts the service if needed, and BIND_ABOVE_CLIENT marks the service
		// as more important than this client. serviceBound is overwritten on each reconnection
		// attempt.
		serviceBound = bindService(tethering, tetherConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);
	}

	public void setDrawerLocked(boolean locked)
	{
		if (drawerLayout != null)
		{
			// Locked keeps the start drawer closed and blocks opening it by swipe; unlocked
			// restores both.
			drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
		}
	}

	public void setCurrentFragment(Fragment fragment)
	{
		// Only records the fragment; nothing loads until selectMenuItem, which passes it to
		// loadMenuFragment as the exit-transition source.
		pendingFragment = fragment;
		fragmentPending = true;
		String name = fragment.getClass().getName();
		int index = 0;
		// Maps the class to its menu id by position: SettingsFragment is index 2, giving
		// R.id.menu_settings, while a class that is not listed leaves selectedMenuId at -1.
		for (String className : fragmentClassNames)
		{
			if (className.equals(name))
			{
				selectedMenuId = menuIds[index];
				return;
			}
			++index;
		}

		selectedMenuId = -1;
	}

	public void selectMenuItem(int menuId)
	{
		// Select the menu item depending on the current fragment
		if (navigationView != null)
		{
			navigationView.setCheckedItem(menuId);
		}

		// Pending state is cleared right after scheduling, before the 250 ms load runs, which is
		// why loadMenuFragment copies fragmentPending at call time.
		loadMenuFragment(menuId, pendingFragment);
		setDrawerLocked(false);

		pendingFragment = null;
		fragmentPending = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
			case android.R.id.home:
				// When the drawer is missing or locked, execution falls through to default and the
				// home press gets the default handling.
				if (drawerLayout != null && drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED)
				{
					drawerLayout.openDrawer(GravityCompat.START);
					result = true;
					break;
				}
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed()
	{
		// When state has been saved, back is ignored. Otherwise the order is: close an open
		// drawer, let a BaseFragment consume the press, return to the dashboard, and leave the
		// activity only from the dashboard.
		if (!stateSaved && drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
		{
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else if (!stateSaved)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("current_fragment");
			if (fragment == null || !(fragment instanceof BaseFragment) || !((BaseFragment) fragment).handleBackPressed())
			{
				if (!stateSaved && selectedMenuId != R.id.menu_dashboard)
				{
					selectMenuItem(R.id.menu_dashboard);
					setDrawerLocked(false);
					pendingFragment = null;
				}
				else
				{
					super.onBackPressed();
				}
			}
		}
	}

	private boolean loadMenuFragment(final int menuId, final Fragment transitionFragment)
	{
		boolean currentLoaded;
		if (drawerLayout != null)
		{
			drawerLayout.closeDrawer(GravityCompat.START);
		}

		// Loads unless all three hold: state is saved, the menu id is already selected, and no
		// transition fragment is given. It returns false when a load is scheduled and true when
		// nothing is done; tapping a new item while stateSaved is false, for example, schedules a
		// load and returns false.
		if (!stateSaved || selectedMenuId != menuId || transitionFragment != null)
		{
			// Read now for the state handover; the runnable looks the tag up again at commit time
			// for the fragment it actually removes.
			final Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("current_fragment");
			// Read now, because selectMenuItem clears fragmentPending before the delay ends.
			final boolean pending = fragmentPending;
			// The fragment is loaded with a delay after the drawer starts closing
			new Handler().postDelayed(new Runnable()
			{
				@Override
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				public void run()
				{
					// Return if activity was destroyed
					if (destroyed)
					{
						return;
					}

					Fragment fragment = null;
					// Action items (contact, pro purchase, rate, share, tethering settings) run
					// their action and leave fragment null, so the selected id and the content
					// stay as they were.
					switch (menuId)
					{
						case R.id.menu_activity_log:
						{
							fragment = new ActivityLogFragment();
							pendingFragment = fragment;
							break;
						}
						case R.id.menu_contact_us:
							contactUs();
							break;
						case R.id.menu_dashboard:
							int statsType = 0;
							try
							{
								// The dashboard reads statsType from the launching intent on every
								// load, with 0 as default; a notification tap sets it through
								// NotificationActivityProxy.
								statsType = getIntent().getIntExtra("statsType", 0);
							}
							catch (Exception ignored)
							{
							}

							Bundle args = new Bundle();
							args.putInt("statsType", statsType);

							fragment = new DashboardFragment();
							fragment.setArguments(args);
							break;
						case R.id.menu_info_about:
						{
							fragment = new AboutUsFragment();
							pendingFragment = fragment;
							break;
						}
						case R.id.menu_pro_version:
							startPurchaseWorkflow();
							break;
						case R.id.menu_rate_app:
							rateApp();
							break;
						case R.id.menu_settings:
							fragment = new SettingsFragment();
							pendingFragment = fragment;
							break;
						case R.id.menu_share_app:
							shareApp();
							break;
						case R.id.menu_tether_configuration_android:
							openTetheringSettings();
							break;
					}

					if (fragment != null)
					{
						selectedMenuId = menuId;

						// When both the old and the new screen are BaseFragments, the new one
						// receives the state saved by the old one before the transaction commits.
						if (previousFragment != null && previousFragment instanceof BaseFragment && fragment instanceof BaseFragment)
						{
							((BaseFragment) fragment).onRestoreState(((BaseFragment) previousFragment).getSavedState());
						}

						// The transition applies only when the switch came through
						// setCurrentFragment, on Lollipop or later: the old fragment slides out
						// toward the top while the new one fades in.
						if (pending && AndroidHelper.isLollipopOrLater() && transitionFragment != null)
						{
							Transition fade = TransitionInflater.from(MainActivity.this).inflateTransition(android.R.transition.fade);
							Transition slide = TransitionInflater.from(MainActivity.this).inflateTransition(android.R.transition.slide_top);
							transitionFragment.setExitTransition(slide);
							fragment.setEnterTransition(fade);
						}

						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setReorderingAllowed(false);
						Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("current_fragment");
						if (oldFragment != null)
						{
							// The old fragment is removed explicitly as well as replaced, and
							// commitAllowingStateLoss is used because this runs 250 ms later,
							// possibly after state was saved.
							transaction.remove(oldFragment);
						}
						transaction.replace(R.id.content_frame, fragment, "current_fragment").show(fragment).commitAllowingStateLoss();
					}
				}
			}, 250);

			currentLoaded = false;
		}
		else
		{
			currentLoaded = true;
		}

		return currentLoaded;
	}

	private void contactUs()
	{
		AndroidHelper.sendEmail(this, null);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void shareApp()
	{
		String subject = getString(R.string.app_name);
		String message = getString(R.string.invitation_msg);

		// Start share activity
		// generate share app intent
		String applicationPackageName = getPackageName();
		// The store page for this package follows the invitation text, separated by a blank line.
		String playStoreAppLink = "https://play.google.com/store/apps/details?id=" + applicationPackageName;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message + "\r\n\r\n" + playStoreAppLink);
		// On Lollipop and later the chosen app opens as a separate document task; older versions
		// mark it to be cleared when the task is reset, so it does not stay on top of this app's
		// task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		}
		else
		{
			//noinspection deprecation
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}
		startActivity(Intent.createChooser(intent, getString(R.string.menu_share_app_title)));

		Answers.getInstance().logShare(new ShareEvent());
	}

	private void rateApp()
	{
		// When BillingManager.isAmazonInstalled is true, the Amazon store link is used, otherwise
		// the Play Store link; if no app handles the store scheme, the matching web page is opened
		// instead.
		if (BillingManager.isAmazonInstalled(this))
		{
			try
			{
				Intent amazonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName()));
				startActivity(amazonIntent);
			}
			catch (ActivityNotFoundException anfe)
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()));
				startActivity(browserIntent);
			}
		}
		else
		{
			try
			{
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				startActivity(marketIntent);
			}
			catch (ActivityNotFoundException anfe)
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
				startActivity(browserIntent);
			}
		}

		Answers.getInstance().logCustom(new CustomEvent("Rate app"));
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void openTetheringSettings()
	{
		// AndroidHelper returns false when no tethering settings screen can be opened, and the
		// user then gets a short toast.
		if (!AndroidHelper.openTetheringSettings(this))
		{
			Log.e("MainActivity", "Tethering system settings not found");
			Toast.makeText(this, R.string.msg_settings_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	public void showTetherUnavailable()
	{
		// The positive button leads to the same system tethering settings as the drawer item.
		new AlertDialog.Builder(this, AppPreferences.isAppDarkTheme(this) ? R.style.AppThemeDark_AlertDialog : R.style.AppTheme_AlertDialog).setTitle(R.string.tether_unavailable_title)
				.setMessage(R.string.tether_unavailable_message)
				.setPositiveButton(R.string.menu_tether_configuration_title, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						openTetheringSettings();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).create().show();
	}

	private boolean showWelcomeIfNeeded()
	{
		boolean result = true;

		// On first run the welcome screen replaces this activity, and onCreate stops right after
		// calling super.
		if (AppPreferences.isFirstRun(this))
		{
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
			finish();
			result = false;
		}

		return result;
	}


	@Override
	public void onStatusChanged()
	{
		// Runs as the purchase listener and from onResume. The pro badge follows the license, and
		// the pro menu item is removed once, after which proMenuItem is null and later calls skip
		// it.
		purchasedView.setVisibility(billingManager.checkLicense() ? View.VISIBLE : View.GONE);
		if (proMenuItem != null && billingManager.checkLicense())
		{
			navigationView.getMenu().removeItem(proMenuItem.getItemId());
			proMenuItem = null;
		}
	}

	private void startPurchaseWorkflow()
	{
		// Only runs when billing was set up in onCreate; the label tells the dialog that the
		// request came from the menu.
		if (billingManager != null)
		{
			Tracker tracker =
					((DataSharingApplication) getApplication()).getPrimaryTracker();
			billingManager.showProDialog(tracker,
					"RequestStartPurchaseWorkflow_Menu", false);
		}
	}

	private void showProvisioningDialog()
	{
		final TetherManager tetherManager = TetherManager.getInstance(this);
		// The dialog appears only once: the preference is set as soon as it is shown, so
		// dismissing it also counts. Provisioning starts on OK only if the manager reports that it
		// can provision.
		if (tetherManager.needsProvisioning() && !AppPreferences.isWifiApProvisioning(this))
		{
			new AlertDialog.Builder(this, AppPreferences.isAppDarkTheme(this) ? R.style.AppThemeDark_AlertDialog : R.style.AppTheme_AlertDialog).setTitle(R.string.wifiap_provisioning_required_title)
					.setMessage(R.string.wifiap_provisioning_required_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							if (tetherManager.canProvision())
							{
								tetherManager.startProvisioning();
							}
						}
					}).create().show();
			AppPreferences.setWifiApProvisioning(this, true);
		}
	}

	private boolean checkFeatureSupported()
	{
		SimInfo simInfo = SimInfo.getInstance();
		// The activity only runs when SimInfo reports a connection; otherwise onCreate shows the
		// unsupported message and finishes.
		return simInfo.isConnected(this);
	}
}
