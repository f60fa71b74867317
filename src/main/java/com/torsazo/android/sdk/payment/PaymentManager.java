/*
 * Keeps one process-wide connection to an external payment service and forwards calls to it.
 * getInstance sets up the singleton with the Application context and a client. bind then finds and
 * binds the service, moving state from UNBOUND or DESTROYED to BINDING; onServiceConnected sets
 * BOUND, and unbind clears everything and sets DESTROYED. Each state change is handed to every
 * registered client on a thread pool. pay and callback registration reach the service only while
 * BOUND, and when no service is installed, bind offers to download a plugin APK and start the
 * system installer.
 */
package com.torsazo.android.sdk.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.torsazo.android.payment.IPaymentManagerService;
import com.torsazo.android.payment.IPaymentManagerServiceCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PaymentManager {
	private static final String TAG = "PaymentManager";

	/**
	 * Implicit action; bind resolves it to whichever installed package declares a service for it.
	 */
	private static final String ACTION_ACCESS_PAYMENT = "com.torsazo.android.payment.ACCESS_PAYMENT";

	public static final int STATE_UNBOUND = 0;

	public static final int STATE_BINDING = 1;

	public static final int STATE_BOUND = 2;

	public static final int STATE_CONNECTION_LOST = 3;

	public static final int STATE_DESTROYED = 4;

	/**
	 * Stays -1 until initialize reads the host package's versionCode, and unbind resets it to -1.
	 */
	public static final int VERSION_CODE_UNKNOWN = -1;
	
	// 支付sdk定义
	private static String sumapay_apk_url;
	static{
		// The static block runs once, when the class loads. The default URL stays in place unless
		// the classpath resource /sumapay.properties supplies android.pay.apk.url.
		sumapay_apk_url = "http://downloads.example/android/plugin.apk";
		Properties p = new Properties();
		try {
			// A missing resource gives null and leaves the properties empty, so getProperty
			// returns the default. An IOException also keeps the default, because the assignment
			// above has already run.
			InputStream in = PaymentManager.class.getResourceAsStream("/sumapay.properties");
			if (in != null) {
				p.load(in);
				in.close();
			}
			// 未配置时保留默认地址
			sumapay_apk_url =  p.getProperty("android.pay.apk.url", sumapay_apk_url);
		} catch (IOException e) {
			Log.e(TAG, "加载资源sumapay.properties失败");
		}
	}
	
	private int versionCode = VERSION_CODE_UNKNOWN;
	
	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	private String packageName;
	
	/**
	 * Every synchronized block here uses this object's monitor, so state, context and the service
	 * proxy change together.
	 */
	private final Lock lock = new ReentrantLock(true);

	private int state = STATE_UNBOUND;

	private Context context;
	//升级需要使用 有可能是alert 也有可能是对话框
	private Activity currentActivityContext;

	/**
	 * Guarded by its own monitor, separate from lock, so adding or removing a client does not wait
	 * for a bind or a pay call.
	 */
	private final Set<PaymentManagerClient> paymentManagerClients = new HashSet<PaymentManagerClient>();

	/**
	 * Each notification runs as its own task, so a slow client blocks neither the connection
	 * callback nor the other clients. The order in which clients receive a change is not fixed.
	 */
	private final ExecutorService executorService = Executors.newCachedThreadPool();

	private IPaymentManagerService paymentManagerService;

	private final ServiceConnection paymentManagerServiceConnection = new ServiceConnection() {
		private static final String TAG = "ServiceConnectionImpl";

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (lock) {
				Log.v(TAG, "onServiceConnected(), service connection has been established.");
				// Under the lock, the proxy is stored before state becomes BOUND, so any code that
				// sees BOUND also sees a proxy that is not null.
				paymentManagerService = IPaymentManagerService.Stub.asInterface(service);
				final int previousState = state;
				state = STATE_BOUND;
				postPaymentManagerStateChangedEvent(previousState, state);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (lock) {
				Log.v(TAG, "onServiceDisconnected(), service connection has lost.");
				paymentManagerService = null;
				final int previousState = state;
				// A lost connection returns to UNBOUND rather than CONNECTION_LOST, so the next
				// bind call runs bindService again.
				state = STATE_UNBOUND;
				postPaymentManagerStateChangedEvent(previousState, state);
			}
		}
	};

	
	/**
	 * Holds the outcome of the most recent bind call; it is reset at the start of each call.
	 */
	private boolean bindResult = false;

	/**
	 * Requires an Application context. The first call stores it and reads the package name and
	 * version; later calls with the same context only add the client, and a different context
	 * throws. For example, getInstance(app, a) then getInstance(app, b) registers both clients and
	 * leaves the context unchanged.
	 */
	private void initialize(Context context, PaymentManagerClient client) throws IllegalArgumentException, IllegalStateException {
		Log.v(TAG, "initialize(), context=" + context);
		Log.v(TAG, "initialize(), client=" + client);
		if (context == null)
			throw new IllegalArgumentException("context is null.");
		if (!(context instanceof Application))
			throw new IllegalArgumentException("context must be an instance of ApplicationContext.");
		if (this.context != null && this.context != context)
			throw new IllegalStateException("context already set.");
		synchronized (lock) {
			final boolean result = addPaymentManagerClient(client);
			Log.v(TAG, "initialize(), result=" + result);
			if (this.context == null) {
				this.context = context;
				packageName = this.context.getPackageName();
				try {
					// If the package lookup fails, versionCode stays -1 and initialization still
					// completes.
					versionCode = this.context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Set semantics: adding a client that is already registered returns false, and null is
	 * rejected with false.
	 */
	public boolean addPaymentManagerClient(PaymentManagerClient client) {
		final boolean result;
		if (client != null) {
			synchronized (paymentManagerClients) {
				result = paymentManagerClients.add(client);
			}
		} else {
			result = false;
		}
		return result;
	}

	public boolean removePaymentManagerClient(PaymentManagerClient client) {
		final boolean result;
		if (client != null) {
			synchronized (paymentManagerClients) {
				result = paymentManagerClients.remove(client);
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Each task captures the two state values, so a later change cannot alter what an earlier task
	 * reports.
	 */
	private void postPaymentManagerStateChangedEvent(final int previousState, final int currentState) {
		
		synchronized (paymentManagerClients) {
			for (final PaymentManagerClient client : paymentManagerClients) {
				executorService.execute(new Runnable() {
					public void run() {
						client.onPaymentManagerStateChanged(previousState, currentState);
					}
				});
			}
		}
	}

	/**
	 * Needs initialize to have run first, because it uses context, and needs a live Activity for
	 * the dialog. Returns "success" when binding started or was already under way; otherwise it
	 * returns the plugin URL and shows the install dialog.
	 */
	public String bind(Activity currentActivity) throws IllegalStateException {
		synchronized (lock) {
			// 保存当前上下文
			currentActivityContext = currentActivity;
			String updataUrlAdress = "success";
			bindResult = false;
			if (state == STATE_UNBOUND || state == STATE_DESTROYED) {
				Intent service = new Intent(ACTION_ACCESS_PAYMENT);
				// Android 5.0起隐式的服务Intent会抛异常：指定处理该action的已安装服务所在的包
				ResolveInfo resolved = context.getPackageManager().resolveService(service, 0);
				if (resolved != null) service.setPackage(resolved.serviceInfo.packageName);
				bindResult = resolved != null && context.bindService(service, paymentManagerServiceConnection, Context.BIND_AUTO_CREATE);
				Log.v(TAG, "bindPaymentManagerService(), result=" + bindResult);
			} else if (state == STATE_BOUND || state == STATE_BINDING) { // Just in case
				bindResult = true;
			}
			if (bindResult) {
				
				final int previousState = state;
				// When already BOUND, no event is posted, so calling bind repeatedly while
				// connected stays silent.
				if (state != STATE_BOUND) {
					state = STATE_BINDING;
					postPaymentManagerStateChangedEvent(previousState, state);
				}
			} else {
				updataUrlAdress = sumapay_apk_url;
				//弹出提示框
				showUpdataDialog();
			}
			return  updataUrlAdress;
		}

	}
	
	//勇于保存 当前可以直接使用
	private String downLoadApkPath;

	private CharSequence downloadAndInstall = "下载安装";
	
	private CharSequence cancelPay = "取消支付";
	
	/**
	 * Builds a dialog on currentActivityContext, so it must run on that Activity's UI thread. It
	 * is reached from bind and from the UPDATA_CLIENT message.
	 */
	protected void showUpdataDialog() {
		AlertDialog.Builder builer = new AlertDialog.Builder(currentActivityContext);
		builer.setTitle("安装支付插件");
		builer.setMessage("检测到当前手机尚未安装乐付支付插件，请下载安装！");
		// 当点确定按钮时从服务器上下载 新的apk 然后安装
		builer.setPositiveButton(downloadAndInstall, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "下载apk,更新");
				downLoadApk();
			}
		});
		// 当点取消按钮时关闭对话框
		builer.setNegativeButton(cancelPay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builer.create();
		dialog.show();
	}
	// 下载失败时发给handler的消息
	protected static final int DOWN_ERROR = 7;
	
	/**
	 * The progress dialog is shown on the calling thread, and the download and install run on a
	 * new thread. On any exception, DOWN_ERROR is sent to handler, so the toast is shown on the
	 * handler's thread instead.
	 */
	protected void downLoadApk() {
		// 进度条对话框
		final ProgressDialog pd = new ProgressDialog(currentActivityContext);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载乐付支付插件");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(sumapay_apk_url, pd);
					sleep(3000);
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					pd.dismiss();
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	protected static final int GET_UNDATAINFO_ERROR = 6;
	
	protected static final int UPDATA_CLIENT = 5;
	
	/**
	 * The default Handler constructor binds to the Looper of the thread that creates the
	 * singleton. Messages 5, 6 and 7 show the dialog or one of two toasts.
	 */
	Handler handler = new Handler() {
		@Override
		@SuppressLint("ShowToast")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case UPDATA_CLIENT:
					// 对话框通知用户升级程序
					showUpdataDialog();
					break;
				case GET_UNDATAINFO_ERROR:
					Toast.makeText(currentActivityContext, "获取服务器更新信息失败", Toast.LENGTH_LONG).show();
					break;
				case DOWN_ERROR:
					Toast.makeText(currentActivityContext, "下载支付插件失败！！", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Uses the external storage root when the SD card is mounted, and otherwise a path built from
	 * the data directory, "/data/" and the Activity's package name. The progress maximum is the
	 * reported content length. For example, reads of 10240, 10240 and 512 bytes leave the progress
	 * at 20992.
	 */
	public File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		File file = null;
		//如果相等的话表示当前的sdcard挂载在手机上并且是可用的  
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		    //获取到文件的大小
			conn.setConnectTimeout(10000);
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			//目标文件
			file = new File(Environment.getExternalStorageDirectory(), "com.torsazo.android.pay.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024*10];
			int len;
			int total=0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				//获取当前下载量
				pd.setProgress(total);
			}
			fos.close(); 
			bis.close();
			is.close();
		}else{
		  // An IOException in this branch is caught, so the method can return null or a file that
		  // was only partly written, instead of throwing.
		  try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			//获取到文件的大小
			conn.setConnectTimeout(10000);
			pd.setMax(conn.getContentLength());
			InputStream is = conn.getInputStream();
			// 手机内存中
			downLoadApkPath = Environment.getDataDirectory().getPath();
			downLoadApkPath = downLoadApkPath+"/data/";
			downLoadApkPath = downLoadApkPath+currentActivityContext.getPackageName();
			file = new File(downLoadApkPath, "com.torsazo.android.pay.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024*10];
			int len;
			int total=0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				//获取当前下载量
				pd.setProgress(total);
			}
			fos.close(); 
			bis.close();
			is.close();
			downLoadApkPath = file.getAbsolutePath();
			// chmod 644 runs after the streams are closed, making the file in the app's private
			// directory readable by the installer.
			String[] command = {"chmod", "644", file.getAbsolutePath()};
			Runtime.getRuntime().exec(command);
		  } catch (IOException e){
			e.printStackTrace();
			Toast.makeText(currentActivityContext, "获取系统权限失败！！！", 5).show();
		   }
		}
		return file;
	}
	
	@SuppressLint("HandlerLeak")
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		currentActivityContext.startActivity(intent);
	}
    
    /**
	 * 获取instance
	 */
	public static PaymentManager getInstance(Context context, PaymentManagerClient client) throws IllegalArgumentException, IllegalStateException {
		// The holder class creates INSTANCE on the first getInstance call, through class
		// initialization, and every call returns that same object.
		PaymentManagerHolder.INSTANCE.initialize(context, client);
		return PaymentManagerHolder.INSTANCE;
	}
	
	/**注册相关*/
	public boolean registerPaymentManagerServiceCallback(IPaymentManagerServiceCallback callback) {
		synchronized (lock) {
			Log.v(TAG, "registerPaymentManagerServiceCallback(), callback=" + callback);
			Log.v(TAG, "registerPaymentManagerServiceCallback(), state=" + state);
			if (state == STATE_BOUND) {
				try {
					String flag_SDK = "TorsaZoLefuPaymentSDK";
					return paymentManagerService.registerCallback(flag_SDK,callback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	public boolean unregisterPaymentManagerServiceCallback(IPaymentManagerServiceCallback callback) {
		synchronized (lock) {
			if (state == STATE_BOUND) {
				try {
					return paymentManagerService.unregisterCallback(callback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * pay
	 */
	public int pay(String order, String remark) {
		//返回错误码
		synchronized (lock) {
			// -100 means the service was not bound and -101 means the remote call failed; any
			// other value comes from the service.
			int resultNumber = -100;
			System.out.println("进入SDk bind状态-----》"+state);
			if (state == STATE_BOUND) {
				try {
					System.out.println("此时进入sdk packageName   order   remark------》"+packageName+" ; "+order+" ; "+remark);
					resultNumber = paymentManagerService.pay(packageName,order,remark);
				} catch (RemoteException e) {
					e.printStackTrace();
					resultNumber = -101;
				}
			} 
			return resultNumber;
		}

	}
	

	/**
	 * Throws if initialize never ran or unbind already ran, because context is then null. Clearing
	 * context lets a later getInstance accept a context again, and DESTROYED makes the next bind
	 * rebind.
	 */
	public void unbind() throws IllegalStateException {
		synchronized (lock) {
			if (context == null)
				throw new IllegalStateException("context is null.");
			context.unbindService(paymentManagerServiceConnection);
			paymentManagerService = null;
			packageName = null;
			versionCode = VERSION_CODE_UNKNOWN;
			context = null;
			currentActivityContext = null;
			final int previousState = state;
			state = STATE_DESTROYED;
			postPaymentManagerStateChangedEvent(previousState, state);
		}
	}

	private static class PaymentManagerHolder {
		public static final PaymentManager INSTANCE = new PaymentManager();
	}
}
