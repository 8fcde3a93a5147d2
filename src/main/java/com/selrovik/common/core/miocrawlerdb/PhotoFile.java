/*
 * Holds one file or folder on a remote device as a serializable value. The device triple (server
 * address, device id, device user id) and a slash-separated virtual path identify it, and counts,
 * times, slide-show image paths, cache details and a pending action are carried with it.
 * setVirtualPath and setNewVirtualPath keep the display name in step with the path through toName,
 * and getParent builds the enclosing folder through toParent. Equality and hashing use the device
 * triple, isFolder, virtualPath and actionType, so the same path with a different action is a
 * separate key in hash-based collections.
 */
package com.selrovik.common.core.miocrawlerdb;

import android.text.TextUtils;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.utils.Log;

import java.io.File;
import java.io.Serializable;

public class PhotoFile implements Serializable {
	public static enum ActionType {
		DOWNLOAD, // 下载文件
		ROTATE, // 旋转图像
		EDIT, // 图片编辑
		DELETE, // 删除文件或文件夹
		RENAME, // 重命名文件或文件夹
	};
	
	/**
	 * 收藏相关状态
	 */
	public static final int FAVORITE_STATE_UNCHECK = 11;  // 初始状态，未检查文件的收藏状态
	public static final int FAVORITE_STATE_CHECKED_COLLECT = 12; // 检查过文件的收藏状态，已收藏
	public static final int FAVORITE_STATE_CHECKED_NOT_COLLECT = 13;  // 检查过文件的收藏状态，未收藏

	private static final long serialVersionUID = 1L;

	/**
	 * In Java this text is two backslashes, which as a split regex matches one backslash. The
	 * FOR_UPDATE constant below is that single backslash itself, the separator inside the joined
	 * path string.
	 */
	public static final String SLIDE_SHOW_IMAGE_PATH_SEPARATOR = "\\\\";
	public static final String SLIDE_SHOW_IMAGE_PATH_SEPARATOR_FOR_UPDATE = "\\";

	public static final String TRANSCODE_ORIGINAL = "original";
	public static final String TRANSCODE_1024_1 = "i1024s1";
	public static final String TRANSCODE_96_1 = "tn96s1";
	public static final String TRANSCODE_HD = "transcode_hd";

	public int viewId;

	public final boolean isFolder;
	public int id = 0;
	public int technolegyType;
	public String orionServerAddress;
	public String orionDeviceId;
	public String deviceUserId;

	protected String name;
	protected String virtualPath;
	public long createdTime;
	public long lastModifyTime;
	public int allFileCount;
	public int fileCount;
	public int folderCount;
	public boolean hasSubFolder = false;
	public int subFolderCount = -1;
	public int length = 0;
	public int rotatedDegrees;

	// 幻灯片显示属性
	public String[] slideShowImagePaths;
	public int currentPageIndex;
	public boolean isRoot;

	private String transcode;
	private String cachePath = null;
	public boolean isNotFound = false;
	public File cacheFile = null;
	private String newName;
	private String newVirtualPath;
	/**
	 * Part of equals and hashCode but not copied by clone, so every clone starts as DOWNLOAD.
	 */
	public ActionType actionType = ActionType.DOWNLOAD;

	public int favoriteState = FAVORITE_STATE_UNCHECK;

	private static final String tag = "PhotoFile";

	@Override
	public PhotoFile clone() {
		return clone(isFolder);
	}

	/**
	 * Builds a new object whose isFolder comes from the argument, not from this object. It copies
	 * identity, name, path, counts, times, rotation and page index. Only a folder copy gets its
	 * own copy of the slide-show array and keeps isRoot; a file copy has both cleared. Fields such
	 * as transcode, cachePath, cacheFile, actionType, viewId, length and subFolderCount stay at
	 * their defaults.
	 */
	public PhotoFile clone(boolean isFolder) {
		final PhotoFile photoFile = new PhotoFile(isFolder);
		photoFile.orionServerAddress = this.orionServerAddress;
		photoFile.orionDeviceId = this.orionDeviceId;
		photoFile.deviceUserId = this.deviceUserId;
		photoFile.id = this.id;
		photoFile.name = this.name;
		photoFile.virtualPath = this.virtualPath;
		photoFile.favoriteState = this.favoriteState;
		photoFile.lastModifyTime = this.lastModifyTime;
		photoFile.createdTime = this.createdTime;
		photoFile.fileCount = this.fileCount;
		photoFile.allFileCount = this.allFileCount;
		photoFile.hasSubFolder = this.hasSubFolder;

		if (isFolder) {
			if (isFolder && this.slideShowImagePaths != null) {
				photoFile.slideShowImagePaths = new String[this.slideShowImagePaths.length];
				System.arraycopy(this.slideShowImagePaths, 0, photoFile.slideShowImagePaths, 0, this.slideShowImagePaths.length);
			}
			photoFile.isRoot = this.isRoot;
		} else {
			photoFile.slideShowImagePaths = null;
			photoFile.isRoot = false;
		}
		photoFile.currentPageIndex = this.currentPageIndex;
		photoFile.rotatedDegrees = this.rotatedDegrees;

		return photoFile;
	}

