/*
 * Wraps a GeneratedQueryInfo with the moment it was wrapped, so users can tell how old a
 * suggestion is.
 */
package com.zoho.nlp.querysuggestion;

import java.io.Serializable;

public class SuggestedQueryWrapper implements Serializable {

	private final Long createdTime;
	private final GeneratedQueryInfo suggestedQueryInfo;

	public SuggestedQueryWrapper(GeneratedQueryInfo suggestedQueryInfo) {
		// Wall-clock epoch milliseconds taken once at construction; it cannot be reset later.
		this.createdTime = System.currentTimeMillis();
		this.suggestedQueryInfo = suggestedQueryInfo;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public GeneratedQueryInfo getGeneratedQueryInfo() {
		return suggestedQueryInfo;
	}
}
