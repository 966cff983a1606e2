/*
 * Holds one parameter's brute-force settings: the counting window, the captcha and verify counts,
 * and their lock periods converted from minutes to ms. From those it derives the strongest action
 * the parameter can produce. A blank parameter name leaves every default in place, with a null
 * name and allow as the strongest action.
 */
package com.adventnet.iam.internal;

public class BruteForceControllerConstants {

	private String auditParameter;
	/**
	 * A value of -1 means this level is disabled.
	 */
	private int captchaThreshold = -1;
	private int verifyThreshold = -1;
	private long duration = 900000L;// default 15mins
	private long captchaLockPeriod = 300000L;//default 5mins
	private long verifyLockPeriod = 300000L;//default 5mins
	
	private BruteForceController.Action maxPriority = BruteForceController.Action.allow;

	/**
	 * Negative counts keep a level disabled, and lock periods or a window of 0 or less keep the
	 * defaults. For example, (p, 10, 3, 0, 5, 20) gives a 600000 ms window, captcha at 3 with a
	 * 300000 ms lock, and verify at 5 with a 1200000 ms lock.
	 */
	public BruteForceControllerConstants(String auditParam, long durationInMinutes, int captchaThreshold, long captchaLockPeriod, int verifyThreshold, long verifyLockPeriod){
		if(Util.isValid(auditParam)) {
			auditParameter = auditParam;
			if(captchaThreshold > -1) {
				this.captchaThreshold = captchaThreshold;
				if(captchaLockPeriod > 0L) {
					this.captchaLockPeriod = captchaLockPeriod * 60L * 1000L;
				}

			}
			if(verifyThreshold > -1) {
				this.verifyThreshold = verifyThreshold;
				if(verifyLockPeriod > 0L) {
					this.verifyLockPeriod = verifyLockPeriod * 60L * 1000L;
				}
			}
			if(durationInMinutes > 0L) {
				duration = durationInMinutes * 60L * 1000L;
			}

			setMaxPriority();
		}
	}

	public String getParameterName() {
		return auditParameter;
	}

	public int getCaptchaThreshold() {
		return captchaThreshold;
	}

	public int getBlockThreshold() {
		return verifyThreshold;
	}
	
	public long getDurationInMillis() {
		return duration;
	}

	/**
	 * Verify is preferred over captcha. With both disabled, the value stays allow, and this method
	 * never lowers it.
	 */
	public void setMaxPriority() {
		if(this.verifyThreshold != -1){
			this.maxPriority = BruteForceController.Action.verify;
		}
		else if(this.captchaThreshold != -1) {
			this.maxPriority = BruteForceController.Action.captcha;
		}
	}

	public BruteForceController.Action getMaxPriority() {
		return this.maxPriority;
	}

	/**
	 * Returns the lock period for a level's priority, or -1 for allow or any other number.
	 */
	public long getThreshold(int priority){
		if(priority == BruteForceController.Action.verify.getPriority()){
			return verifyLockPeriod;
		}
		else if(priority == BruteForceController.Action.captcha.getPriority()) {
			return captchaLockPeriod;
		}
		return -1L;
	}

	/**
	 * Levels are checked from the strongest down. With captcha at 3 and verify at 5, a count of 6
	 * gives verify, 4 gives captcha and 2 gives allow. A count threshold of 0 matches every count.
	 */
	public BruteForceController.Action getAction(int value) {
		if(this.verifyThreshold != -1 && value >= this.verifyThreshold) {
			return BruteForceController.Action.verify;
		}
		else if(this.captchaThreshold != -1 && value >= this.captchaThreshold) {
			return BruteForceController.Action.captcha;
		}
		return BruteForceController.Action.allow;
	}
}
