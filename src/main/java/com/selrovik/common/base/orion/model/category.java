/*
 * Holds counts and a date for one category type of the device, with value equality over all five
 * fields.
 */
package com.selrovik.common.base.orion.model;

/**
 * the folder/file category information of the device
 *
 */
public class category {

	public String category_type;
	public int extracted_count;
	public long mdate;
	public int total;
	public int transcoded_count;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// category_type must be non-null before hashing, since its hashCode is called directly,
		// while equals accepts null there.
		result = prime * result + category_type.hashCode();
		result = prime * result + new Long(mdate).hashCode();
		result = prime * result + new Integer(extracted_count).hashCode();
		result = prime * result + new Integer(transcoded_count).hashCode();
		result = prime * result + new Integer(total).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a category.
		if (getClass() != obj.getClass())
			return false;
		category other = (category) obj;
		if (category_type == null ? other.category_type != null
				: !category_type.equals(other.category_type))
			return false;
		if (mdate != other.mdate)
			return false;
		if (extracted_count != other.extracted_count)
			return false;
		if (transcoded_count != other.transcoded_count)
			return false;
		if (total != other.total)
			return false;
		return true;
	}
}
