#!/usr/bin/env bash
# Databases of the RAZ SQL demos: sales_test with the Orders table, in the column types
# SQLRAZDemoUtil.createTable gives (SQLRAZDemoUtil loads conf/raz/Order.csv into it, SQLRAZCMDLineDemo
# queries it), and sales_region, whose Orders refer to their Customers by a foreign key (a question over
# both tables joins them; their Order_Date, two of them in a December, gives a date question its
# condition). Needs the MariaDB of 10-databases.sh. Safe to run more than once.
set -euo pipefail
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS sales_test;
CREATE TABLE IF NOT EXISTS sales_test.Orders(Order_ID bigint(19),Product_ID bigint(19),Customer_ID bigint(19),Order_Date bigint(19),Order_Priority varchar(100),Order_Quantity bigint(19),unit_price double,profit double,Sales double,Discount double,ship_mode varchar(100),shipping_cost double);
CREATE DATABASE IF NOT EXISTS sales_region;
CREATE TABLE IF NOT EXISTS sales_region.Customers(Customer_ID bigint(19) PRIMARY KEY,Region varchar(100)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS sales_region.Orders(Order_ID bigint(19) PRIMARY KEY,Customer_ID bigint(19),Sales double,Order_Date datetime,FOREIGN KEY (Customer_ID) REFERENCES sales_region.Customers(Customer_ID)) ENGINE=InnoDB;
INSERT IGNORE INTO sales_region.Customers VALUES (1,'East'),(2,'West'),(3,'East');
REPLACE INTO sales_region.Orders VALUES (10,1,100,'2010-12-15'),(11,2,50,'2011-06-20'),(12,3,25,'2011-12-02'),(13,1,5,'2012-01-09');
SQL
echo "sales_test and sales_region ready"
