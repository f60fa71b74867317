/*
 * Describes one app download: the App it belongs to, its type (user, silent install, possible
 * update or store client update), the local file path, the actual URL used, and the live progress
 * fields that the download manager writes from its callbacks. The constructor chooses the storage
 * directory, creates it if needed, and derives the file name from the App's download URI.
 */
package com.torsazo.appstore.client2.download;

import com.torsazo.appstore.client2.api.model.bean.App;

import java.io.File;
import java.util.UUID;

public class AppDownloadRequest {
    public final static String DEFAULT_STORAGE_DIRECTORY = "/data/data/com.torsazo.appstore.client2/";
    /** app类型 **/
    public final static int TYPE_ALL = 0;
    public final static int TYPE_USER = 1; // 用户主动下载
    public final static int TYPE_SYSTEM_COMPULSORY_INSTALLATION = 2; // 静默安装
    public final static int TYPE_SYSTEM_POSSIBLE_UPDATE = 3; // 系统可能更新
    public final static int TYPE_APPSTORE_CLIENT_UPDATE = 4;
    private int downFlag;
    private String mActualDownloadURL;
    private String mStoredFilePath;
    /**
     * Stays at -1 until setRanked is called.
     */
    private float mRanked = -1f;
    /**
     * mState holds the manager's STATE_TASK_* values, and mType holds one of the TYPE_* constants
     * above.
     */
    private int mSpeed, mByteCompleted, mSizeTotal, mState, mType, mRemainTimes;
    private boolean isDelete = true;

    private final App mApp;

    public AppDownloadRequest(App app, String storeFilePath, int appType) {
        // mApp must be assigned first because getFileNameByUri reads it.
        mApp = app;

        String storeDir;
        if (storeFilePath == null) {
            storeDir = DEFAULT_STORAGE_DIRECTORY;
        } else {
            storeDir = storeFilePath;
        }

        mType = appType;
        String fileName = getFileNameByUri();
        File f = new File(storeDir);
        // Creates any missing parent directories. The result of mkdirs is not checked.
        if (!f.exists()) {
            f.mkdirs();
        }
        // Directory and name are joined with no separator, so a custom directory must end with
        // '/'. For example, a directory "/sdcard/apps/" and a URI ending in "/files/foo.apk" give
        // "/sdcard/apps/foo.apk".
        mStoredFilePath = new StringBuilder(storeDir).append(fileName).toString();
    }

    public int getDownFlag() {
        return downFlag;
    }

    public void setDownFlag(int downFlag) {
        this.downFlag = downFlag;
    }

    public String getActualDownloadURL() {
        return mActualDownloadURL;
    }

    public void setActualDownloadURL(String actualDownloadURL) {
        mActualDownloadURL = actualDownloadURL;
    }

    public int getSpeed() {
        return mSpeed;
    }

    public void setSpeed(int speed) {
        mSpeed = speed;
    }

    public int getByteCompleted() {
        return mByteCompleted;
    }

    public void setByteCompleted(int byteCompleted) {
        mByteCompleted = byteCompleted;
    }

    public int getRemainTimes() {
        return mRemainTimes;
    }

    public void setRemainTimes(int remainTimes) {
        mRemainTimes = remainTimes;
    }

    public void setSizeTotal(int sizeTotal) {
        mSizeTotal = sizeTotal;
    }

    public int getSizeTotal() {
        return mSizeTotal;
    }

    public String getStoredFilePath() {
        return mStoredFilePath;
    }

    public void setStoredFilePath(String storeFilePath) {
        mStoredFilePath = storeFilePath;
    }

    public float getRanked() {
        return mRanked;
    }

    public void setRanked(float ranked) {
        mRanked = ranked;
    }

    public synchronized App getApp() {
        return mApp;
    }

    public int getType() {
        return mType;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    /**
     * Takes the text after the last '/'. If there is no '/', the whole URI is the name, and a
     * query string stays in the name. A null or empty URI, or one ending in '/', gets a random
     * UUID with ".apk" instead.
     */
    private String getFileNameByUri() {
        String fileName;
        if (mApp.getDownloadUri() == null || mApp.getDownloadUri().equals("")) {
            fileName = UUID.randomUUID() + ".apk";
        } else {
            String fileURI = mApp.getDownloadUri().toString();
            fileName = fileURI.substring(fileURI.lastIndexOf('/') + 1);
            if (fileName == null || fileName.trim().equals("")) {
                fileName = UUID.randomUUID() + ".apk";
            }
        }
        return fileName;
    }

}
