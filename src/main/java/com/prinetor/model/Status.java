/*
 * Snapshot of a device database's state: modification date, error text, version and size. Equality
 * and hashing cover size, modification date and version but not error, so NasDevice sees a status
 * differing only in error text as unchanged.
 */
package com.prinetor.model;

public class Status extends BaseBean {
	private static final long serialVersionUID = 1L;
	public int modifiedDate;
	public String error;
	public String version;
	public int databaseSize;

	public Status() {
	}

	public Status(int modifiedDate, String error, String version,
			int databaseSize) {
		super();
		this.modifiedDate = modifiedDate;
		this.error = error;
		this.version = version;
		this.databaseSize = databaseSize;
	}
	
	public Status(int modifiedDate, String desc, String mc_version,
			String etype) {
		super();
		this.modifiedDate = modifiedDate;
		this.error = desc;
		this.version = mc_version;
		// Size is set to 0, so this status equals one from the other constructor only if that one
		// also has size 0.
		this.databaseSize = 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + databaseSize;
		result = prime * result + modifiedDate;
		// Uses the same three fields as equals; error is left out of both.
		result = prime * result + ((version == null) ? 0 : version.hashCode());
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
		Status other = (Status) obj;
		if (databaseSize != other.databaseSize)
			return false;
		if (modifiedDate != other.modifiedDate)
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}
}
