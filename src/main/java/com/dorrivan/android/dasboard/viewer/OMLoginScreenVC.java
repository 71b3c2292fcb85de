/*
 * Runs the login screen and signs the user in. On creation it derives chart and report sizes from
 * the display into static OMUser fields, clears the authenticated flag, opens the EULA screen if
 * it is unsigned, and fills the inputs from the stored company and username. AuthenticateUserTask
 * performs the login. It starts from the login button once the inputs are complete, on resume when
 * the save-info preference is set, or on resume after state saving cut a login short. Its string
 * result ("true", "false" or an exception message) either opens OMTabBarVC or shows the single
 * error dialog, whose text is carried in mAlert.
 */
package com.dorrivan.android.dasboard.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorrivan.android.dasboard.viewer.model.OMException;
import com.dorrivan.android.dasboard.viewer.model.user.AuthenticationManager;
import com.dorrivan.android.dasboard.viewer.model.user.NetworkManager;
import com.dorrivan.android.dasboard.viewer.model.user.OMUser;
import com.dorrivan.android.dasboard.viewer.model.user.PREFSKEYS;
import com.dorrivan.android.dasboard.viewer.model.user.PrefsHelper;
import com.dorrivan.android.dasboard.viewer.utilities.MySQLPasswordHash;
import com.dorrivan.android.dasboard.viewer.utilities.TrackingHelper;

public class OMLoginScreenVC extends Activity
{
    /**
     * Id of the only dialog this activity manages. onCreateDialog builds it once with an empty
     * message, and onPrepareDialog puts mAlert into it each time it is shown.
     */
    private static final int DIALOG_INVALID_LOGIN = 0;
    private AuthenticateUserTask mAuthTask;
    /**
     * Set to the current time on every resume and handed to OMUser. onStop saves OMUser only if no
     * other activity has stamped a newer id since then.
     */
    protected static long mActivityId = 0;
	private TextView mCompany_input;
	private TextView mUsername_input;
	private TextView mPassword_input;
	private ProgressDialog loading_dialog;
	/**
	 * Message for the next error dialog. It is set just before each showDialog call.
	 */
	private String mAlert = "";
	/**
	 * These three hold the input text read by _areInputsComplete. The password is plain text here,
	 * and only its hash reaches OMUser.
	 */
	private String mCompany ="";
	private String mUsername ="";
	private String mPassword = "";
	/**
	 * Mirrors the checkbox. It is written to SAVE_INFO_KEY only after a successful login, in
	 * pushTabBarVC.
	 */
	private boolean rememberLogin = false;
	private static final String PAGE_NAME = "Login";

	/**
	 * Caps for the mini report image. For example, a 1280x800 display gives a height of 1024 and a
	 * width of 768.
	 */
	private static final int MAX_MR_IMG_HEIGHT = 1024;
	private static final int MAX_MR_IMG_WIDTH = 768;
	

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes ahead of
        // _setupContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        OMUser.getInstance(this);        
        setUserSizes();
        
