-- Seed data of the web service stand-in (webservice.WebServiceStandIn), loaded into a fresh
-- in-memory H2 database at every start and reset. Dates are relative to the day it is loaded,
-- so that invoices, receipts and temporary stops lie around "today".

CREATE TABLE user_group (code VARCHAR(20) PRIMARY KEY, name VARCHAR(60));
CREATE TABLE app_user (user_id VARCHAR(20) PRIMARY KEY, user_name VARCHAR(60), password VARCHAR(40), group_code VARCHAR(20));
-- The 14 screens and actions a group can be allowed (FormCode 1..14 in the app).
CREATE TABLE form (code INT PRIMARY KEY, name VARCHAR(60));
-- A row grants the form to the group; a missing row denies it.
CREATE TABLE permission (group_code VARCHAR(20), form_code INT, PRIMARY KEY (group_code, form_code));
CREATE TABLE zone (id VARCHAR(20) PRIMARY KEY, name VARCHAR(60), color_code VARCHAR(6));
CREATE TABLE route (id VARCHAR(20) PRIMARY KEY, name VARCHAR(60));
CREATE TABLE vendor (id VARCHAR(20) PRIMARY KEY, name VARCHAR(60));
CREATE TABLE product_group (id VARCHAR(20) PRIMARY KEY, name VARCHAR(60), vendor_code VARCHAR(20));
CREATE TABLE drop_point (id VARCHAR(20) PRIMARY KEY, name VARCHAR(60));
CREATE TABLE driver (id VARCHAR(20) PRIMARY KEY, name VARCHAR(60));
CREATE TABLE delivery_man (id VARCHAR(20) PRIMARY KEY, name VARCHAR(60));
CREATE TABLE pay_mode (name VARCHAR(20) PRIMARY KEY, sort_order INT);
CREATE TABLE company (comp_name VARCHAR(60), additional_name VARCHAR(60), add1 VARCHAR(60), add2 VARCHAR(60), add3 VARCHAR(60),
	country VARCHAR(40), zip VARCHAR(10), phone VARCHAR(20), tax_type VARCHAR(10), tax_value VARCHAR(10), gst_reg_no VARCHAR(20),
	invoice_heading VARCHAR(40), android_version INT);
CREATE TABLE master_setting (code VARCHAR(40) PRIMARY KEY, setting_value INT);
CREATE TABLE product (code VARCHAR(20) PRIMARY KEY, name VARCHAR(60), type VARCHAR(20), display_order INT, show_on_invoice INT,
	monday DECIMAL(10,2), tuesday DECIMAL(10,2), wednesday DECIMAL(10,2), thursday DECIMAL(10,2), friday DECIMAL(10,2),
	saturday DECIMAL(10,2), sunday DECIMAL(10,2));
-- Customer-specific prices: a customer with a price code pays these instead of the product's.
CREATE TABLE price_code (price_code VARCHAR(20), product_code VARCHAR(20),
	monday DECIMAL(10,2), tuesday DECIMAL(10,2), wednesday DECIMAL(10,2), thursday DECIMAL(10,2), friday DECIMAL(10,2),
	saturday DECIMAL(10,2), sunday DECIMAL(10,2), PRIMARY KEY (price_code, product_code));
-- customer_group: HH household, RS retail shop. customer_type: O own, S publisher's.
CREATE TABLE customer (customer_code VARCHAR(20) PRIMARY KEY, customer_name VARCHAR(60), customer_type VARCHAR(5), customer_group VARCHAR(5),
	zone VARCHAR(20), route VARCHAR(20), block VARCHAR(20), unit_no VARCHAR(20), address1 VARCHAR(80), address2 VARCHAR(80),
	postal_code VARCHAR(10), contact_no VARCHAR(20), remarks VARCHAR(80), delivery_remarks VARCHAR(80), drop_point VARCHAR(20),
	delivery_charges DECIMAL(10,2), driver_code VARCHAR(20), delivery_man_code VARCHAR(20), vendor_code VARCHAR(20),
	price_code VARCHAR(20), commission DECIMAL(5,2), invoice_format VARCHAR(5), print_copies INT, show_only_order_paper INT);
