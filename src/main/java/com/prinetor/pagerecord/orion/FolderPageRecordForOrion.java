/*
 * Pages through the direct subfolders of one folder in the device database, 512 per page, and
 * turns each row into a PhotoFile for the folder cache. The count query and the list query both
 * key on the parent folder's id. When the parent holds files of its own, the count gets one extra
 * and the last page gets one extra entry standing for those files, so the two stay in step. Each
 * query runs inside a SqlTask handed to the inherited execute, with optional timing.
 */
package com.prinetor.pagerecord.orion;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.model.Cache;
import com.prinetor.model.FolderCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.pagerecord.CachePageRecord;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FolderPageRecordForOrion extends CachePageRecord<FolderCache> {
	private static final String tag = "FolderPageRecordForOrion";

	private static final int FOLDER_PAGE_SIZE = 512;

	/**
	 * Parameters bind in the order parent id, page size, offset, matching the array built in
	 * getResultList; the upper() ordering sorts folder names alphabetically regardless of case.
	 */
	private static final String FIND_FOLDER_SQL = 
			"SELECT folder_id as id, name, modified_date as mdate, sub_folder_count, all_image_count, image_count, slideshow_images_name\n" +
					" FROM Folders\n" +
					" WHERE parent_folder_id = ?\n" + 
	        " ORDER BY upper(folder_name)\n" +
					" LIMIT ? OFFSET ?";
	private static final String FIND_FOLDER_COUNT_SQL = "SELECT COUNT(1) FROM Folders\n WHERE parent_folder_id = ?";

	private static String FIND_FOLDER_BY_PATH_SQL =
			"SELECT folder_id as id, name, modified_date as mdate, image_count, all_image_count, slideshow_images_name\n" +
					" FROM FOLDERS WHERE name = ?";
	private static String FIND_FOLDER_BY_ID_SQL = 
			"SELECT folder_id as id FROM Folders WHERE name = ?";
	private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER =
			"SELECT COUNT(1) AS fileCount FROM Files WHERE parent_folder_id = ?";
	private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = 
			"SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ?)";

	@Override
	protected String getSqlForfindFolderByPath() {
		return FIND_FOLDER_BY_PATH_SQL;
	}
	@Override
	protected String getSqlForfindFolderByID() {
		return FIND_FOLDER_BY_ID_SQL;
	}

	@Override
	protected String getSqlForfindFolderFileCountByFilter() {
		return GET_FOLDER_FILECOUNT_SQL_BYFILTER;
	}
	@Override
	protected String getSqlForfindAllSubFolderFileCount() {
		return GET_ALLSUBFOLDER_FILECOUNT_SQL;
	}


	protected final PhotoFile parent;
	protected final String folderPath;

	/**
	 * The folder to list comes from the cache entry's photoFile, which must be non-null because
	 * its virtual path is read here.
	 */
	public FolderPageRecordForOrion(NasDevice device,Cache cache) {
		super(device,FOLDER_PAGE_SIZE);
		this.parent = cache.photoFile;
		this.folderPath = this.parent.getVirtualPath();
	}

	@Override
	protected int getResultAllCount(){
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask("FolderPageRecordForOrion") { 
			public Object execute() {
				Cursor cur =rawQuery(FIND_FOLDER_COUNT_SQL, new String[] { String.valueOf(parent == null ? -1 : parent.id)});
				Integer count = 0;
				if(cur!=null && cur.moveToFirst()){
					count = cur.getInt(0);
				}
				// The extra one counts the entry for the parent's direct files that getResultList
				// appends on the last page; for example 10 subfolders plus direct files gives a
				// count of 11.
				if(parent.fileCount>0){
					count = count + 1;
				}
				return count;
				
			}
		};
		StopWatch watch = null;
		if("true".equals(StopWatch.appStopWatch)){
			watch = new StopWatch("FolderGetCount");
			watch.begin();
		}
		Integer count = (Integer)execute(task);
		if(watch!=null){
			watch.end(parent.getVirtualPath());
		}
		return count;
	}

	@Override
	protected List<PhotoFile> getResultList(int pageNum) {
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask("FolderPageRecordForOrion") { 
			public Object execute() {
				// Pages are zero-based, so page 2 with 512 rows per page starts at offset 1024.
				int offset = pageSize*pageNum;
				List<PhotoFile> list = new ArrayList<PhotoFile>();
				Cursor cur = rawQuery(FIND_FOLDER_SQL, new String[] {
						String.valueOf(parent == null ? -1 : parent.id),
						String.valueOf(pageSize),
						String.valueOf(offset)
				});
				if(cur!=null && cur.moveToFirst()){
					do {
						PhotoFile p = new PhotoFile(0,device,technolegyType);
						p.id = cur.getInt(0);
						p.setVirtualPath(cur.getString(1));
						// The single modified_date column fills both the modify and the created
						// time.
						p.lastModifyTime = p.createdTime = cur.getInt(2);
						p.hasSubFolder = cur.getInt(3)>0;

						p.allFileCount = cur.getInt(4);
						p.fileCount = cur.getInt(5);
						String slideShowImagePath = cur.getString(6);
						if(StringUtils.isNotEmpty(slideShowImagePath)){
							// The regex matches one backslash, so names stored joined by
							// backslashes become an array of paths; doubled separators leave empty
							// pieces in the array.
							p.slideShowImagePaths = slideShowImagePath.split("\\\\");
						}

						list.add(p);
					} while (cur.moveToNext());
				}
				
				// on the last page, add an entry for the files directly in the parent folder
				if(pageNum == pages-1 && parent.fileCount > 0){
					// The entry is a clone of the parent, labelled with THIS_FOLDER_NAME plus the
					// device name for the root or the folder's own name otherwise, with
					// allFileCount cut to fileCount and hasSubFolder false so it stands only for
					// the files directly in the parent.
					PhotoFile photoFile = (PhotoFile)parent.clone();
					if(photoFile.isRoot){
						photoFile.setName(THIS_FOLDER_NAME+" "+device.deviceName);
					}else{
						photoFile.setName(THIS_FOLDER_NAME+" "+parent.getName());
					}
					photoFile.allFileCount = photoFile.fileCount;
					photoFile.hasSubFolder = false;
					list.add(photoFile);
				}
				
				return list;
			}
		};
		StopWatch watch = null;
		if("true".equals(StopWatch.appStopWatch)){
			watch = new StopWatch("FolderGetList");
			watch.begin();
		}
		@SuppressWarnings("unchecked")
		List<PhotoFile> folders = (List<PhotoFile>)execute(task);
		if(watch!=null){
			watch.end(parent.getVirtualPath());
		}

		return folders;
	}

	@Override
	protected FolderCache toCache(PhotoFile pf) {
		FolderCache cache = new FolderCache(pf);
		return cache;
	}

}
