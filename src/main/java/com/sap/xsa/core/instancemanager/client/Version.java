package com.sap.xsa.core.instancemanager.client;

public interface Version {
	/**
	 * Returns the major version
	 * 
	 * @return int representing the major version
	 */
	public int getMajor();
	
	/**
	 * Returns the minor version
	 * 
	 * @return int representing the minor version
	 */
	public int getMinor();
	
	/**
	 * Returns the patch version
	 * 
	 * @return int representing the patch version
	 */
	public int getPatch();
	
	/**
	 * Each comparison relates this version to the argument. No less-than-or-equals variant is
	 * declared.
	 */
	public boolean isGreaterThan(final Version version);

	public boolean isGreaterThanOrEquals(final Version version);

	public boolean isLessThan(final Version version);

}
