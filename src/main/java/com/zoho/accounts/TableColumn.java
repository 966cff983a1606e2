package com.zoho.accounts;

import com.zoho.resource.ResourceColumn;

/**
 * A column of a data model table (the constants of RESOURCE.&lt;TABLE&gt; in Accounts, AppResource,
 * ...): the enum names the table after its resource, each constant a column after its attribute.
 */
public interface TableColumn extends ResourceColumn {

	/**
	 * Every enum already has name() and getDeclaringClass(), so an enum needs only to declare this
	 * interface. Constant USER_ID becomes column user_id.
	 */
	String name();

	Class<?> getDeclaringClass();

	@Override
	default String resourceName() {
		return getDeclaringClass().getSimpleName();
	}

	@Override
	default String column() {
		return name().toLowerCase();
	}
}