	/**
	 * Drops trailing slashes, then returns what follows the last slash. For example, "/a/b/"
	 * becomes "/a/b" and yields "b". A string without a slash comes back whole, and null, empty or
	 * "/" give "/".
	 */
	public static String toName(String virtualPath) {
		try {
			if (TextUtils.isEmpty(virtualPath) || "/".equals(virtualPath)) {
				return "/";
			}

			int s;
			while (true) {
				s = virtualPath.lastIndexOf('/');
				if (s + 1 == virtualPath.length() && s < virtualPath.length()) {
					virtualPath = virtualPath.substring(0, s);
				} else {
					break;
				}
			}
			return virtualPath.substring(s + 1);
		} catch (Exception e) {
			Log.e(tag, "toName -> [" + virtualPath + "]", e);
		}
		return virtualPath;
	}

	/**
	 * Cuts at the last slash: "/a/b" gives "/a", "/a" gives "/", and "/" stays "/". Expects a
	 * non-null path that contains a slash.
	 */
	public static String toParent(String virtualPath) {
		if (!"/".equals(virtualPath)) {
			int s = virtualPath.lastIndexOf('/');
			if (s == 0) {
				return "/";
			} else {
				virtualPath = virtualPath.substring(0, s);
			}
		}
		return virtualPath;
	}

	public PhotoFile(boolean isFolder) {
		this.isFolder = isFolder;
	}

	public PhotoFile(boolean isFolder, Device device) {
		this.isFolder = isFolder;
		this.orionServerAddress = device.serverAddress;
		this.orionDeviceId = device.orionDeviceId;
		this.deviceUserId = device.deviceUserId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getVirtualPath() {
		return virtualPath;
	}

	public void setVirtualPath(String virtualPath) {
		// Null or empty input is ignored, so the previous path, name and isRoot stay as they were.
		if (virtualPath == null || TextUtils.isEmpty(virtualPath)) {
			return;
		}
		this.virtualPath = virtualPath;
		this.name = toName(virtualPath);
		// Only one-character paths such as "/" are marked as root.
		this.isRoot = virtualPath.length() == 1 && virtualPath.lastIndexOf('/') == virtualPath.indexOf('/');
	}

	/**
	 * Returns a folder object for the enclosing path with the same device triple and times; other
	 * fields keep their defaults. isRoot comes from setVirtualPath, so the parent of "/a" is a
	 * root.
	 */
	public PhotoFile getParent() {
		final PhotoFile parent = new PhotoFile(true);
		parent.setVirtualPath(PhotoFile.toParent(this.virtualPath));
		parent.orionServerAddress = this.orionServerAddress;
		parent.orionDeviceId = this.orionDeviceId;
		parent.deviceUserId = this.deviceUserId;
		parent.createdTime = this.createdTime;
		parent.lastModifyTime = this.lastModifyTime;

		return parent;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((orionServerAddress == null) ? 0 : orionServerAddress.hashCode());
		result = prime * result + ((orionDeviceId == null) ? 0 : orionDeviceId.hashCode());
		result = prime * result + ((deviceUserId == null) ? 0 : deviceUserId.hashCode());
		result = prime * result + String.valueOf(isFolder).hashCode();
		result = prime * result + ((virtualPath == null) ? 0 : virtualPath.hashCode());
		result = prime * result + actionType.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final PhotoFile other = (PhotoFile) obj;
		if (orionServerAddress == null) {
			if (other.orionServerAddress != null)
				return false;
		} else if (!orionServerAddress.equals(other.orionServerAddress))
			return false;
		if (orionDeviceId == null) {
			if (other.orionDeviceId != null)
				return false;
		} else if (!orionDeviceId.equals(other.orionDeviceId))
			return false;
		if (deviceUserId == null) {
			if (other.deviceUserId != null)
				return false;
		} else if (!deviceUserId.equals(other.deviceUserId))
			return false;
		if (isFolder != other.isFolder)
			return false;
		if (virtualPath == null) {
			if (other.virtualPath != null)
				return false;
		} else if (!virtualPath.equals(other.virtualPath))
			return false;
		if (actionType != other.actionType)
			return false;

		return true;
	}

	@Override
	public String toString() {
		// Object.toString adds the class name and the hex form of the overridden hashCode.
		return String.format("[%s][%s][%s]", transcode, virtualPath, cachePath) + super.toString();
	}

	public String getTranscode() {
		return transcode;
	}

	public void setTranscode(String transcode) {
		this.transcode = transcode;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public String getNewName() {
		return newName;
	}

	public String getNewVirtualPath() {
		return newVirtualPath;
	}

	public void setNewVirtualPath(String newVirtualPath) {
		// Empty input is ignored; otherwise newName is derived from the path in the same way
		// setVirtualPath derives name.
		if (newVirtualPath == null || TextUtils.isEmpty(newVirtualPath)) {
			return;
		}
		this.newVirtualPath = newVirtualPath;
		this.newName = toName(newVirtualPath);
	}
}
