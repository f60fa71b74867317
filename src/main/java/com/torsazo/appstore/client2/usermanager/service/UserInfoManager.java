/*
 * Runs each user-account operation against the remote side through the shared communication
 * manager, keeps the local user database in step after a successful registration, login or logout,
 * and reports every outcome as a UserInfoEvent. Each operation method sends its transaction and
 * reads the transaction's result. Transaction.RESULT_SUCCEEDED maps to RESULT_SUCCEEDED, any other
 * result or non-communication Exception maps to RESULT_FAILED, and a CommunicationException maps
 * to RESULT_COMMUNICATION_FAILED. The current user is the row returned by
 * queryCurrentUserInfo("1"), and registration and login set that row to state 0 or delete it
 * before storing the new user.
 */
package com.torsazo.appstore.client2.usermanager.service;

import android.content.Context;
import android.util.Log;

import com.torsazo.appstore.client2.usermanager.communication.CommunicationException;
import com.torsazo.appstore.client2.usermanager.communication.CommunicationManager;
import com.torsazo.appstore.client2.usermanager.communication.CommunicationManagerImpl;
import com.torsazo.appstore.client2.usermanager.communication.commands.Login;
import com.torsazo.appstore.client2.usermanager.communication.commands.LoginStateQuery;
import com.torsazo.appstore.client2.usermanager.communication.commands.Logout;
import com.torsazo.appstore.client2.usermanager.communication.commands.PasswordBack;
import com.torsazo.appstore.client2.usermanager.communication.commands.PasswordReset;
import com.torsazo.appstore.client2.usermanager.communication.commands.RegisterCodeAgreementRequest;
import com.torsazo.appstore.client2.usermanager.communication.commands.RegisterCodeValidation;
import com.torsazo.appstore.client2.usermanager.communication.commands.Registration;
import com.torsazo.appstore.client2.usermanager.communication.commands.Transaction;
import com.torsazo.appstore.client2.usermanager.communication.commands.UserInfoQuery;
import com.torsazo.appstore.client2.usermanager.communication.commands.VerificationCodeRequest;
import com.torsazo.appstore.client2.usermanager.dao.UserInfoDBColumns;
import com.torsazo.appstore.client2.usermanager.dao.UserInfoDBOperator;
import com.torsazo.appstore.client2.usermanager.model.User;

import java.util.List;

public class UserInfoManager {
	
	
	/**
	 * Built on first use by getInstance and shared from then on.
	 */
	private static UserInfoManager	INSTANCE;

	private final static String TAG = "UserInfoManager";
	/**
	 * Every operation method sends its transaction through this single shared communication
	 * instance.
	 */
	private final CommunicationManager communicationManager = CommunicationManagerImpl.getInstance();
	/**
	 * Local user table, opened once in the constructor and read or written by the account methods
	 * below.
	 */
	private UserInfoDBOperator mUserInfoDBOps;
    
    /**
     * Opens the user database helper with the given Context and the database name from
     * UserInfoDBColumns.
     */
    private UserInfoManager(Context c) {
    	mUserInfoDBOps = new UserInfoDBOperator(c, UserInfoDBColumns.DB_NAME);
	}
	
	/**
	 * Only the first call builds the instance; the Context passed on later calls is ignored, so
	 * the first one stays in use for the database.
	 */
	public static UserInfoManager getInstance(Context c) {
		if (INSTANCE == null) {
			INSTANCE = new UserInfoManager(c);
		}
        return INSTANCE;
    }
	
	//获得已经登录的用户
	public User getLoginedUser() {
		// Scans every stored user and returns the first whose state is 1; returns null when the
		// list is null, empty, or holds no such user.
		List<User> listUser = mUserInfoDBOps.queryAllUserInfo();
		if (listUser != null && listUser.size() > 0) {
			for (User u : listUser) {
				if (u.getUserState() == 1) {
					return u;
				}
			}
		}
		return null;
	}
	
