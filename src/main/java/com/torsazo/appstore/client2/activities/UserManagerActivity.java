/*
 * Runs an account screen that swaps panels (home buttons, registration, login, password recovery,
 * logged-in, password change) inside one content container, rebuilding the container's children on
 * each switch. Each panel method clears the container, inflates a layout, sets the title, wires
 * focus and click listeners, and stores the EditText references that the matching submit method
 * later reads. Submit methods check their input and then start an AsyncTask: its doInBackground
 * calls UserInfoManager, and its onPostExecute either switches panel or shows a Toast. The
 * mhomePage flag decides whether back navigation redraws the home panel or finishes the activity.
 * Fields such as muser, magree, the agreement text and version, and the verification code are
 * shared between the panels and the tasks.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.usermanager.communication.commands.Login;
import com.torsazo.appstore.client2.usermanager.communication.commands.Logout;
import com.torsazo.appstore.client2.usermanager.communication.commands.PasswordBack;
import com.torsazo.appstore.client2.usermanager.communication.commands.PasswordReset;
import com.torsazo.appstore.client2.usermanager.communication.commands.RegisterCodeAgreementRequest;
import com.torsazo.appstore.client2.usermanager.communication.commands.Registration;
import com.torsazo.appstore.client2.usermanager.communication.commands.VerificationCodeRequest;
import com.torsazo.appstore.client2.usermanager.model.User;
import com.torsazo.appstore.client2.usermanager.model.UserRegistration;
import com.torsazo.appstore.client2.usermanager.service.UserInfoEvent;
import com.torsazo.appstore.client2.usermanager.service.UserInfoManager;
import com.torsazo.appstore.client2.utils.AUtil;
import com.torsazo.appstore.client2.utils.UserNameCheck;

import java.util.HashMap;

/**
 * Panel methods and every task's onPostExecute run on the UI thread and change the same fields;
 * the login and registration doInBackground bodies also write muser from the worker thread.
 */
public class UserManagerActivity extends Activity{
	
	

	
	private final String TAG = "UserManagerActivity";
	/**
	 * Container whose children are replaced wholesale by each panel method; each of those methods
	 * returns early, before inflating anything, when it is null.
	 */
	private RelativeLayout mcontentLayout = null;
	
	/**
	 * True while the home panel is shown; goBack and dispatchKeyEvent read it to choose between
	 * redrawing the home panel and finishing the activity. Some buttons set it to true just before
	 * calling goBack so that the activity finishes instead.
	 */
	private boolean mhomePage = true;
	
	/**
	 * The activity itself, kept so the inner tasks can pass it to Toasts and to
	 * UserInfoManager.getInstance.
	 */
	private Context mcontext = null;
	
	private TextView mtitle = null;
	
	/**
	 * Set by loginAlready to the label that shows the logged-in user's register code.
	 */
	private TextView mloginuser = null;
	
	/**
	 * Shared by the registration, login and password-recovery panels: each panel reassigns the
	 * ones its layout has, and addMainView clears all four. The submit methods dereference them
	 * without checks, so they must only run from the panel that set them.
	 */
	private EditText musername_edittext = null;
	private EditText muserpswd_edittext = null;
	private EditText muserpswdagain_edittext = null;
	private EditText mverificationcode_edittext = null;
	
	/**
	 * Assigned only by modifyPswd and read only by onSendModifyPswd.
	 */
	private EditText muserOripswd_edittext = null;
	private EditText muserNewpswd_edittext = null;
	private EditText muserConfirmpswd_edittext = null;
	
	private Handler mhandler = null;
	
	/**
	 * Cached logged-in user: loaded in onCreate, refreshed from UserInfoManager inside the login
	 * and registration tasks, and cleared after a successful logout. onLogin skips the network
	 * call when it is non-null.
	 */
	private User muser = null;
	
	/**
	 * Agreement text and version filled in by RegisterAgreementTask; the text is handed to
	 * UserAgreementActivity and the version is sent with the registration.
	 */
	private String magreementcontent;
	private String magreementversion;
	/**
	 * Whether the user accepted the agreement, taken from the result of UserAgreementActivity;
	 * RegisterUserTask copies it when the task is constructed.
	 */
	private boolean magree = false;
	
	/**
	 * Once true, onUserProtocol opens the agreement screen directly instead of fetching the
	 * agreement again.
	 */
	private boolean malreadyGetAgreement = false;
	private UserInfoManager muserInfoManager = null;
	
