/*
 * Keeps state between screens in one lazily created shared instance. That state is a back stack of
 * PhotoFile folders, a string-keyed map of arbitrary values, and the parent folder, view type and
 * favorite flag for a single-image view. The folder stack is a LinkedList whose first element is
 * the top, and both pushes and pops work at the front. A root folder clears the stack unless the
 * call is for a temporary stack.
 */
package com.selrovik.common.utils;

import com.selrovik.common.core.miocrawlerdb.PhotoFile;

import java.util.HashMap;
import java.util.LinkedList;

public class StateHelper {
    public final static String INTENT_EXTRA_KEY_UID = "PhotoBrowserActivity.uid";
    public final static String INTENT_EXTRA_KEY_INDEX = "PhotoBrowserActivity.index";
    public static boolean isDBUpdatedFromSingleImage = false; // flag for modified photo
    public static boolean isFavortriteListShown = false;
    private static StateHelper instance;
    private HashMap<String, Object> maps;
    private LinkedList<PhotoFile> foldersMap;
    private PhotoFile parent;
    private int viewType = -1;
    private boolean isFavorite = false;
    private int count = 0;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static StateHelper getInstance() {
        if (instance == null)
            instance = new StateHelper();

        return instance;
    }

    private StateHelper() {
        maps = new HashMap<String, Object>();
        foldersMap = new LinkedList<PhotoFile>();
    }

    /**
     * Ignores a null folder or one with no name. Outside a temporary stack, an equal folder
     * already present is removed first so it appears only once, and a root folder empties the
     * stack before it is pushed. For example, with stack [B, A] and A pushed again, the result is
     * [A, B].
     */
    public void putActivityFolderParent(PhotoFile folderId, boolean isTempStack) {

        if (folderId == null || folderId.getName() == null)
            return;

        if (foldersMap.contains(folderId) && !isTempStack)
            foldersMap.remove(folderId);

        if (folderId.isRoot && !isTempStack)
            clearParentStack();

        foldersMap.addFirst(folderId);
    }

    /**
     * Pops the top folder, or returns null when the stack counts as empty. Popping a root outside
     * a temporary stack also discards everything below it.
     */
    public PhotoFile getParentFolder(boolean isTempStack) {
        PhotoFile parent = null;

        if (!isParentStackEmpty()) {
            parent = foldersMap.removeFirst();
            if (parent.isRoot && !isTempStack)
                clearParentStack();
        }
        return parent;
    }

    /**
     * Pops folders recursively until a root folder has been popped or the stack is empty; the root
     * itself is removed too.
     */
    public void removeSearchStack() {
        if (!isParentStackEmpty()) {
            PhotoFile file = foldersMap.removeFirst();
            if (!file.isRoot) {
                removeSearchStack();
            } // if (!file.isRoot)
        } // if (!isParentStackEmpty())
    }

    /**
     * Logs each folder name on the stack with the tag and a call counter, which grows by one on
     * every call.
     */
    public void showStack(String tag) {

        String info = tag + " >> " + count;
        if (foldersMap != null) {

            if (foldersMap.isEmpty() || foldersMap.size() == 0) {
                Log.e("Avery", info + "--------foldersMap isEmpty---------");
            } else {

                for (PhotoFile id : foldersMap) {
                    Log.e("Avery", info + " ************ " + id.getName());
                }
            }
        } else {
            Log.e("Avery", info + "--------foldersMap == null-------");
        }
        count++;

    }

    /**
     * Also treats a stack whose first element is null as empty, so getParentFolder does not pop
     * that null entry.
     */
    public boolean isParentStackEmpty() {
        return (foldersMap == null || foldersMap.isEmpty() || foldersMap.size() == 0 || foldersMap.getFirst() == null);
    }

    public void clearParentStack() {
        foldersMap.clear();
    }

    /**
     * Stores any value under a key, replacing any earlier value, and logs both.
     */
    public void setStateData(String key, Object data) {
        Log.i("StateHelper", String.format("setStateData key:%s, value:%s", key, data));
        maps.put(key, data);
    }

    public Object getStateData(String key) {
        Object data = maps.get(key);
        Log.i("StateHelper", String.format("getStateData key:%s, value:%s", key, data));
        return data;
    }

    /**
     * Skips null keys.
     */
    public void removeStateData(String key) {
        if (maps != null && key != null) {
            maps.remove(key);
            Log.i("StateHelper", String.format("remove state data key:%s", key));
        }
    }

    /**
     * Saves the three values that the single-image getters below read back.
     */
    public void setSingleImageState(PhotoFile folder, int viewType, boolean isFavorite) {
        this.parent = folder;
        this.viewType = viewType;
        this.isFavorite = isFavorite;
    }

    public PhotoFile getSingleImageParent() {
        return this.parent;
    }

    public int getSingleImageViewType() {
        return this.viewType;
    }

    public boolean isFavoriteSingleImage() {
        return this.isFavorite;
    }

}
