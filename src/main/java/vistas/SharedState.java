/*
 * Holds one static string that any code in the process can read or replace.
 */
package vistas;

public class SharedState {
	public static String value = "";
}
