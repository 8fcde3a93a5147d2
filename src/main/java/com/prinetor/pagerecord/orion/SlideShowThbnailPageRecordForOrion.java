/*
 * Supplies up to five thumbnail images for a folder's slideshow, as FileCache entries queued for
 * download as they are created. getResultList builds the list once and returns it for every page
 * and for the count. Without a search filter it reads the paths already stored on the folder; with
 * a filter, or when none are stored, it queries files in the folder and its subfolders. Paths
 * found by an unfiltered query are written back to the folder object and the database, so later
 * loads can skip the query.
 */
package com.prinetor.pagerecord.orion;

import android.database.Cursor;
import android.util.Log;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FileCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.pagerecord.CachePageRecord;
import com.prinetor.util.FileUtils;
import com.prinetor.util.StopWatch;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SlideShowThbnailPageRecordForOrion extends CachePageRecord<FileCache> {
	
  private static final String tag = "SlideShowThbnailPageRecordForOrion";

	/**
	 * Also used as the LIMIT of the database query, so a database load returns at most five files.
	 */
	private static final int SLIDE_SHOW_THBNAIL_SIZE = 5;
		
	/**
	 * The two name parameters select the folder itself and everything below it; ORDER_BY_SQL
	 * groups rows by folder name with the lowest CDATE first inside each folder.
	 */
	protected static String FIND_ALL_FILE_SQL =
	  "SELECT D.NAME, F.NAME, F.modified_date as MDATE, F.CDATE\n" +
		"FROM FILES F LEFT JOIN FOLDERS D ON F.folder_id = D.folder_id \n" + 
	  "WHERE (D.NAME = ? OR D.NAME LIKE ? )";
  private static String ORDER_BY_SQL = "\nORDER BY D.NAME, F.CDATE";
    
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

	
	protected PhotoFile parent;
	
	private List<PhotoFile> listPhotoFile = null;
	
	/**
	 * isBig only selects the transcode passed on to each FileCache.
	 */
	public SlideShowThbnailPageRecordForOrion(NasDevice device,Cache cache,boolean isBig) {
		super(device,SLIDE_SHOW_THBNAIL_SIZE);
		this.parent = cache.photoFile;
		this.transcode = getTranscode(isBig);
	}
	
	@Override
	protected int getResultAllCount(){
		// Loading page 0 fills the cached list that every later page call returns.
		return getResultList(0).size();
	}
	
	@Override
	protected synchronized List<PhotoFile> getResultList(int pageNum) {
		if(listPhotoFile!=null){
			return listPhotoFile;
		}
		
    if( parent.slideShowImagePaths!=null && !cacheManger.isSearchFilterApplied()) {
  		listPhotoFile = loadChildrenFromPaths();
  	} else {
  		listPhotoFile = loadChildrenFromDb();
  	}
		return listPhotoFile;
	}
	
	private List<PhotoFile> loadChildrenFromPaths(){
		List<PhotoFile> list = new ArrayList<PhotoFile>();
		String[] paths = parent.slideShowImagePaths;
		
		// Empty entries, such as those between the doubled backslashes used as separator below,
		// are skipped; each file takes the folder's modify time because no per-file time is
		// stored.
		for(int i=0 ; i< paths.length ; i++ ) { //prepare file name 
		  if( StringUtils.isEmpty(paths[i])) continue;
		  
		  PhotoFile thisFile = new PhotoFile(1,device,technolegyType);
		  thisFile.setVirtualPath(paths[i]);
		  thisFile.lastModifyTime = parent.lastModifyTime;
		  list.add(thisFile);
		}
		
		return list;
	}
	
	private List<PhotoFile> loadChildrenFromDb(){
		final boolean isFilter = cacheManger.isSearchFilterApplied();
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask("SlideShowThbnailPageRecordForOrion") { 
			public Object execute() { 
			  List<PhotoFile> list = null;
			  try {
  				list = new ArrayList<PhotoFile>();

	  			String virtualPath = parent.getVirtualPath();
	  			String dirContentPattern = virtualPath+"/%";
	  			// Binds the folder path, its prefix pattern, the limit 5 and offset 0 to the four
	  			// placeholders in order; any text from getFilterSql sits between WHERE and ORDER
	  			// BY.
	  			String[] param = new String[]{virtualPath,dirContentPattern,String.valueOf(SLIDE_SHOW_THBNAIL_SIZE),"0"};
	  			
	  			StringBuilder sql = new StringBuilder(FIND_ALL_FILE_SQL);
	  			sql.append(getFilterSql());	
	  			sql.append(ORDER_BY_SQL);
	        sql.append("\nLIMIT ? OFFSET ?");
	  			
	  			Cursor cur =rawQuery(sql.toString(),param);
	  			// Rows come sorted by folder name, so the folder's own files come before its
	  			// subfolders'; once one of its own files is seen, the first row from another
	  			// folder ends the loop. For example rows /p:x, /p:y, /p/q:z keep x and y, while
	  			// with no direct files all subfolder rows are kept.
	  			boolean isPathPass = false;
	  			if(cur!=null && cur.moveToFirst()){
	  				do {
	  					String name = cur.getString(0);
	  					if(virtualPath.equals(name)){
	  						isPathPass = true;
	  					}else if(isPathPass){
	  						break;
	  					}
	  					name = cur.getString(1);
	  					String path = FileUtils.concat(cur.getString(0),name);
	  					
	  					PhotoFile p = new PhotoFile(1,device,technolegyType);
	  					p.setVirtualPath(path);
	  					p.lastModifyTime = cur.getInt(2);
	  					p.createdTime = cur.getInt(3);
	  					list.add(p);
	  				} while (cur.moveToNext());
	  			}
			  } catch(Exception e) { Log.i(tag, e.getMessage(), e); }
			  
  			return list;
  		}
  	};
		StopWatch watch = null;
		if("true".equals(StopWatch.appStopWatch)){
			watch = new StopWatch("SlideShowThbnailGetList");
			watch.begin();
		}
		@SuppressWarnings("unchecked")
		List<PhotoFile> list = (List<PhotoFile>)execute(task);
		
		if(watch!=null){
			if(CacheAgentManager.getInstance().isSearchFilterApplied()){
				watch.end("search : "+CacheAgentManager.getInstance().getSearchQueryFilter()+" : "+parent.getVirtualPath());
			}else{
				watch.end(parent.getVirtualPath());
			}
		}

		// update db.
		if(!isFilter && list!=null && list.size()>0){
			StringBuffer value = new StringBuffer();
			parent.slideShowImagePaths = new String[list.size()];
				
			for(int i=0;i<list.size();i++){
				parent.slideShowImagePaths[i] = list.get(i).getVirtualPath();
				if(i!=0){
					// Paths are joined with two backslash characters; the folder query splits on
					// one, leaving empty pieces that loadChildrenFromPaths skips.
					value.append("\\\\");
				}
				value.append(list.get(i).getVirtualPath());
			}
				
			if(list.size()==0){
				value.append("\\");
			}

			if(!isFilter){ // if filter, can't save db.
				deviceDBManager.updateSlideShowImageName(parent.id, value.toString());
			}
		}

		return list;
	}
	
	@Override
	protected FileCache toCache(PhotoFile pf) {
		FileCache cache = new FileCache(pf,transcode);
		// Each entry is appended to the end of the image download queue as soon as it is wrapped.
		CacheAgentManager.getInstance().addImgDownloadTaskToLast(cache);
		return cache;
	}
}
