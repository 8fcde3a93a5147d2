/*
 * Finds which direct child folders of one parent hold matches for the current search word, date
 * range or both, reading those settings from the inherited cacheManger. getFilterSQL stitches
 * fixed SQL fragments into a UNION with up to three parts: children whose own path or a
 * descendant's folder tokens match, children with a matching file anywhere beneath them, and the
 * parent itself when a file directly in it matches. doGetList binds the parent id to every
 * placeholder and builds a placeholder PhotoFile for each row. A match on the parent becomes a
 * single entry for its direct files at the end of the list.
 */
package com.prinetor.pagerecord.orion;

import android.database.Cursor;

import com.prinetor.core.BaseDatabaseService;
import com.prinetor.core.CacheAgentManager;
import com.prinetor.model.Cache;
import com.prinetor.model.FolderCache;
import com.prinetor.model.NasDevice;
import com.prinetor.model.PhotoFile;
import com.prinetor.pagerecord.CacheRecord;
import com.prinetor.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FolderSearchCacheRecordForOrion extends CacheRecord<FolderCache> {
	private static final String tag = "FolderSearchCacheRecordForOrion";

	protected PhotoFile parent;
	protected String folderPath;
	private static String ORDER_BY_FILTER = "\nORDER BY a.folder_name";
	
	/**
	 * The first two fragments form the token part: the inner SELECT picks folders whose
	 * FOLDER_TOKENS match, and a child A is kept when such a folder is A itself or lies below it;
	 * appending '/' to both names stops folder a/bc from matching child a/b.
	 */
	private static String ORION_FIND_MATCHFOLDER1= "SELECT DISTINCT A.folder_id as ID,A.name,A.modified_date as mdate, A.folder_name FROM FOLDERS A, "+
			" (SELECT NAME FROM FOLDERS WHERE 1=1 ";
	
	private static String ORION_FIND_MATCHFOLDER2=" )B WHERE B.NAME || '/' LIKE A.NAME || '/%' AND "+
			"A.parent_folder_id = ? UNION ";
	
	/**
	 * The third and fourth fragments form the file part: folders holding files that meet the
	 * appended file conditions are grouped by name, then mapped up to the parent's child above
	 * them with the same '/' prefix test.
	 */
	private static String ORION_FIND_MATCHFOLDER3= " SELECT DISTINCT A.folder_id as ID,A.name,A.modified_date as mdate, A.folder_name FROM folders A, " +
			"(SELECT f.folder_id AS ID, f.name AS NAME FROM folders f, files i WHERE f.folder_id = i.folder_id ";
	
	private static String ORION_FIND_MATCHFOLDER4= " group by f.name) AS C WHERE A.parent_folder_id = ? and C.NAME  || '/' "+
			"Like A.name || '/%' ";
	
	// return itself if it matches the filter.
	private static String selfFilter ="union SELECT DISTINCT A.folder_id as ID,A.name,A.modified_date as mdate, A.folder_name from folders a where "+
			"folder_id=(select folder_id from files where folder_id=? ";

	public FolderSearchCacheRecordForOrion(NasDevice device,Cache cache) {
		super(device);
		this.parent = cache.photoFile;
		this.folderPath = this.parent.getVirtualPath();
	}

	@Override
	protected List<PhotoFile> doGetList() {
		BaseDatabaseService.SqlTask task = new BaseDatabaseService.SqlTask("FolderSearchCacheRecordForOrion") { 
			public Object execute() {
				List<PhotoFile> list = new ArrayList<PhotoFile>();
				boolean existOnRootFolder = false;

				StringBuilder sql = getFilterSQL();
				String[] param = null;
				// The placeholder count follows getFilterSQL: the date-only query has the file
				// part and the self part, two placeholders, while a search word adds the token
				// part for three.
				if(StringUtils.isEmpty(cacheManger.getSearchQueryFilter()) && cacheManger.isDateFilterApplied()){
					param = new String[]{
						String.valueOf(parent.id),String.valueOf(parent.id)
					};
				}else{
					param = new String[]{
							String.valueOf(parent.id),String.valueOf(parent.id),String.valueOf(parent.id)
					};
				}
				// Appended once after the last SELECT, so it orders the whole UNION result.
				sql.append(ORDER_BY_FILTER);

				Cursor cursor =rawQuery(sql.toString(),param);
				if(cursor!=null && cursor.moveToFirst()){
					do {

						PhotoFile p = new PhotoFile(0,device,technolegyType);
						int matchFolderId = cursor.getInt(0);
						String path = cursor.getString(1);
						int cdate = cursor.getInt(2);

						// Search rows carry no counts, so each child gets fixed values instead:
						// fileCount 1, hasSubFolder true and no slideshow paths.
						p.slideShowImagePaths = null;
						p.subFolderCount = -1;
						p.id = matchFolderId;
						p.setVirtualPath(path);
						p.lastModifyTime = cdate;
						p.createdTime = cdate;

						p.fileCount=1;
						p.hasSubFolder = true;
						// A row for the parent itself can only come from the self part; it is held
						// back and turned into the direct-files entry below rather than listed as
						// a child.
						if(matchFolderId==parent.id){
							existOnRootFolder = true;
						}else{
							list.add(p);
						}
					} while (cursor.moveToNext());
				}

				// add an entry for the files directly in the parent folder
				if((existOnRootFolder || (StringUtils.isNotEmpty(CacheAgentManager.getInstance().getSearchQueryFilter()) && parent.getVirtualPath().contains(CacheAgentManager.getInstance().getSearchQueryFilter()))) && parent.fileCount>0){
					// The entry is also added when the parent's own path contains the search word,
					// even with no matching file, but in every case only if the parent has files
					// directly in it.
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
		@SuppressWarnings("unchecked")
		List<PhotoFile> folders = (List<PhotoFile>)execute(task);

		return folders;
	}

	@Override
	protected FolderCache toCache(PhotoFile pf) {
		FolderCache cache = new FolderCache(pf);
		return cache;
	}
	
	private StringBuilder getFilterSQL(){
		String filterWord = cacheManger.getSearchQueryFilter();
		String filterWordtoSqliteString = StringUtils.toSqliteStr(filterWord);
		
		StringBuilder sql = new StringBuilder();

		// The search word is written into the SQL text, and each LIKE here declares '/' as its
		// escape character.
		String searchTextFilter1 = " AND FOLDER_TOKENS LIKE '%"+filterWordtoSqliteString+"%' ESCAPE '/'";
		String searchTextFilter2 = " And I.NAME LIKE '%"+filterWordtoSqliteString+"%' ESCAPE '/'";
		// Start and end dates are inclusive bounds on each file's CDATE.
		String searchDate = " AND I.CDATE >= "+cacheManger.getSearchStartDate()+" AND I.CDATE <="+cacheManger.getSearchEndDate();

		String searchTextFilter = ORION_FIND_MATCHFOLDER1+searchTextFilter1+ORION_FIND_MATCHFOLDER2+ORION_FIND_MATCHFOLDER3+searchTextFilter2;

		// Each of the three branches (word only, date only, both) ends with the file part closed
		// by ORION_FIND_MATCHFOLDER4 before the self part is appended.
		if(StringUtils.isNotEmpty(filterWord) && !cacheManger.isDateFilterApplied()){
			
			sql.append(searchTextFilter).append(ORION_FIND_MATCHFOLDER4);
			
		} else if(StringUtils.isEmpty(filterWord) && cacheManger.isDateFilterApplied()){
			
			sql.append(ORION_FIND_MATCHFOLDER3).append(searchDate).append(ORION_FIND_MATCHFOLDER4);

		} else if(!StringUtils.isEmpty(filterWord) && cacheManger.isDateFilterApplied()){
			
			sql.append(searchTextFilter).append(searchDate).append(ORION_FIND_MATCHFOLDER4);
		}

		String add = getFilters();

		sql.append(add);

		return sql;
	}
	/**
	 * Builds the self part: the parent matches when a file directly in it passes the same word and
	 * date conditions, and the final bracket closes the inner SELECT; with neither filter set only
	 * the folder_id test remains.
	 */
	private String getFilters(){
		StringBuilder where = new StringBuilder(selfFilter);
		String filterWord = cacheManger.getSearchQueryFilter();
		String filterWordtoSqliteString = StringUtils.toSqliteStr(filterWord);
		
		if (StringUtils.isNotEmpty(filterWord)){
			String searchTextFilter = "\n AND NAME LIKE '%"+filterWordtoSqliteString+"%' ESCAPE '/'";
			where.append(searchTextFilter);
		}

		if(cacheManger.isDateFilterApplied()){
			String searchDate = "\n AND CDATE >= "+cacheManger.getSearchStartDate()+" AND CDATE <="+cacheManger.getSearchEndDate();
			where.append(searchDate);
		}
		where.append(")");

		return where.toString();
	}
}
