/*
 * Empty public class that declares no fields or methods.
 */
package se.cyvonor.carlotta.rigby.webstart;

public class InstallAction {
    
}
