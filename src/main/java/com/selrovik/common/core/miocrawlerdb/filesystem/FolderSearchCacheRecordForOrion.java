/*
 * Finds the child folders of one parent that match the current search text and/or date range,
 * loaded all at once through CacheRecord. getFilterSQL builds a UNION of up to three parts. The
 * first picks child folders at or above folders whose tokens contain the text. The second picks
 * child folders above files whose name matches or whose date is in range. The third, from
 * getSelfFilters, picks the parent itself when its own files match. doGetList binds the parent id
 * to each placeholder, drops folders named only with '%' unless the query allows them, and puts
 * the parent last as a "this folder" clone.
 */
package com.selrovik.common.core.miocrawlerdb.filesystem;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.base.orion.model.Device;
import com.selrovik.common.core.miocrawlerdb.MiocrawlerDatabase;
import com.selrovik.common.core.miocrawlerdb.PhotoFile;
import com.selrovik.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * used to filter/search a folder's child folder list.
 * <p>
 * NOTES: all PhotoFiles in list are folders.
 */
public class FolderSearchCacheRecordForOrion extends CacheRecord<PhotoFile> {
    private static final String tag = "FolderSearchCacheRecordForOrion";
    /**
     * Sorts the whole combined result by folder name. It is appended after every UNION part.
     */
    private static String ORDER_BY_FILTER="\nORDER BY a.folder_name";
    private static String ORION_FIND_MATCHFOLDER1="SELECT DISTINCT A.folder_id as ID,A.name,A.modified_date as mdate, A.folder_name FROM FOLDERS A, "  
            +" (SELECT NAME FROM FOLDERS WHERE 1=1 ";
    /**
     * B.NAME || '/' LIKE A.NAME || '/%' keeps folder A when matching folder B is A itself or lies
     * beneath A's path. The trailing slash stops "a/bc" from matching under "a/b".
     */
    private static String ORION_FIND_MATCHFOLDER2=" )B"
            +" WHERE B.NAME || '/' LIKE A.NAME || '/%'"  
            +" AND A.parent_folder_id = ? UNION ";
    private static String ORION_FIND_MATCHFOLDER3=" SELECT DISTINCT A.folder_id as ID,A.name,A.modified_date as mdate, A.folder_name FROM folders A, (SELECT f.folder_id AS ID, f.name AS NAME"+
            " FROM folders f, files i WHERE f.folder_id = i.folder_id ";
    private static String ORION_FIND_MATCHFOLDER4=" group by f.name) AS C"+
            " WHERE A.parent_folder_id = ? and C.NAME  || '/' Like A.name || '/%' ";
    /**
     * Matched against the whole string, so it is true only for one or more '%' characters. For
     * example, "%%" is true, while "a%" and "" are false.
     */
    private static final String SPECIAL_CHARACTER_REGEX = "%%*";

    /**
     * Starts with "union" so it can be added directly after the other parts. The opening
     * parenthesis is closed in getSelfFilters.
     */
    private static String selfFilter="union SELECT DISTINCT A.folder_id as ID,A.name,A.modified_date as mdate, A.folder_name from folders a where folder_id=(select folder_id from files where folder_id=? ";
    
    private boolean matchSpecialCharacter(String name) {
        return Pattern.matches(SPECIAL_CHARACTER_REGEX, name);
    }
        
    /**
     * Must be non-null, because doGetList reads its id, path and file count.
     */
    protected PhotoFile parent;

    public FolderSearchCacheRecordForOrion(Device device, PhotoFile parent, MiocrawlerDatabase miocrawlerDatabase,
            String tHIS_FOLDER_NAME, String bigTrancode, SearchFilterInterface searchFilterInterface) {
        super(device, miocrawlerDatabase, tHIS_FOLDER_NAME, bigTrancode,searchFilterInterface);
        this.parent = parent;
    }

