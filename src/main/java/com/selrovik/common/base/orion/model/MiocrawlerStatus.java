/*
 * Holds one status report with a modification time, description, version and type; equals and
 * hashCode use only mdate and version, so reports differing only in desc or etype count as equal.
 */
package com.selrovik.common.base.orion.model;

/**
 * 
 * Model class for miocrawler status
 *
 */
public class MiocrawlerStatus {

	public MiocrawlerStatus() {
		
	}
	
	public MiocrawlerStatus(long mdate, String desc, String mc_version, String etype) {
		this.mdate = mdate;
		this.desc = desc;
		this.version = mc_version;
		this.etype = etype;
	}

	private static final long serialVersionUID = 1L;
	
	public long mdate;
	
	public String desc;
	
	public String version;
	
	public String etype;
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes mdate through its decimal text, for example 1500 as "1500", so equal mdate values
		// still give equal hashes.
		result = prime * result + (int) (String.valueOf(mdate).hashCode());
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
		MiocrawlerStatus other = (MiocrawlerStatus) obj;
		if (mdate != other.mdate)
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}
}
