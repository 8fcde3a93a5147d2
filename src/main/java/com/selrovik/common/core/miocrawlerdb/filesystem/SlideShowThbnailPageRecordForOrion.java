/*
 * Builds the short list of photos shown as a folder's slideshow thumbnails, on top of the paging
 * in CachePageRecord. getResultList computes the list once into listPhotoFile, and
 * getResultAllCount counts that same list. If the parent already holds slideShowImagePaths and no
 * search filter is active, the list comes from those paths with no query. Otherwise
 * loadChildrenFromDb queries the folder and its subfolders, and when unfiltered it writes the
 * chosen paths back to the parent and to the database.
 */
package com.selrovik.common.core.miocrawlerdb.filesystem;

import android.database.Cursor;
import android.text.TextUtils;

import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.BaseDatabaseService;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDatabase;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.FileUtils;
import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.StopWatch;

import java.util.ArrayList;
import java.util.List;

public class SlideShowThbnailPageRecordForOrion extends CachePageRecord<PhotoFile> {
	private final static String tag = "SlideShowThbnailPageRecordForOrion";
	/**
	 * Takes two arguments: the folder's exact name, and a LIKE pattern for its descendants in
	 * which a backslash escapes a literal percent sign.
	 */
	protected static String FIND_ALL_FILE_SQL = "SELECT D.NAME, F.NAME, F.modified_date as MDATE, F.CDATE, f.file_id\n" +
			                                    "FROM FILES F LEFT JOIN FOLDERS D ON F.folder_id = D.folder_id \n" +
	                                            "WHERE (D.NAME = ? OR D.NAME LIKE ? ESCAPE '\\')";
	/**
	 * A path sorts before any longer path that it prefixes, so the parent's own files come first,
	 * each folder's files ordered by creation date.
	 */
	private static String ORDER_BY_SQL = "\nORDER BY D.NAME, F.CDATE";
	/**
	 * Serves as the page size for the base class and as the query LIMIT, so a database load yields
	 * at most five photos.
	 */
	private static int SLIDE_SHOW_THBNAIL_SIZE = 5;

	protected PhotoFile parent;
	private static String FIND_FOLDER_BY_PATH_SQL = "SELECT folder_id as id, name, modified_date as mdate, image_count, all_image_count, slideshow_images_name\n" +
	                                                " FROM FOLDERS WHERE name = ?";
	private static String FIND_FOLDER_BY_ID_SQL = "SELECT folder_id as id FROM Folders WHERE name = ?";
	private static String GET_FOLDER_FILECOUNT_SQL_BYFILTER = "SELECT COUNT(1) AS fileCount FROM Files WHERE parent_folder_id = ?";
	private static String GET_ALLSUBFOLDER_FILECOUNT_SQL = "SELECT SUM(IMAGE_COUNT) FROM FOLDERS WHERE IMAGE_COUNT>0 AND (NAME = ? OR NAME LIKE ? ESCAPE '\\')";

	/**
	 * Stays null until the first getResultList call and is never reset here.
	 */
	private List<PhotoFile> listPhotoFile = null;

	public SlideShowThbnailPageRecordForOrion(Device device, PhotoFile parent, MiocrawlerDatabase miocrawlerDatabase,
			String THIS_FOLDER_NAME, String bigTransCode, boolean isBigSize,
			SearchFilterInterface searchFilterInterface) {
		super(device, miocrawlerDatabase, THIS_FOLDER_NAME, bigTransCode, SLIDE_SHOW_THBNAIL_SIZE, searchFilterInterface, 0);
		this.parent = parent;
		transcode = getTranscode(isBigSize);
	}

	protected String getSqlForfindFolderByPath() {
	   return FIND_FOLDER_BY_PATH_SQL;
	}
	protected String getSqlForfindFolderByID() {
		return FIND_FOLDER_BY_ID_SQL;
    }
	protected String getSqlForfindFolderFileCountByFilter() {
        return GET_FOLDER_FILECOUNT_SQL_BYFILTER;
    }
	protected String getSqlForfindAllSubFolderFileCount() {
        return GET_ALLSUBFOLDER_FILECOUNT_SQL;
    }

	@Override
	protected int getResultAllCount() {
		return getResultList(0).size();
	}

	@Override
	synchronized protected List<PhotoFile> getResultList(int startIndex) {
		if (listPhotoFile != null) {
			return listPhotoFile;
		} else if (parent.slideShowImagePaths != null && !searchFilterInterface.isSearchFilterApplied()) {
			listPhotoFile =  loadChildrenFromPaths();
		} else {
			listPhotoFile = loadChildrenFromDb();
		}
		return listPhotoFile;
	}