-- Copies a customer takes on each weekday and on public holidays (ph), within start_date..end_date.
CREATE TABLE paper_setting (customer_code VARCHAR(20), product_code VARCHAR(20), delivery_charge DECIMAL(10,2),
	monday INT, tuesday INT, wednesday INT, thursday INT, friday INT, saturday INT, sunday INT, ph INT,
	start_date DATE, end_date DATE, PRIMARY KEY (customer_code, product_code, start_date));
CREATE TABLE temp_stop (customer_code VARCHAR(20), product_code VARCHAR(20), from_date DATE, to_date DATE, create_user VARCHAR(20));
CREATE TABLE invoice (invoice_no VARCHAR(20) PRIMARY KEY, invoice_date DATE, customer_code VARCHAR(20),
	sub_total DECIMAL(12,2), delivery_charges DECIMAL(12,2), commission DECIMAL(12,2), net_total DECIMAL(12,2),
	paid_amount DECIMAL(12,2), balance_amount DECIMAL(12,2), credit_amount DECIMAL(12,2), sales_type VARCHAR(10),
	remarks VARCHAR(80), route_code VARCHAR(20), device_id VARCHAR(64), modify_user VARCHAR(20), modify_date DATE);
CREATE TABLE invoice_detail (invoice_no VARCHAR(20), product_code VARCHAR(20), issued_qty INT, add_qty INT, return_qty INT,
	qty INT, price DECIMAL(10,2), total DECIMAL(12,2), PRIMARY KEY (invoice_no, product_code));
CREATE TABLE receipt (receipt_no VARCHAR(20) PRIMARY KEY, receipt_date DATE, customer_code VARCHAR(20), invoice_no VARCHAR(20),
	net_total DECIMAL(12,2), paid_amount DECIMAL(12,2), credit_amount DECIMAL(12,2), pay_mode VARCHAR(20),
	route_code VARCHAR(20), device_id VARCHAR(64), create_user VARCHAR(20), create_date DATE);
CREATE TABLE paper_receive (receive_date DATE, vendor_code VARCHAR(20), group_code VARCHAR(20), route_code VARCHAR(20),
	qty INT, vendor_qty INT, subscriber INT, first_smp_cps INT, management_ads INT, promo_ads INT, direct_outlet INT,
	create_user VARCHAR(20), PRIMARY KEY (receive_date, vendor_code, group_code));
-- Next numbers the service gives to invoices and receipts saved online.
CREATE TABLE running_number (code VARCHAR(20) PRIMARY KEY, prefix VARCHAR(10), next_no INT);
-- Next numbers of invoices and receipts written offline, per device; a row is made at the
-- device's first download.
CREATE TABLE device (device_id VARCHAR(64) PRIMARY KEY, invoice_prefix VARCHAR(10), receipt_prefix VARCHAR(10),
	next_invoice_no INT, next_receipt_no INT);

INSERT INTO user_group VALUES ('ADMIN', 'Administrators'), ('DRIVER', 'Drivers'), ('COLLECT', 'Collectors');
INSERT INTO app_user VALUES
	('admin', 'Office Administrator', 'admin123', 'ADMIN'),
	('driver1', 'Alan Driver', 'pass1', 'DRIVER'),
	('collector', 'Cora Collector', 'pass2', 'COLLECT');
INSERT INTO form VALUES
	(1, 'Settings'), (2, 'Paper Receive'), (3, 'Add Invoice'), (4, 'Invoice Summary'), (5, 'Collection'),
	(6, 'Paper Return'), (7, 'Edit Invoice'), (8, 'Delete Invoice'), (9, 'Paper Stop'), (10, 'Receipt Summary'),
	(11, 'Customer List'), (12, 'Distribution List'), (13, 'Print Collection Report'), (14, 'Temporary Stop Paper');
