/*
 * Lists the lifecycle states of an operation on a managed service instance, each with a numeric
 * index, a lowercase display name and a description. The state checks all test for substrings in
 * the display name, so the name text decides which category a constant falls into. Lookups by name
 * or by index scan all constants and throw IllegalArgumentException when none matches.
 */
package com.sap.xsa.core.instancemanager.client;

public enum OperationStatus {
	CREATION_IN_PROGRESS(0, "creation in progress",
			"The creation of a new managed service instance is in process."), CREATION_SUCCEEDED(1, "creation succeeded",
					"The creation of a new managed service instance has finished."), CREATION_FAILED(2,
							"creation failed",
							"The creation of a new managed service instance has failed."), DELETION_IN_PROGRESS(3,
									"deletion in progress",
									"The deletion of a managed service instance has started, but not yet finished."),
	DELETION_FAILED(4,
			"deletion failed", "The deletion of a managed service instance has failed."),UPDATE_FAILED(6,
					"update failed",
					"The update of a managed service instance has failed (sync and async operation processing)."),
	UPDATE_IN_PROGRESS(7,
			"update in progress",
			"The update of a managed service instance is in progress (async operation processing only)."),UPDATE_SUCCEEDED(8,
					"update succeeded",
					"The update of a managed service instance has finished (async operation processing only).");

	private final int index;
	private final String name;
	private final String description;

	private OperationStatus(final int index, final String name, final String description) {
		this.index = index;
		this.name = name;
		this.description = description;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * True only for the three constants whose name contains "in progress".
	 */
	public boolean isInProgress() {
		if (this.name.contains("in progress"))
			return true;
		else
			return false;
	}

	public boolean isFailed() {
		if (this.name.contains("failed"))
			return true;
		else
			return false;
	}
	
	public boolean isSucceeded() {
		if (this.name.contains("succeeded"))
			return true;
		else
			return false;
	}

	/**
	 * Final means not in progress, so both failed and succeeded states count as final; for
	 * example, DELETION_FAILED is final.
	 */
	public boolean isFinal() {
		if (!this.name.contains("in progress"))
			return true;
		else
			return false;
	}

	/**
	 * Matches without regard to case, so "Update Failed" yields UPDATE_FAILED. A null name matches
	 * nothing, because every constant has a name, and so ends in the exception.
	 */
	public static OperationStatus fromName(final String name) {
		for (OperationStatus op : values()) {
			if (stringEqualsIgnoreCase(op.name, name)) {
				return op;
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Compares the declared index values, not ordinal positions; fromIndex(7) returns
	 * UPDATE_IN_PROGRESS.
	 */
	public static OperationStatus fromIndex(final int index) {
		for (OperationStatus op : values()) {
			if (op.getIndex() == index) {
				return op;
			}
		}
		throw new IllegalArgumentException("OperationStatus has no index" + index);
	}
	
	/**
	 * Returns true if both strings are equal ignoring case or are both null
	 */
	private static boolean stringEqualsIgnoreCase(final String s1, final String s2) {
		if (s1 == s2 || (s1 != null && s2 != null && s1.equalsIgnoreCase(s2))) {
			return true;
		} else {
			return false;
		}
	}
}
