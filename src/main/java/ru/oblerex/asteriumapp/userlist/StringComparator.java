/*
 * Orders strings with String.compareTo, which is case-sensitive; any argument that is not a String
 * fails the cast in compare.
 */
package ru.oblerex.asteriumapp.userlist;

import java.util.Comparator;

public class StringComparator implements Comparator {
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareStrings((String) lhs, (String) rhs);
	}

	public int compareStrings( String lh, String rh ) {
		return lh.compareTo( rh );
	}
}