        // Every new instance starts as not authenticated. Only a successful AuthenticateUserTask
        // calls OMUser.loginUser.
        PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.AUTHENTICATED_KEY, false);
        
        // _setupContentView must run first because the later steps use the views it looks up.
        // _checkEULA may call finish(), but the rest of onCreate still runs.
        _setupContentView();
        _checkEULA();
        _initButtons();
        _initTextInputs();
    }
    
    private void setUserSizes()
    {
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // set whether it is high res or not
    	switch (metrics.densityDpi)
    	{
	    	case DisplayMetrics.DENSITY_LOW:
	    		OMUser.highRes = false;
	    		break;
	    	case DisplayMetrics.DENSITY_MEDIUM:
	    		OMUser.highRes = false;
	    		break;
	    	case DisplayMetrics.DENSITY_HIGH:
	    		OMUser.highRes = true;
	    		break;
	    	default:
	    		OMUser.highRes = false;
	    		break;
    	}
    	
    	// high res is always used, whatever the density
    	OMUser.highRes = true;
    	
        int reportWidthLeftMargin = 12;
        int reportWidthRightMargin = 13;
        // Together the margins remove 25 dip from the display width.
        int reportWidthSubtract = reportWidthLeftMargin + reportWidthRightMargin;
        
        int reportHeightTopMargin = 30;
        int reportHeightBottomMargin = 6;
        
        int reportHeightDIP = 200;
        
        // Only screen sizes above large, such as xlarge, get the taller 300 dip report height.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
        		> Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
        	reportHeightDIP = 300;
        }

        PackageInfo pinfo;
        
        // Package details are only logged. If the lookup fails, the stack trace is printed and
        // sizing continues.
        try
        {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            String packageInfo = pinfo.applicationInfo.getClass().getName();
            
            String strVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            
            OMUser.log(this, "packageInfo = " + packageInfo );
            OMUser.log(this, "strVersionCode = " + strVersionCode );
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        
        // using a few new fields we need to calculate some sizes...
        int reportHeight = reportHeightDIP - reportHeightTopMargin - reportHeightBottomMargin; 

        OMUser.chartWidth = 300;
        OMUser.chartHeight = 400;
        // Example: with a width of 480 px and a density of 1.5, this gives 480 - 25*1.5 = 442.5,
        // truncated to 442. The height below is (200 - 30 - 6) * 1.5 = 246.
        OMUser.reportWidth = (int)( metrics.widthPixels - (reportWidthSubtract * metrics.density) );
        OMUser.reportHeight = (int)( reportHeight * metrics.density );
        // cap the mini report image size
        OMUser.miniReportHeight = (metrics.heightPixels > MAX_MR_IMG_HEIGHT) ? MAX_MR_IMG_HEIGHT : metrics.heightPixels;
        OMUser.miniReportWidth = (metrics.widthPixels > MAX_MR_IMG_WIDTH) ? MAX_MR_IMG_WIDTH : metrics.widthPixels;
        
        OMUser.log(this, "OMUser.miniReportWidth = " + OMUser.miniReportWidth);
        OMUser.log(this, "OMUser.miniReportHeight = " + OMUser.miniReportHeight);
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// showDialog reuses the dialog created the first time, so the message must be refreshed
		// here on every showing.
		switch (id)
		{
			case DIALOG_INVALID_LOGIN:
				((AlertDialog)dialog).setMessage(mAlert);
				break;
		}
		
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Opens a tracking session that onPause closes.
    	TrackingHelper.startSession(this);
    	TrackingHelper.trackPageView(PAGE_NAME);

    	// _saveTasks sets "logging_in" when it cancelled a running login, so resuming restarts it,
    	// in place of the automatic login.
    	if (PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.LOGGING_IN))
    	{
            mAuthTask = new AuthenticateUserTask();
            mAuthTask.execute();
    	}
    	else
    		_checkAutoLogin();
    	// Runs after any login starts, so the password field is blanked on every resume.
    	// onPostExecute calls this again.
    	_initTextInputs();
    	// set current time as activity id;
    	mActivityId = System.currentTimeMillis();
    	OMUser.setActivityId(mActivityId);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	TrackingHelper.stopSession();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// The check skips saving when a newer activity has already set its own id in its onResume.
    	if (mActivityId == OMUser.getActivityId())
    		OMUser.save();
    }
    
    /**
     * Save the user input strings when activity this destroyed
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Copies whatever is in the company and username fields into OMUser, so they reappear the
        // next time _initTextInputs runs. The password is not kept.
        mCompany = mCompany_input.getText().toString();
        mUsername = mUsername_input.getText().toString();
        
        OMUser.setCompany(mCompany);
        OMUser.setUsername(mUsername);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
 
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        _saveTasks(outState);
    }
    
    private void _saveTasks(Bundle outState)
    {
        // Reads mAuthTask once into a local variable, because the field is set to null below.
        AuthenticateUserTask task = mAuthTask;
        
    	// An unfinished login is cancelled, its dialog closed, and "logging_in" is set for onResume.
    	// The cancelled task's onPostExecute does not run, so nothing clears the flag.
    	if (task != null && task.getStatus() != AsyncTask.Status.FINISHED)
    	{
            task.cancel(true);
            // The task has been started, so onPreExecute has already created loading_dialog.
            loading_dialog.dismiss();
            PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.LOGGING_IN, true);
            mAuthTask = null;
    	}
    }
    
   
    
    private void _setupContentView()
    {
    	setContentView(R.layout.om_vc_login_screen);
    	mCompany_input = (TextView)findViewById(R.id.company);
        mUsername_input = (TextView)findViewById(R.id.username);
    	mPassword_input = (TextView)findViewById(R.id.password);
    }
    

	private void _initButtons()
	{
	    final CheckBox checkbox = (CheckBox)findViewById(R.id.togglebutton);
	    // The checkbox shows the stored save-info choice. The line after the listener copies it
	    // into rememberLogin, so an unclicked box still counts.
	    checkbox.setChecked(PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.SAVE_INFO_KEY));
	    
	    checkbox.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				rememberLogin = checkbox.isChecked();				
			}
		});
	    
	    rememberLogin = checkbox.isChecked();
	    
		Button loginButton = (Button)findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				_checkLogin();
			}
		});
	}
	

    private void _checkLogin()
    {
    	// On missing input, _areInputsComplete has already shown the error dialog and no task is
    	// started.
    	if (_areInputsComplete())
    	{
            _cacheLoginCreds();
            mAuthTask = new AuthenticateUserTask();
            mAuthTask.execute();
    	}
    }
    
    private void _cacheLoginCreds() 
    {
    	// The hash is stored through OMUser, and mPassword keeps the plain text.
    	String password_hash = MySQLPasswordHash.EncryptPassword(mPassword);
    	
        OMUser.setCompany(mCompany);
        OMUser.setUsername(mUsername);
        OMUser.setPassword(password_hash);
    }
    
    private void _initTextInputs()
    {
    	mCompany_input.setText(OMUser.getCompany());
        mUsername_input.setText(OMUser.getUsername());
    	// The password field is always left empty, whatever was entered before.
    	mPassword_input.setText("");
    }
    
    private void _checkEULA()
    {
    	// When the EULA is unsigned, the EULA screen is started and this activity finishes.
    	if (!OMUser.hasSignedEULA())
    	{
            Intent i = new Intent(this, OMEULAScreenVC.class);
            startActivity(i);
            finish();
    	}
    }
    
    private void _checkAutoLogin()
    {
    	// Auto-login authenticates with the credentials already cached in OMUser. The text fields
    	// are not read.
    	if (PrefsHelper.getInstance()._getBoolWithKey(PREFSKEYS.SAVE_INFO_KEY))
    	{
    	    mAuthTask = new AuthenticateUserTask();
    	    mAuthTask.execute();
    	}
    }
    
    private class AuthenticateUserTask extends AsyncTask<Void, Void,String>
    {

        @Override
        protected void onPreExecute()
        {
        	// The dialog is kept in the outer field so that both _saveTasks and onPostExecute can
        	// dismiss it.
        	loading_dialog = ProgressDialog.show(OMLoginScreenVC.this, "", " Logging in...      ", true);
        }
        
        @Override
        protected String doInBackground(Void... params)
        {
            // Runs on the background thread before every authentication attempt.
            OMUser.initData();
            
            String error_message = "";
            try
            {
                // The outcome is packed into a string: "true", "false", or the OMException message
                // if authenticate or setv15Enabled throws.
                if(AuthenticationManager.getInstance().authenticate())
                {
                    error_message = "true";
                }
                else
                {
                    error_message = "false";
                }
                
                // Runs after authenticate returns, whether it returned true or false. It is
                // skipped if authenticate throws.
                NetworkManager.getInstance().setv15Enabled();
            }
            catch (OMException e)
            {
                error_message = e.getMessage();
            }
            
        	OMUser.log(this, "MID AuthenticateUserTask");
            
            // Only the exact string "true" logs the user in. Both "false" and any exception
            // message are tracked as failed logins.
            if (error_message.equals("true"))
            	
            {
                OMUser.loginUser();
                TrackingHelper.trackLogin();
            }
            
            else
            {
            	TrackingHelper.trackFailedLogin();
            }
        
            return error_message;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
        	// A cancelled task does not get here; _saveTasks closes its dialog.
        	if (loading_dialog.isShowing())
        		loading_dialog.dismiss();
            
            if (!isCancelled())
            {
                // Clears the resume flag that _saveTasks may have set, so the next resume uses
                // auto-login instead.
                PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.LOGGING_IN, false);
                
                _initTextInputs();
                _handleAuthentication(result);
            }
        }
    }
    
    private boolean _areInputsComplete()
    {
    	boolean isComplete = false;
    	
    	mCompany = mCompany_input.getText().toString();
    	mUsername = mUsername_input.getText().toString();
    	mPassword = mPassword_input.getText().toString();     
        
        // Fields are checked in order and only the first empty one is reported. For example,
        // company "x" with an empty username shows the username message, and the password is not
        // checked.
        if (mCompany.equals(""))
        {
        	mAlert = getString(R.string.incomplete_company_error_message);
        	
        	showDialog(DIALOG_INVALID_LOGIN);
        }
        else if (mUsername.equals(""))
        {
        	mAlert = getString(R.string.incomplete_username_error_message);
        	
        	showDialog(DIALOG_INVALID_LOGIN);
        }
        else if (mPassword.equals(""))
        {
        	mAlert = getString(R.string.incomplete_password_error_message);
        	
        	showDialog(DIALOG_INVALID_LOGIN);
        }
        else
        { 
        	isComplete = true;
        }
        
        return isComplete;
    }
    
    private void _handleAuthentication(String msg)
    {
        // "false" is turned into the generic invalid-login string, and any other non-"true" text
        // is shown as it is.
        if (msg.equals("true"))
        {
        	pushTabBarVC();
        }
        else
        {
            if (msg.equals("false"))
            {
            	mAlert = getString(R.string.invalid_login_error);
            }
            else
            {
                mAlert = msg;
            }
            
            showDialog(DIALOG_INVALID_LOGIN);
        }
    }
    
    private void pushTabBarVC()
    {
    	// The remember choice is saved only here, after a successful login. This activity is not
    	// finished, so it stays below OMTabBarVC.
    	PrefsHelper.getInstance()._insertBoolWithKey(PREFSKEYS.SAVE_INFO_KEY, rememberLogin);

    	Intent i = new Intent(this, OMTabBarVC.class);
    	startActivity(i);
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        AlertDialog.Builder builder;
        
        switch (id)
        {
            case DIALOG_INVALID_LOGIN:
                builder = new AlertDialog.Builder(this);
                
                result = builder.setTitle("Login Error")
                    .setMessage("")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() 
                    {
                        // The listener is empty; pressing the button just closes the dialog.
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        }
                    })
                    .create();
                break;
                
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }
}