	//获得已经登录/注销的用户
	public List<User> getAllUsers() {
		// Returns the DAO's list unfiltered, unlike getLoginedUser, so users in any state are
		// included.
		return mUserInfoDBOps.queryAllUserInfo();
	}
	
	/**
	 * Registers remotely and, on success, deletes or demotes the current local user and then
	 * inserts the registered one.
	 */
	public UserInfoEvent registeredUser(Registration registration) {
		UserInfoEvent result = null;
		try {
			// The inner handlers turn failures into events; the outer Throwable catch swallows
			// anything else, such as an Error, and the method then returns result as it stood,
			// which is null if no event was built yet.
			try {
				communicationManager.communicate(registration);
				Log.i(TAG, "registeredUser(), result=" + registration.getResult());
				// Any remote result other than Transaction.RESULT_SUCCEEDED counts as a failure,
				// and the local database is not touched.
				if(Transaction.RESULT_SUCCEEDED == registration.getResult()) {
					// Built before the database work, so if that work throws an Exception the
					// handler below replaces this success event with RESULT_FAILED even though the
					// remote registration went through.
					result = new UserInfoEvent(registration.getTransactionId(),
							UserInfoEvent.ACTION_REGISTERATION, UserInfoEvent.RESULT_SUCCEEDED,
							registration);
					//远程注册成功，将数据存入本地数据库
					//	规则：1.当前用户信息注册码不为空 && 注册用户信息注册码不为空 && 两个注册码相同，删除当前用户信息
					//		  2.其他情况，更新当前用户信息的状态为未登录状态
					User oldUser = mUserInfoDBOps.queryCurrentUserInfo("1");
					// Example: current register code "A" and new code "A" deletes the old row; "A"
					// and "B", or either code null, keeps the old row with state 0. With no
					// current user, nothing changes before the insert.
					if (oldUser != null) {
						if (oldUser.getRegisterCode() != null 
								&& registration.getUser().getRegisterCode() != null) {
							if (oldUser.getRegisterCode().equals(registration.getUser().getRegisterCode())) {
								//删除当前用户的信息
								mUserInfoDBOps.deleteUserInfo(oldUser);
							} else {
								oldUser.setUserState(0);
								mUserInfoDBOps.updateUserInfo(oldUser);
							}
						} else {
							oldUser.setUserState(0);
							mUserInfoDBOps.updateUserInfo(oldUser);
						}
					}
					// Inserted in every success case, after the previous current row has been
					// deleted or demoted.
					mUserInfoDBOps.insertUserInfo(registration.getUser());
				} else {
					result = new UserInfoEvent(registration.getTransactionId(),
							UserInfoEvent.ACTION_REGISTERATION, UserInfoEvent.RESULT_FAILED,
							registration);
				}
			} catch (CommunicationException e) {
				e.printStackTrace();
				// The transaction is still attached, so callers can inspect it after a
				// communication failure as well.
				result = new UserInfoEvent(registration.getTransactionId(),
						UserInfoEvent.ACTION_REGISTERATION, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
						registration);
			} catch (Exception e) {
				e.printStackTrace();
				result = new UserInfoEvent(registration.getTransactionId(),
						UserInfoEvent.ACTION_REGISTERATION, UserInfoEvent.RESULT_FAILED,
						registration);
			}
		} catch (Throwable e) {
			//任何其他错误都返回当前结果
		}
		return result;
	}