	/**
	 * Skips blank entries; each child takes the parent's lastModifyTime because the stored paths
	 * carry no per-file dates.
	 */
	private List<PhotoFile> loadChildrenFromPaths() {
		List<PhotoFile> result = new ArrayList<PhotoFile>();
		String[] images = parent.slideShowImagePaths;
		for (int i = 0; i < images.length; i++) {
			if (!TextUtils.isEmpty(images[i].trim())) {
				PhotoFile child = new PhotoFile(false, device);
				child.setVirtualPath(images[i]);
				child.lastModifyTime = parent.lastModifyTime;
				result.add(child);
			}
		}
		return result;
	}

	private List<PhotoFile> loadChildrenFromDb() {
		final boolean isFilter = searchFilterInterface.isSearchFilterApplied();
		BaseDatabaseService.SqlTask<List<PhotoFile>> sqlTask = new BaseDatabaseService.SqlTask<List<PhotoFile>>(tag) {
			@Override
			public List<PhotoFile> execute() {
				
				List<PhotoFile> result = null;
				try {
					result = new ArrayList<PhotoFile>();
					String parentPath = parent.getVirtualPath();
					// A path such as "/Pics/50%" becomes "/Pics/50\%/%", which matches its
					// subfolders with the percent sign taken literally.
					String pathRegex = parent.getVirtualPath().replaceAll("%", "\\\\%")+"/%";
					// Binds LIMIT 5 and OFFSET 0, so the query always starts at the first row.
					String[] whereArgs = new String[] {parentPath, pathRegex,String.valueOf(SLIDE_SHOW_THBNAIL_SIZE),"0"};
					StringBuilder sql = new StringBuilder(FIND_ALL_FILE_SQL);  
					sql.append(getFilterSql());
					sql.append(ORDER_BY_SQL);
					sql.append("\nLIMIT ? OFFSET ?");
					Cursor c = rawQuery(sql.toString(), whereArgs);
					boolean atRoot = false;
					// With rows /A/x, /A/y and /A/B/z for parent /A, atRoot is set at /A/x and the
					// loop breaks at /A/B/z, giving two photos. If /A has no files of its own, up
					// to five subfolder photos are kept.
					if(c!=null && c.moveToFirst()){
						do{
							String nf = c.getString(0);;
							// once images of the folder itself were found, stop at the first subfolder image
							if(parentPath.equals(nf)){
								atRoot = true;
							}
							else if(atRoot) {
								break;
							}
							String name = c.getString(1);
							String fp = FileUtils.concat(new String[]{nf, name});
							PhotoFile photoFile = new PhotoFile(false, device);
							photoFile.setVirtualPath(fp);
							photoFile.lastModifyTime = c.getInt(2);
							photoFile.createdTime = c.getInt(3);
							photoFile.id  = c.getInt(4);
							result.add(photoFile);
						}while(c.moveToNext());
					}
						
				} catch (Exception e) {
					Log.i(tag, e.getMessage(), e);
				}
				
				return result;
			}
		};
		StopWatch watch = null;
		if ("true".equals(StopWatch.appStopWatch)) {
			watch = new StopWatch("SlideShowThbnailGetList");
			watch.begin();
		}
		List<PhotoFile> result = (List<PhotoFile>) execute(sqlTask);
		if(watch != null) {
			if(searchFilterInterface.isSearchFilterApplied()) {
				watch.end("search : " + searchFilterInterface.getSearchQueryFilter() + " : " +parent.getVirtualPath());
			} else {
				watch.end(parent.getVirtualPath());
			}
		}
		// Only unfiltered results are cached, so a search never replaces the parent's stored
		// slideshow.
		if (!isFilter && result != null) {
			StringBuffer slideshowImageName = new StringBuffer();
			parent.slideShowImagePaths = new String[result.size()];
			for(int i = 0; i< result.size(); i++) {
				parent.slideShowImagePaths[i]= result.get(i).getVirtualPath();
				// Joins entries with two backslash characters. An empty result is stored as one
				// backslash instead of an empty string.
				if (i != 0) {
					slideshowImageName.append("\\\\");
				}
				slideshowImageName.append(parent.slideShowImagePaths[i]);
			}
			if (result.size() == 0) {
				slideshowImageName.append("\\");
			}
			if (!isFilter) {
				miocrawlerDatabase.updateSlideShowImageName(parent.id, slideshowImageName.toString());
			}
		}
		return result;
	}

	/**
	 * Sets the fixed transcode "tn96s1", clears the cache path, and returns the same object.
	 */
	protected PhotoFile toCache(PhotoFile file) {
		file.setTranscode("tn96s1");
		file.setCachePath(null);
		return file;
	}
}
