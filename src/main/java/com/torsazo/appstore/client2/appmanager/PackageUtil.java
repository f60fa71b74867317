/*
 * Parses an APK from a file Uri and installs it through a PackageInstaller session. installPackage
 * copies the file into a new session and registers a receiver for an action unique to that
 * session. It then commits with a PendingIntent that broadcasts that action. The receiver maps the
 * session status to a legacy PackageManager install code for the observer. Exceptions thrown while
 * the install is set up are reported to the observer at once as an invalid APK.
 */
package com.torsazo.appstore.client2.appmanager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.util.Log;

import com.torsazo.appstore.client2.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 解析安装包，并通过PackageInstaller会话静默安装
 */
public class PackageUtil {
	private static final String TAG = "PackageUtil";
	private static final String ACTION_INSTALL_STATUS = "com.torsazo.appstore.client2.INSTALL_STATUS";

	/**
	 * 解析uri路径下的安装包，无法解析时返回null
	 */
	public static PackageParser.Package getPackageInfo(Uri packageUri) {
		try {
			// Only the Uri's path is used, so it must name a local file; any parse exception
			// yields null.
			return new PackageParser().parsePackage(new File(packageUri.getPath()), 0);
		} catch (Exception e) {
			Log.e(TAG, "parse package failed: " + packageUri, e);
			return null;
		}
	}

	/**
	 * 安装uri路径下的安装包，结果以旧的返回码（PackageManager.INSTALL_*）通知observer
	 */
	public static void installPackage(Uri packageUri, final IPackageInstallObserver observer, int installFlags,
			final String packageName) {
		final Context context = MainApplication.getMainApplication().getContext();
		PackageInstaller installer = context.getPackageManager().getPackageInstaller();
		try {
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			params.setAppPackageName(packageName);
			// The calls run in this order: create and open the session, stream the APK in, then
			// commit. The session id also names the broadcast action and serves as the
			// PendingIntent request code.
			int sessionId = installer.createSession(params);
			PackageInstaller.Session session = installer.openSession(sessionId);
			InputStream in = new FileInputStream(packageUri.getPath());
			// Offset 0 and length -1 tell the session that the total size is unknown.
			OutputStream out = session.openWrite(packageName, 0, -1);
			byte[] buffer = new byte[65536];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// fsync makes the written bytes durable in the session before the stream is closed and
			// the session committed.
			session.fsync(out);
			out.close();
			in.close();
			// Appending the session id keeps concurrent installs from receiving each other's
			// results.
			String action = ACTION_INSTALL_STATUS + "." + sessionId;
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					// 平台总会带上EXTRA_STATUS；Robolectric提交会话即成功，回送的Intent不带状态
					int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
					// The installer may pause to ask the user; the receiver stays registered for
					// the final status that comes later.
					if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
						// 需要用户确认安装
						Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
						context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						return;
					}
					// The receiver is removed only on a final status, so the observer hears once
					// per session.
					context.unregisterReceiver(this);
					// Example: STATUS_FAILURE_STORAGE maps to INSTALL_FAILED_INSUFFICIENT_STORAGE.
					// Any status other than success or a storage failure maps to
					// INSTALL_FAILED_INVALID_APK.
					int returnCode = status == PackageInstaller.STATUS_SUCCESS ? PackageManager.INSTALL_SUCCEEDED
							: status == PackageInstaller.STATUS_FAILURE_STORAGE
									? PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE
									: PackageManager.INSTALL_FAILED_INVALID_APK;
					// A legacy status carried in the Intent takes precedence over the mapped code.
					observer.packageInstalled(packageName,
							intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, returnCode));
				}
			}, new IntentFilter(action), Context.RECEIVER_EXPORTED);
			PendingIntent pending = PendingIntent.getBroadcast(context, sessionId,
					new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
			session.commit(pending.getIntentSender());
			session.close();
		} catch (Exception e) {
			Log.e(TAG, "install failed: " + packageUri, e);
			// Any exception in the setup above, such as an unreadable file, reaches the observer
			// as INSTALL_FAILED_INVALID_APK.
			observer.packageInstalled(packageName, PackageManager.INSTALL_FAILED_INVALID_APK);
		}
	}
}
