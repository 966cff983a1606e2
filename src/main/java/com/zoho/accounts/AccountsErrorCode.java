/*
 * Holds a fixed set of error codes, each paired with a human-readable message that description()
 * returns.
 */
package com.zoho.accounts;

/**
 * List of known error codes
 * 
 * 
 */
public enum AccountsErrorCode {
	SYS100("Unable to setup system space"), A100("Invalid Data Space Identifier"), SYS101("Invalid SQL Statement"), API100("Invalid authorization header"), API101("API Not supported"), API102(
			"Error occured"), API103("Insufficient data"), API104("Invalid domain"), API105("Insufficient previllage"), API106("Invalid Screen Name"), API107("Invalid Organization name"), API108(
			"Invalid Location name"), API109("Resource not found"), API110("Invalid resource Identifier"), S100("HTTPS Only URL"), S101("Invalid CSRF Token"), API111("Captcha required"), API112(
			"Invalid captcha text"), API113("Invalid Table Name"), API114("Invalid Column Name"), API115("No Definition for Allowed Value"), API116("Invalid Input Value"), API117(
			"Input value exceeds max length"), API118("Invalid username or password"), API119("Node already exists"), API120("Node doest not exists");

	/**
	 * Set once per constant by the constructor; the values are plain text for messages, not keys.
	 */
	private final String description;

	/**
	 * Enum constructors run once per constant as the class loads, so each description is fixed for
	 * the life of the program.
	 */
	private AccountsErrorCode(String description) {
		this.description = description;
	}

	/**
	 * Description of the error codes
	 * @return string
	 */
	public String description() {
		return this.description;
	}

}
