/*
 * Shows the client self-update prompt and, for an enforced update, swaps the dialog body to a live
 * download progress view. newInstance puts the update info into the fragment arguments and keeps
 * the click listener and context in static fields, and onCreateDialog builds the detail view
 * through init. A confirm click runs downloadAppStoreClient, which on first use registers this
 * fragment with the download manager. Download callbacks become Messages posted to
 * ProgressHandler, which writes the progress bar and text, and onDismiss unregisters both
 * listeners.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.bean.AppStoreClient;
import com.torsazo.appstore.client2.appmanager.LocalAppsManager;
import com.torsazo.appstore.client2.download.AppDownloadManager;
import com.torsazo.appstore.client2.download.AppDownloadRequest;
import com.torsazo.appstore.client2.download.DownloadEventListener;
import com.torsazo.appstore.client2.download.DownloadProgressListener;
import com.torsazo.appstore.client2.download.GeneralDownloadManager;
import com.torsazo.appstore.client2.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class UpdateDialogFragment extends DialogFragment
		implements
			View.OnClickListener,
			DownloadEventListener,
			DownloadProgressListener {

	private final String TAG = "UpdateDialogFragment";

	/**
	 * Message code for byte-progress ticks; Java requires the case constants of one switch to
	 * differ, so it cannot equal any GeneralDownloadManager code handled in ProgressHandler's
	 * switch.
	 */
	private static final int TASK_CHANGEVIEW = 1000;

	private Button confirmButton;
	private Button cancelButton;
	private Button quitButton;
	private TextView newsTextView;
	private TextView detailTextView;
	/**
	 * The progress views stay null until showUpdateProgress runs, which only the enforced-update
	 * path does; ProgressHandler ignores messages while they are null.
	 */
	private ProgressBar progressBar;
	private TextView progressText;
	private ViewGroup containerLayout;
	private ViewGroup progressLayout;
	private ViewGroup detailLayout;

	private LayoutInflater inflater;

	/**
	 * Both are set together by initDownload; null means this fragment has never registered as a
	 * download listener.
	 */
	private Handler progressHandler;
	private AppDownloadManager downloadManager;

	/**
	 * Static, so every instance shares it and each newInstance call overwrites it; show() casts it
	 * to Activity.
	 */
	private static Context mContext;

	/**
	 * Static like mContext; the last newInstance call decides which listener every instance
	 * notifies.
	 */
	private static UpdateDialogClickListener updateDialogClickListener;

	/**
	 * Each callback is invoked just before dismiss(); doQuitClick comes after the client-update
	 * tasks are stopped.
	 */
	public interface UpdateDialogClickListener {
		void doConfirmClick();

		void doCancelClick();

		void doQuitClick();
	}

	public static UpdateDialogFragment newInstance(
			AppStoreClient appStoreClient,
			UpdateDialogClickListener updateDialogClickListener,
			Context appContext) {

		mContext = appContext;

		UpdateDialogFragment updateDialogFragment = new UpdateDialogFragment();
		Bundle bundle = new Bundle();
		// Stored as a Serializable under the key that getAppStoreClient reads back, so the data
		// travels with the fragment's arguments rather than in a field.
		bundle.putSerializable("appStoreClient", appStoreClient);
		updateDialogFragment.setArguments(bundle);

		UpdateDialogFragment.updateDialogClickListener = updateDialogClickListener;

		return updateDialogFragment;
	}

	public UpdateDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The back key and outside touches no longer close the dialog, so it ends only through its
		// buttons.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(TAG, "创建下载详情显示框");
		inflater = getActivity().getLayoutInflater();

		// 创建dialog对象
		Dialog dialog = new Dialog(getActivity(), R.style.dialog);
		dialog.setContentView(R.layout.update_dialog);

		WindowManager.LayoutParams layoutParams = dialog.getWindow()
				.getAttributes();
		// Dims the window behind the dialog to 80 percent; the value has effect only together with
		// the FLAG_DIM_BEHIND flag added next.
		layoutParams.dimAmount = 0.8f;
		dialog.getWindow().setAttributes(layoutParams);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Must run after setContentView, because init looks up the container and title views
		// inside this dialog.
		init(dialog);

		return dialog;
	}

	/**
	 * 获取值、初始化文字填充或按钮监听器
	 * 
	 * @param dlg Dialog 由onCreateDialog()传入
	 */
	private void init(Dialog dlg) {
		Log.d(TAG, "初始化显示");
		AppStoreClient appStoreClient = getAppStoreClient();
		// Without update info there is nothing to show, so the dialog closes at once and no view
		// is built.
		if (appStoreClient == null) {
			dismiss();
			return;
		}

		containerLayout = (ViewGroup) dlg
				.findViewById(R.id.update_dialog_container);
		detailLayout = (ViewGroup) inflater.inflate(
				R.layout.update_dialog_detail, null);

		newsTextView = (TextView) dlg.findViewById(R.id.updatedialog_tip_new);
		// The size is turned into a String before formatting, so the format placeholder receives
		// text rather than a number.
		newsTextView.setText(String.format(getString(R.string.update_dialog_new_text),
				appStoreClient.getVersionName(), appStoreClient.getSize() + ""));

		detailTextView = (TextView) detailLayout
				.findViewById(R.id.updatedialog_tip_detail);
		detailTextView.setText(appStoreClient.getUpdateLog());

		confirmButton = (Button) detailLayout
				.findViewById(R.id.update_dialog_confirm);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button) detailLayout
				.findViewById(R.id.update_dialog_cancle);
		// The Integer is null-checked before the comparison so auto-unboxing cannot throw; only
		// the label changes, and a click still goes through the cancel case in onClick.
		if (appStoreClient.getIsEnforcement() != null && appStoreClient.getIsEnforcement() == 1) {
			cancelButton.setText(R.string.update_dialog_button_quit);
		}
		cancelButton.setOnClickListener(this);

		// Only the detail layout is in the container at first; showUpdateProgress later replaces
		// it with the progress layout.
		containerLayout.addView(detailLayout);
		confirmButton.requestFocus();
	}

	/**
	 * 切换显示内容为进度显示
	 */
	private void showUpdateProgress() {
		progressLayout = (ViewGroup) inflater.inflate(
				R.layout.update_dialog_progress, null);
		progressBar = (ProgressBar) progressLayout
				.findViewById(R.id.update_progress_bar);
		progressText = (TextView) progressLayout
				.findViewById(R.id.update_progress_text);
		quitButton = (Button) progressLayout
				.findViewById(R.id.update_progress_quit);
		quitButton.setOnClickListener(this);

		// The detail layout is removed first so the container holds one body at a time.
		containerLayout.removeView(detailLayout);
		containerLayout.addView(progressLayout);
		quitButton.requestFocus();
	}

	/**
	 * 进行下载所需要的初始化操作
	 */
	private void initDownload() {
		Log.d(TAG, "初始化下载所需Handler和监听器");
		progressHandler = new ProgressHandler(this);
		// Listeners are registered only here, so no download callback can reach this fragment
		// before the first confirm click; that click runs on the UI thread, and the Handler
		// created here binds to that thread's looper.
		downloadManager = AppDownloadManager.getDownLoadManager(this.getDialog()
				.getContext());
		downloadManager.addDownloadEventListener(this);
		downloadManager.addDownloadProgressListener(this);
	}

	public int show(FragmentTransaction transaction, String tag) {
		transaction.add(this, tag);
		// Returns the identifier that FragmentTransaction.commit gives for the committed
		// transaction.
		return transaction.commit();
	}

	public void show(FragmentManager manager, String tag) {
		// The transaction comes from mContext's fragment manager while the previous dialog is
		// looked up in the manager passed in; the cast requires mContext to be an Activity.
		FragmentTransaction ft = ((Activity) mContext).getFragmentManager()
				.beginTransaction();

		// Removing an earlier dialog with the same tag in the same transaction keeps two of them
		// from being shown at once.
		DialogFragment prev = (DialogFragment) manager.findFragmentByTag(tag);
		if (prev != null) {
			ft.remove(prev);
		}

		show(ft, tag);
	}

	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// downloadManager is null when confirm was never clicked, and then nothing was registered.
		if (downloadManager != null) {
			downloadManager.removeDownloadEventListener(this);
			downloadManager.removeDownloadProgressListener(this);
		}
		super.onDismiss(dialog);
	}

	@Override
	public void onClick(View v) {
		AppStoreClient appStoreClient = getAppStoreClient();

		switch (v.getId()) {
			case R.id.update_dialog_confirm : {
				Log.d(TAG, "用户更新，添加下载任务");
				// The download is started before the branch, so both the enforced and the
				// background path have a task.
				downloadAppStoreClient();
				if (appStoreClient.getIsEnforcement() != null &&
						appStoreClient.getIsEnforcement() == 1) {
					Log.d(TAG, "强制更新，跳转到下载界面");
					// An enforced update keeps the dialog open and shows progress; otherwise the
					// listener is told and the dialog closes while the download goes on.
					showUpdateProgress();
				} else {
					Log.d(TAG, "非强制更新，后台下载");
					updateDialogClickListener.doConfirmClick();
					dismiss();
				}
				break;
			}
			case R.id.update_dialog_cancle : {
				updateDialogClickListener.doCancelClick();
				dismiss();
				break;
			}

			case R.id.update_progress_quit : {
				// The quit button exists only after a confirm click, so initDownload has already
				// set downloadManager here.
				stopDownload();
				updateDialogClickListener.doQuitClick();
				dismiss();
				break;
			}

			default : {
				break;
			}
		}
	}

	/**
	 * 启动下载任务
	 * 
	 */
	private void downloadAppStoreClient() {
		Log.d(TAG, "客户端下载！");
		// Lazy setup, so a repeated call from a download event reuses the same handler and
		// manager.
		if (progressHandler == null || downloadManager == null) {
			initDownload();
		}

		AppStoreClient appStoreClient = getAppStoreClient();
		if (appStoreClient != null) {
			boolean newTask = true;
			List<AppDownloadRequest> downloadList = new LinkedList<AppDownloadRequest>();

			// 4: 本客户端的下载任务类型
			List<AppDownloadRequest> downloadTasks = downloadManager
					.getAllAppDownloadRequest(AppDownloadRequest.TYPE_APPSTORE_CLIENT_UPDATE);

			// 存在客户端下载任务
			if (downloadTasks != null && downloadTasks.size() > 0) {
				// Each existing client-update request is checked: a request with the same version
				// code is resumed or restarted depending on its state, and any other version is
				// destroyed.
				for (AppDownloadRequest appRequest : downloadTasks) {
					Log.d(TAG, "已有客户端更新下载任务！");
					// 相同版本的任务：匹配任务，处理任务，下载
					if (appRequest.getApp()
							.getVersionCode() == appStoreClient
									.getVersionCode()) {
						newTask = false;

						int currentTaskState = appRequest.getState();
						// 任务存在，状态为暂停，重新启动
						if (currentTaskState == GeneralDownloadManager.STATE_TASK_PAUSE) {
							Log.d(TAG, "已有客户端更新下载任务状态为暂停，重新启动！");
							downloadManager.resumeTask(appRequest);
						} else if (currentTaskState == GeneralDownloadManager.STATE_TASK_STOP) {
							downloadManager.startTask(appRequest);
						} else if (currentTaskState == GeneralDownloadManager.STATE_TASK_FINISHED) {
							downloadManager.startTask(appRequest);
						} else {
							// 任务存在，状态混乱，销毁重建
							downloadManager.destroyTask(appRequest);
							// A request in any other state is destroyed and a fresh one is
							// requested; a later match in the same loop can still set newTask back
							// to false.
							newTask = true;
						}

					} else {
						// 版本号不匹配，销毁任务，新任务下载
						Log.d(TAG, "已有客户端更新下载任务，任务版本不对，销毁后重新下载！");
						// newTask stays true here, so an outdated version leads to a new request
						// for the current one.
						downloadManager.destroyTask(appRequest);
					}
				}
			}

			// Example: with no client-update request, or only one for an older version code,
			// newTask is true and an App built from the update info is passed to
			// LocalAppsManager.updateClient.
			if (newTask) {
				Log.d(TAG, "新建客户端下载任务！");
				App app = new App();
				app.setDownloadUri(appStoreClient.getUrl());
				app.setVersionCode(appStoreClient.getVersionCode());
				app.setVersionName(appStoreClient.getVersionName());
				app.setPackageName(appStoreClient.getPackageName());
				LocalAppsManager lam = LocalAppsManager.getInstance();
				lam.updateClient(app);
			}
		}
	}

	/**
	 * 停止下载任务
	 */
	private void stopDownload() {
		Log.d(TAG, "停止客户端下载任务！");
		// Every client-update request is stopped, whatever its version.
		List<AppDownloadRequest> downloadTasks = downloadManager
				.getAllAppDownloadRequest(AppDownloadRequest.TYPE_APPSTORE_CLIENT_UPDATE);

		if (downloadTasks != null && downloadTasks.size() > 0) {
			for (AppDownloadRequest appRequest : downloadTasks) {
				Log.d(TAG, "退出时，停止任务！");
				downloadManager.stopTask(appRequest);
			}
		}
	}

	/*
	 * 
	 * 用于收集Fragment级别的统计需求
	 */
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	/*
	 * 
	 * 用于收集Fragment级别的统计需求
	 */
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	private AppStoreClient getAppStoreClient() {
		Bundle arguments = getArguments();
		// Reads back the object stored by newInstance; the result is null when the arguments hold
		// no entry under that key.
		return (AppStoreClient) arguments.get("appStoreClient");
	}

	/**
	 * 下载管理类，函数回调更新进度
	 */
	@Override
	public void updateProgress(AppDownloadRequest appDownloadRequest,
			long bytesTotal, long bytesCompleted, long speed,
			long remainTimes) {
		// Requests of other types are ignored; the byte counts passed in are only logged, since
		// the handler reads the values from the request itself.
		if (appDownloadRequest != null) {
			if (appDownloadRequest.getType() == AppDownloadRequest.TYPE_APPSTORE_CLIENT_UPDATE) {
				Log.d(TAG, "收到下载进度更新--bytesTotal:" + bytesTotal
						+ "--bytesCompleted:" + bytesCompleted + "--speed:"
						+ speed + "--bytesCompleted:" + bytesCompleted);

				Message message = progressHandler.obtainMessage();
				message.what = TASK_CHANGEVIEW;
				message.obj = appDownloadRequest;
				progressHandler.sendMessage(message);
			}
		}
	}

	@Override
	public void onReceiveDownloadEvent(AppDownloadRequest appDownloadRequest,
			int eventId, int reason) {
		if (appDownloadRequest != null) {
			if (appDownloadRequest.getType() == AppDownloadRequest.TYPE_APPSTORE_CLIENT_UPDATE) {
				Log.d(TAG, "收到下载事件及结果更新--action:" + eventId + "--result:"
						+ reason);

				Message message;
				// Lifecycle events and failure reasons are checked separately, so a single
				// callback can post two messages to the handler.
				switch (eventId) {
					case GeneralDownloadManager.STATE_TASK_CREATE : {
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_TASK_CREATE;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					}
					case GeneralDownloadManager.STATE_TASK_RUN : {
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_TASK_RUN;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					}
					case GeneralDownloadManager.STATE_TASK_RESUME : {
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_TASK_RESUME;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					}
					case GeneralDownloadManager.STATE_TASK_FINISHED : {
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_TASK_FINISHED;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					}
					default :
						break;
				}

				switch (reason) {
					case GeneralDownloadManager.STATE_ERR_INVALID_ARG :
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_ERR_INVALID_ARG;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					case GeneralDownloadManager.STATE_ERR_TASK_EXISTED :
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_ERR_TASK_EXISTED;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					case GeneralDownloadManager.STATE_ERR_TASK_NOT_EXISTED :
						// A missing task triggers downloadAppStoreClient again to look for a
						// matching request or request a new one, then the error text is posted.
						downloadAppStoreClient();
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_ERR_TASK_NOT_EXISTED;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					case GeneralDownloadManager.STATE_ERR_TASK_GET_SIZE :
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_ERR_TASK_GET_SIZE;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					case GeneralDownloadManager.STATE_ERR_TASK_NETWORK :
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_ERR_TASK_NETWORK;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					case GeneralDownloadManager.STATE_ERR_TASK_FILEIO :
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_ERR_TASK_FILEIO;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					case GeneralDownloadManager.STATE_ERR_TASK_STAGE : {
						Log.d(TAG, "下载任务状态混乱，重置下载任务！");
						// As with a missing task, the download is set up again before the error
						// text is shown.
						downloadAppStoreClient();

						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_ERR_TASK_STAGE;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					}
					case GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE :
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					case GeneralDownloadManager.STATE_ERR_TASK_OTHERS :
						message = progressHandler.obtainMessage();
						message.what = GeneralDownloadManager.STATE_ERR_TASK_OTHERS;
						message.obj = appDownloadRequest;
						progressHandler.sendMessage(message);
						break;
					default :
						break;
				}
			}
		}
	}

	/**
	 * Static nested class with a weak reference, so queued messages do not hold the fragment in
	 * memory.
	 */
	static class ProgressHandler extends Handler {
		private WeakReference<UpdateDialogFragment> mOuter;

		public ProgressHandler(UpdateDialogFragment fragment) {
			mOuter = new WeakReference<UpdateDialogFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			UpdateDialogFragment outer = mOuter.get();
			AppDownloadRequest appDownloadRequest = (AppDownloadRequest) msg.obj;
			int progress;
			String progressContent;

			// Messages that arrive before the progress view exists, as in the background-update
			// path, change nothing.
			if (outer.progressBar != null && outer.progressText != null) {
				switch (msg.what) {
					case GeneralDownloadManager.STATE_TASK_CREATE : {
						outer.progressBar.setProgress(0);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_task_create));
						break;
					}
					// Falls through to the running case, so the label ends with the running text
					// and the bar at 0.
					case GeneralDownloadManager.STATE_TASK_START : {
						outer.progressBar.setProgress(0);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_task_start));
						// 继续显示为运行中
					}
					case GeneralDownloadManager.STATE_TASK_RUN : {
						outer.progressBar.setProgress(0);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_task_running));
						break;
					}
					case GeneralDownloadManager.STATE_TASK_RESUME : {
						// Float division avoids integer truncation: 2,500,000 of 10,000,000 bytes
						// gives 0.25, times 100 gives 25; a total of 0 with 0 done gives NaN,
						// which the int cast turns into 0.
						progress = (int) (100 * ((float) appDownloadRequest.getByteCompleted() / (float) (appDownloadRequest.getSizeTotal())));
						outer.progressBar.setProgress(progress);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_task_recover));
						break;
					}

					case GeneralDownloadManager.STATE_TASK_FINISHED : {
						outer.progressBar.setProgress(100);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_task_finish));

						break;
					}
					case GeneralDownloadManager.STATE_ERR_INVALID_ARG : {
						outer.progressBar.setProgress(0);
						outer.progressText.setText(R.string.invalid_arg);
						break;
					}
					case GeneralDownloadManager.STATE_ERR_TASK_EXISTED : {
						outer.progressBar.setProgress(0);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_error_exist));
						break;
					}
					case GeneralDownloadManager.STATE_ERR_TASK_NOT_EXISTED : {
						outer.progressBar.setProgress(0);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_error_noexist));
						break;
					}
					case GeneralDownloadManager.STATE_ERR_TASK_GET_SIZE : {
						outer.progressBar.setProgress(0);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_error_size));
						break;
					}
					case GeneralDownloadManager.STATE_ERR_TASK_NETWORK : {
						outer.progressBar.setProgress(0);
						outer.progressText.setText(R.string.net_connect_fail);
						break;
					}
					case GeneralDownloadManager.STATE_ERR_TASK_FILEIO : {
						outer.progressBar.setProgress(0);
						outer.progressText.setText(R.string.task_io_exception);
						break;
					}
					case GeneralDownloadManager.STATE_ERR_TASK_STAGE : {
						outer.progressBar.setProgress(0);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_error_status));
						break;
					}
					case GeneralDownloadManager.STATE_ERR_TASK_NO_SPACE : {
						outer.progressBar.setProgress(0);
						outer.progressText.setText(R.string.task_no_space);
						break;
					}
					case GeneralDownloadManager.STATE_ERR_TASK_OTHERS : {
						outer.progressBar.setProgress(0);
						outer.progressText
								.setText(outer.getString(R.string.update_dialog_progress_error_others));
						break;
					}

					case TASK_CHANGEVIEW : {
						Log.d(mOuter.getClass().getName(), "计算进度");
						// Same percentage formula as the resume case, recomputed from the request
						// on each progress tick.
						progress = (int) (100 * ((float) appDownloadRequest.getByteCompleted() / (float) (appDownloadRequest.getSizeTotal())));
						outer.progressBar.setProgress(progress);

						// The format fills in bytes done, total size and speed as byte strings,
						// then the remaining time as a time string.
						progressContent = String.format((outer
								.getString(R.string.update_dialog_progress_text)),
								StringUtils.getBytesUtil(appDownloadRequest
										.getByteCompleted()),
								StringUtils.getBytesUtil(appDownloadRequest
										.getSizeTotal()),
								StringUtils.getBytesUtil(appDownloadRequest
										.getSpeed()),
								StringUtils.getTimeUtil(appDownloadRequest
										.getRemainTimes()));
						Log.d(mOuter.getClass().getName(), "进度更新："
								+ progressContent);
						outer.progressText.setText(progressContent);
						break;

					}
					default : {
						break;
					}
				}
			}
		}
	}
}
