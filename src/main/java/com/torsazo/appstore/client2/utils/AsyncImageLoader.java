/*
 * Loads images from URLs on a background thread pool and hands each result to a callback on the
 * requesting thread's looper, keeping decoded images as PNG files under the app cache directory.
 * loadDrawable queues a task that calls loadImageFromUrl. That method first looks for a cached
 * file whose name carries the server's Last-Modified time. It then sends a conditional GET and
 * either reuses that file or decodes, reshapes by type and saves a new one. Before downloading it
 * prunes the cache oldest-first when free space is low, and a finally block retries with a plain
 * download whenever no drawable was obtained. The singleton, the static cachePath and the static
 * locks are shared by every load.
 */
package com.torsazo.appstore.client2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";
	/**
	 * The type constants choose which ImageSEUtil transform runs after decoding and are also
	 * appended to the cache file name, so one URL loaded as two types yields two cached files.
	 */
	public static final int TYPE_NOMAL_IMAGE = 0;
	public static final int TYPE_SMALL_IMAGE = 1;
	public static final int TYPE_AD_IMAGE = 2;
	public static final int TYPE_TOPIC_IMAGE = 3;
	public static final int TYPE_DETAIL_ICON = 4;

	private final static String USER_AGENT = "TorsazoAppStoreClient/2.0";
	private final static int HTTP_PORT = 80;
	private final static int HTTPS_PORT = 443;
	private final static int CONNECTION_TIMEOUT = 20 * 1000;
	private final static int SO_TIMEOUT = 10 * 1000;
	private final static int SOCKET_BUFFER_SIZE = 8192;
	private ThreadPoolExecutor executor;
	private long mTimeDiff = 432000;
	 /**
	  * A cached pool starts a new thread whenever no idle one is free, so many loadDrawable calls
	  * at once run in parallel.
	  */
	 private final ExecutorService executorService = Executors.newCachedThreadPool();

	/**
	 * Compared with the kilobyte figure from freeSpaceOnSd; below this, removeCache prunes the
	 * image cache.
	 */
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 500; // KB
	private static final int MB = 1024 * 1024;
	/**
	 * In megabytes: removeCache keeps deleting until the files total at most 10 × 1048576 =
	 * 10485760 bytes.
	 */
	private static final int CACHE_SIZE = 10;
	private static final String IMAGE_CACHE_DIR = "AppStore";

	/**
	 * Static and set once from context.getCacheDir() by the first loadImageFromUrl call;
	 * removeCacheForTest and removeCache read it, so they rely on a load having happened first.
	 */
	private static String cachePath;
	
	private int count = 0;

	private BlockingQueue queue = new LinkedBlockingQueue();

	private static AsyncImageLoader instance = null;

	/**
	 * The constructor is private, so this lazily created instance is the only loader there is.
	 */
	public static AsyncImageLoader getInstance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	private AsyncImageLoader() {
	}

	/**
	 * The Handler is bound to the caller's looper, so imageLoaded runs on the calling thread with
	 * the drawable, which may be null on failure. The method itself always returns null.
	 */
	public Drawable loadDrawable(final Context context, final String imageUrl, final int type,
			final ImageCallback imageCallback) {
		final Handler handler = new Handler(Looper.myLooper()) {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};

		executorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits 50 ms before loading; an interrupt is only logged and the load still
					// goes ahead.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Drawable drawable = loadImageFromUrl(context,imageUrl,type);
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		});
		return null;
	}

	public Drawable loadImageFromUrl(Context context, String imageUrl, int type) {
		Drawable drawable = null;
		try {
			
			// On every tenth call the counter returns to zero and a garbage collection is
			// requested.
			count += 1;
			if(count==10) {
				count=0;
				System.gc();
			}
			if (imageUrl != null) {

				File saveFile = null;
				InputStream in = null;
				FileOutputStream fos = null;
				boolean fileOK = true;
				URL url;
				long lastModified = 0;

				String cachepath = "";
				try {
					url = new URL(imageUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return null;
				}
				cachepath = url.getHost() + '/' + url.getPort() + url.getPath();
				if (cachePath == null) {
					synchronized (AsyncImageLoader.class) {
						if (cachePath == null) {
							// Shared by all loads: the app's cache directory, set once on first
							// use.
							cachePath = context.getCacheDir().getPath();
						}
					}
				}
				// Find any cached copies of this file
				String filepath = cachePath;
				// Splits the key at its last slash: "h.com/-1/img" becomes the subdirectory and
				// "a.png" plus ".type" the name prefix, e.g. "a.png.1".
				int middlei = cachepath.lastIndexOf("/");
				if (middlei > 0) {
					String cachedDirStr = filepath + File.separator + IMAGE_CACHE_DIR + File.separator
							+ cachepath.substring(0, middlei);

					String cachedFilename = cachepath.substring(middlei + 1) + "." + String.valueOf(type);
					File ff = new File(cachedDirStr);
					// The canonical-path check keeps a key containing ".." from pointing the
					// lookup outside the AppStore folder.
					if (ff.exists() && ff.isDirectory()
							&& isInCacheDir(new File(filepath + File.separator + IMAGE_CACHE_DIR), ff)) {
						final String pattern = cachedFilename;
						// Matches by prefix, so "a.png.1.1300000000000" is found; the first
						// regular file in the listing is used.
						File[] fileArray = ff.listFiles(new FilenameFilter() {
							public boolean accept(File dir, String name) {
								if (name.startsWith(pattern)) {
									return true;
								}
								return false;
							}
						});

						for (int m = 0; m < fileArray.length; m++) {
							saveFile = fileArray[m];
							if (saveFile.isFile()) {
								break;
							}
						}

					}
					// The cached file name ends with its last-modified time
					if (saveFile != null) {
						// The part after the last dot is the stored Last-Modified time in
						// milliseconds, e.g. 1300000000000. A non-numeric suffix discards the
						// cached file.
						int index = saveFile.getName().lastIndexOf('.');
						if (index > 0) {
							String fileLastModi = saveFile.getName().substring(index + 1);
							try {
								lastModified = Long.parseLong(fileLastModi);
							} catch (NumberFormatException e) {
								e.printStackTrace();
								saveFile = null;
							}
						} else {
							saveFile = null;
						}
					}

				}

				int cachesize = 0;
				// The check and the prune are serialized on freeSpaceLock. removeCache replaces
				// the external-storage path passed here with the cache folder.
				synchronized (freeSpaceLock) {
					if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd(cachePath)) {
						removeCache(new StringBuilder(Environment.getExternalStorageDirectory().getPath()).append(
								File.separator).append(IMAGE_CACHE_DIR).toString());
					}
				}
				// Free kilobytes after any pruning, used below to refuse downloads too large to
				// store.
				cachesize = freeSpaceOnSd(cachePath);

				HttpClient httpclient = null;
				boolean hasError = false;
				try {
					httpclient = createHttpClient();
					
					HttpGet req = new HttpGet(imageUrl);
					// Sends the cached file's time back as an RFC 1123 style GMT date in the UK
					// locale, so the server can answer 304.
					if (saveFile != null) {
						SimpleDateFormat fm = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.UK);
						fm.setTimeZone(TimeZone.getTimeZone("GMT"));
						req.setHeader("If-Modified-Since", fm.format(new Date(lastModified)));
					}
					HttpContext httpContext = new BasicHttpContext();
					HttpResponse response = null;
					response = httpclient.execute(req, httpContext);
					int status = response.getStatusLine().getStatusCode();

					// On 304 or any non-2xx status the cached file is reused if present. Otherwise
					// the drawable stays null and the finally block retries.
					if (status == HttpStatus.SC_NOT_MODIFIED) {
						if (saveFile != null && saveFile.exists()) {
							drawable = Drawable.createFromPath(saveFile.toString());
						}
					} else if (status < 200 || status >= 300) {
						if (saveFile != null && saveFile.exists()) {
							drawable = Drawable.createFromPath(saveFile.toString());
						}
					} else {
						// Content-Length in bytes divided by 1024 is compared with free KB: 600000
						// bytes gives 585 KB, which is at least a free 500 KB, so the cache is
						// pruned. The finally block then downloads without saving. A missing
						// header throws into the catch below, which also ends in that retry.
						int httpContentLength = Integer.parseInt(response.getFirstHeader("Content-Length").getValue());

						if ((httpContentLength / 1024) >= cachesize) {
							hasError = true;
							removeCache(cachePath);
						} else {
							SimpleDateFormat fm = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.UK);
							fm.setTimeZone(TimeZone.getTimeZone("GMT"));
							// The parsed time becomes the file name suffix, so the next request
							// for this URL sends it back as If-Modified-Since.
							long httpLastModifiedTime = fm.parse(response.getFirstHeader("Last-Modified").getValue()).getTime();

							in = response.getEntity().getContent();
							if (httpLastModifiedTime <= 0) {
								hasError = true;
							} else {
								// Builds e.g. ".../AppStore/h.com/-1/img/a.png.1.1300000000000".
								// Copies with another timestamp stay until removeCache deletes
								// them.
								saveFile = new File(filepath + File.separator + IMAGE_CACHE_DIR + File.separator
										+ cachepath + '.' + String.valueOf(type) + '.' + httpLastModifiedTime);
								if (!isInCacheDir(new File(filepath + File.separator + IMAGE_CACHE_DIR), saveFile)) {
									fileOK = false;
									saveFile = null;
								} else if (!saveFile.getParentFile().exists()) {
									// Directory creation is double-checked under a File.class lock
									// so concurrent loads do not race. If mkdirs fails, fileOK is
									// false and the image is returned but not saved.
									synchronized (File.class) {
										if (!saveFile.getParentFile().exists()) {
											fileOK = saveFile.getParentFile().mkdirs();
										}
									}
								}

								// Decode the bitmap and adapt it to the requested type
								Bitmap temp = null;
								try {
									// Returning here still runs the finally block, which closes
									// the stream and client; the returned value stays null.
									temp = BitmapFactory.decodeStream(new FlushedInputStream(in));
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									return null;
								}
								Bitmap bitmap = null;
								// An unknown type leaves bitmap null, so the method returns null.
								switch (type) {
								case TYPE_NOMAL_IMAGE:
									bitmap = temp;
									break;
								case TYPE_SMALL_IMAGE:
									bitmap = ImageSEUtil.createIcon(context, temp);
									break;
								case TYPE_AD_IMAGE:
									bitmap = ImageSEUtil.createAd(context, temp);
									break;
								case TYPE_TOPIC_IMAGE:
									bitmap = ImageSEUtil.createTopic(context, temp);
									break;
								case TYPE_DETAIL_ICON:
									bitmap = ImageSEUtil.createDetailIcon(context, temp);
									break;
								default:
									break;
								}
								if (bitmap == null) {
									return null;
								}

								drawable = new BitmapDrawable(bitmap);
								if (fileOK) {
									fos = new FileOutputStream(saveFile);
									// Stores the already transformed bitmap as PNG, where the
									// quality argument has no effect, so later 304 reads get the
									// shaped image directly.
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
									try {
										fos.close();
									} catch (IOException e) {

									}
									fos = null;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Fall back to a plain download when no image was obtained
					if (hasError || drawable == null) {
						if (in == null) {
							try {
								if (httpclient != null) {
									httpclient.getConnectionManager().shutdown();
								}
								httpclient = createHttpClient();
								HttpGet hg = new HttpGet(imageUrl);
								HttpContext httpContext = new BasicHttpContext();
								in = httpclient.execute(hg, httpContext).getEntity().getContent();
							} catch (Exception ef) {
								ef.printStackTrace();
							}
						}
						if (in != null) {
							Bitmap bitmap = null;
							switch (type) {
							case TYPE_NOMAL_IMAGE:
								bitmap = BitmapFactory.decodeStream(new FlushedInputStream(in));
								break;
							case TYPE_SMALL_IMAGE:
								bitmap = ImageSEUtil.createIcon(context, BitmapFactory.decodeStream(new FlushedInputStream(in)));
								break;
							case TYPE_AD_IMAGE:
								bitmap = ImageSEUtil.createAd(context, BitmapFactory.decodeStream(new FlushedInputStream(in)));
								break;
							case TYPE_TOPIC_IMAGE:
								bitmap = ImageSEUtil.createTopic(context, BitmapFactory.decodeStream(new FlushedInputStream(in)));
								break;
							case TYPE_DETAIL_ICON:
								bitmap = ImageSEUtil.createDetailIcon(context, BitmapFactory.decodeStream(new FlushedInputStream(in)));
								break;
							default:
								break;
							}
							drawable = bitmap == null ? null : new BitmapDrawable(bitmap);
						}
					}

					// Every path closes the stream, the output file and the client's connection
					// manager here.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {

						}
					}

					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {

						}
					}
					if (httpclient != null) {
						httpclient.getConnectionManager().shutdown();
					}
				}
				// As a last resort, a cached file found earlier is used when every network attempt
				// yielded nothing.
				if (drawable == null && saveFile != null) {
					drawable = Drawable.createFromPath(saveFile.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure, including a bad cache directory, makes the result null.
			drawable = null;
		} 
		return drawable;
	}
	
	/**
	 * Get a HttpClient object which is setup for this application
	 */
	private HttpClient createHttpClient() {

		// Create and initialize HTTP parameters
		HttpParams params = new BasicHttpParams();
		// Each call builds a new client over its own single-connection manager, so the caller must
		// shut that manager down after use; loadImageFromUrl does this in its finally block.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(params, USER_AGENT);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

		// Don't follow redirects.
		HttpClientParams.setRedirecting(params, false);

		// Register standard protocols.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), HTTP_PORT));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), HTTPS_PORT));

		final ClientConnectionManager manager = new SingleClientConnManager(params, schemeRegistry);
		final DefaultHttpClient client = new DefaultHttpClient(manager, params);

		// Set default retry logic [number of counts]
		client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));

		return client;
	}
	
	public void clearQueue(){
		// Clears the queue only when it holds more than two entries.
		if(queue!=null && queue.size()>2){
			queue.clear();
		}
	}

	/**
	 * The URL is passed back with the drawable so the receiver can tell which request finished.
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * Returns number of free kilobytes on the file system holding the given path.
	 * 
	 * @return number of free kilobytes, or 0 if it cannot be determined
	 */
	private static synchronized int freeSpaceOnSd(String cachePath) {
		int freespace = 0;
		try {
			// Available blocks × block size / 1024 gives kilobytes: 2000 × 4096 = 8192000 bytes,
			// or 8000 KB. Any failure yields 0, which callers read as too little space and respond
			// to by pruning.
			StatFs stat = new StatFs(cachePath);
			double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat.getBlockSize()) / 1024.0;
			freespace = (int) sdFreeMB;
		} catch (Exception e) {
		}
		return freespace;
	}

	private static boolean isInCacheDir(File baseDir, File file) {
		try {
			// Adding the separator stops a sibling such as "AppStoreX" from passing the prefix
			// test.
			String base = baseDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Setting a file's time to now moves it to the end of removeCache's oldest-first order, so it
	 * is deleted later.
	 */
	private static void updateFileTime(String dir, String fileName) {
		File file = new File(dir, fileName);
		long newModifiedTime = System.currentTimeMillis();
		file.setLastModified(newModifiedTime);
	}
	
	/**
	 * Serializes the free-space check and prune in loadImageFromUrl across loader threads.
	 */
	private static final Object freeSpaceLock = new Object();
	/**
	 * Synchronized on the class, so only one prune runs at a time.
	 */
	private static synchronized void removeCache(String dirPath) {
		if (dirPath == null) {
			return;
		}
		// Any non-null argument is replaced by the AppStore folder under cachePath, so every caller
		// prunes the image cache whatever path it passes; only null skips pruning.
		if (!(cachePath + File.separator + IMAGE_CACHE_DIR).equals(dirPath)) {
			dirPath = cachePath + File.separator + IMAGE_CACHE_DIR;
		}
		File dir = new File(dirPath);
		LinkedList<File> fileList = listAllFiles(dir);
		if (fileList != null) {
			Collections.sort(fileList, new FileLastModifComparator());

			// Delete the oldest files until the cache is small enough
			while (calculateFileSize(fileList) > CACHE_SIZE * MB
					|| FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd(cachePath)) {
				if (fileList.isEmpty()) {
					break;
				}
				int removeFactor = 0;
				if (fileList.size() > 0) {
					removeFactor = (int) (0.4 * fileList.size() + 1);
				}
				for (int i = 0; i < removeFactor; i++) {
					fileList.getFirst().delete();
					fileList.removeFirst();
				}
			}
		}
	}

	/**
	 * Deletes every file under dirPath at any depth but leaves the directories; null is ignored.
	 */
	public static void removeAllCache(String dirPath) {
		if (dirPath == null) {
			return;
		}
		File dir = new File(dirPath);
		LinkedList<File> fileList = listAllFiles(dir);
		if (fileList != null) {
			Iterator<File> it = fileList.iterator();
			while (it.hasNext()) {
				File f = it.next();
				f.delete();
			}
		}
	}

	private static LinkedList<File> listAllFiles(File dir) {
		// Returns null for a missing path or a plain file. Subdirectories found by listFiles
		// exist, so the recursive result passed to addAll is not null.
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			return null;
		}
		LinkedList<File> fileList = new LinkedList<File>();
		File[] fs = dir.listFiles();
		if (fs != null) {
			for (int i = 0; i < fs.length; i++) {
				if (fs[i].isDirectory()) {
					LinkedList<File> subFileList = listAllFiles(fs[i]);
					fileList.addAll(subFileList);
				} else {
					fileList.add(fs[i]);
				}
			}
		}
		return fileList;
	}

	/**
	 * Total size in bytes, or -1 for a null list.
	 */
	private static long calculateFileSize(List<File> fileList) {
		if (fileList == null) {
			return -1;
		}
		long sumfilesize = 0;
		Iterator<File> it = fileList.iterator();
		while (it.hasNext()) {
			File file = it.next();
			sumfilesize += file.length();
		}

		return sumfilesize;
	}

	/*
	 * Delete the oldest cached files until the cache is no larger than 1 MB
	 */
	public static void removeCacheForTest() {
		// Walks the whole cache directory, not only the AppStore folder, and needs cachePath set
		// by an earlier load.
		File dir = new File(cachePath);
		LinkedList<File> fileList = listAllFiles(dir);
		if (fileList != null) {
			Collections.sort(fileList, new FileLastModifComparator());
			printFileList(fileList);
			while (calculateFileSize(fileList) > 1 * MB) {
				// Removes 40% plus one per round, oldest first, until the total is at most 1 MB.
				int removeFactor = (int) (0.4 * fileList.size() + 1);
				for (int i = 0; i < removeFactor; i++) {
					fileList.getFirst().delete();
					fileList.removeFirst();
				}

			}
			printFileList(fileList);
		}
	}

	private static void printFileList(List<File> fileList) {
		Iterator<File> it = fileList.iterator();
		while (it.hasNext()) {
			File file = it.next();
		}
	}

	static class FileLastModifComparator implements Comparator<File> {

		public int compare(File arg0, File arg1) {
			// Sorts in ascending order of modification time, oldest first. Comparing explicitly
			// avoids the overflow of casting a long difference to int.
			return arg0.lastModified() > arg1.lastModified() ? 1 : (arg0.lastModified() == arg1.lastModified() ? 0 : -1);
		}
	}
}
