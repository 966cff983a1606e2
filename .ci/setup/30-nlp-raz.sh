#!/usr/bin/env bash
# Database of the RAZ SQL demos (SQLRAZDemoUtil loads conf/raz/Order.csv into it, SQLRAZCMDLineDemo
# queries it): database sales_test with the Orders table, in the column types SQLRAZDemoUtil.createTable
# gives. Needs the MariaDB of 10-databases.sh. Safe to run more than once.
set -euo pipefail
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS sales_test;
CREATE TABLE IF NOT EXISTS sales_test.Orders(Order_ID bigint(19),Product_ID bigint(19),Customer_ID bigint(19),Order_Date bigint(19),Order_Priority varchar(100),Order_Quantity bigint(19),unit_price double,profit double,Sales double,Discount double,ship_mode varchar(100),shipping_cost double);
SQL
echo "sales_test ready"