	/**
	 * Relays the register-code check; no local data is read or changed, so the event reflects only
	 * the remote result.
	 */
	public UserInfoEvent verifyRegisterCode(
			RegisterCodeValidation registerCodeValidation) {
		UserInfoEvent result = null;
		try {
			try {
				communicationManager.communicate(registerCodeValidation);
				Log.i(TAG, "verifyRegisterCode(), result=" + registerCodeValidation.getResult());
				if(Transaction.RESULT_SUCCEEDED == registerCodeValidation.getResult()) {
					result = new UserInfoEvent(registerCodeValidation.getTransactionId(),
							UserInfoEvent.ACTION_VERIFY_REGISTER_CODE, UserInfoEvent.RESULT_SUCCEEDED,
							registerCodeValidation);
				} else {
					result = new UserInfoEvent(registerCodeValidation.getTransactionId(),
							UserInfoEvent.ACTION_VERIFY_REGISTER_CODE, UserInfoEvent.RESULT_FAILED,
							registerCodeValidation);
				}
			} catch (CommunicationException e) {
				e.printStackTrace();
				result = new UserInfoEvent(registerCodeValidation.getTransactionId(),
						UserInfoEvent.ACTION_VERIFY_REGISTER_CODE, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
						registerCodeValidation);
			} catch (Exception e) {
				e.printStackTrace();
				result = new UserInfoEvent(registerCodeValidation.getTransactionId(),
						UserInfoEvent.ACTION_VERIFY_REGISTER_CODE, UserInfoEvent.RESULT_FAILED,
						registerCodeValidation);
			}
		} catch (Throwable e) {
			//任何其他错误都返回当前结果
		}
		return result;
	}

	/**
	 * Logs in remotely and, on success, demotes the previous current user and then updates or
	 * inserts login.getUser().
	 */
	public UserInfoEvent login(Login login) {
		UserInfoEvent result = null;
		try {
			try {
				communicationManager.communicate(login);
				Log.i(TAG, "login(), result=" + login.getResult());
				if(Transaction.RESULT_SUCCEEDED == login.getResult()) {
					
					// As in registeredUser, an Exception from the database steps below replaces
					// this success event with RESULT_FAILED.
					result = new UserInfoEvent(login.getTransactionId(),
							UserInfoEvent.ACTION_LOGIN, UserInfoEvent.RESULT_SUCCEEDED,
							login);
					//登陆成功之后，更新用户信息
					User oldUser = mUserInfoDBOps.queryCurrentUserInfo("1");
					// Demoting comes first, so if both writes reach the same row, the later write
					// of login.getUser() is the one that stays.
					if (oldUser != null) {
						oldUser.setUserState(0);
						mUserInfoDBOps.updateUserInfo(oldUser);
					}
					// When updateUserInfo returns false, the user is inserted instead, so the
					// logged-in user ends up stored either way.
					boolean ret = mUserInfoDBOps.updateUserInfo(login.getUser());
		    		if (!ret) {
		    			mUserInfoDBOps.insertUserInfo(login.getUser());
					} 
				} else {
					result = new UserInfoEvent(login.getTransactionId(),
							UserInfoEvent.ACTION_LOGIN, UserInfoEvent.RESULT_FAILED,
							login);
				}
			} catch (CommunicationException e) {
				e.printStackTrace();
				result = new UserInfoEvent(login.getTransactionId(),
						UserInfoEvent.ACTION_LOGIN, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
						login);
			} catch (Exception e) {
				e.printStackTrace();
				result = new UserInfoEvent(login.getTransactionId(),
						UserInfoEvent.ACTION_LOGIN, UserInfoEvent.RESULT_FAILED,
						login);
			}
		} catch (Throwable e) {
			//任何其他错误都返回当前结果
		}
		return result;
	}
	
