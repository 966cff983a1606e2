/*
 * Static argument checks for varargs input that return quietly when every value passes. On the
 * first value that is null, empty or negative they throw ZRAgentException with the
 * ILLEGAL_ARGUMENT_PASSED code, wrapping an IllegalArgumentException.
 */
package com.zoho.agent.util;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;

import java.util.List;
import java.util.Map;

public class AgentTaskUtil implements ZRAgentErrorCodes {

	public static void stringValidate(String...strings ) {

		for(String string : strings) {
			// The null check runs before isEmpty, so a null string raises the null message rather
			// than a NullPointerException; a blank string such as " " is not empty and passes.
			AgentTaskUtil.nullValidate(string);
			if(string.isEmpty()) {

				throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED,null,new IllegalArgumentException("String is empty "+string));
			}
		}
	}

	public static void longValidate(long...longs) {

		for(long valueLong : longs) {
			// Zero is accepted; only negatives such as -1 throw.
			if(valueLong < 0) {

				throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED,null,new IllegalArgumentException("argument is invalid "+valueLong));
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static void mapValidate(Map...maps ) {

		// Map[] is passed straight through as the Object array, so this checks each map for null
		// before isEmpty is called on it.
		AgentTaskUtil.nullValidate(maps);
		for(Map valueMap : maps) {
			if(valueMap.isEmpty()) {
				throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED,null,new IllegalArgumentException("map passed is empty "+valueMap));
			}
		}
	}

	public static void nullValidate(Object...objects) {

		for(Object valueObject : objects) {
			if(valueObject == null) {
				throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED,null,new IllegalArgumentException("null is passed as an argument "+valueObject));
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static void listValidate(List...lists) {

		// As in mapValidate, each list is null-checked before its isEmpty call.
		AgentTaskUtil.nullValidate(lists);
		for(List valueList : lists) {
			if(valueList.isEmpty()) {
				throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED,null,new IllegalArgumentException("list passed is empty "+valueList));
			}
		}
	}

}
