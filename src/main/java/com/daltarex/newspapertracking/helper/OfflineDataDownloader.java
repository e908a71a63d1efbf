/*
 * Rebuilds the local offline database from a fixed chain of SOAP calls: users, permissions,
 * functions, zones, routes, product groups, products, price codes, vendors, drivers, delivery men,
 * drop points, pay modes, customers, paper settings, temporary stops, invoices, invoice details,
 * and finally the next running numbers. startDownloadSilently clears the tables, then starts the
 * first call. Each listener stores its rows and only then starts the next call with the next
 * listener, so the steps never overlap and always run in this order. Every step shares one
 * progress dialog, the DBHelper and the switchToOffline flag that the last step reads. Any network
 * failure goes to onError, which clears the tables again.
 */
package com.daltarex.newspapertracking.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.daltarex.newspapertracking.HomeActivity;
import com.daltarex.newspapertracking.R;
import com.daltarex.newspapertracking.util.Constants;
import com.daltarex.newspapertracking.util.SoapAccessTask;
import com.daltarex.newspapertracking.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;

public class OfflineDataDownloader implements Constants{
	
	/**
	 * Activity used to build dialogs, post work back with runOnUiThread, create each
	 * SoapAccessTask, and finish itself when a response cannot be parsed.
	 */
	private Activity context;
	/**
	 * Holds every row inserted by the listeners; it is truncated both before a download and after
	 * any failed step.
	 */
	private DBHelper dbHelper;
	/**
	 * Owns the single progress dialog, which is shown in startDownloadSilently and relabelled at
	 * each step. It is dismissed only by onError or by the final successful step.
	 */
	private UIHelper helper;
	/**
	 * Written by startDownloadSilently and read only by GetNextInvoiceNumberListener, after the
	 * entire chain has succeeded.
	 */
	private boolean switchToOffline;
	