    @Override
    protected List<PhotoFile> doGetList() {
        SqlTask<List<PhotoFile>> sqlTask = new SqlTask<List<PhotoFile>>(tag) {
            @Override
            public List<PhotoFile> execute() {
                List<PhotoFile> list = new ArrayList<PhotoFile>();
                boolean parentFound = false; // check for current folder
                StringBuilder sql = getFilterSQL();
                // Must not be null, because Pattern.matches and String.contains are called on it
                // below.
                String queryFilter= searchFilterInterface.getSearchQueryFilter();
                
                boolean queryFilterHasSpecialCharacters = matchSpecialCharacter(queryFilter);
                String[] params;
                // The placeholder count depends on the parts built. Date only uses two (the files
                // part and the self part). Any text filter uses three (the token part, the files
                // part and the self part).
                if (TextUtils.isEmpty(queryFilter)
                        && searchFilterInterface.isDateFilterApplied()) {
                    params = new String[]{String.valueOf(parent.id),
                    		String.valueOf(parent.id)};
                }else {
	                params = new String[] { String.valueOf(parent.id),
	                		String.valueOf(parent.id),
	                    String.valueOf(parent.id) };
	            }

                sql.append(ORDER_BY_FILTER);
                String s = sql.toString();

                Cursor cursor;
              	if(!((Object) this instanceof SQLiteDatabase)){
              		cursor = this.rawQuery(s, params);
              	}else{
              		cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) this, s, params);
              	}
                          
                if (cursor != null && cursor.moveToFirst()) {
                    do {
						PhotoFile temp = new PhotoFile(true, device);
                        int tempID = cursor.getInt(0);
                        String tempName = cursor.getString(1);
                        int tempDate = cursor.getInt(2);

                        // The query returns no counts, so every row gets subFolderCount -1,
                        // fileCount 1 and hasSubFolder true rather than values from the database.
                        temp.slideShowImagePaths = null;
                        temp.subFolderCount = -1;
                        temp.id = tempID;
                        temp.setVirtualPath(tempName);
                        long tempDate1 = tempDate;
                        // created date is the same as last modified date
                        temp.lastModifyTime = tempDate1;
                        temp.createdTime = tempDate1;
                        temp.fileCount = 1;
                        temp.hasSubFolder = true;

        				boolean folderNameHasSpecialCharacters = matchSpecialCharacter(temp.getName());
                        boolean currentFolderNameContainsSearchString = temp.getName().contains(queryFilter);
                        
                        // folders named only with '%' are kept only when the query is such a name too and the name contains it
                        if ((!folderNameHasSpecialCharacters || queryFilterHasSpecialCharacters)
                                && (!folderNameHasSpecialCharacters || !queryFilterHasSpecialCharacters
                                        || currentFolderNameContainsSearchString)) {
							// A match on the parent itself is not listed as a normal row. It only
							// sets the flag, so the parent is added once, as the clone below.
							if(tempID == parent.id)
								parentFound = true;
							else{
                        		list.add(temp);
							}
						}
                    } while (cursor.moveToNext());
                }

                // also matches when the search text is part of the current folder's path
                if (parentFound || (!TextUtils.isEmpty(queryFilter) && parent.getVirtualPath().contains(queryFilter))) {
                    // The clone is added only when the parent holds files directly. It is appended
                    // after the sorted rows, so it always comes last. Unlike the paged folder
                    // list, a root clone keeps its isRoot flag here.
                    if (parent.fileCount > 0) {
                        PhotoFile clone = parent.clone();
                        if (clone.isRoot) {
                            clone.setName(THIS_FOLDER_NAME + " " + device.deviceName);
                        } else {
                        	clone.setName(THIS_FOLDER_NAME + " " + parent.getName());
                        }
                        clone.allFileCount = clone.fileCount;
                        clone.hasSubFolder = false;
                        list.add(clone);
                    }
                }
                return list;
            }
        };
        List<PhotoFile> photos = (List<PhotoFile>) execute(sqlTask);
        return photos;
    }

    private StringBuilder getFilterSQL(){
        
        String filterWord= searchFilterInterface.getSearchQueryFilter();
        // The converted text is placed straight into the SQL string in LIKE patterns that use '/'
        // as the escape character. It is not bound as a parameter.
        String filterWordtoSqliteString= StringUtils.toSqliteStr(filterWord);
        StringBuilder sql = new StringBuilder();
        String cpFilter1=" AND FOLDER_TOKENS LIKE '%"+filterWordtoSqliteString+"%' ESCAPE '/'";
        String cpFilter2=" And I.NAME LIKE '%"+filterWordtoSqliteString +"%' ESCAPE '/'";
        // Inclusive range on the file CDATE column. The dates are written into the SQL as numbers.
        String cpDateFilter=" AND I.CDATE >= "+searchFilterInterface.getSearchStartDate()+" AND I.CDATE <="+searchFilterInterface.getSearchEndDate();
        
        // ep5 ends with the file-name condition. A date condition added after it therefore also
        // narrows the files part, and ORION_FIND_MATCHFOLDER4 then closes that subquery.
        String ep5 = ORION_FIND_MATCHFOLDER1+cpFilter1+ORION_FIND_MATCHFOLDER2+ORION_FIND_MATCHFOLDER3+cpFilter2;
        if(!TextUtils.isEmpty(filterWord) && !searchFilterInterface.isDateFilterApplied()){
            sql.append(ep5).append(ORION_FIND_MATCHFOLDER4);
        }else if(TextUtils.isEmpty(filterWord) && searchFilterInterface.isDateFilterApplied()){
            // With no text filter, only the files part is built, so folders are found only through
            // files in the date range.
            sql.append(ORION_FIND_MATCHFOLDER3).append(cpDateFilter).append(ORION_FIND_MATCHFOLDER4);
        }else if(!TextUtils.isEmpty(filterWord) && searchFilterInterface.isDateFilterApplied()){
            sql.append(ep5).append(cpDateFilter).append(ORION_FIND_MATCHFOLDER4);
        }
        sql.append(getSelfFilters());
        return sql;
    }
    private String getSelfFilters() {
        StringBuilder newSelfFilter=new StringBuilder(selfFilter); 
        String cpFilterV= searchFilterInterface.getSearchQueryFilter();
        String cpFilterVString= StringUtils.toSqliteStr(cpFilterV);
        // The self part matches the parent's own files by name and/or date, under the same
        // conditions as the other parts.
        if (!TextUtils.isEmpty(cpFilterV)) {
            String specialCharacterInSearch = "\n AND NAME LIKE '%"+cpFilterVString+"%' ESCAPE '/'";
            newSelfFilter.append(specialCharacterInSearch);
        }
        if (searchFilterInterface.isDateFilterApplied()) {
            newSelfFilter.append("\n AND CDATE >= ").append(searchFilterInterface.getSearchStartDate())
                    .append(" AND CDATE <=").append(searchFilterInterface.getSearchEndDate());
        }
        return newSelfFilter.append(")").toString();
    }


}
