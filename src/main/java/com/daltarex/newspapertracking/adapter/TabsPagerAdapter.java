/*
 * Supplies three tab pages for one customer: paper orders, temporary stops and invoices, in that
 * order.
 */
package com.daltarex.newspapertracking.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.daltarex.newspapertracking.fragment.InvoiceFragment;
import com.daltarex.newspapertracking.fragment.PaperOrderFragment;
import com.daltarex.newspapertracking.fragment.TempStopFragment;
import com.daltarex.newspapertracking.model.Customer;

public class TabsPagerAdapter extends FragmentPagerAdapter {
 
	private Customer customer;
	
	public TabsPagerAdapter(FragmentManager fm, Customer customer) {
        super(fm);
        this.customer = customer;
    }
 
    @Override
    public Fragment getItem(int index) {
    	Fragment fragment = null;
    	// Each page gets the same customer; an index outside 0 to 2 returns null.
    	switch (index) {
        case 0:
        	fragment = PaperOrderFragment.newInstance(customer);
            break;
        case 1:
        	fragment = TempStopFragment.newInstance(customer);
            break;
        case 2:
        	fragment = InvoiceFragment.newInstance(customer);
           break;
        }
    	return fragment;
    }
 
    /**
     * The count must match the cases handled in getItem.
     */
    @Override
    public int getCount() {
        // get item count - equal to number of tabs
        return 3;
    }
 
}
