/*
 * Main screen with three tabs: site metrics, dashboards and bookmarks. Each tab's view is created
 * once through createTabContent and kept in a field for later calls. A RadioGroup of custom
 * buttons drives the tab host: checking a button swaps the icons, tracks the page view and redraws
 * that tab's view. The options menu is rebuilt for the current tab, Refresh goes to the view whose
 * button is checked, and Change Report or a selection in another screen refreshes the mini report
 * view. Folder and dashboard rows open list screens only if their JSON holds entries; otherwise a
 * dialog shows text from the shared mAlert_title and mAlert fields. In landscape, or with a
 * hardware keyboard open, the site metrics tab swaps to a full-screen graph layout that the mini
 * report view updates through the public graph methods.
 */
package com.dorrivan.android.dasboard.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrivan.android.dasboard.viewer.model.user.BookmarkManager;
import com.dorrivan.android.dasboard.viewer.model.user.DashboardManager;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.PREFSKEYS;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;
import com.dorrivan.android.dasboard.viewer.view.OMFetchBookmarksView;
import com.dorrivan.android.dasboard.viewer.view.OMFetchDashboardsView;
import com.dorrivan.android.dasboard.viewer.view.OMFetchMiniReportView;
import com.dorrivan.android.dasboard.viewer.view.RadioButtonCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OMTabBarVC extends TabActivity implements TabHost.TabContentFactory {
  /**
   * Options menu ids, together with CHANGE_REPORT below; the dialog ids that follow are a separate
   * set of numbers.
   */
  private static final int REFRESH = 2;
  private static final int LOGOUT = 3;

  private static final int DIALOG_NO_RESULTS = 1;
  private static final int DIALOG_LOGOUT = 2;

  /**
   * Tab indexes in the order the tabs are added in _setupContentView; they are compared with
   * getTabHost().getCurrentTab() and passed to selectTab.
   */
  private static final int SITE_METRICS_TAB = 0;
  private static final int DASHBOARDS_TAB = 1;
  private static final int BOOKMARKS_TAB = 2;

  private static final String METRICS_PAGE_NAME = "SiteMetrics";
  private static final String DASHBOARDS_PAGE_NAME = "Dashboards";
  private static final String BOOKMARKS_PAGE_NAME = "Bookmarks";

  private OMFetchMiniReportView mMini_reports_view;
  private OMFetchDashboardsView mDashboards_view;
  private OMFetchBookmarksView mFolders_view;

  /**
   * Set just before showDialog. onCreateDialog reads them when a dialog is first built, and
   * onPrepareDialog copies them onto the cached dialog each time it is shown again.
   */
  private String mAlert_title;
  private String mAlert;

  /**
   * Time of the last onResume, registered with OMUser and checked in onStop.
   */
  private long mActivityId = 0;
  
  
  private ImageView mFullScreenImg;
  private TextView mFullScreenTitle;
  private TextView mFullScreenDate;
  private LinearLayout mPortraitLayout;
  private LinearLayout mLandscapeLayout;
  private ProgressBar mMiniReportProgressBar;
  
  
  /**
   * Result codes also read by OMSuiteListVC. RESULT_SELECTED also serves as the request code for
   * Change Report.
   */
  public static final int RESULT_BACK = 9999;
  public static final int RESULT_SELECTED = 9998;
  
  private static final int CHANGE_REPORT = 1;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    _setupContentView();
    // Records the current user under LAST_USER as the company, username and password joined with
    // no separator.
    PrefsHelper.getInstance()._insertPrefWithKey( PREFSKEYS.LAST_USER, OMUser.getCompany() + OMUser.getUsername() + OMUser.getPassword() );
   }

  private void _setupContentView() {
    setContentView(R.layout.om_vc_tab_bar);
    
    
    // Get the layouts for swapping between
    mPortraitLayout = (LinearLayout)findViewById(R.id.portraitLayout);
    mLandscapeLayout = (LinearLayout)findViewById(R.id.landscapeLayout);
   
    // Get the Views for the landscape mode setup  
    mFullScreenImg = (ImageView) findViewById(R.id.full_screen_graph);
    mFullScreenTitle = (TextView)findViewById(R.id.full_screen_graph_title);
    mFullScreenDate = (TextView)findViewById(R.id.full_screen_graph_date);
    mMiniReportProgressBar = (ProgressBar)findViewById(R.id.mini_report_graph_progress_bar);
    
    
	TabHost tabHost = getTabHost(); // The activity TabHost
	TabHost.TabSpec spec; // Reusable TabSpec for each tab

	// setContent(this) makes the tab host call createTabContent with the tag, so the tag strings
	// here must match the ones tested there.
	spec = tabHost.newTabSpec("Report").setIndicator("Report").setContent(this);
	tabHost.addTab(spec);

	spec = tabHost.newTabSpec("Dashboards").setIndicator("Dashboards").setContent(this);
	tabHost.addTab(spec);

	spec = tabHost.newTabSpec("Bookmarks").setIndicator("Bookmarks").setContent(this);
	tabHost.addTab(spec);
	
    // Runs after the tabs exist, since the radio listener switches tabs and draws their views.
    setupTabs();
    // Applies the current orientation once at start; the system calls this method only on later
    // changes.
    onConfigurationChanged(getResources().getConfiguration());
  }
  
  private void setupTabs(){
    RadioGroup radio_group = (RadioGroup)findViewById(R.id.states);
    radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.tab_bar_first_tab:
        	  selectTab(SITE_METRICS_TAB);
        	  // setCurrentTab comes before _drawView so that the tab host has already asked
        	  // createTabContent for the view, which sets the field used on the next line.
        	  getTabHost().setCurrentTab(SITE_METRICS_TAB);
        	  mMini_reports_view._drawView();
          break;
          case R.id.tab_bar_second_tab:
        	      selectTab(DASHBOARDS_TAB);
        	      getTabHost().setCurrentTab(DASHBOARDS_TAB);
        	      mDashboards_view._drawView();
          break;
          case R.id.tab_bar_third_tab:
      	      selectTab(BOOKMARKS_TAB);
      	      getTabHost().setCurrentTab(BOOKMARKS_TAB);
              mFolders_view._drawView();
          break;
        }
      }
     });
    // Sets the starting icons and tracks the first page view without going through the radio
    // listener.
    selectTab(SITE_METRICS_TAB);
  }
  
  
  /**
   * Hides the graph title and date behind the progress bar; setStateLoadingFinished reverses all
   * three.
   */
  public void setStateLoading() {
	  
		  mFullScreenTitle.setVisibility(View.GONE);
		  mFullScreenDate.setVisibility(View.GONE);
		  mMiniReportProgressBar.setVisibility(View.VISIBLE);
	  
  }
  
 public void updateGraphImg(Drawable graphDrawable) {
	 mFullScreenImg.setImageDrawable(graphDrawable); 
 }
 
 public void updateGraphTitle(String title) {
	 mFullScreenTitle.setText(title); 
 }
 
 public void updateGraphDate(String newDate) {
	 mFullScreenDate.setText(newDate);
 }

  public void setStateLoadingFinished() {
	mFullScreenTitle.setVisibility(View.VISIBLE);
	mFullScreenDate.setVisibility(View.VISIBLE);
	mMiniReportProgressBar.setVisibility(View.GONE);  
  }
 
  /**
   * Returns the checked radio button's resource id, not a tab index, so callers compare it with
   * R.id.tab_bar_*_tab. RadioGroup gives -1 when nothing is checked.
   */
  public int getSelectedTab() {
	  RadioGroup radio_group = (RadioGroup)findViewById(R.id.states);
	  return radio_group.getCheckedRadioButtonId();
	   
  }


  
  public View createTabContent(String tag) {
    View view;
    // An unknown tag falls back to the existing mini report view, which may still be null.
    if ( tag.equals("Report") ){
      mMini_reports_view = _createMiniReportView();
      view = mMini_reports_view;
    } else if( tag.equals("Dashboards") ){
      mDashboards_view = _createDashboardView();
      view = mDashboards_view;
    } else if( tag.equals("Bookmarks") ){
      mFolders_view = _createFoldersView();
      view = mFolders_view;
    } else {
      view = mMini_reports_view;
    }
    return view;
  }

  /**
   * Gives the selected tab its "on" icon and every other tab its plain icon, and tracks only the
   * selected page. For example, selectTab(1) lights the dashboard icon, resets the other two and
   * tracks "Dashboards".
   */
  public void selectTab(int tabSelected){
    if(SITE_METRICS_TAB == tabSelected) {
      TrackingHelper.trackPageView(METRICS_PAGE_NAME);
      Drawable d = getResources().getDrawable(R.drawable.site_metrics_tab_icon_on);
      ((RadioButtonCenter)findViewById(R.id.tab_bar_first_tab)).setButtonDrawable(d);
    } else {
      Drawable d = getResources().getDrawable(R.drawable.site_metrics_tab_icon);
      ((RadioButtonCenter)findViewById(R.id.tab_bar_first_tab)).setButtonDrawable(d);
    }
    if(DASHBOARDS_TAB == tabSelected){
      TrackingHelper.trackPageView(DASHBOARDS_PAGE_NAME);
      Drawable d = getResources().getDrawable(R.drawable.dashboard_tab_icon_on);
      ((RadioButtonCenter)findViewById(R.id.tab_bar_second_tab)).setButtonDrawable(d);
    } else {
      Drawable d = getResources().getDrawable(R.drawable.dashboard_tab_icon);
      ((RadioButtonCenter)findViewById(R.id.tab_bar_second_tab)).setButtonDrawable(d);
    }
    if(BOOKMARKS_TAB == tabSelected) {
      TrackingHelper.trackPageView(BOOKMARKS_PAGE_NAME);
      Drawable d = getResources().getDrawable(R.drawable.bookmark_tab_icon_on);
      ((RadioButtonCenter)findViewById(R.id.tab_bar_third_tab)).setButtonDrawable(d);
    } else {
      Drawable d = getResources().getDrawable(R.drawable.bookmark_tab_icon);
      ((RadioButtonCenter)findViewById(R.id.tab_bar_third_tab)).setButtonDrawable(d);
    }
  }

  /**
   * Each _create method builds its view only once and returns the same instance afterwards.
   */
  private OMFetchMiniReportView _createMiniReportView() {
    if (mMini_reports_view == null) {
      mMini_reports_view = new OMFetchMiniReportView(getApplicationContext(), this);
    }
    return mMini_reports_view;
  }
  
  private OMFetchDashboardsView _createDashboardView() {
    if( mDashboards_view == null ){
      mDashboards_view = new OMFetchDashboardsView(getApplicationContext(), this);
    }
    return mDashboards_view;
  }

  
  private OMFetchBookmarksView _createFoldersView() {
    if (mFolders_view == null) {
    	mFolders_view = new OMFetchBookmarksView(getApplicationContext(), this);
    }
    return mFolders_view;
  
  }
   
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // This first menu is replaced by onPrepareOptionsMenu before it is shown.
    menu.add(0, CHANGE_REPORT, 0, "Change Report").setIcon(R.drawable.ico_refresh);
    menu.add(0, REFRESH, 0, "Refresh").setIcon(R.drawable.ico_refresh);
    menu.add(0, LOGOUT, 0, "Logout").setIcon(R.drawable.ico_logout);
    return true;
  }

  
  @Override 
  public boolean onPrepareOptionsMenu(Menu menu) { 
	     
      // Rebuilt on every display: only the site metrics tab gets Change Report. The dashboards and
      // bookmarks cases share Refresh and Logout and then fall into default, which only breaks.
      switch(getTabHost().getCurrentTab()) {
          case SITE_METRICS_TAB:  
        	 menu.clear();
        	 menu.add(0, CHANGE_REPORT, 0, "Change Report").setIcon(R.drawable.ico_change_report);
        	 menu.add(0, REFRESH, 0, "Refresh").setIcon(R.drawable.ico_refresh);
    	     menu.add(0, LOGOUT, 0, "Logout").setIcon(R.drawable.ico_logout);
              break;
          case DASHBOARDS_TAB:  
          case BOOKMARKS_TAB: 
        	 menu.clear();
             menu.add(0, REFRESH, 0, "Refresh").setIcon(R.drawable.ico_refresh);
    	     menu.add(0, LOGOUT, 0, "Logout").setIcon(R.drawable.ico_logout);
          default: 
              break;
      }
      super.onPrepareOptionsMenu(menu);
      return true; 
  }
  

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
    case CHANGE_REPORT:
    	Intent intentChangeReport = new Intent(this, OMMiniReportsListVC.class);       
       // onActivityResult switches only on the result code, so this request code is not read back.
       startActivityForResult(intentChangeReport, RESULT_SELECTED);
       result = true;
       break;
    case REFRESH:
      // Refreshes the view whose radio button is checked; the three ids are mutually exclusive, so
      // at most one refresh runs.
      if (R.id.tab_bar_first_tab == getSelectedTab()) {
        mMini_reports_view.refresh();
      }
      if (R.id.tab_bar_second_tab == getSelectedTab()) {
        mDashboards_view.refresh();
      }
      if (R.id.tab_bar_third_tab == getSelectedTab()) {
    	  mFolders_view.refresh();
      }
      result = true;
      break;
    case LOGOUT:
      logout();
      result = true;
      break;
    default:
      result = super.onMenuItemSelected(featureId, item);
      break;
    }
    return result;
  }

  private void prepForSave(){
  }

  /**
   * Clears the user and opens the login screen with CLEAR_TOP before finishing this activity.
   */
  private void logout() {
    OMUser.logout();
    Intent intent = new Intent(this, OMLoginScreenVC.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.startActivity(intent);
    finish();
  }
  
  public void showReport(String bookmarkId, String reportName){
    Intent intent = new Intent(this, OMDataReportVC.class);
    intent.putExtra("bookmarkId", bookmarkId);
    intent.putExtra("reportName", reportName);
    startActivityForResult(intent, 0);
  }
  
  public void pushFolder(int folderIdx) {
    // A folder whose "bookmarks" array is missing or has length zero gets the same dialog. Only a
    // non-empty folder opens OMBookmarkListVC, and it is passed the index, not the JSON.
    JSONObject folderObj = BookmarkManager.getInstance().getJsonAtIndex(folderIdx);
    try {
      JSONArray bookmarkObjs = folderObj.getJSONArray("bookmarks");
      if(bookmarkObjs.length() == 0)
      {
          showNoBookmarksDialog();
          return;
      }
    } catch(JSONException e) {
      showNoBookmarksDialog();
      return;
    }
    Intent intent = new Intent(this, OMBookmarkListVC.class);
    intent.putExtra("folderIdx", folderIdx);
    startActivity(intent);
  }
  
  public void showNoBookmarksDialog() {
    mAlert_title = "No Bookmarks Available";
    mAlert = "There are no bookmarks in this folder.";
    showDialog(DIALOG_NO_RESULTS);
  }
  
  public void pushDashboard(int dashboardIdx) {
    // Same check as pushFolder, applied to the "reportlets" array before OMDashboardListVC is
    // opened with the index.
    JSONObject dashboardObj = DashboardManager.getInstance().getJsonAtIndex(dashboardIdx);
    try {
      JSONArray reportletObjs = dashboardObj.getJSONArray("reportlets");
      if(reportletObjs.length() == 0)
      {
          showNoDashboardsDialog();
          return;
      }
    } catch(JSONException e) {
      showNoDashboardsDialog();
      return;
    }
    Intent intent = new Intent(this, OMDashboardListVC.class);
    intent.putExtra("dashboardIdx", dashboardIdx);
    startActivity(intent);
  }
  
  public void showNoDashboardsDialog() {
    mAlert_title = "No Dashboards Available";
    mAlert = "There are no reportlets in this dashboard.";
    showDialog(DIALOG_NO_RESULTS);
  }
      
  @Override
  protected void onResume() {
    super.onResume();
    TrackingHelper.startSession(this);
    // Marks this instance as the latest resumed activity for the check in onStop.
    mActivityId = System.currentTimeMillis();
    OMUser.setActivityId(mActivityId);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    TrackingHelper.stopSession();
  }


  @Override
  protected void onStop() {
    super.onStop();
    // Only the views the tab host has already created have tasks to stop.
    if( mMini_reports_view != null ) 
    	mMini_reports_view.stopTasks();
    if(mDashboards_view != null )
    	mDashboards_view.stopTasks();
    if( mFolders_view != null )
    	mFolders_view.stopTasks();
    
    // Saves only if no other activity has resumed and replaced the id since this one.
    if( mActivityId == OMUser.getActivityId() ){
      OMUser.save();
    }
  }

  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
    case DIALOG_NO_RESULTS:
      // The OK button only dismisses the dialog; the title and message come from the shared alert
      // fields.
      dialog = new AlertDialog.Builder(OMTabBarVC.this).setTitle(mAlert_title).setMessage(mAlert)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          }).create();
      break;
    case DIALOG_LOGOUT:
      // Yes logs out; No only dismisses the dialog.
      dialog = new AlertDialog.Builder(OMTabBarVC.this)
              .setTitle(mAlert_title)
              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        logout();
                    }
                 })
                 .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                 })
        .setMessage(mAlert)
        .create();
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Android reuses a dialog once created for an id, so the current alert text has to be applied
    // again here.
    switch (id) {
    case DIALOG_NO_RESULTS:
      ((AlertDialog) dialog).setTitle(mAlert_title);
      ((AlertDialog) dialog).setMessage(mAlert);
      break;
    case DIALOG_LOGOUT:
      ((AlertDialog) dialog).setMessage(mAlert);
      break;
    default:
      break;
    }
    super.onPrepareDialog(id, dialog);
  }  
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (resultCode) {
        // Any child that finishes with RESULT_SELECTED, such as a report picker, causes the mini
        // report view to reload.
        case RESULT_SELECTED: 
        	mMini_reports_view.refresh();
        	break;
        default: 
        	break;
    }
 }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;
    // Only the first back press is handled here. If SAVE_INFO_KEY is set the task moves to the
    // back and stays logged in; otherwise a logout confirmation appears. Repeats of a held key and
    // all other keys go to super.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      if(PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.SAVE_INFO_KEY)){
        prepForSave();
        this.moveTaskToBack(true);
      }else {
        mAlert_title = "Logout?";
        mAlert = "Are you sure you want to logout of SiteCatalyst Mobile?";
        showDialog(DIALOG_LOGOUT);
      }
    } else {
      result = super.onKeyDown(keyCode, event);
    }
    return result;
  }
  
  public void toastMessage(String text){
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    //show image only if landscape orientation
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
    	if (R.id.tab_bar_first_tab == getSelectedTab()) {
	    	OMUser.log(this, "this.getSelectedTab() == SITE_METRICS_TAB");
	    	mPortraitLayout.setVisibility(View.GONE);
	    	mLandscapeLayout.setVisibility(View.VISIBLE);
	    } 
    } else  if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
    	// Portrait or a hidden hardware keyboard always restores the tab layout.
    	mPortraitLayout.setVisibility(View.VISIBLE);
    	mLandscapeLayout.setVisibility(View.GONE);
    }
  }   
}
