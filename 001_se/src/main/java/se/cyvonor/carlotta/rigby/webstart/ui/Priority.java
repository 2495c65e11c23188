/*
 * Ranks progress rows; the declaration order is the table's sort order, failed rows first.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

public enum Priority {
	FAILED,
	PENDING,
	COMPLETED,
}