	/**
	 * Checks the remote login state of the stored current user; the request is built here rather
	 * than passed in by the caller.
	 */
	public UserInfoEvent queryLoginStateWithCurrentUser() {
		UserInfoEvent result = null;
		// Declared outside the try so the catch blocks can use its transaction id.
		LoginStateQuery loginStateQuery = null;
		try {
			try {
				User oldUser = mUserInfoDBOps.queryCurrentUserInfo("1");
				// With no current user, no remote call is made and a RESULT_FAILED event with null
				// transaction id and transaction is returned.
				if(oldUser == null) {
					result = new UserInfoEvent(null,
							UserInfoEvent.ACTION_QUERY_LOGIN_STATE, UserInfoEvent.RESULT_FAILED,
							null);
					return result;
				}
				loginStateQuery = new LoginStateQuery(oldUser);
				communicationManager.communicate(loginStateQuery);
				Log.i(TAG, "queryLoginState(), result=" + loginStateQuery.getResult());
				if(Transaction.RESULT_SUCCEEDED == loginStateQuery.getResult()) {
					result = new UserInfoEvent(loginStateQuery.getTransactionId(),
							UserInfoEvent.ACTION_QUERY_LOGIN_STATE, UserInfoEvent.RESULT_SUCCEEDED,
							loginStateQuery);
				} else {
					result = new UserInfoEvent(loginStateQuery.getTransactionId(),
							UserInfoEvent.ACTION_QUERY_LOGIN_STATE, UserInfoEvent.RESULT_FAILED,
							loginStateQuery);
				}
			} catch (CommunicationException e) {
				e.printStackTrace();
				result = new UserInfoEvent(loginStateQuery.getTransactionId(),
						UserInfoEvent.ACTION_QUERY_LOGIN_STATE, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
						loginStateQuery);
			} catch (Exception e) {
				e.printStackTrace();
				result = new UserInfoEvent(loginStateQuery.getTransactionId(),
						UserInfoEvent.ACTION_QUERY_LOGIN_STATE, UserInfoEvent.RESULT_FAILED,
						loginStateQuery);
			}
		} catch (Throwable e) {
			//任何其他错误都返回当前结果
		}
		return result;
	}

	/**
	 * Logs out remotely and, on success, writes logout.getUser() over the local row; the boolean
	 * from updateUserInfo is ignored, so unlike login no insert follows.
	 */
	public UserInfoEvent logout(Logout logout) {
		UserInfoEvent result = null;
		try {
			try {
				communicationManager.communicate(logout);
				Log.i(TAG, "logout(), result=" + logout.getResult());
				if(Transaction.RESULT_SUCCEEDED == logout.getResult()) {
					//通讯注销成功，更新本地数据库的记录
					mUserInfoDBOps.updateUserInfo(logout.getUser());
					result = new UserInfoEvent(logout.getTransactionId(),
							UserInfoEvent.ACTION_LOGOUT, UserInfoEvent.RESULT_SUCCEEDED,
							logout);
				} else {
					result = new UserInfoEvent(logout.getTransactionId(),
							UserInfoEvent.ACTION_LOGOUT, UserInfoEvent.RESULT_FAILED,
							logout);
				}
			} catch (CommunicationException e) {
				e.printStackTrace();
				result = new UserInfoEvent(logout.getTransactionId(),
						UserInfoEvent.ACTION_LOGOUT, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
						logout);
			} catch (Exception e) {
				e.printStackTrace();
				result = new UserInfoEvent(logout.getTransactionId(),
						UserInfoEvent.ACTION_LOGOUT, UserInfoEvent.RESULT_FAILED,
						logout);
			}
		} catch (Throwable e) {
			//任何其他错误都返回当前结果
		}
		return result;
	}

	/**
	 * Relays the PasswordBack transaction with no local data involved. It has a single try, so
	 * unlike the other methods an Error thrown inside is not caught and reaches the caller.
	 */
	public UserInfoEvent passwordBack(PasswordBack passwordBack) {
		UserInfoEvent result = null;
		try {
			communicationManager.communicate(passwordBack);
			Log.i(TAG, "passwordBack(), result=" + passwordBack.getResult());
			if(Transaction.RESULT_SUCCEEDED == passwordBack.getResult()) {
				result = new UserInfoEvent(passwordBack.getTransactionId(),
						UserInfoEvent.ACTION_PASSWORD_BACK, UserInfoEvent.RESULT_SUCCEEDED,
						passwordBack);
			} else {
				result = new UserInfoEvent(passwordBack.getTransactionId(),
						UserInfoEvent.ACTION_PASSWORD_BACK, UserInfoEvent.RESULT_FAILED,
						passwordBack);
			}
		} catch (CommunicationException e) {
			e.printStackTrace();
			result = new UserInfoEvent(passwordBack.getTransactionId(),
					UserInfoEvent.ACTION_PASSWORD_BACK, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
					passwordBack);
		} catch (Exception e) {
			e.printStackTrace();
			result = new UserInfoEvent(passwordBack.getTransactionId(),
					UserInfoEvent.ACTION_PASSWORD_BACK, UserInfoEvent.RESULT_FAILED,
					passwordBack);
		}
		return result;
	}
	
