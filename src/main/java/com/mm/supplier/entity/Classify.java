/*
 * Mutable item pairing a category string with a selection flag; equality and hashing cover both
 * fields, so toggling select changes both.
 */
package com.mm.supplier.entity;

public class Classify {
	public boolean select;
	public String kinds;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 match Boolean.hashCode, so objects equal under equals (same select, same
		// kinds, null included) always hash alike.
		result = prime * result + (select ? 1231 : 1237);
		result = prime * result + ((kinds == null) ? 0 : kinds.hashCode());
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
		Classify other = (Classify) obj;
		if (select != other.select)
			return false;
		if (kinds == null) {
			if (other.kinds != null)
				return false;
		} else if (!kinds.equals(other.kinds))
			return false;
		return true;
	}
}
