/*
 * Entry point that passes its arguments unchanged to Main.main.
 */
package se.cyvonor.carlotta.rigby.webstart;

public class StartaCarlotta {
	public static void main(String... args) throws Exception {
		Main.main(args);
	}
}
