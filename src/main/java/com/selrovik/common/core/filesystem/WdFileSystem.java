/*
 * Browses a device's folders over HTTP and keeps the child lists of the most recently used folder
 * paths in an LRU cache keyed by full path. openFolder, loadFolder, reload and reloadChildFolder
 * all lead into loadFileList. loadFileList returns a cached list unless that list reports itself
 * expired. Otherwise it asks SharesAgent for the root path or DirAgent for any other path, and
 * caches the result. The current folder is guarded by this object's monitor and the cache by its
 * own monitor. Invalidation works by flagging cached lists dirty, and freeMemory evicts lists that
 * lie off the current folder's path and hold no semaphore.
 */
package com.selrovik.common.core.filesystem;

import com.selrovik.common.base.orion.OrionException;
import com.selrovik.common.base.orion.device.DirAgent;
import com.selrovik.common.base.orion.device.FileAgent;
import com.selrovik.common.base.orion.device.MetaDBSummaryAgent;
import com.selrovik.common.base.orion.device.SharesAgent;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.base.orion.model.DeviceType;
import com.selrovik.common.base.orion.model.MetaDBSummaryResultSet;
import com.selrovik.common.base.orion.model.WdFile;
import com.selrovik.common.core.device.DeviceWanLanState;
import com.selrovik.common.utils.ArrayReleasableList;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.LRUCache;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.ReleasableList;
import com.selrovik.common.utils.ThreadPool;
import com.selrovik.common.utils.http.DefaultWdHttpClient;
import com.selrovik.common.utils.http.WdHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WdFileSystem {
    private static final String tag = Log.getTag(WdFileSystem.class);

    public final DeviceWanLanState mDeviceWanlanState;

    public final DeviceType mDeviceType;

    public final Device mDevice;

    /**
     * Folder last opened or set. While it is null, getCurrentFolder and getVerifiedCurrentFolder
     * fall back to a newly built root object, and freeMemory does nothing.
     */
    private WdFile mCurrentFolder;

    /**
     * Child lists keyed by folder fullPath, capped at FOLDER_SUM entries; every access in this
     * class locks on this map.
     */
    private final LRUCache<String, ReleasableList<WdFile>> lruFileCaches;

    private static final int FOLDER_SUM = 5;

    /**
     * Running total of entries across cached lists: raised when a list is cached, lowered when one
     * expires or is evicted, and reset by close.
     */
    private int sum;

    public static final int CONNECT_TIMEOUT = 90000;

    public static final int SOCKET_TIMEOUT = 90000;

    public static final long RELEASE_EXPIRED_TIME = 180 * 1000L;

    /**
     * create WdFileSystem for specific device.
     */
    public WdFileSystem(Device device, DeviceType deviceType, DeviceWanLanState deviceWanlanState) {
        mDevice = device;
        mDeviceType = deviceType;
        mDeviceWanlanState = deviceWanlanState;
        lruFileCaches = new LRUCache<String, ReleasableList<WdFile>>(FOLDER_SUM);
    }

    /**
     * load the folder's children from the cache, or from the device when not
     * cached or expired.
     */
    private ReleasableList<WdFile> loadFileList(WdFile folder) throws OrionException {
        if (Log.DEBUG.get()) {
            Log.format(tag, " >> loadFileList(%s) >> ", folder.fullPath);
        }
        ReleasableList<WdFile> wdFiles = null;
        String fullPath = folder.fullPath;
        final ReleasableList<WdFile> oldWdFiles;
        // Only the lookup holds the cache lock; the network fetch below runs unlocked, so two
        // threads missing the same path may both fetch it and the later put is the one kept.
        synchronized (lruFileCaches) {
            wdFiles = lruFileCaches.get(fullPath);
            if (wdFiles != null) {
                if (Log.DEBUG.get()) {
                    Log.d(tag, "loadFileList from cache >> children.size = " + wdFiles.size());
                }
            }
        }
        // An expired list stops being used here and its entry count is subtracted; it stays in the
        // map until the put below replaces it under the same path.
        if (wdFiles != null && wdFiles.isExpired(RELEASE_EXPIRED_TIME)) {
            if (Log.DEBUG.get()) {
                Log.format(tag, "loaded [%s] files from cache is expired, we will reloaded!", folder.fullPath);
            }
            oldWdFiles = wdFiles;
            wdFiles = null;
            if (oldWdFiles != null) {
                sum -= oldWdFiles.size();
                // Release and clear are deferred 30 seconds on the thread pool, so a caller still
                // holding the old list keeps its items for that long.
                final Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            oldWdFiles.release();
                            oldWdFiles.clear();
                        } catch (Exception e) {
                            Log.e(tag, e.getMessage(), e);
                        }

                    }
                };
                ThreadPool.schedule(r, 30, TimeUnit.SECONDS);
            }
        }
        if (wdFiles == null) {
            Log.d(tag, "mOrionDeviceAgent.getFileList for path:" + fullPath);
            WdHttpClient httpClient = new DefaultWdHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
            // The root path lists shares; every other path lists directory contents. An
            // OrionException from either agent leaves the cache unchanged and reaches the caller.
            if (mDeviceType.getRootPath().equals(fullPath)) {
                final ArrayList<WdFile> shares = SharesAgent.getShares(httpClient, mDevice, mDeviceWanlanState.isLan(),
                        fullPath);
                wdFiles = new ArrayReleasableList<WdFile>(fullPath, shares);
            } else {
                final ArrayList<WdFile> dirs = DirAgent.getFileListWithJSon(httpClient, mDevice,
                        mDeviceWanlanState.isLan(), fullPath);
                wdFiles = new ArrayReleasableList<WdFile>(fullPath, dirs);
            }
            if (wdFiles != null) {
                Log.d(tag, "loadFileList from network >> " + wdFiles.size());
                synchronized (lruFileCaches) {
                    lruFileCaches.put(fullPath, wdFiles);
                    sum += wdFiles.size();
                }
            }
        }
        return wdFiles;
    }

    /**
     * update mCurrentFolder, and return the loaded children of the folder.
     */
    public ReleasableList<WdFile> openFolder(WdFile folder) throws OrionException {
        // The load runs before the lock is taken. A failed load therefore throws before
        // mCurrentFolder changes, and network time never holds this object's monitor.
        final ReleasableList<WdFile> files = loadFolder(folder);
        synchronized (this) {
            mCurrentFolder = folder;
            return files;
        }
    }

    /**
     * the returned folder is folder's children.
     * 
     * @param folder
     *            the folder to expanded.
     */
    public ReleasableList<WdFile> loadFolder(WdFile folder) throws OrionException {
        ReleasableList<WdFile> list = null;
        // A null folder means the device root, rebuilt from the device type.
        if (folder == null) {
            folder = getRoot(mDeviceType);
        }

        // A non-folder is logged and yields null instead of an exception, so callers must check
        // the result.
        if (!folder.isFolder) {
            Log.e(tag, folder.fullPath + " is a file, not a folder!");
        } else {
            Log.format(tag, "-------- loadFolder(%s) ----------", folder.fullPath);

            list = loadFileList(folder);
        }
        return list;
    }

    /**
     * reload the folder and make it the current folder.
     */
    public ReleasableList<WdFile> reload(WdFile folder) throws OrionException {
        if (folder == null) {
            folder = getRoot(mDeviceType);
        }
        // Only this folder's own cached list is flagged dirty; its children's lists stay as they
        // are. openFolder then loads through loadFileList and also makes this folder current.
        synchronized (lruFileCaches) {
            final ReleasableList<WdFile> list = lruFileCaches.get(folder.fullPath);
            if (list != null) {
                list.setDirty(true);
            }
        }
        return openFolder(folder);
    }

    /**
     * reload the child folders of current folder.
     */
    public ReleasableList<WdFile> reloadChildFolder(WdFile folder) throws OrionException {
        ReleasableList<WdFile> list = null;
        if (folder == null) {
            return list;
        }
        // The folder object is looked up in its parent's cached list. If that listing is not
        // cached or lacks the path, nothing is flagged and null is returned.
        final WdFile currentFolder = findWdFile(folder.fullPath);
        if (currentFolder == null) {
            Log.w(tag, "reload() >> currentFolder is NULL!!!");
            return list;
        }

        final String fullpath = currentFolder.fullPath;

        // Flags the folder's list and the cached list of each child that has one. For example,
        // reloading /Public with cached children /Public/A and /Public/B flags all three.
        // loadFolder then loads only the folder itself and leaves the current folder unchanged.
        synchronized (lruFileCaches) {
            final ReleasableList<WdFile> list1 = lruFileCaches.get(fullpath);
            if (list1 != null) {
                final Iterator<WdFile> it = list1.iterator();
                while (it.hasNext()) {
                    final WdFile child = it.next();
                    if (child == null) {
                        continue;
                    }
                    final ReleasableList<WdFile> childList = lruFileCaches.get(child.fullPath);
                    if (childList != null) {
                        childList.setDirty(true);
                    }
                }
                list1.setDirty(true);
            }
        }

        list = loadFolder(currentFolder);

        return list;
    }

    /**
     * Lazily sets the current folder to a new root object on the first call.
     */
    public synchronized WdFile getCurrentFolder() {
        if (mCurrentFolder == null) {
            mCurrentFolder = getRoot(mDeviceType);
        }
        return mCurrentFolder;
    }

    /**
     * Checks that the current folder still exists by listing it on the device, climbing to parents
     * while the device answers 404 and stopping at root. Any other failure stops the climb and
     * keeps the folder reached so far. Example: if /Public/a/b was deleted but /Public/a exists,
     * /Public/a becomes current. The requests run while this object's monitor is held, so
     * getCurrentFolder and setCurrentFolder wait for them.
     */
    public synchronized WdFile getVerifiedCurrentFolder() {
        if (mCurrentFolder == null) {
            mCurrentFolder = getRoot(mDeviceType);
        }
        WdFile tempCurrentFolder = mCurrentFolder;
        WdHttpClient httpClient = new DefaultWdHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
        while (!isRoot(tempCurrentFolder.fullPath, mDeviceType)) {
            try {
                DirAgent.getFileListWithJSon(httpClient, mDevice, mDeviceWanlanState.isLan(), tempCurrentFolder.fullPath);
                break;
            } catch (OrionException e) {
                if (e.getStatusCode() == 404) {
                    Log.w(tag, tempCurrentFolder.fullPath + " does not exist on device!");
                    tempCurrentFolder = tempCurrentFolder.getParent();
                    continue;
                } else {
                    Log.e(tag, e.getMessage(), e);
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
            break;
        }
        mCurrentFolder = tempCurrentFolder;
        return tempCurrentFolder;
    }

    /**
     * set current folder.
     */
    public synchronized void setCurrentFolder(WdFile folder) {
        mCurrentFolder = folder;
    }

    /**
     * get folder's file list from LRUCache.
     */
    private ReleasableList<WdFile> getFiles(String fullpath) {
        synchronized (lruFileCaches) {
            ReleasableList<WdFile> files = lruFileCaches.get(fullpath);
            return files;
        }
    }

    /**
     * find the file belongs to its parent folder from PARENT folder's
     * children(file list).
     */
    private WdFile findWdFile(String fullpath) {
        // Returns the instance held in the parent's cached list, which updateFileCaches edits in
        // place; null when the parent listing is not cached or has no entry with this path.
        WdFile result = null;
        String path = FileUtils.getParent(fullpath);
        List<WdFile> files = getFiles(path);
        if (files != null) {
            for (WdFile wdFile : files) {
                if (wdFile.fullPath.equals(fullpath)) {
                    result = wdFile;
                    break;
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * get the folder size(requesting device).
     */
    public long getFolderSize(WdFile folder) throws OrionException {
        // folder.size is zeroed and not filled from the result; the device's summary size reaches
        // the caller only as the return value.
        folder.size = 0;
        WdHttpClient httpClient = new DefaultWdHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
        MetaDBSummaryResultSet result = MetaDBSummaryAgent.getMetaDBSummary(httpClient, mDevice,
                mDeviceWanlanState.isLan(), folder.fullPath);
        return result.size;
    }

    /**
     * free the specific file cache on memory.
     */
    public void releaseMemory(String fullPath) {
        // Only flags the list dirty; the entry stays cached and sum is unchanged.
        try {
            synchronized (lruFileCaches) {
                ReleasableList<WdFile> list = lruFileCaches.get(fullPath);
                if (list != null) {
                    list.setDirty(true);
                }
            }
        } catch (Exception e) {
            Log.e(tag, "releaseMemory", e);
        }
        System.gc();
        System.gc();
    }

    /**
     * free unused caches on memory except the CURRENT FOLDER and its
     * ancestors.
     */
    public void freeMemory(boolean cleanAll) {
        // Keeps each cached path that is a string prefix of the current path, e.g. for
        // /Public/Photos it keeps /Public and /Public/Photos, and by the same prefix test also a
        // path such as /Pub. Every other entry is evicted only if its semaphore is zero or less:
        // the list is cleared and its size subtracted from sum. Lists still held stay cached.
        if (this.mCurrentFolder != null) {
            final String currentPath = mCurrentFolder.fullPath;
            synchronized (lruFileCaches) {
                final Iterator<Map.Entry<String, ReleasableList<WdFile>>> iterator = lruFileCaches.entrySet()
                        .iterator();
                while (iterator.hasNext()) {
                    final Map.Entry<String, ReleasableList<WdFile>> entry = iterator.next();
                    final String fullPath = entry.getKey();
                    if (!currentPath.startsWith(fullPath)) {
                        final ReleasableList<WdFile> list = entry.getValue();
                        if (list.getSemaphore() <= 0) {
                            final int size = list.size();
                            sum -= size;
                            list.clear();
                            // Removal goes through the iterator so the entry set can change during
                            // the walk.
                            iterator.remove();

                            if (Log.DEBUG.get()) {
                                Log.d(tag, String.format("<<< Removed '%s', size=%d, sum=%d", fullPath, size, sum));
                            }
                        }
                    }
                }
            }
            System.gc();
            System.gc();
        }
    }

    /**
     * free caches and GC.
     */
    public void close() {
        // Evicts what freeMemory allows, then zeroes sum even if held lists stayed cached.
        freeMemory(true);
        sum = 0;
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * mark cache dirty.
     */
    public void deleteFileCaches(WdFile wdFile) {
        // Deleting a file changes its parent's listing, so the parent's cached list is flagged;
        // getFiles locks the same map again, which Java monitors allow.
        if (wdFile != null) {
            final String path = FileUtils.getParent(wdFile.fullPath);
            synchronized (lruFileCaches) {
                final ReleasableList<WdFile> files = getFiles(path);
                if (files != null) {
                    files.setDirty(true);
                }
            }
        }

    }

    /**
     * update cache's wdfile details.
     */
    public void updateFileCaches(WdFile wdFile) {
        // Copies modifiedDate and size onto the instance cached in the parent's list; nothing
        // happens if that list or entry is not cached.
        if (wdFile != null) {
            final WdFile currentFile = findWdFile(wdFile.fullPath);
            if (currentFile != null) {
                currentFile.modifiedDate = wdFile.modifiedDate;
                currentFile.size = wdFile.size;
            }
        }
    }

    public static boolean isRoot(String fullPath, DeviceType deviceType) {
        return deviceType.getRootPath().equals(fullPath);
    }

    public static boolean isShare(String fullPath, DeviceType deviceType) {
        // True only for direct children of the root path, since the parent path must equal the
        // root path exactly.
        String parentPath = FileUtils.getParent(fullPath);
        return deviceType.getRootPath().equals(parentPath);
    }

    public static WdFile getRoot(DeviceType deviceType) {
        // Each call builds a new WdFile with only path, name and the folder flag set, so separate
        // root objects are distinct instances.
        WdFile root = new WdFile();
        root.fullPath = deviceType.getRootPath();
        root.name = FileUtils.getName(root.fullPath);
        root.isFolder = true;
        return root;
    }

    public void refreshWdFile(WdFile wdfile) throws OrionException {
        // Overwrites isFolder, size and modifiedDate on the passed object with the device's
        // current record; fullPath and name stay as they were.
        WdHttpClient httpClient = new DefaultWdHttpClient(CONNECT_TIMEOUT, SOCKET_TIMEOUT);
        WdFile newWdFileInfo = FileAgent.getFile(httpClient, mDevice, mDeviceWanlanState.isLan(), wdfile.fullPath);
        wdfile.isFolder = newWdFileInfo.isFolder;
        wdfile.size = newWdFileInfo.size;
        wdfile.modifiedDate = newWdFileInfo.modifiedDate;
    }
}
