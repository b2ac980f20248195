// Stand-in for the xUtils 2 library (not served by any registry): the checked exception
// that DbUtils throws when a database operation fails.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(Throwable cause) {
		super(cause);
	}
}
