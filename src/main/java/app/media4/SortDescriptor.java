/*
 * Immutable pairing of a required media property with a sort direction and an optional key class.
 * Equality and hash use the property and direction only, so descriptors that differ just in key
 * class are equal and hash alike.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaProperty;

public final class SortDescriptor {

	private final MediaProperty sortKey;
	private final Class<?> keyClass;

	private final boolean ascending;
	
	public SortDescriptor(final MediaProperty sortKey, final boolean ascending) {
		this(sortKey, null, ascending);
	}

	public SortDescriptor(final MediaProperty sortKey, final Class<?> keyClass, final boolean ascending) {
		this.keyClass = keyClass;
		this.ascending = ascending;
		
		// keyClass may be null; the sort key may not.
		if (sortKey == null) { 
			throw new IllegalArgumentException("SortDescriptor: The sort key needs to be specified");
		}

		this.sortKey = sortKey;
	}

	public final MediaProperty getSortKey() {
		return sortKey;
	}

	public final Class<?> getKeyClass() {
		return keyClass;
	}

	public final boolean isAscending() {
		return ascending;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		
		if (obj == null)
			return false;
		
		if (getClass() != obj.getClass())
			return false;
		
		SortDescriptor other = (SortDescriptor) obj;
		
		if (ascending != other.ascending)
			return false;
		
		if (sortKey == null) {
			if (other.sortKey != null)
				return false;
			} 
		else if (sortKey.equals(other.sortKey) == false)
				return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the constants Boolean.hashCode uses for true and false.
		result = prime * result + (ascending ? 1231 : 1237);
		result = prime * result + ((sortKey == null) ? 0 : sortKey.hashCode());
		return result;
	}

	@Override
	public String toString() {
		
		StringBuilder result = new StringBuilder();
		
		// E.g. a descending sort prints "Sort key: " plus the key's toString, two spaces and
		// "DESC".
		result.append("Sort key: " + this.sortKey + "  ");
		
		if (this.ascending) {
			result.append("ASC");
			}
		else {
			result.append("DESC");
			}
		
		return result.toString();
	}

}
