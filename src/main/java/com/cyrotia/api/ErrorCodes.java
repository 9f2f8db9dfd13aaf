/*
 * Integer error codes: 1 to 5 name specific lookup failures, and 101 stands for any other error.
 */
package com.cyrotia.api;

public class ErrorCodes {
	public final static int WRONG_HASH = 1;
	public final static int NOT_FIND_USER = 2;
	public final static int NOT_DEFINED_STATUS = 3;
	public final static int NOT_DEFINED_USER = 4;
	public final static int NOT_DEFINED_EVENT = 5;
	public final static int ANOTHER_ERROR = 101;
}