	/**
	 * Sets the stored current user on the request before sending it, so the request needs no user
	 * from the caller.
	 */
	public UserInfoEvent passwordReset(PasswordReset passwordReset) {
		UserInfoEvent result = null;
		try {
			try {
				User oldUser = mUserInfoDBOps.queryCurrentUserInfo("1");
				// This IllegalStateException is caught by the Exception handler below, so with no
				// current user there is no remote call and the caller gets RESULT_FAILED with
				// passwordReset's transaction id.
				if(oldUser == null) {
					throw new IllegalStateException();
				}
				passwordReset.setUser(oldUser);
				communicationManager.communicate(passwordReset);
				Log.i(TAG, "passwordReset(), result=" + passwordReset.getResult());
				if(Transaction.RESULT_SUCCEEDED == passwordReset.getResult()) {
					result = new UserInfoEvent(passwordReset.getTransactionId(),
							UserInfoEvent.ACTION_PASSWORD_BACK, UserInfoEvent.RESULT_SUCCEEDED,
							passwordReset);
				} else {
					result = new UserInfoEvent(passwordReset.getTransactionId(),
							UserInfoEvent.ACTION_PASSWORD_BACK, UserInfoEvent.RESULT_FAILED,
							passwordReset);
				}
			} catch (CommunicationException e) {
				e.printStackTrace();
				result = new UserInfoEvent(passwordReset.getTransactionId(),
						UserInfoEvent.ACTION_PASSWORD_BACK, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
						passwordReset);
			} catch (Exception e) {
				e.printStackTrace();
				result = new UserInfoEvent(passwordReset.getTransactionId(),
						UserInfoEvent.ACTION_PASSWORD_BACK, UserInfoEvent.RESULT_FAILED,
						passwordReset);
			}
		} catch (Throwable e) {
			//任何其他错误都返回当前结果
		}
		return result;
	}
	
	/**
	 * Same flow as queryLoginStateWithCurrentUser, but sends a UserInfoQuery for the stored
	 * current user; nothing it returns is written to the local database here.
	 */
	public UserInfoEvent queryUserInfoWithCurrentUser() {
		UserInfoEvent result = null;
		UserInfoQuery userInfoQuery = null;
		try {
			try {
				User oldUser = mUserInfoDBOps.queryCurrentUserInfo("1");
				// With no current user, no remote call is made and the event carries a null
				// transaction id and transaction.
				if(oldUser == null) {
					result = new UserInfoEvent(null,
							UserInfoEvent.ACTION_QUERY_USERINFO, UserInfoEvent.RESULT_FAILED,
							null);
					return result;
				}
				userInfoQuery = new UserInfoQuery(oldUser);
				communicationManager.communicate(userInfoQuery);
				Log.i(TAG, "queryUserInfo(), result=" + userInfoQuery.getResult());
				if(Transaction.RESULT_SUCCEEDED == userInfoQuery.getResult()) {
					result = new UserInfoEvent(userInfoQuery.getTransactionId(),
							UserInfoEvent.ACTION_QUERY_USERINFO, UserInfoEvent.RESULT_SUCCEEDED,
							userInfoQuery);
				} else {
					result = new UserInfoEvent(userInfoQuery.getTransactionId(),
							UserInfoEvent.ACTION_QUERY_USERINFO, UserInfoEvent.RESULT_FAILED,
							userInfoQuery);
				}
			} catch (CommunicationException e) {
				e.printStackTrace();
				result = new UserInfoEvent(userInfoQuery.getTransactionId(),
						UserInfoEvent.ACTION_QUERY_USERINFO, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
						userInfoQuery);
			} catch (Exception e) {
				e.printStackTrace();
				result = new UserInfoEvent(userInfoQuery.getTransactionId(),
						UserInfoEvent.ACTION_QUERY_USERINFO, UserInfoEvent.RESULT_FAILED,
						userInfoQuery);
			}
		} catch (Throwable e) {
			//任何其他错误都返回当前结果
		}
		return result;
	}

