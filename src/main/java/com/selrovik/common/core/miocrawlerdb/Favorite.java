/*
 * Favorite is a photo-file record that is stored as a row of the "Favorite" table and passed
 * between Android components as a Parcelable. A Cursor row becomes an object through the Cursor
 * constructor, and an object becomes a row through toContentValues or toUpdateContentValues. Both
 * paths use the column names in FavoriteTable. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order. Equality and hashing depend only on device id, virtual
 * path and name, so timestamps never change how two favorites compare.
 */
package com.selrovik.common.core.miocrawlerdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.selrovik.common.utils.Log;
import com.selrovik.common.utils.database.DatabaseBean;
import com.selrovik.common.utils.database.DatabaseDefine;

/**
 * mark file
 *
 */
public class Favorite extends PhotoFile implements Parcelable, Cloneable{
    private static final long serialVersionUID = 5362155028900056199L;

    /**
     * Returned by getTableName, copied into FavoriteTable.TABLE_NAME, and used as the log tag in
     * clone.
     */
    private static final String TABLE_NAME = "Favorite";

    /**
     * Stored in the markDate column.
     */
    public long favoriteDate;
    
    /**
     * Rebuilds instances through the Parcel constructor, so it depends on that constructor's read
     * order.
     */
    public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };
    
    public Favorite() {
        super(false);
    }
    
    /**
     * 从Cursor读取
     * @param cursor
     */
    public Favorite(Cursor cursor) {
        super(false);
        final DatabaseBean.CursorWrap wrapCursor = new DatabaseBean.CursorWrap(cursor);
        this.id =  wrapCursor.getInt(FavoriteTable.COLUMN_ID.name);
        this.orionDeviceId = wrapCursor.getString(FavoriteTable.COLUMN_ORION_DEVICE_ID.name);
        this.name = wrapCursor.getString(FavoriteTable.COLUMN_NAME.name);
        this.virtualPath = wrapCursor.getString(FavoriteTable.COLUMN_VIRTUALPATH.name);
        this.createdTime = wrapCursor.getLong(FavoriteTable.COLUMN_CREATED_DATE.name);
        this.lastModifyTime = wrapCursor.getLong(FavoriteTable.COLUMN_MODIFY_DATE.name);
        this.favoriteDate = wrapCursor.getLong(FavoriteTable.COLUMN_MARK_DATE.name);
    }
    
    /**
     * 从Parcel反序列
     * 
     * @param in
     */
    public Favorite(Parcel in) {
        super(false);
        this.id = in.readInt();
        this.orionDeviceId = in.readString();
        this.name = in.readString();
        this.virtualPath = in.readString();
        this.createdTime = in.readLong();
        this.lastModifyTime = in.readLong();
        this.favoriteDate = in.readLong();
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Builds a full row, including markDate, with one entry per FavoriteTable column.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(FavoriteTable.COLUMN_ID.name, this.id);
        values.put(FavoriteTable.COLUMN_ORION_DEVICE_ID.name, this.orionDeviceId);
        values.put(FavoriteTable.COLUMN_NAME.name, this.name);
        values.put(FavoriteTable.COLUMN_VIRTUALPATH.name, this.virtualPath);
        values.put(FavoriteTable.COLUMN_CREATED_DATE.name, this.createdTime);
        values.put(FavoriteTable.COLUMN_MODIFY_DATE.name, this.lastModifyTime);
        values.put(FavoriteTable.COLUMN_MARK_DATE.name, this.favoriteDate);
        return values;
    }

    /**
     * Same as toContentValues but without markDate, so a row written from these values keeps its
     * stored mark date.
     */
    public ContentValues toUpdateContentValues() {
        ContentValues values = new ContentValues();
        values.put(FavoriteTable.COLUMN_ID.name, this.id);
        values.put(FavoriteTable.COLUMN_ORION_DEVICE_ID.name, this.orionDeviceId);
        values.put(FavoriteTable.COLUMN_NAME.name, this.name);
        values.put(FavoriteTable.COLUMN_VIRTUALPATH.name, this.virtualPath);
        values.put(FavoriteTable.COLUMN_CREATED_DATE.name, this.createdTime);
        values.put(FavoriteTable.COLUMN_MODIFY_DATE.name, this.lastModifyTime);
        return values;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is id, orionDeviceId, name, virtualPath, createdTime, lastModifyTime,
     * favoriteDate. Any change here must also be made in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.orionDeviceId);
        dest.writeString(this.name);
        dest.writeString(this.virtualPath);
        dest.writeLong(this.createdTime);
        dest.writeLong(this.lastModifyTime);
        dest.writeLong(this.favoriteDate);
    }
    /**
     * Combines orionDeviceId, virtualPath and name with multiplier 31, and a null field adds 0.
     * With only orionDeviceId null, the result is 31*(31*(31*1+0)+h(virtualPath))+h(name). It uses
     * the same fields as equals, so equal objects always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((orionDeviceId == null) ? 0 : orionDeviceId.hashCode());
        result = prime * result + ((virtualPath == null) ? 0 : virtualPath.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }
    /**
     * The exact getClass check means an instance of a subclass never equals a plain Favorite, even
     * when the three key fields match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Favorite other = (Favorite) obj;
        if (orionDeviceId == null) {
            if (other.orionDeviceId != null)
                return false;
        } else if (!orionDeviceId.equals(other.orionDeviceId))
            return false;
        if (virtualPath == null) {
            if (other.virtualPath != null)
                return false;
        } else if (!virtualPath.equals(other.virtualPath))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Favorite [orionDeviceId=");
        builder.append(orionDeviceId);
        builder.append(", virtualPath=");
        builder.append(virtualPath);
        builder.append(", name=");
        builder.append(name);
        builder.append(", createdTime=");
        builder.append(createdTime);
        builder.append(", lastModifyTime=");
        builder.append(lastModifyTime);
        builder.append(", markDate=");
        builder.append(favoriteDate);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Builds the copy through the no-arg constructor and does not call super.clone. It also copies
     * inherited fields that are never persisted or parcelled, such as orionServerAddress,
     * deviceUserId, favoriteState, currentPageIndex and rotatedDegrees, and it always sets isRoot
     * to false. If any step throws, the error is logged and null is returned, so callers must
     * check for null.
     */
    @Override
    public Favorite clone() {
        Favorite newMark = null;
        try {
            newMark = new Favorite();
            newMark.orionServerAddress = orionServerAddress;
            newMark.orionDeviceId = orionDeviceId;
            newMark.deviceUserId = deviceUserId;
            newMark.id = id;
            newMark.name = name;
            newMark.virtualPath = virtualPath;
            newMark.favoriteDate = favoriteDate;
            newMark.favoriteState = favoriteState;
            newMark.lastModifyTime = lastModifyTime;
            newMark.createdTime = createdTime;
            newMark.isRoot = false;
            newMark.currentPageIndex = this.currentPageIndex;
            newMark.rotatedDegrees = this.rotatedDegrees;
        } catch (Exception e) {
            Log.e(TABLE_NAME, "Clone the Favorite was failed.", e);
            newMark = null;
        }
        return newMark;
    }
    
    /**
     * Column definitions shared by the Cursor constructor and the two ContentValues builders.
     * COLUMES lists all seven columns in the same order as the fields above.
     */
    public static interface FavoriteTable {
        static final String TABLE_NAME = Favorite.TABLE_NAME;
        /**
         * Declared TEXT PRIMARY KEY, while the class reads it with getInt and writes it from an
         * int field.
         */
        static final DatabaseDefine.ColumnField COLUMN_ID = new DatabaseDefine.ColumnField("id", "TEXT", "PRIMARY KEY");
        static final DatabaseDefine.ColumnField COLUMN_ORION_DEVICE_ID = new DatabaseDefine.ColumnField("orionDeviceId", "TEXT", null);
        static final DatabaseDefine.ColumnField COLUMN_NAME = new DatabaseDefine.ColumnField("name", "TEXT", null);
        static final DatabaseDefine.ColumnField COLUMN_VIRTUALPATH = new DatabaseDefine.ColumnField("virtualPath", "TEXT", null);
        /**
         * cdate holds createdTime, and mdate (below) holds lastModifyTime.
         */
        static final DatabaseDefine.ColumnField COLUMN_CREATED_DATE = new DatabaseDefine.ColumnField("cdate", "INTEGER", null);
        static final DatabaseDefine.ColumnField COLUMN_MODIFY_DATE = new DatabaseDefine.ColumnField("mdate", "INTEGER", null);
        static final DatabaseDefine.ColumnField COLUMN_MARK_DATE = new DatabaseDefine.ColumnField("markDate", "INTEGER", null);
        
        static final DatabaseDefine.ColumnField[] COLUMES = new DatabaseDefine.ColumnField[] {
            COLUMN_ID, 
            COLUMN_ORION_DEVICE_ID, 
            COLUMN_NAME, 
            COLUMN_VIRTUALPATH, 
            COLUMN_CREATED_DATE, 
            COLUMN_MODIFY_DATE, 
            COLUMN_MARK_DATE, 
        };
    }

}
