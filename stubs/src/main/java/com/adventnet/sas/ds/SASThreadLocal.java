// Stand-in for the user-space data store's thread binding (com.adventnet.sas.ds.SASThreadLocal): the
// user space (user id) the current thread works in, set by whoever starts the work.
package com.adventnet.sas.ds;

public class SASThreadLocal {

	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<Long>();

	/** null when the thread works in no user space. */
	public static Long getUserId() {
		return USER_ID.get();
	}

	/** null unbinds the thread. */
	public static void setUserId(Long userId) {
		if (userId == null) {
			USER_ID.remove();
		} else {
			USER_ID.set(userId);
		}
	}
}
