/*
 * Describes one file or folder on a device by a type code (0 means folder), the owning device UUID
 * and a virtual path; the name and root flag are derived from that path. The static toName and
 * toParent split paths, and setVirtualPath and getParent build on them. Equality and hashing
 * combine the device UUID, type and virtual path. clone copies into a fresh object with its own
 * slideshow path array, leaving subFolderCount and folderCount at their defaults.
 */
package com.prinetor.model;

public class PhotoFile extends BaseBean {
    private static final long serialVersionUID = 1L;

    public int id;
    public final int type;
    public String deviceUUID;
    public int technolegyType;

    private String name;
    private String virtualPath;

    public int createdTime = 0;
    public int lastModifyTime = 0;
    public int fileCount = 0;
    public int allFileCount = 0;
    public boolean hasSubFolder = false;
    public int subFolderCount = -1;
    public String[] slideShowImagePaths;
    public boolean isRoot;
    public int folderCount;

    /**
     * Types 4 and 5 get fixed placeholder UUIDs, so all such entries with the same path compare
     * equal; other types start with a null UUID.
     */
    public PhotoFile(int type, int technolegyType) {
        super();
        this.id = 0;
        this.type = type;
        this.technolegyType = technolegyType;
        if (type == 4) {
            this.deviceUUID = "[DeviceType]";
        } else if (type == 5) {
            this.deviceUUID = "[Device]";
        } else {
            this.deviceUUID = null;
        }
    }
    
    /**
     * The device must be non-null; id stays 0 and the path stays unset.
     */
    public PhotoFile(int type, NasDevice device, int technolegyType) {
        super();
        this.type = type;
        this.deviceUUID = device.deviceUUID;
        this.technolegyType = technolegyType;
    }

    @Override
	public Object clone() {
        // The constructor's placeholder UUID for types 4 and 5 is overwritten on the next line
        // with this object's UUID.
        PhotoFile clonePhotoFile = new PhotoFile(type,technolegyType);
        clonePhotoFile.deviceUUID = this.deviceUUID;
        clonePhotoFile.id = id;
        clonePhotoFile.name = name;
        clonePhotoFile.virtualPath = virtualPath;
        clonePhotoFile.lastModifyTime = lastModifyTime;
        clonePhotoFile.createdTime = createdTime;
        clonePhotoFile.fileCount = fileCount;
        clonePhotoFile.allFileCount = allFileCount;
        clonePhotoFile.hasSubFolder = hasSubFolder;
        // A new array is made so that changing the clone's slots leaves the original's array
        // unchanged; the strings themselves are shared.
        if(slideShowImagePaths != null){
        	clonePhotoFile.slideShowImagePaths = new String[slideShowImagePaths.length];
        	System.arraycopy(slideShowImagePaths, 0, clonePhotoFile.slideShowImagePaths, 0, slideShowImagePaths.length);
        }
        clonePhotoFile.isRoot = isRoot;
        return clonePhotoFile;
    }

    /**
     * Strips trailing slashes, then returns the last segment: "/a/b/" gives "b" and "abc" gives
     * "abc"; null and "/" are returned unchanged.
     */
    public static String toName(String virtualPath) {
        String name = virtualPath;
        if (virtualPath != null && !"/".equals(virtualPath)) {
            // strip trailing slashes, then take the last segment
            while (true) {
                int index = name.lastIndexOf('/');
                if (index + 1 != name.length()) {
                    name = name.substring(index + 1);
                    break;
                }
                name = name.substring(0, index);
            }
        }
        return name;
    }

    /**
     * Cuts at the last slash without stripping trailing ones: "/a/b" gives "/a" and "/a/b/" gives
     * "/a/b". A null path throws NullPointerException.
     */
    public static String toParent(String virtualPath) {
        String parentPath;
        if ("/".equals(virtualPath)) {
            parentPath = virtualPath;
        } else {
            int index = virtualPath.lastIndexOf('/');
            parentPath = virtualPath.substring(0, index);
        }
        return parentPath;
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

    /**
     * A null path is ignored and leaves the name and root flag as they were. The name is always
     * recomputed from the path.
     */
    public void setVirtualPath(String virtualPath) {
    	if(virtualPath != null) {
	        this.virtualPath = virtualPath;
	        this.name = PhotoFile.toName(virtualPath);
	        if(technolegyType == 0) {
	            // For technology 0 only a single leading-slash segment is root: "/x" is root,
	            // "/x/y" is not.
	            this.isRoot = virtualPath.lastIndexOf('/') == 0;
	        } else {
	            // For other technologies, a path with exactly one slash anywhere is root, so both
	            // "/x" and "x/y" qualify.
	            this.isRoot = virtualPath.lastIndexOf('/') == virtualPath.indexOf('/');
	        }
    	}
    }

    public boolean isDir() {
        // Only type 0 is a folder; every other type, including 4 and 5, counts as a file.
        return this.type == 0;
    }

    public boolean isFile() {
        return this.type != 0;
    }

    public PhotoFile getParent() {
        // The parent is always a folder with id 0 and default counts; it inherits the device UUID
        // and both timestamps from this entry.
        PhotoFile parentPhotoFile = new PhotoFile(0,technolegyType);
        parentPhotoFile.setVirtualPath(PhotoFile.toParent(this.virtualPath));
        parentPhotoFile.deviceUUID = this.deviceUUID;
        parentPhotoFile.createdTime = this.createdTime;
        parentPhotoFile.lastModifyTime = this.lastModifyTime;
        return parentPhotoFile;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((deviceUUID == null) ? 0 : deviceUUID.hashCode());
        // Uses the same three fields as equals, so equal entries always hash alike.
        result = prime * result + type;
        result = prime * result
                + ((virtualPath == null) ? 0 : virtualPath.hashCode());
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
        if (deviceUUID == null) {
            if (other.deviceUUID != null)
                return false;
        } else if (!deviceUUID.equals(other.deviceUUID))
            return false;
        if (type != other.type)
            return false;
        if (virtualPath == null) {
            if (other.virtualPath != null)
                return false;
        } else if (!virtualPath.equals(other.virtualPath))
            return false;
        return true;
    }

}
