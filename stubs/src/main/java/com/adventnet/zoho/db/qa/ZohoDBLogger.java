// Stand-in for the ZohoDB QA logger class; its name is the name of the log the columnar loggers report to.
package com.adventnet.zoho.db.qa;

public class ZohoDBLogger {
}
