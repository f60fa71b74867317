/*
 * Stand-in for the old platform interface IPackageInstallObserver, gone from today's platform.
 * It keeps the app's import; PackageUtil reports PackageInstaller results to it with the old
 * return codes.
 */
package android.content.pm;

public interface IPackageInstallObserver {

	void packageInstalled(String packageName, int returnCode);

	abstract class Stub implements IPackageInstallObserver {
	}

}
