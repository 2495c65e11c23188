/*
 * Actions a Request can ask for; Manager.manage dispatches each one.
 */
package se.cyvonor.carlotta.rigby.webstart;

public enum ManagerAction {
	INSTALL, LAUNCH, REMOVE, CLEAR_CACHE
}
