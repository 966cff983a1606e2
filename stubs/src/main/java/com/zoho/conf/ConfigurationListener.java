/* Stand-in for the settings library's listener (com.zoho.conf): told when a registered key changes. */
package com.zoho.conf;

public interface ConfigurationListener {

	void valueChanged(String key, String reloadedValue);
}