INSERT INTO permission SELECT 'ADMIN', code FROM form;
INSERT INTO permission VALUES ('DRIVER', 2), ('DRIVER', 3), ('DRIVER', 4), ('DRIVER', 5), ('DRIVER', 6), ('DRIVER', 9),
	('DRIVER', 10), ('DRIVER', 11), ('DRIVER', 12), ('DRIVER', 14),
	('COLLECT', 4), ('COLLECT', 5), ('COLLECT', 10), ('COLLECT', 13);

INSERT INTO zone VALUES ('Z01', 'North', 'FFF2CC'), ('Z02', 'East', 'DDEBF7'), ('Z03', 'West', 'E2EFDA');
INSERT INTO route VALUES ('R01', 'Morning North'), ('R02', 'Morning East'), ('R03', 'Morning West');
INSERT INTO vendor VALUES ('V01', 'Daily Herald Press'), ('V02', 'Evening Courier Ltd'), ('V03', 'Magazine Distributors');
INSERT INTO product_group VALUES
	('G01', 'Herald weekday', 'V01'), ('G02', 'Herald weekend', 'V01'), ('G03', 'Courier', 'V02'),
	('G04', 'Weekly magazines', 'V03'), ('G05', 'Monthly magazines', 'V03');
INSERT INTO drop_point VALUES ('DP01', 'Block 101 lobby'), ('DP02', 'Block 205 lobby'), ('DP03', 'West Hill kiosk');
INSERT INTO driver VALUES ('DR01', 'Alan Driver'), ('DR02', 'Ravi Driver');
INSERT INTO delivery_man VALUES ('DM01', 'Ben Runner'), ('DM02', 'Siti Runner'), ('DM03', 'Omar Runner');
INSERT INTO pay_mode VALUES ('CASH', 1), ('CHEQUE', 2), ('NETS', 3);
INSERT INTO company VALUES ('City Newspaper Agency', 'Home Delivery Services', '12 Harbour Road', '#03-45', 'Harbour Centre',
	'Singapore', '098765', '6123 4567', 'GST', '9', 'M2-1234567-8', 'TAX INVOICE', 1);
INSERT INTO master_setting VALUES ('PRINTOUTSTANDINGHH', 1), ('PRINTOUTSTANDINGRS', 1), ('PRINTPRICEINGHH', 0);

INSERT INTO product VALUES
	('HER', 'Daily Herald', 'Paper', 1, 1, 1.00, 1.00, 1.00, 1.00, 1.00, 1.00, 1.50),
	('COU', 'Evening Courier', 'Paper', 2, 1, 0.80, 0.80, 0.80, 0.80, 0.80, 0.90, 0.90),
	('BIZ', 'Business Times', 'Paper', 3, 1, 1.20, 1.20, 1.20, 1.20, 1.20, 1.20, 1.20),
	('YTH', 'Youth Weekly', 'Magazine', 4, 1, 3.50, 3.50, 3.50, 3.50, 3.50, 3.50, 3.50),
	('HOM', 'Home and Living Monthly', 'Magazine', 5, 1, 6.90, 6.90, 6.90, 6.90, 6.90, 6.90, 6.90),
	('TVG', 'TV Guide', 'Magazine', 6, 1, 2.00, 2.00, 2.00, 2.00, 2.00, 2.00, 2.00),
	('INS', 'Herald supplement', 'Paper', 7, 0, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00);
INSERT INTO price_code VALUES
	('PC1', 'HER', 0.85, 0.85, 0.85, 0.85, 0.85, 0.85, 1.30),
	('PC1', 'COU', 0.70, 0.70, 0.70, 0.70, 0.70, 0.75, 0.75),
	('PC2', 'BIZ', 1.00, 1.00, 1.00, 1.00, 1.00, 1.00, 1.00);

