/*
 * Chooses which page-record class backs a folder list, thumbnail list or slide-show list. Each
 * method branches on the device's technolegyType. A value of 0 selects the classes in this
 * package, and any other value selects their Orion counterparts with the same arguments.
 */
package com.prinetor.pagerecord;

import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.model.FolderCache;
import com.prinetor.model.NasDevice;
import com.prinetor.pagerecord.orion.AlbumPageRecordForOrion;
import com.prinetor.pagerecord.orion.AllThumbnailPageRecordForOrion;
import com.prinetor.pagerecord.orion.FolderPageRecordForOrion;
import com.prinetor.pagerecord.orion.FolderSearchCacheRecordForOrion;
import com.prinetor.pagerecord.orion.SlideShowThbnailPageRecordForOrion;
import com.prinetor.pagerecord.orion.ThumbnailPageRecordForOrion;

import java.util.List;

public class RecordFactory {
    private static RecordFactory instance = null;
    
    private RecordFactory(){       
    }
    
    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static RecordFactory getInstance(){
        if (instance == null) {
            instance = new RecordFactory();
        }
        return instance;
    }
    
    /**
     * Mode 1 yields the album record, which does not use folderCache. For any other mode, a search
     * filter active in CacheAgentManager selects the search record; otherwise the plain folder
     * record for folderCache is used. The record itself is the returned List.
     */
    public List<FolderCache> makeFolderCache(int mode, NasDevice nasDevice, Cache folderCache) {
        List<FolderCache> result = null;
        // mode 1 is the album view
        if (mode == 1) {
            if (nasDevice.technolegyType == 0) {
                result = new AlbumPageRecord(nasDevice);
            } else {
                result = new AlbumPageRecordForOrion(nasDevice);
            }
        } else {
            if (nasDevice.technolegyType == 0) {
                if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
                    result = new FolderSearchCacheRecord(nasDevice, folderCache);
                } else {
                    result = new FolderPageRecord(nasDevice, folderCache);
                }
            } else {
                if (CacheAgentManager.getInstance().isSearchFilterApplied()) {
                    result = new FolderSearchCacheRecordForOrion(nasDevice, folderCache);
                } else {
                    result = new FolderPageRecordForOrion(nasDevice, folderCache);
                }
            }
        }
        return result;
    }
    
    /**
     * Mode 3 yields the all-thumbnail record, which takes no folder. Any other mode lists the
     * thumbnails of folderCache. isScreenWidthEnough is passed on to every record.
     */
    public List<FileCache> makeThumbnailCache(boolean isScreenWidthEnough, int mode, NasDevice nasDevice, Cache folderCache) {
        List<FileCache> result = null;
        // mode 3 shows all thumbnails
        if (nasDevice.technolegyType == 0) {
            if (mode == 3) {
                result = new AllThumbnailPageRecord(nasDevice, isScreenWidthEnough);
            } else {
                result = new ThumbnailPageRecord(nasDevice, folderCache, isScreenWidthEnough);
            }
        } else {
            if (mode == 3) {
                result = new AllThumbnailPageRecordForOrion(nasDevice, isScreenWidthEnough);
            } else {
                result = new ThumbnailPageRecordForOrion(nasDevice, folderCache, isScreenWidthEnough);
            }
        }
        return result;
    }
    
    /**
     * There is no mode here; only the device type chooses between the two slide-show records.
     */
    public List<FileCache> makeSlideShowThbnailCache(boolean isScreenWidthEnough, NasDevice nasDevice, Cache folderCache) {
        List<FileCache> result = null;
        if (nasDevice.technolegyType == 0) {
            result = new SlideShowThbnailPageRecord(nasDevice, folderCache, isScreenWidthEnough);
        } else {
            result = new SlideShowThbnailPageRecordForOrion(nasDevice, folderCache, isScreenWidthEnough);
        }
        return result;
    }
}
