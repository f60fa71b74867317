/*
 * Serializable data holder for one store application's details: version code and name, package and
 * display names, three icon sizes, rank, size, description, developer, publish time, download
 * count, three lists of presentation images, a download URI and tags. Each private field has a
 * plain getter and setter with no validation, so unset fields keep Java defaults (null, 0, 0.0).
 * App objects travel inside the list fields of response payloads such as ManageAppOD and
 * QueryAppOD.
 */
package com.torsazo.appstore.client2.api.model.bean;

import java.io.Serializable;
import java.util.List;

/**
 * App模型
 * 应用信息bean
 * 
 */

public class App implements Serializable {
	/**
	 * A fixed serial id keeps earlier serialized App objects readable after edits that leave the
	 * field layout compatible; changing the value makes those objects fail to deserialize.
	 */
	private static final long serialVersionUID = 7408403764962745961L;

	private String id;
	private int versionCode; // 版本号
	private String versionName; // 版本名称
	private String packageName; // 包名
	private String appName; // 应用名称
	private String nameExtend; // 应用名称扩展
	private String iconLarge;
	private String iconMedium;
	private String iconSmall; 
	/**
	 * Rank is held as text, so a caller that needs to compare ranks as numbers has to parse them
	 * first.
	 */
	private String rank; // 等级
	/**
	 * Size is stored exactly as set; this class does no unit conversion or rounding.
	 */
	private double size; // 应用大小
	private String descriptionDetail; // 应用描述
	private String appDeveloper; // 开发者
	private String publishTime; // 发布时间
	private int downloadTimes; // 下载次数

	/**
	 * The three image lists are independent; nothing here keeps Small, Medium and Large at the
	 * same length or in the same order.
	 */
	private List<String> presentationImagesSmall; // 应用缩略图集合
	private List<String> presentationImagesMedium;
	private List<String> presentationImagesLarge;

	private String downloadUri; // 下载uri
	private List<Tag> tags;
	
	/**
	 * Public field with no getter or setter, left out of toString, and 0 until assigned.
	 */
	public int mpage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getNameExtend() {
		return nameExtend;
	}

	public void setNameExtend(String nameExtend) {
		this.nameExtend = nameExtend;
	}

	public String getIconLarge() {
		return iconLarge;
	}

	public void setIconLarge(String iconLarge) {
		this.iconLarge = iconLarge;
	}

	public String getIconMedium() {
		return iconMedium;
	}

	public void setIconMedium(String iconMedium) {
		this.iconMedium = iconMedium;
	}

	public String getIconSmall() {
		return iconSmall;
	}

	public void setIconSmall(String iconSmall) {
		this.iconSmall = iconSmall;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public String getDescriptionDetail() {
		return descriptionDetail;
	}

	public void setDescriptionDetail(String descriptionDetail) {
		this.descriptionDetail = descriptionDetail;
	}

	public String getAppDeveloper() {
		return appDeveloper;
	}

	public void setAppDeveloper(String appDeveloper) {
		this.appDeveloper = appDeveloper;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}

	public int getDownloadTimes() {
		return downloadTimes;
	}

	public void setDownloadTimes(int downloadTimes) {
		this.downloadTimes = downloadTimes;
	}

	public List<String> getPresentationImagesSmall() {
		return presentationImagesSmall;
	}

	/**
	 * Stores the caller's list reference rather than a copy, so later edits to that list show
	 * through this App.
	 */
	public void setPresentationImagesSmall(List<String> presentationImages) {
		this.presentationImagesSmall = presentationImages;
	}
	public List<String> getPresentationImagesMedium() {
		return presentationImagesMedium;
	}

	public void setPresentationImagesMedium(List<String> presentationImages) {
		this.presentationImagesMedium = presentationImages;
	}

	public List<String> getPresentationImagesLarge() {
		return presentationImagesLarge;
	}

	public void setPresentationImagesLarge(List<String> presentationImages) {
		this.presentationImagesLarge = presentationImages;
	}

	public String getDownloadUri() {
		return downloadUri;
	}

	public void setDownloadUri(String downloadUri) {
		this.downloadUri = downloadUri;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	
    /**
     * Prints every private field but leaves out mpage; lists print through their elements'
     * toString, so the tags part depends on Tag's toString.
     */
    @Override
    public String toString() {
        return "App [id=" + id + ", versionCode=" + versionCode
                + ", versionName=" + versionName + ", packageName="
                + packageName + ", appName=" + appName + ", nameExtend="
                + nameExtend + ", iconLarge=" + iconLarge + ", iconMedium="
                + iconMedium + ", iconSmall=" + iconSmall + ", rank=" + rank
                + ", size=" + size + ", descriptionDetail=" + descriptionDetail
                + ", appDeveloper=" + appDeveloper + ", publishTime="
                + publishTime + ", downloadTimes=" + downloadTimes
                + ", presentationImagesSmall=" + presentationImagesSmall
                + ", presentationImagesMedium=" + presentationImagesMedium
                + ", presentationImagesLarge=" + presentationImagesLarge
                + ", downloadUri=" + downloadUri + ", tags=" + tags + "]";
    }

}