INSERT INTO customer VALUES
	('C1001', 'Lee Wei Ming', 'O', 'HH', 'Z01', 'R01', '101', '#02-11', '101 Harbour Avenue', 'Harbour Estate', '100101', '91110001', '', 'Leave at door', 'DP01', 2.00, 'DR01', 'DM01', 'V01', '', 0.00, 'H', 1, 0),
	('C1002', 'Tan Mei Ling', 'S', 'HH', 'Z01', 'R01', '101', '#05-23', '101 Harbour Avenue', 'Harbour Estate', '100101', '91110002', '', '', 'DP01', 1.00, 'DR01', 'DM01', 'V01', '', 0.00, 'H', 1, 0),
	('C1003', 'Kumar Raj', 'O', 'HH', 'Z01', 'R01', '102', '#01-07', '102 Harbour Avenue', 'Harbour Estate', '100102', '91110003', 'Pays monthly', '', 'DP01', 1.00, 'DR01', 'DM02', 'V01', '', 0.00, 'H', 1, 0),
	('C1004', 'Wong Siew Lan', 'O', 'HH', 'Z02', 'R02', '205', '#10-01', '205 East Coast Street', 'Bayview', '200205', '91110004', '', 'Mailbox', 'DP02', 1.50, 'DR02', 'DM02', 'V01', '', 0.00, 'H', 1, 0),
	('C1005', 'Abdul Rahman', 'S', 'HH', 'Z02', 'R02', '205', '#12-04', '205 East Coast Street', 'Bayview', '200205', '91110005', '', '', 'DP02', 1.00, 'DR02', 'DM02', 'V02', '', 0.00, 'H', 1, 0),
	('C1006', 'Chen Hui', 'O', 'HH', 'Z02', 'R02', '207', '#03-15', '207 East Coast Street', 'Bayview', '200207', '91110006', '', '', 'DP02', 1.00, 'DR02', 'DM03', 'V01', '', 0.00, 'H', 2, 0),
	('C1007', 'Ong Boon Kiat', 'O', 'HH', 'Z03', 'R03', '310', '#07-09', '310 West Hill Road', 'West Hill', '300310', '91110007', '', '', 'DP03', 0.00, 'DR01', 'DM03', 'V01', '', 0.00, 'H', 1, 0),
	('C1008', 'Lim Ai Hua', 'S', 'HH', 'Z03', 'R03', '312', '#02-02', '312 West Hill Road', 'West Hill', '300312', '91110008', '', 'Ring bell', 'DP03', 1.00, 'DR01', 'DM03', 'V01', '', 0.00, 'H', 1, 0),
	('S2001', 'Harbour Minimart', 'O', 'RS', 'Z01', 'R01', '101', '#01-01', '101 Harbour Avenue', 'Harbour Estate', '100101', '62220001', '', 'Back door before 7am', 'DP01', 0.00, 'DR01', 'DM01', 'V01', 'PC1', 10.00, 'R', 2, 0),
	('S2002', 'East Point News Stand', 'O', 'RS', 'Z02', 'R02', '205', '#01-02', '205 East Coast Street', 'Bayview', '200205', '62220002', '', '', 'DP02', 0.00, 'DR02', 'DM02', 'V02', 'PC1', 12.50, 'R', 1, 1),
	('S2003', 'West Hill Provision', 'S', 'RS', 'Z03', 'R03', '310', '#01-05', '310 West Hill Road', 'West Hill', '300310', '62220003', '', '', 'DP03', 0.00, 'DR01', 'DM03', 'V01', 'PC2', 8.00, 'R', 1, 0),
	('S2004', 'Market Street Kiosk', 'O', 'RS', 'Z03', 'R03', '315', '#01-10', '315 Market Street', 'West Hill', '300315', '62220004', '', '', 'DP03', 0.00, 'DR01', 'DM03', 'V03', '', 5.00, 'R', 1, 0);