	/**
	 * Set true by VerifyRequestTask on success and false on failure.
	 */
	private boolean malreadygetverifycode = false;
	/**
	 * Code returned by the server for the last verification request; onRegisterAndLogin compares
	 * the typed code against it locally. It stays null until a request succeeds, so registration
	 * is refused before then.
	 */
	private String mverificationcodecontent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_manager);
		
		mcontentLayout = (RelativeLayout) findViewById(R.id.usermanager_content);
		
		mtitle = (TextView) findViewById(R.id.usermanager_title);
		
		mcontext = this;
		
		muserInfoManager = UserInfoManager.getInstance(mcontext);
		
		muser = UserInfoManager.getInstance(mcontext).getLoginedUser();
		
		
		// A user who is already logged in skips the home panel and goes straight to the logged-in
		// panel.
		if(muser != null){
			loginAlready();
		}else{
			addMainView();
		}
		
		
		// The header back image follows the same rule as the back key: off the home panel it
		// redraws the home panel, and on the home panel it finishes the activity.
		ImageView imggoback = (ImageView) findViewById(R.id.usermanager_goback);
		imggoback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				UserManagerActivity.this.goBack(arg0);
			}
		});
		
		imggoback.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Passing 0 to setBackgroundResource removes the background, so the highlight
				// drawable shows only while the image has focus.
				if(hasFocus){
					v.setBackgroundResource(R.drawable.navbtn_bg);
				}else{
					v.setBackgroundResource(0);
				}
			}
		});
		
		
		mhandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
			}	
		};		
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the page to the Baidu statistics service; onPause makes the matching call so
		// each visit is closed.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
	/**
	 * Shows the home panel with its button group and sets mhomePage to true, so the next back
	 * press finishes the activity.
	 */
	protected void addMainView(){
		
		if(mcontentLayout == null){
			return;
		}
		
		// Drops the references to the fields of the panel being removed, since the home layout has
		// no input fields.
		musername_edittext = null;
		muserpswd_edittext = null;
		muserpswdagain_edittext = null;
		mverificationcode_edittext = null;
		
		if(mcontentLayout.getChildCount() > 0){
			mcontentLayout.removeAllViews();
		}
		
		LayoutInflater inflater = getLayoutInflater();
		
		RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.user_manager_main, null);
		// The home panel has an empty title.
		mtitle.setText(""); 

		if(content != null){
			mcontentLayout.addView(content);
			
			// Each direct child of the button group gets the focus listener; views nested deeper
			// inside those children are not covered.
			RelativeLayout rlv = (RelativeLayout) content.findViewById(R.id.usermanager_mainbuttons);
			Log.d(TAG, "main view count is-->"+rlv.getChildCount());
			for(int i=0;i<rlv.getChildCount();i++){
				rlv.getChildAt(i).setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
			}
			// Focus starts on the first button. The group must have at least one child, because
			// getChildAt(0) returns null otherwise.
			rlv.getChildAt(0).requestFocus();
		}
		
		
		mhomePage = true;
		
		
	}
	

	/**
	 * Shows the registration panel: the verification-code, agreement and submit buttons, plus the
	 * four input fields that onRegisterAndLogin reads.
	 */
	public void register(View v){
		// Cleared before the null check, so back returns to the home panel even if nothing is
		// drawn.
		mhomePage = false;
		
		if(mcontentLayout == null){
			return;
		}
		
		if(mcontentLayout.getChildCount() > 0){
			mcontentLayout.removeAllViews();
		}
		
		mtitle.setText("注册");
		
		LayoutInflater inflater = getLayoutInflater();
		
		RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.user_manager_register, null);
		
		if(content != null){
			mcontentLayout.addView(content);
			
			ImageButton btn = (ImageButton) content.findViewById(R.id.userregister_getcode);
			
			if(btn != null){
				btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onGetVerificationCode();
					}
				});
			}
			
			ImageButton btn1 = (ImageButton) content.findViewById(R.id.userregister_accountpro);
			if(btn1 != null){
				btn1.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onUserProtocol();
					}
				});
			}
			
			ImageButton btn2 = (ImageButton) content.findViewById(R.id.userregister_registerlogin);
			if(btn2 != null){
				btn2.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onRegisterAndLogin();
					}
				});
			}
			
			Log.d(TAG, "view count is-->"+content.getChildCount());
			
			// These references replace whatever the previous panel stored; onRegisterAndLogin
			// reads all four.
			musername_edittext = (EditText) content.findViewById(R.id.userregister_name);
			muserpswd_edittext = (EditText) content.findViewById(R.id.userregister_pswd);
			muserpswdagain_edittext = (EditText) content.findViewById(R.id.userregister_pswdagain);
			mverificationcode_edittext = (EditText) content.findViewById(R.id.userregister_code);
			
			// Only direct EditText children of the panel get these listeners; fields nested inside
			// another group are not reached.
			for(int i=0;i<content.getChildCount();i++){
				if(content.getChildAt(i) instanceof EditText){
					content.getChildAt(i).setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
					
					content.getChildAt(i).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d(TAG, "Edit click");
							AUtil.showVirturalKeyboard();
						}
					});
					
					// A view holds a single focus listener, so this one replaces the
					// FocusLargeSmallChangeListener set just above on the same field.
					content.getChildAt(i).setOnFocusChangeListener(new OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus){
								AUtil.showVirturalKeyboard();
								((TextView)v).setSelectAllOnFocus(false);
							}
						}
					});
					
				}
			}
		}
	}
	
	//获取验证码
	protected void onGetVerificationCode(){
		// Only a username that passes checkUserName is sent; the server's code arrives later in
		// VerifyRequestTask.
		String name = musername_edittext.getText().toString();
		if(checkUserName(name)){
			VerifyRequestTask task = new VerifyRequestTask();
			task.execute(name);
		}
	}
	
	//  点击“用户协议”，发送命令，跳转
	protected void onUserProtocol(){
		Log.d(TAG, "onUserProtocol");
		
		// The first click only starts RegisterAgreementTask, which calls back into this method
		// once the agreement is stored. Later clicks open the agreement screen with request code
		// 100.
		if(malreadyGetAgreement){
			Intent intent = new Intent();
			intent.putExtra("agree", magreementcontent);
			intent.setClass(this, UserAgreementActivity.class);
			startActivityForResult(intent, 100);
		}else{
			RegisterAgreementTask task = new RegisterAgreementTask();
			task.execute();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult()-->requestCode="+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Every result updates magree, whatever the request code. A screen closed without data,
		// for example with back, leaves data null and so revokes acceptance.
		magree = data != null && data.getBooleanExtra("agree", false);
	}
	
	protected void onRegisterAndLogin(){

		String name = musername_edittext.getText().toString();
		String pswd = muserpswd_edittext.getText().toString();
		String pswdagain = muserpswdagain_edittext.getText().toString();
		String code = mverificationcode_edittext.getText().toString();
		
		// The && chain short-circuits, so only the first failing check shows its Toast and the
		// method then does nothing.
		if(checkUserName(name) && checkPswd(pswd) && checkPswd(pswdagain)){
			
			if(!pswdagain.equals(pswd)){
				Toast.makeText(this, getResources().getString(R.string.userpswdtips2), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Example: if no code was ever fetched, mverificationcodecontent is null, so
			// "1234".equals(null) is false and the Toast appears; an empty field is rejected the
			// same way.
			if((code.equals("") || !code.equals(mverificationcodecontent))){
				Toast.makeText(this, getResources().getString(R.string.userverifycode), Toast.LENGTH_SHORT).show();
				return;
			}
			RegisterUserTask task = new RegisterUserTask();
			
			// These keys must match the ones RegisterUserTask reads from params[0].
			HashMap<String,String> map = new HashMap<String, String>();
			
			map.put("username", name);
			map.put("pswd", pswd);
			map.put("pswdagain", pswdagain);
			map.put("verifycode", code);
			
			task.execute(map);
		}
		
	}
	
	/**
	 * Returns true only for a non-empty name that UserNameCheck accepts as an email or a mobile
	 * number, and shows a different Toast for each kind of rejection.
	 */
	private boolean checkUserName(String name){
		
		boolean bCheckPass = false;
		
		if(name.equals("")){
			Toast.makeText(this, getResources().getString(R.string.usernameempty), Toast.LENGTH_SHORT).show();
		}else if(!UserNameCheck.isEmail(name) &&
				!UserNameCheck.isMobileNO(name)){
			Toast.makeText(this, getResources().getString(R.string.usernametips), Toast.LENGTH_SHORT).show();
		}else{
			bCheckPass = true;
		}
		return bCheckPass;
	}
	
	/**
	 * Only emptiness is checked; no other password rule is enforced here.
	 */
	private boolean checkPswd(String pswd){
		boolean bCheckPass = false;
		if(pswd.equals("")){
			Toast.makeText(this, getResources().getString(R.string.userpswdtips1), Toast.LENGTH_SHORT).show();
		}else{
			bCheckPass = true;
		}
		return bCheckPass;
	}
	
	private String getAccountType(String username){
		if(username.contains("@")){
			return "EMAIL";
		}else{
			return "PHONE";
		}
	}
	
	/**
	 * Shows the login panel; its register button switches to the registration panel and its
	 * find-password button to the recovery panel.
	 */
	public void login(View v){
		mhomePage = false;
		if(mcontentLayout == null){
			return;
		}
		
		if(mcontentLayout.getChildCount() > 0){
			mcontentLayout.removeAllViews();
		}
		mtitle.setText("登录");
		
		LayoutInflater inflater = getLayoutInflater();
		
		RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.user_manager_login, null);
		
		if(content != null){
			mcontentLayout.addView(content);
			
			ImageView btn = (ImageView) content.findViewById(R.id.userlogin_login);
			
			if(btn != null){
				btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onLogin();
						
					}
				});
			}
			
			ImageView btn1 = (ImageView) content.findViewById(R.id.userlogin_findpswd);
			if(btn1 != null){
				btn1.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						findPassword(arg0);
					}
				});
			}
			
			ImageView btn2 = (ImageView) content.findViewById(R.id.userlogin_register);
			if(btn2 != null){
				btn2.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						register(arg0);
					}
				});
			}
			
			musername_edittext = (EditText) content.findViewById(R.id.userlogin_name);
			muserpswd_edittext = (EditText) content.findViewById(R.id.userlogin_pswd);
			
			Log.d(TAG, "view count is-->"+content.getChildCount());
			
			for(int i=0;i<content.getChildCount();i++){
				if(content.getChildAt(i) instanceof EditText){
					content.getChildAt(i).setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
					
					content.getChildAt(i).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d(TAG, "Edit click");
							AUtil.showVirturalKeyboard();
						}
					});
					
					content.getChildAt(i).setOnFocusChangeListener(new OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus){
								AUtil.showVirturalKeyboard();
								((TextView)v).setSelectAllOnFocus(false);
							}
						}
					});
					
				}
			}
		}
		
	}
	
	protected void onLogin(){
		// A cached user means login already happened, so the logged-in panel is shown without
		// contacting the server.
		if(muser != null){
			loginAlready();
		}else{
			String name = musername_edittext.getText().toString();
			String pswd = muserpswd_edittext.getText().toString();
			Log.d(TAG, name);
			if(checkUserName(name) && checkPswd(pswd)){
				LoginTask task = new LoginTask();
				
				// "username" and "pswd" are the keys LoginTask reads.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("username", name);
				map.put("pswd", pswd);
				
				task.execute(map);
			}
		}
	}
	
	/**
	 * Shows the password-recovery panel. Only musername_edittext is set here, and onSendPswd reads
	 * only that field.
	 */
	public void findPassword(View v){
		mhomePage = false;
		if(mcontentLayout == null){
			return;
		}
		
		if(mcontentLayout.getChildCount() > 0){
			mcontentLayout.removeAllViews();
		}
		mtitle.setText("找回密码");
		
		LayoutInflater inflater = getLayoutInflater();
		
		RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.user_manager_findpswd, null);
		
		if(content != null){
			mcontentLayout.addView(content);
			
			ImageView btn = (ImageView) content.findViewById(R.id.userfindpswd_sendpswd);
			
			if(btn != null){
				btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onSendPswd();
					}
				});
			}
			
			ImageView btn1 = (ImageView) content.findViewById(R.id.userfindpswd_goback);
			
			if(btn1 != null){
				btn1.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// goBack here redraws the home panel, because this method cleared
						// mhomePage.
						goBack(arg0);
					}
				});
			}
			
			musername_edittext = (EditText) content.findViewById(R.id.userfindpswd_name);
			Log.d(TAG, "view count is-->"+content.getChildCount());
			
			for(int i=0;i<content.getChildCount();i++){
				if(content.getChildAt(i) instanceof EditText){
					content.getChildAt(i).setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
					
					content.getChildAt(i).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d(TAG, "Edit click");
							AUtil.showVirturalKeyboard();
						}
					});
					
					content.getChildAt(i).setOnFocusChangeListener(new OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus){
								AUtil.showVirturalKeyboard();
								((TextView)v).setSelectAllOnFocus(false);
							}
						}
					});
					
				}
			}
			
		}
		
	}
	
	protected void onSendPswd(){
		String name = musername_edittext.getText().toString();

		Log.d(TAG,name);
		
		// On success, FindPasswordTask returns to the home panel.
		if(checkUserName(name)){
			FindPasswordTask task = new FindPasswordTask();
			task.execute(name);
		}

	}
	
	/**
	 * 已登陆状态
	 */
	protected void loginAlready(){
		
		// Clearing mhomePage means back from this panel returns to the home panel rather than
		// leaving the activity.
		mhomePage = false;
		if(mcontentLayout == null){
			return;
		}
		
		if(mcontentLayout.getChildCount() > 0){
			mcontentLayout.removeAllViews();
		}
		mtitle.setText("已登录");
		
		LayoutInflater inflater = getLayoutInflater();
		
		RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.user_manager_loginalready, null);
		
		if(content != null){
			mcontentLayout.addView(content);
			
			mloginuser = (TextView) content.findViewById(R.id.userlogin_already_username);
			
			ImageView btn = (ImageView) content.findViewById(R.id.userlogin_already_gohome);
			
			if(btn != null){
				btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Setting the flag first makes goBack finish the activity instead of
						// redrawing the home panel.
						mhomePage = true;
						goBack(null);
					}
				});
			}
			
			ImageView btn1 = (ImageView) content.findViewById(R.id.userlogin_already_logout);
			
			if(btn1 != null){
				btn1.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onLogout();
					}
				});
			}
			
			ImageView btn2 = (ImageView) content.findViewById(R.id.userlogin_already_midifypswd);
			
			if(btn2 != null){
				btn2.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						modifyPswd();
					}
				});
			}
			
			ImageView btn3 = (ImageView) content.findViewById(R.id.userlogin_already_goback);
			
			if(btn3 != null){
				btn3.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						goBack(arg0);
					}
				});
			}
			
			

			// Shows the register code of the cached muser, which the login and registration tasks
			// refresh before they call this method.
			if(mloginuser != null && muser != null){
				mloginuser.setText(muser.getRegisterCode());
			}
			
		}
		
	}
	
	/**
	 * LogoutTask shows nothing when no user is logged in.
	 */
	protected void onLogout(){
		LogoutTask task = new LogoutTask();
		task.execute();
	}
	
	/**
	 * Shows the password-change panel with the original, new and confirmation fields that
	 * onSendModifyPswd reads.
	 */
	protected void modifyPswd(){
		mhomePage = false;
		if(mcontentLayout == null){
			return;
		}
		
		if(mcontentLayout.getChildCount() > 0){
			mcontentLayout.removeAllViews();
		}
		mtitle.setText("修改密码");
		
		LayoutInflater inflater = getLayoutInflater();
		
		RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.user_manager_modifypswd, null);
		
		if(content != null){
			muserOripswd_edittext = (EditText) content.findViewById(R.id.usermodifypswd_oripwd);
			muserNewpswd_edittext = (EditText) content.findViewById(R.id.usermodifypswd_newpwd);
			muserConfirmpswd_edittext = (EditText) content.findViewById(R.id.usermodifypswd_confirmpwd);
			
			// The field is dereferenced without a null check, so the layout must define
			// usermodifypswd_oripwd. Focus is requested before the panel is attached to the
			// container.
			muserOripswd_edittext.requestFocus();
			muserOripswd_edittext.requestFocusFromTouch();
			
			mcontentLayout.addView(content);
			
			Button btn = (Button) content.findViewById(R.id.usermodifypswd_send);
			
			if(btn != null){
				btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						onSendModifyPswd();
					}
				});
			}
			
			Button btn1 = (Button) content.findViewById(R.id.usermodifypswd_goback);
			if(btn1 != null){
				btn1.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
				btn1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// With mhomePage forced to true, this back button finishes the activity
						// rather than returning to the home panel.
						mhomePage = true;
						goBack(arg0);
					}
				});
			}
			
			Log.d(TAG, "view count is-->"+content.getChildCount());
			
			for(int i=0;i<content.getChildCount();i++){
				if(content.getChildAt(i) instanceof EditText){
					content.getChildAt(i).setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
					
					content.getChildAt(i).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Log.d(TAG, "Edit click");
							AUtil.showVirturalKeyboard();
							
						}
					});
					
					content.getChildAt(i).setOnFocusChangeListener(new OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(hasFocus){
								AUtil.showVirturalKeyboard();
								((TextView)v).setSelectAllOnFocus(false);
							}
						}
					});
				}
			}
			
		}
		
		
	}
	
	/**
	 * The two equality checks run before the emptiness checks. With all three fields empty, the
	 * new password equals the original, so the "same password" Toast is shown and checkPswd is
	 * never reached.
	 */
	protected void onSendModifyPswd(){
		
		String newPwd = muserNewpswd_edittext.getText().toString();
		String confirmPwd = muserConfirmpswd_edittext.getText().toString();
		String oriPwd = muserOripswd_edittext.getText().toString();
		
		if(newPwd.equals(oriPwd)){
			Toast.makeText(this, "新旧密码一样，如果修改请输入新的密码", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!confirmPwd.equals(newPwd)){
			Toast.makeText(this, "新密码两次输入不一致", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(!checkPswd(oriPwd) || !checkPswd(newPwd) || !checkPswd(confirmPwd)){
			return;
		}
		
		ModifyPasswordTask task = new ModifyPasswordTask();
		// The argument order (original, new, confirmation) matches params[0], params[1] and
		// params[2] in ModifyPasswordTask.
		task.execute(oriPwd, newPwd, confirmPwd);
		
	}
	
	
	
	/**
	 * The view argument is ignored, so callers pass null freely.
	 */
	public void goBack(View v){
		Log.d(TAG, "go back-->");
		
		if(!mhomePage){
			addMainView();
		}else{
			finish();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		boolean ret;
		
		// The key action is not checked. The first back event while off the home panel, normally
		// the key-down, switches to the home panel and is consumed. On the home panel, events get
		// the default handling.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && !mhomePage){
			
			Log.d(TAG, "go back to homepage");
			
			addMainView();
			ret = true;
		}else{
			ret = super.dispatchKeyEvent(event);
		}
		
		return ret;
	}
	
	/**
	 * 后台任务，注册用户
	 */
	class RegisterUserTask extends AsyncTask<HashMap<String, String>, Void, UserInfoEvent>{
		
		
		/**
		 * This field initialiser reads magree when onRegisterAndLogin creates the task, so a later
		 * change of agreement does not affect a running task.
		 */
		private boolean isAccept = magree;

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected UserInfoEvent doInBackground(
				HashMap<String, String>... params) {
			Log.d(TAG, "RegisterUserTask start");
			Registration registration = null;
			
			UserInfoEvent userinfo = null;
			
			// Without acceptance nothing is sent and null is returned. onPostExecute checks
			// isAccept rather than the result, so that null is never read.
			if(isAccept && params != null){
				String name = params[0].get("username");
				String pswd = params[0].get("pswd");
				String pswdagain = params[0].get("pswdagain");
				String code = params[0].get("verifycode");
				
				String registerType = getAccountType(name);
				// magreementversion is the version that RegisterAgreementTask fetched together
				// with the agreement text.
				UserRegistration userRegistration = new UserRegistration(registerType, name, pswd, pswdagain, code, magreementversion);
				
				registration = new Registration(userRegistration);
				userinfo = UserInfoManager.getInstance(mcontext).registeredUser(registration);
				// Refreshing muser here lets loginAlready show the new account after a successful
				// registration.
				muser = UserInfoManager.getInstance(mcontext).getLoginedUser();
			}
			
			return userinfo;
		}
		
		@Override
		protected void onPostExecute(UserInfoEvent userInfoEvent){
			
			if(isAccept){
				
				if(userInfoEvent.getResult() == UserInfoEvent.RESULT_SUCCEEDED){
					loginAlready();
				}else{
					// On failure the transaction is cast back to the Registration that was sent.
					// The server's message is shown only if both the error code and the message
					// are non-empty; otherwise a fixed resource string is shown.
					String errorCode = ((Registration)userInfoEvent.getTransaction()).getErrorCode();
					String errorMessage = ((Registration)userInfoEvent.getTransaction()).getErrorMessage();
					
					
					if(errorCode != null && !"".equals(errorCode) && errorMessage != null && !"".equals(errorMessage)){
						Toast.makeText(mcontext, errorMessage, Toast.LENGTH_SHORT).show();						
					}else{
						Toast.makeText(mcontext, getResources().getString(R.string.register_user_fail), Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				Toast.makeText(mcontext, getResources().getString(R.string.check_account_agreement), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * 后台任务，登录
	 */
	class LoginTask extends AsyncTask<HashMap<String, String>, Void, UserInfoEvent>{

		@Override
		protected UserInfoEvent doInBackground(
				HashMap<String, String>... params) {
			
			Log.d(TAG, "LoginTask start");
			
			Login login = null;
			
			UserInfoEvent userinfo = null;
			
			String name = params[0].get("username");
			String pswd = params[0].get("pswd");
			
			String registerType = getAccountType(name);
			login = new Login(registerType, name, pswd);
			userinfo = UserInfoManager.getInstance(mcontext).login(login);
			// Read right after the login call, so muser is set by the time onPostExecute calls
			// loginAlready on success.
			muser = UserInfoManager.getInstance(mcontext).getLoginedUser();
			return userinfo;
		}
		
		@Override
		protected void onPostExecute(UserInfoEvent userInfoEvent){
			
			if(userInfoEvent.getResult() == UserInfoEvent.RESULT_SUCCEEDED){
				loginAlready();
			}else{
				
					String errorCode = ((Login)userInfoEvent.getTransaction()).getErrorCode();
					String errorMessage = ((Login)userInfoEvent.getTransaction()).getErrorMessage();
					
					
					// Unknown user and wrong password both show the same login_fail text instead
					// of the server message.
					if("COMMAND_INVALID_USER".equals(errorCode) || "COMMAND_ERROR_PASSWOED".equals(errorCode)){
						Toast.makeText(mcontext, getResources().getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
						
					}else{
						
						if(errorCode != null && !"".equals(errorCode) && errorMessage != null && !"".equals(errorMessage)){
							Toast.makeText(mcontext, errorMessage, Toast.LENGTH_SHORT).show();							
						}else{
							Toast.makeText(mcontext, getResources().getString(R.string.login_user_fail), Toast.LENGTH_SHORT).show();
						}
						
					}
				}
		}
		
	}
	
	/**
	 * 后台任务，注销（登出）
	 */
	class LogoutTask extends AsyncTask<Void, Void, UserInfoEvent>{

		@Override
		protected UserInfoEvent doInBackground(Void... params) {
			
			UserInfoEvent userinfo = null;
			
			Logout logout  = null;
			User user = UserInfoManager.getInstance(mcontext).getLoginedUser();
			// With no logged-in user the task returns null, and onPostExecute then shows nothing.
			if(user == null){
				return userinfo;
			}
			logout = new Logout(user);
			userinfo = UserInfoManager.getInstance(mcontext).logout(logout);
			
			
			return userinfo;
		}
		
		@Override
		protected void onPostExecute(UserInfoEvent userInfoEvent){
			
			if(userInfoEvent != null){
				if(userInfoEvent.getResult() == UserInfoEvent.RESULT_SUCCEEDED){
					// Clearing muser makes onLogin send a real request next time. goBack redraws
					// the home panel because the panel that started the logout left mhomePage
					// false.
					muser = null;
					goBack(null);
				}else{
					String errorCode = ((Logout)userInfoEvent.getTransaction()).getErrorCode();
					String errorMessage = ((Logout)userInfoEvent.getTransaction()).getErrorMessage();
					
					if(errorCode != null && !"".equals(errorCode) && errorMessage != null && !"".equals(errorMessage)){
						Toast.makeText(mcontext, errorMessage, Toast.LENGTH_SHORT).show();						
					}else{
						Toast.makeText(mcontext, getResources().getString(R.string.logout_user_fail), Toast.LENGTH_SHORT).show();
					}
					
				}
			}	
		}
		
	}
	
	/**
	 * 后台任务，找回密码
	 */
	class FindPasswordTask extends AsyncTask<String, Void, UserInfoEvent>{

		@Override
		protected UserInfoEvent doInBackground(String... params) {

			// params[0] is the username already checked in onSendPswd; its account type is derived
			// the same way as for login.
			String registerCode = params[0];
			String registerType = getAccountType(registerCode);

			PasswordBack passwordBack = new PasswordBack(registerType, registerCode);
			
			return UserInfoManager.getInstance(mcontext).passwordBack(passwordBack);
		}
		
		@Override
		protected void onPostExecute(UserInfoEvent userInfoEvent){
								
			if(userInfoEvent.getResult() == UserInfoEvent.RESULT_SUCCEEDED){
				
				// mhomePage is false on the recovery panel, so this redraws the home panel.
				goBack(null);
			}else{
				
				String errorCode = ((PasswordBack)userInfoEvent.getTransaction()).getErrorCode();
				String errorMessage = ((PasswordBack)userInfoEvent.getTransaction()).getErrorMessage();
				
				if(errorCode != null && !"".equals(errorCode) && errorMessage != null && !"".equals(errorMessage)){
					Toast.makeText(mcontext, errorMessage, Toast.LENGTH_SHORT).show();						
				}else{
					Toast.makeText(mcontext, getResources().getString(R.string.forget_password_fail), Toast.LENGTH_SHORT).show();
				}
				
			}
			
		}
		
	}
	
	/**
	 * 后台任务，修改密码
	 */
	class ModifyPasswordTask extends AsyncTask<String, Void, UserInfoEvent>{

		@Override
		protected UserInfoEvent doInBackground(String... params) {
			String oripwd = params[0];
			String newpwd = params[1];
			String confirmpwd = params[2];

			PasswordReset passwordReset = new PasswordReset(oripwd, newpwd, confirmpwd);
			
			return UserInfoManager.getInstance(mcontext).passwordReset(passwordReset);
		}
		
		@Override
		protected void onPostExecute(UserInfoEvent userInfoEvent){
			
			int result = userInfoEvent.getResult();
			
			if(result == UserInfoEvent.RESULT_SUCCEEDED){
				Toast.makeText(mcontext, "密码修改成功，请重新登陆", Toast.LENGTH_LONG).show();
				// A successful change is followed by a logout, so the user has to log in again
				// with the new password. The logout task's success path then returns to the home
				// panel.
				new LogoutTask().execute();
			}else{
				String errorCode = ((PasswordReset)userInfoEvent.getTransaction()).getErrorCode();
				String errorMessage = ((PasswordReset)userInfoEvent.getTransaction()).getErrorMessage();
				
				if(errorCode != null && !"".equals(errorCode) && errorMessage != null && !"".equals(errorMessage)){
					Toast.makeText(mcontext, errorMessage, Toast.LENGTH_SHORT).show();						
				}else{
					Toast.makeText(mcontext, getResources().getString(R.string.password_change_fail), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	class VerifyRequestTask extends AsyncTask<String, Void, UserInfoEvent>{

		@Override
		protected UserInfoEvent doInBackground(String... params) {
			
			String username = params[0];
			Log.d(TAG, "username is -->"+username);
			String registerType = getAccountType(username);
			VerificationCodeRequest verificationCodeRequest = new VerificationCodeRequest(registerType, username, 1);
			// Uses the manager stored in onCreate rather than calling getInstance again.
			return muserInfoManager.verificationCodeRequest(verificationCodeRequest);
		}

		@Override
		protected void onPostExecute(UserInfoEvent result) {
			int ret = result.getResult();
			if(ret == UserInfoEvent.RESULT_SUCCEEDED){
				
				// This stored code is the one onRegisterAndLogin compares the typed code with.
				mverificationcodecontent = ((VerificationCodeRequest)result.getTransaction()).getValidateCode();
				malreadygetverifycode = true;
			}else{
				String errorCode = ((VerificationCodeRequest)result.getTransaction()).getErrorCode();
				String errorMessage = ((VerificationCodeRequest)result.getTransaction()).getErrorMessage();
				
				if(errorCode != null && !"".equals(errorCode) && errorMessage != null && !"".equals(errorMessage)){
					Toast.makeText(mcontext, errorMessage, Toast.LENGTH_SHORT).show();						
				}else{
					Toast.makeText(mcontext, getResources().getString(R.string.get_verify_fail), Toast.LENGTH_SHORT).show();
				}
				malreadygetverifycode = false;
			}
		}
		
	}

	class RegisterAgreementTask extends AsyncTask<Void, Void, UserInfoEvent>{

		@Override
		protected UserInfoEvent doInBackground(Void... params) {

			RegisterCodeAgreementRequest registerCodeAgreementRequest = new RegisterCodeAgreementRequest();
			return muserInfoManager.registerCodeAgreementRequest(registerCodeAgreementRequest);
		}

		@Override
		protected void onPostExecute(UserInfoEvent result) {
			int ret = result.getResult();
			
			if(ret == UserInfoEvent.RESULT_SUCCEEDED){
				
				magreementversion = ((RegisterCodeAgreementRequest)result.getTransaction()).getAgreementVersion();
				magreementcontent = ((RegisterCodeAgreementRequest)result.getTransaction()).getAgreementContent();
				// The flag is set before onUserProtocol is called again; otherwise that call would
				// start another fetch instead of opening the agreement screen.
				malreadyGetAgreement = true;
				onUserProtocol();
			}else{
				String errorCode = ((RegisterCodeAgreementRequest)result.getTransaction()).getErrorCode();
				String errorMessage = ((RegisterCodeAgreementRequest)result.getTransaction()).getErrorMessage();
				
				if(errorCode != null && !"".equals(errorCode) && errorMessage != null && !"".equals(errorMessage)){
					Toast.makeText(mcontext, errorMessage, Toast.LENGTH_SHORT).show();						
				}else{
					Toast.makeText(mcontext, getResources().getString(R.string.get_register_agreement_fail), Toast.LENGTH_SHORT).show();
				}
				
				// Leaving the flag false makes the next click on the agreement button retry the
				// fetch.
				malreadyGetAgreement = false;
			}

		}
		
	}

}
