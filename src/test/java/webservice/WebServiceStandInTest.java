/*
 * Checks WebServiceStandIn over plain JUnit by sending SOAP requests through HttpTransportSE. One
 * service serves the whole class and is reset before every test, so data saved in one test cannot
 * show up in another. Each test goes through call(), which takes name and value pairs, builds the
 * request and parses the JSON text that the method returns. The tests cover filtered reads, an
 * invoice and a receipt written and read back, and the refusal of device activation.
 */
package webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The stand-in over real SOAP calls, through the same client classes the app uses.
 */
public class WebServiceStandInTest {

	/**
	 * Started once for the class and shared by every test. resetData keeps the tests independent
	 * of each other.
	 */
	private static WebServiceStandIn service;

	@BeforeClass
	public static void startService() throws Exception {
		service = WebServiceStandIn.start(0);
	}

	@AfterClass
	public static void stopService() throws Exception {
		service.stop();
	}

	@Before
	public void resetData() throws Exception {
		service.reset();
	}

	@Test
	public void readFiltersByTheParametersSent() throws Exception {
		JSONArray shops = call("fncGetRetailCustomer", "Zone", "Z03");
		assertEquals(2, shops.length());
		assertEquals("S2003", shops.getJSONObject(0).getString("ID"));
		// An empty zone is expected to return all four shops, more than the two in Z03.
		assertEquals(4, call("fncGetRetailCustomer", "Zone", "").length());

		JSONObject customer = call("fncGetCustomer", "CustomerCode", "C1001").getJSONObject(0);
		assertEquals("R01", customer.getString("CustomreRoute"));
	}

	@Test
	public void savedInvoiceAndReceiptAreReadBack() throws Exception {
		String invoiceNo = call("fncSaveInvoice", "sHeader", "^1/12/2026^S2001^20.00^R01^driver1^device", "sDetail", "HER^10^0.85!COU^5^0.70")
				.getJSONObject(0).getString("Result");
		JSONObject header = call("fncGetInvoiceHeaderByInvoiceNo", "sInvoiceNo", invoiceNo).getJSONObject(0);
		// The test expects the first field of the saved date to be padded to two digits when it is
		// read back.
		assertEquals("01/12/2026", header.getString("InvoiceDate"));
		assertEquals(18.0, header.getDouble("InvoiceBalanceAmt"), 0.001);
		assertEquals(2, call("fncGetInvoiceDetailByInvoiceNoForPrint", "sInvoiceNo", invoiceNo).length());

		String receipts = call("fncSaveReceipt", "sRouteCode", "R01", "sDeviceID", "device", "sUser", "driver1",
				"Data", "^2/12/2026^S2001^" + invoiceNo + "^18.00^10.0^1.0^CASH").getJSONObject(0).getString("Result");
		// The receipt numbers are sent wrapped in single quotes.
		JSONObject receipt = call("fncGetMultipleReceipt", "ReceiptNo", "'" + receipts + "'").getJSONObject(0);
		assertEquals(7.0, receipt.getDouble("TotalBalance"), 0.001);
		// Paper holds JSON text, so it is parsed a second time to count its entries.
		assertEquals(2, new JSONArray(receipt.getString("Paper")).length());
	}

	@Test
	public void deviceIsNeverActivated() throws Exception {
		assertFalse(call("fncValidateDevice", "DeviceID", "any").getJSONObject(0).getBoolean("Result"));
		JSONObject activation = call("fncDeviceActivation", "DeviceID", "any", "ActivationCode", "1234").getJSONObject(0);
		assertFalse(activation.getBoolean("Result"));
		assertTrue(activation.getString("Messge").length() > 0);
	}

	/**
	 * The arguments are read as name and value pairs. An odd count makes the last name read past
	 * the end of the array and throw.
	 */
	private static JSONArray call(String function, String... namesAndValues) throws Exception {
		SoapObject request = new SoapObject(WebServiceStandIn.NAMESPACE, function);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			PropertyInfo param = new PropertyInfo();
			param.setName(namesAndValues[i]);
			param.setValue(namesAndValues[i + 1]);
			request.addProperty(param);
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope();
		envelope.setOutputSoapObject(request);
		// The SOAP action is the namespace followed by the method name.
		new HttpTransportSE(service.getUrl()).call(WebServiceStandIn.NAMESPACE + function, envelope);
		// The method's result element holds JSON text, which is parsed into the array the tests
		// read.
		return new JSONArray((String) envelope.getResponse());
	}
}
