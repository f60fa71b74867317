package com.torsazo.appstore.client2.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.PackageStats;
import android.net.Uri;

import com.torsazo.appstore.client2.AppHost;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's package installer and uninstaller, the host's part that Robolectric does not play:
 * it installs what an installer screen or a committed session was handed, removes what was to be
 * deleted, and sends the package broadcasts. Store apps are TV apps, so each gets a launcher
 * activity (the stand-in's APKs carry only their manifest).
 */
final class Installer {

	static PackageManager pm() {
		return AppHost.context().getPackageManager();
	}

	/** The next activity the app started, waiting for it. */
	static Intent started() {
		Intent[] i = new Intent[1];
		AppHost.waitFor(() -> (i[0] = shadowOf((Application) AppHost.context()).getNextStartedActivity()) != null);
		return i[0];
	}

	/** The installer screen: the intent must hand it an APK file, which it reads. */
	static PackageParser.Package read(Intent view) throws Exception {
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		return new PackageParser().parsePackage(new File(view.getData().getPath()), 0);
	}

	/** The installer screen, confirmed. */
	static PackageParser.Package installFrom(Intent view) throws Exception {
		PackageParser.Package p = read(view);
		install(p.packageName, p.mVersionCode, p.mVersionName, p.packageName, new File(view.getData().getPath()).length());
		return p;
	}

	/** A PackageInstaller session: Robolectric finishes it at commit, the app's observer hears, the installer installs. */
	static void installSession(String pkg, int versionCode, String versionName) {
		PackageInstaller installer = pm().getPackageInstaller();
		AppHost.waitFor(() -> installer.getAllSessions().stream().anyMatch(s -> pkg.equals(s.getAppPackageName()))
				&& !new File(DownloadsTest.APKS + pkg + ".apk").exists());
		install(pkg, versionCode, versionName, pkg, 0);
	}

	static void install(String pkg, int versionCode, String versionName, String label, long size) {
		boolean replacing = installed(pkg) != null;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		PackageStats stats = new PackageStats(pkg);
		stats.codeSize = size;
		if (replacing) {
			shadowOf(pm()).removePackage(pkg);
			broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, true);
		}
		shadowOf(pm()).installPackage(info); // fills in the defaults; the sizes go with it below
		shadowOf(pm()).addPackage(info, stats);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm()).addActivityIfNotPresent(main);
		shadowOf(pm()).addIntentFilterForActivity(main, launcher);
		broadcast(Intent.ACTION_PACKAGE_ADDED, pkg, replacing);
	}

	static PackageInfo installed(String pkg) {
		try {
			return pm().getPackageInfo(pkg, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** The uninstaller. */
	static void remove(String pkg) {
		shadowOf(pm()).removePackage(pkg);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, pkg, false);
	}

	/** Packages handed to PackageManager.deletePackage (whose callbacks Robolectric would run on a null observer). */
	@SuppressWarnings("unchecked")
	static Map<String, ?> pendingDeletes() throws Exception {
		Field f = ShadowPackageManager.class.getDeclaredField("pendingDeleteCallbacks");
		f.setAccessible(true);
		return (Map<String, ?>) f.get(null);
	}

	static void broadcast(String action, String pkg, boolean replacing) {
		AppHost.context().sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null))
				.putExtra(Intent.EXTRA_REPLACING, replacing));
	}
}
