package com.daldevo.wifi;

/**
 *  Prints the public version string.
 */
public class GetVersionCode {
	/**
	 * Arguments are ignored; the version is a hardcoded literal.
	 */
	public static void main(String args[]) {
		System.out.println("1.0.0");
	}
}