INSERT INTO paper_setting VALUES
	('C1001', 'HER', 2.00, 1, 1, 1, 1, 1, 1, 1, 1, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('C1001', 'YTH', 0.00, 0, 0, 0, 0, 0, 1, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('C1002', 'HER', 1.00, 1, 1, 1, 1, 1, 1, 1, 1, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('C1002', 'COU', 0.00, 1, 1, 1, 1, 1, 0, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('C1003', 'BIZ', 1.00, 1, 1, 1, 1, 1, 0, 0, 0, DATEADD(DAY, -200, CURRENT_DATE), DATE '2099-12-31'),
	('C1004', 'HER', 1.50, 1, 1, 1, 1, 1, 1, 1, 1, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('C1004', 'TVG', 0.00, 0, 0, 0, 0, 1, 0, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('C1005', 'COU', 1.00, 1, 1, 1, 1, 1, 1, 0, 0, DATEADD(DAY, -100, CURRENT_DATE), DATE '2099-12-31'),
	('C1006', 'HER', 1.00, 2, 2, 2, 2, 2, 2, 2, 1, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('C1007', 'HER', 0.00, 1, 1, 1, 1, 1, 1, 1, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('C1008', 'BIZ', 1.00, 1, 1, 1, 1, 1, 0, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2001', 'HER', 0.00, 10, 10, 10, 10, 10, 10, 15, 10, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2001', 'COU', 0.00, 5, 5, 5, 5, 5, 5, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2001', 'YTH', 0.00, 0, 0, 0, 0, 0, 3, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2002', 'HER', 0.00, 8, 8, 8, 8, 8, 8, 8, 8, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2002', 'COU', 0.00, 6, 6, 6, 6, 6, 6, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2002', 'TVG', 0.00, 0, 0, 0, 0, 4, 0, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2003', 'BIZ', 0.00, 5, 5, 5, 5, 5, 0, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2003', 'HER', 0.00, 6, 6, 6, 6, 6, 6, 6, 6, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2004', 'HER', 0.00, 4, 4, 4, 4, 4, 4, 4, 4, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31'),
	('S2004', 'HOM', 0.00, 2, 0, 0, 0, 0, 0, 0, 0, DATEADD(DAY, -365, CURRENT_DATE), DATE '2099-12-31');

INSERT INTO temp_stop VALUES
	('C1001', 'HER', DATEADD(DAY, 2, CURRENT_DATE), DATEADD(DAY, 9, CURRENT_DATE), 'admin'),
	('C1004', 'HER', DATEADD(DAY, -1, CURRENT_DATE), DATEADD(DAY, 5, CURRENT_DATE), 'driver1'),
	('C1006', 'HER', DATEADD(DAY, -10, CURRENT_DATE), DATEADD(DAY, -3, CURRENT_DATE), 'admin'),
	('C1008', 'BIZ', CURRENT_DATE, DATEADD(DAY, 2, CURRENT_DATE), 'driver1');

-- net_total = sub_total + delivery_charges - commission; balance_amount = net_total - paid_amount - credit_amount.
INSERT INTO invoice VALUES
	('INV000001', DATEADD(DAY, -45, CURRENT_DATE), 'C1001', 44.00, 2.00, 0.00, 46.00, 46.00, 0.00, 0.00, 'HHSA', '', 'R01', '', 'admin', DATEADD(DAY, -45, CURRENT_DATE)),
	('INV000002', DATEADD(DAY, -15, CURRENT_DATE), 'C1001', 30.00, 2.00, 0.00, 32.00, 0.00, 32.00, 0.00, 'HHSA', '', 'R01', '', 'admin', DATEADD(DAY, -15, CURRENT_DATE)),
	('INV000003', DATEADD(DAY, -15, CURRENT_DATE), 'C1002', 47.60, 1.00, 0.00, 48.60, 20.00, 28.60, 0.00, 'HHSA', '', 'R01', '', 'admin', DATEADD(DAY, -15, CURRENT_DATE)),
	('INV000004', DATEADD(DAY, -15, CURRENT_DATE), 'C1004', 38.00, 1.50, 0.00, 39.50, 0.00, 39.50, 0.00, 'HHSA', '', 'R02', '', 'admin', DATEADD(DAY, -15, CURRENT_DATE)),
	('INV000005', DATEADD(DAY, -15, CURRENT_DATE), 'C1007', 30.00, 0.00, 0.00, 30.00, 0.00, 30.00, 0.00, 'HHSA', 'Late payer', 'R03', '', 'admin', DATEADD(DAY, -15, CURRENT_DATE)),
	('INV000006', DATEADD(DAY, -2, CURRENT_DATE), 'S2001', 12.00, 0.00, 1.20, 10.80, 0.00, 10.80, 0.00, 'RSSA', '', 'R01', '', 'driver1', DATEADD(DAY, -2, CURRENT_DATE)),
	('INV000007', DATEADD(DAY, -1, CURRENT_DATE), 'S2002', 11.00, 0.00, 1.38, 9.62, 0.00, 9.62, 0.00, 'RSSA', '', 'R02', '', 'driver1', DATEADD(DAY, -1, CURRENT_DATE)),
	('INV000008', DATEADD(DAY, -1, CURRENT_DATE), 'S2003', 11.00, 0.00, 0.88, 10.12, 10.12, 0.00, 0.00, 'RSSA', '', 'R03', '', 'driver1', DATEADD(DAY, -1, CURRENT_DATE));
INSERT INTO invoice_detail VALUES
	('INV000001', 'HER', 30, 0, 0, 30, 1.00, 30.00), ('INV000001', 'YTH', 4, 0, 0, 4, 3.50, 14.00),
	('INV000002', 'HER', 30, 0, 0, 30, 1.00, 30.00),
	('INV000003', 'HER', 30, 0, 0, 30, 1.00, 30.00), ('INV000003', 'COU', 22, 0, 0, 22, 0.80, 17.60),
	('INV000004', 'HER', 30, 0, 0, 30, 1.00, 30.00), ('INV000004', 'TVG', 4, 0, 0, 4, 2.00, 8.00),
	('INV000005', 'HER', 30, 0, 0, 30, 1.00, 30.00),
	('INV000006', 'HER', 10, 0, 0, 10, 0.85, 8.50), ('INV000006', 'COU', 5, 0, 0, 5, 0.70, 3.50),
	('INV000007', 'HER', 8, 0, 0, 8, 0.85, 6.80), ('INV000007', 'COU', 6, 0, 0, 6, 0.70, 4.20),
	('INV000008', 'BIZ', 5, 0, 0, 5, 1.00, 5.00), ('INV000008', 'HER', 6, 0, 0, 6, 1.00, 6.00);
INSERT INTO receipt VALUES
	('RC000001', DATEADD(DAY, -40, CURRENT_DATE), 'C1001', 'INV000001', 46.00, 46.00, 0.00, 'CASH', 'R01', '', 'admin', DATEADD(DAY, -40, CURRENT_DATE)),
	('RC000002', DATEADD(DAY, -10, CURRENT_DATE), 'C1002', 'INV000003', 48.60, 20.00, 0.00, 'CHEQUE', 'R01', '', 'driver1', DATEADD(DAY, -10, CURRENT_DATE)),
	('RC000003', DATEADD(DAY, -1, CURRENT_DATE), 'S2003', 'INV000008', 10.12, 10.12, 0.00, 'CASH', 'R03', '', 'driver1', DATEADD(DAY, -1, CURRENT_DATE));
INSERT INTO paper_receive VALUES
	(DATEADD(DAY, -1, CURRENT_DATE), 'V01', 'G01', 'R01', 120, 100, 15, 2, 1, 1, 1, 'driver1');

INSERT INTO running_number VALUES ('INVOICE', 'INV', 9), ('RECEIPT', 'RC', 4);
