/*
 * Holds one register variable's name, index, and long and signed flags. toString gives "index -
 * name", or with no name the index plus "L" when long, such as "12L".
 */
package com.tordatra.agility.mdbinfo;

public class MdbVariableInfo {
	public MdbVariableInfo(String name, int index, boolean isLong, boolean isSigned) {
		super();
		this.name = name;
		this.index = index;
		this.isLong = isLong;
		this.isSigned = isSigned;
	}
	
	public final String name;
	public final int index;
	public final boolean isLong;
	public final boolean isSigned;
	
	public String toString() {
		if(name != null)
		  return String.format("%d - %s", index, name);
		else
	      return String.format("%s%s", index, isLong ? "L" : "");
	}
}