	/**
	 * Relays the request as given; no local data is read or written, and results map as in the
	 * other methods.
	 */
	public UserInfoEvent verificationCodeRequest(VerificationCodeRequest verificationCodeRequest) {
		UserInfoEvent result = null;
		try {
			try {
				communicationManager.communicate(verificationCodeRequest);
				Log.i(TAG, "verificationCodeRequest(), result=" + verificationCodeRequest.getResult());
				if(Transaction.RESULT_SUCCEEDED == verificationCodeRequest.getResult()) {
					result = new UserInfoEvent(verificationCodeRequest.getTransactionId(),
							UserInfoEvent.ACTION_VERIFICATION_CODE_REQUEST, UserInfoEvent.RESULT_SUCCEEDED,
							verificationCodeRequest);
				} else {
					result = new UserInfoEvent(verificationCodeRequest.getTransactionId(),
							UserInfoEvent.ACTION_VERIFICATION_CODE_REQUEST, UserInfoEvent.RESULT_FAILED,
							verificationCodeRequest);
				}
			} catch (CommunicationException e) {
				e.printStackTrace();
				result = new UserInfoEvent(verificationCodeRequest.getTransactionId(),
						UserInfoEvent.ACTION_VERIFICATION_CODE_REQUEST, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
						verificationCodeRequest);
			} catch (Exception e) {
				e.printStackTrace();
				result = new UserInfoEvent(verificationCodeRequest.getTransactionId(),
						UserInfoEvent.ACTION_VERIFICATION_CODE_REQUEST, UserInfoEvent.RESULT_FAILED,
						verificationCodeRequest);
			}
		} catch (Throwable e) {
			//任何其他错误都返回当前结果
		}
		return result;
	}
	
	/**
	 * Relays the request as given, like verificationCodeRequest, with no local data involved.
	 */
	public UserInfoEvent registerCodeAgreementRequest(RegisterCodeAgreementRequest registerCodeAgreementRequest) {
		UserInfoEvent result = null;
		try {
			try {
				communicationManager.communicate(registerCodeAgreementRequest);
				Log.i(TAG, "registerCodeAgreementRequest(), result=" + registerCodeAgreementRequest.getResult());
				if(Transaction.RESULT_SUCCEEDED == registerCodeAgreementRequest.getResult()) {
					result = new UserInfoEvent(registerCodeAgreementRequest.getTransactionId(),
							UserInfoEvent.ACTION_REGISTER_CODE_AGREEMENT_REQUEST, UserInfoEvent.RESULT_SUCCEEDED,
							registerCodeAgreementRequest);
				} else {
					result = new UserInfoEvent(registerCodeAgreementRequest.getTransactionId(),
							UserInfoEvent.ACTION_REGISTER_CODE_AGREEMENT_REQUEST, UserInfoEvent.RESULT_FAILED,
							registerCodeAgreementRequest);
				}
			} catch (CommunicationException e) {
				e.printStackTrace();
				result = new UserInfoEvent(registerCodeAgreementRequest.getTransactionId(),
						UserInfoEvent.ACTION_REGISTER_CODE_AGREEMENT_REQUEST, UserInfoEvent.RESULT_COMMUNICATION_FAILED,
						registerCodeAgreementRequest);
			} catch (Exception e) {
				e.printStackTrace();
				result = new UserInfoEvent(registerCodeAgreementRequest.getTransactionId(),
						UserInfoEvent.ACTION_REGISTER_CODE_AGREEMENT_REQUEST, UserInfoEvent.RESULT_FAILED,
						registerCodeAgreementRequest);
			}
		} catch (Throwable e) {
			//任何其他错误都返回当前结果
		}
		return result;
	}

}