	/**
	 * The UIHelper is built on the same activity, so its dialog and toasts belong to the screen
	 * that started the download.
	 */
	public OfflineDataDownloader(Activity context, DBHelper dbHelper) {
		this.context = context;
		this.dbHelper = dbHelper;
		helper = new UIHelper(context);
	}
	
	
	/**
	 * Asks for confirmation before wiping and reloading the data. The dialog cannot be cancelled
	 * by tapping outside it, so the user must choose a button; cancel only dismisses it, and no
	 * tables are touched.
	 */
	public void start(final boolean switchToOffline) {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.download)
			  .setMessage(R.string.do_you_want_to_download_data)
			  .setCancelable(false)
			  .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					startDownloadSilently(switchToOffline);
					
				}
			})
			  .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
				}
			});
			
			dialog.show();
		
	}
	
	/**
	 * Starts the download with no confirmation. The progress dialog appears first, so it is
	 * already on screen while the tables are being truncated.
	 */
	public void startDownloadSilently(boolean switchToOffline) {
		
		helper.showProgressDialog(R.string.downloading_user_details);
		// Kept in a field because the callbacks cannot see this parameter, and it is needed only
		// at the very end of the chain.
		OfflineDataDownloader.this.switchToOffline = switchToOffline;
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				// Truncation runs on this background thread, and the first request is posted only
				// after it returns. This means no inserted row can be wiped by a truncate that
				// finishes late.
				dbHelper.truncateTables();
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						// The user-details request is sent with null parameters; its result
						// arrives in GetUsersListener, which begins the chain.
						new SoapAccessTask(context, "fncGetUserDetails", null, new GetUsersListener()).execute();
						
					}
				});
				
			}
		};
		
		thread.start();
		
	}
	
	/**
	 * The shared failure path for every step. It clears the tables off the UI thread, so rows from
	 * earlier, successful steps are not left behind. It then returns to the UI thread to close the
	 * dialog and show a toast.
	 */
	private void onError(final SoapAccessTask.ErrorType error) {
		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				dbHelper.truncateTables();
				context.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						helper.dismissProgressDialog();
						// Only the no-network error gets its own message; every other ErrorType
						// shows the generic download error.
						if(error == SoapAccessTask.ErrorType.NETWORK_UNAVAILABLE) {
							helper.showLongToast(R.string.error_downloading_data_no_network_connection);
						} else {
							helper.showLongToast(R.string.error_downloading_data);
						}
						
					}
				});
				
			}
		};
		
		thread.start();
		
	}
	
	/**
	 * First step: saves each user record with addUser, then requests user permissions.
	 */
	private class GetUsersListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			

			try {
				// An empty array skips the loop, and the chain still moves on to the next step. A
				// missing key or a non-object element throws JSONException from getString or
				// getJSONObject.
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addUser(object.getString("UserId"), object.getString("UserName"), object.getString("Password"), object.getString("UserGroupCode"));
				}
				
				helper.updateProgressDialog(R.string.downloading_user_permissions);
				// The next request is created only after every row has been inserted. This is what
				// keeps the steps strictly one after another.
				new SoapAccessTask(context, "fncGetUserPermissionForOffline", null, new GetUserPermissionListener()).execute();
				
			} catch (JSONException e) {
				// A parse failure finishes the activity directly rather than calling onError. So
				// no toast is shown, and the tables are not truncated here.
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Stores ID/Name pairs through the generic addDataToTable into user_permission. The same row
	 * shape is used for functions, zones, routes, product groups, vendors, drivers, delivery men
	 * and drop points.
	 */
	private class GetUserPermissionListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addDataToTable("user_permission", object.getString("ID"), object.getString("Name"));
				}
				
				helper.updateProgressDialog(R.string.downloading_function_details);
				new SoapAccessTask(context, "fncGetFunctionDetails", null, new GetFunctionDetailsListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);			
		}
		
	}
	
	/**
	 * Function details go into function_details; the next step is zones.
	 */
	private class GetFunctionDetailsListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addDataToTable("function_details", object.getString("ID"), object.getString("Name"));
				}
				
				helper.updateProgressDialog(R.string.downloading_zones);
				new SoapAccessTask(context, "fncGetZone", null, new GetZoneListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Zones go into zone; the next step is routes.
	 */
	private class GetZoneListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addDataToTable("zone", object.getString("ID"), object.getString("Name"));
				}
				
				helper.updateProgressDialog(R.string.downloading_routes);
				new SoapAccessTask(context, "fncGetRoute", null, new GetRouteListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Routes go into route; the next step is product groups.
	 */
	private class GetRouteListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addDataToTable("route", object.getString("ID"), object.getString("Name"));
				}
				
				helper.updateProgressDialog(R.string.downloading_product_group_list);
				new SoapAccessTask(context, "fncGetProductGroup", null, new GetProductGroupListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Product groups go into product_group; the next step is the product list.
	 */
	private class GetProductGroupListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addDataToTable("product_group", object.getString("ID"), object.getString("Name"));
				}
				
				helper.updateProgressDialog(R.string.downloading_product_list);
				new SoapAccessTask(context, "fncGetProductList", null, new GetProductListListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Each product brings a code, a name, a type, a display order and one price per weekday. All
	 * of these are passed on as strings, without being parsed.
	 */
	private class GetProductListListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					// The keys must match the response exactly, because JSONObject.getString is
					// case-sensitive and throws when a key is absent.
					dbHelper.addProduct(object.getString("ProductCode"), 
										object.getString("ProductName"), 
										object.getString("ProductType"), 
										object.getString("ProductDispOrder"), 
										object.getString("MondayPrice"), 
										object.getString("TuesdayPrice"), 
										object.getString("WednesdayPrice"), 
										object.getString("ThursdayPrice"), 
										object.getString("FridayPrice"), 
										object.getString("SaturdayPrice"), 
										object.getString("SundayPrice"));
				}
				
				helper.updateProgressDialog(R.string.downloading_discounted_price_list);
				new SoapAccessTask(context, "fncGetPriceCode", null, new GetPriceCodeListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Stores the discounted prices per price code and product, with one value per weekday; the
	 * next step is vendors.
	 */
	private class GetPriceCodeListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					// The weekday keys use the mixed capitalisation the response carries, so
					// "WednesDay" and "Wednesday" are different keys to getString.
					dbHelper.addPriceCode(object.getString("PriceCode"), 
									      object.getString("ProductCode"), 
									      object.getString("ProductName"), 
									      object.getString("Monday"), 
									      object.getString("Tuesday"), 
									      object.getString("WednesDay"), 
									      object.getString("ThursDay"), 
									      object.getString("FriDay"), 
									      object.getString("SaturDay"), 
									      object.getString("Sunday"));
				}
				
				helper.updateProgressDialog(R.string.downloading_vendor_list);
				new SoapAccessTask(context, "fncGetVendor", null, new GetVendorListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Vendors go into vendor; the next step is drivers.
	 */
	private class GetVendorListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addDataToTable("vendor", object.getString("ID"), object.getString("Name"));
				}
				
				helper.updateProgressDialog(R.string.downloading_driver_list);
				new SoapAccessTask(context, "fncGetDriver", null, new GetDriverListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Drivers go into driver; the next step is delivery men.
	 */
	private class GetDriverListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addDataToTable("driver", object.getString("ID"), object.getString("Name"));
				}
				
				helper.updateProgressDialog(R.string.downloading_delivery_man_list);
				new SoapAccessTask(context, "fncGetDeliveryMan", null, new GetDeliveryManListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Delivery men go into delivery_man; the next step is drop points.
	 */
	private class GetDeliveryManListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addDataToTable("delivery_man", object.getString("ID"), object.getString("Name"));
				}
				
				helper.updateProgressDialog(R.string.downloading_drop_point_list);
				new SoapAccessTask(context, "fncGetDropPoint", null, new GetDropPointListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Drop points go into drop_point; the next step is payment modes.
	 */
	private class GetDropPointListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addDataToTable("drop_point", object.getString("ID"), object.getString("Name"));
				}
				
				helper.updateProgressDialog(R.string.downloading_payment_modes);
				new SoapAccessTask(context, "fncGetPaymode", null, new GetPayModeListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Each payment mode has a single field, stored with addPayMode; the next step is customers.
	 */
	private class GetPayModeListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				for(int i = 0;i < jsonArray.length();i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					dbHelper.addPayMode(object.getString("Paymode"));
				}
				
				helper.updateProgressDialog(R.string.downloading_customer_list);
				new SoapAccessTask(context, "fncGetCustomer", null, new GetCustomerListener()).execute();
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * From this step on, the inserts run on a new thread, so the thread that delivered the
	 * callback is not held for the whole loop. The dialog update and the next request are then
	 * posted back with runOnUiThread.
	 */
	private class GetCustomerListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(final JSONArray jsonArray) {
			
			// The array is final so that the anonymous thread can capture it.
			Thread thread = new Thread() {
				
				@Override
				public void run() {
					
					try {
						for(int i = 0;i < jsonArray.length();i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							// Each customer row passes twenty-four string fields, in this order,
							// to addCustomer. The keys are read exactly as spelled, and one
							// missing key aborts the whole step.
							dbHelper.addCustomer(object.getString("CustomerCode"), 
												 object.getString("CustomerName"), 
												 object.getString("CustomerType"), 
												 object.getString("CustomerGroup"), 
												 object.getString("CustomreRoute"), 
												 object.getString("Block"), 
												 object.getString("UnitNo"), 
												 object.getString("CustAddress1"), 
												 object.getString("CustAddress2"), 
												 object.getString("CustPostalCode"), 
												 object.getString("CustContactNo"), 
												 object.getString("CustRemarks"), 
												 object.getString("CustDeliveryRemarks"), 
												 object.getString("CustZone"), 
												 object.getString("DropPoint"), 
												 object.getString("DeliveryCharges"), 
												 object.getString("DriverCode"), 
												 object.getString("DeliveryManCode"), 
												 object.getString("VendorCode"), 
												 object.getString("PriceCode"), 
												 object.getString("Commission"), 
												 object.getString("InvoiceFormat"), 
												 object.getString("PrintCopies"), 
												 object.getString("ShowOnlyOrderPaper"));
						}
						
						// Posting to the UI thread keeps the dialog update and the creation of the
						// next task off the worker thread.
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								helper.updateProgressDialog(R.string.downloading_paper_settings);
								new SoapAccessTask(context, "fncGetPaperSettingByCustomerCode", null, new GetPaperSettingListener()).execute();

							}
						});
						
					} catch (final JSONException e) {
						// The exception is captured as final, and finish runs on the UI thread,
						// because Activity methods belong there.
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								e.printStackTrace();
								context.finish();
								
							}
						});	
						
					}
					
				}
			};
			
			thread.start();
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Stores per-customer, per-product settings: a delivery charge, one value for each weekday,
	 * PH, and a start and end date. The next step is temporary stops, limited to a date window.
	 */
	private class GetPaperSettingListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(final JSONArray jsonArray) {
			
			Thread thread = new Thread() {
				
				@Override
				public void run() {
					
					try {
						for(int i = 0;i < jsonArray.length();i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							dbHelper.addPaperSetting(object.getString("CustomerCode"), 
										 object.getString("ProductCode"), 
										 object.getString("DeliveryCharge"), 
										 object.getString("Monday"), 
										 object.getString("Tuesday"), 
										 object.getString("Wednesday"), 
										 object.getString("Thursday"), 
										 object.getString("Friday"), 
										 object.getString("Saturday"), 
										 object.getString("Sunday"), 
										 object.getString("PH"), 
										 object.getString("StartDate"), 
										 object.getString("EndDate"));
						}
						
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								// The window runs from two months before now to two months after.
								// Calendar.add on MONTH carries into the year, so subtracting two
								// months in January gives November of the previous year.
								Calendar fromDate = Calendar.getInstance();
								fromDate.add(Calendar.MONTH, -2);
								Calendar toDate = Calendar.getInstance();
								toDate.add(Calendar.MONTH, 2);
								helper.updateProgressDialog(R.string.downloading_paper_stop_details);
								
								List<PropertyInfo> propertyInfos = new ArrayList<PropertyInfo>();
								// An empty customer code is sent as sCustomerCode, so this request
								// is not tied to one customer.
								propertyInfos.add(Util.newPropertyInfo("sCustomerCode", ""));
								// Dates are written day/month/year with no zero padding. MONTH is
								// zero-based, hence the +1: day 5 with MONTH 0 produces "5/1/"
								// followed by the year.
								propertyInfos.add(Util.newPropertyInfo("sFromDate", fromDate.get(Calendar.DATE) + "/" + (fromDate.get(Calendar.MONTH) + 1) + "/" + fromDate.get(Calendar.YEAR)));
								propertyInfos.add(Util.newPropertyInfo("sTodate", toDate.get(Calendar.DATE) + "/" + (toDate.get(Calendar.MONTH) + 1) + "/" + toDate.get(Calendar.YEAR)));
								
								new SoapAccessTask(context, "fncGetpaperTempStop", propertyInfos, new GetTempPaperListener()).execute();

							}
						});
						
					} catch (final JSONException e) {
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								e.printStackTrace();
								context.finish();
								
							}
						});	
						
					}
					
				}
			};
			
			thread.start();
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Stores each temporary stop's customer, product and from/to dates; the next step is the
	 * outstanding invoice list.
	 */
	private class GetTempPaperListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(final JSONArray jsonArray) {
			
			Thread thread = new Thread() {
				
				@Override
				public void run() {
					
					try {
						for(int i = 0;i < jsonArray.length();i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							dbHelper.addPaperTempStop(object.getString("CustomerCode"), 
													  object.getString("ProductCode"), 
													  object.getString("FromDate"), 
													  object.getString("ToDate"));
						}
						
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								helper.updateProgressDialog(R.string.downloading_invoice_list);
								new SoapAccessTask(context, "fncGetOutstandingInvoiceListWithouCustomerInfo", null, new GetInvoiceListener()).execute();

							}
						});
						
					} catch (final JSONException e) {
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								e.printStackTrace();
								context.finish();
								
							}
						});	
						
					}
					
				}
			};
			
			thread.start();
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Saves each outstanding invoice header, with its totals, paid, balance and credit amounts,
	 * delivery charges and commission; the next step is the invoice line items.
	 */
	private class GetInvoiceListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(final JSONArray jsonArray) {
			
			Thread thread = new Thread() {
				
				@Override
				public void run() {
					
					try {
						for(int i = 0;i < jsonArray.length();i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							dbHelper.addInvoice(object.getString("InvoiceNo"), 
												object.getString("InvoiceDate"), 
												object.getString("CustomerCode"), 
												object.getString("InvoiceNetTotal"), 
												object.getString("InvoicePaidAmt"), 
												object.getString("InvoiceBalanceAmt"), 
												object.getString("InvoiceCreditAmount"), 
												object.getString("SubTotal"), 
												object.getString("SalesType"), 
												object.getString("Remarks"), 
												object.getString("DeliveryCharges"), 
												object.getString("Commission"));
						}
						
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								helper.updateProgressDialog(R.string.downloading_invoice_details);
								new SoapAccessTask(context, "fncGetOutstandingInvoiceDetailList", null, new GetInvoiceDetailListener()).execute();

							}
						});
						
					} catch (final JSONException e) {
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								e.printStackTrace();
								context.finish();

							}
						});	
						
					}
					
				}
			};
			
			thread.start();
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Saves invoice lines keyed by InvoiceNo, with issue, added, returned and net quantities, a
	 * price and a total. The last request then identifies this device.
	 */
	private class GetInvoiceDetailListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(final JSONArray jsonArray) {
			
			Thread thread = new Thread() {
				
				@Override
				public void run() {
					
					try {
						for(int i = 0;i < jsonArray.length();i++) {
							JSONObject object = jsonArray.getJSONObject(i);
							dbHelper.addInvoiceDetail(object.getString("InvoiceNo"), 
													  object.getString("PaperCode"), 
													  object.getString("IssueQty"), 
													  object.getString("AddQty"), 
													  object.getString("RetutnQty"), 
													  object.getString("Qty"), 
													  object.getString("Price"), 
													  object.getString("Total"));
						}
						
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								
								List<PropertyInfo> propertyInfos = new ArrayList<PropertyInfo>();
								// The device is identified by Settings.Secure.ANDROID_ID, so the
								// server answers with the running numbers for this device.
								propertyInfos.add(Util.newPropertyInfo("DeviceID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
								
								helper.updateProgressDialog(R.string.downloading_next_invoice_number);
								
								new SoapAccessTask(context, "fncGetNextRunningNumber", propertyInfos, new GetNextInvoiceNumberListener()).execute();

							}
						});
						
					} catch (final JSONException e) {
						context.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								e.printStackTrace();
								context.finish();
								
							}
						});	
						
					}
					
				}
			};
			
			thread.start();
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}
	
	/**
	 * Final step: stores the device's next invoice and receipt numbers and prefixes, then ends the
	 * download.
	 */
	private class GetNextInvoiceNumberListener implements SoapAccessTask.CallbackInterface {
		
		@Override
		public void onSuccess(JSONArray jsonArray) {
			
			try {
				// Only the first element is read, and any others are ignored. An empty array makes
				// getJSONObject(0) throw, which finishes the activity.
				JSONObject object = jsonArray.getJSONObject(0);
				dbHelper.addDeviceDetail(
				object.getString("NextInvoiceNo"),
				object.getString("NextReceiptNo"),
				object.getString("InvoicePrefix"),
				object.getString("ReceiptPrefix"));
				
				// This is the only place where a complete download closes the dialog and reports
				// success.
				helper.dismissProgressDialog();
				helper.showLongToast(R.string.data_downloaded_successfully);
				
				// With switchToOffline set, the offline mode is saved, HomeActivity is opened, and
				// the current activity is finished. Without it, the user stays on the current
				// screen.
				if(switchToOffline) {
					
					new SettingsManager(context).setDeviceOffline(true);
					context.startActivity(new Intent(context, HomeActivity.class));
					context.finish();
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				context.finish();
			}
			
		}

		@Override
		public void onFailure(SoapAccessTask.ErrorType error) {
			onError(error);
		}
		
	}

}
