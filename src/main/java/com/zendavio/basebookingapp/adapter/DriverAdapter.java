/*
 * Binds drivers to a spinner: the closed view shows the driver's display name in bold, while each
 * drop-down row shows the driver's name. The constructor keeps the caller's list, and setDrivers
 * and clear change that list in place. getDrivers returns the same list, so callers holding it see
 * every change.
 */
package com.zendavio.basebookingapp.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.Driver;

import java.util.List;

public class DriverAdapter extends BaseAdapter {

    private AbstractWebserviceActivity context;
    private List<Driver> drivers;

    public DriverAdapter(AbstractWebserviceActivity context, List<Driver> drivers) {
        this.context = context;
        this.drivers = drivers;
    }

    @Override
    public int getCount() {
        return drivers.size();
    }

    @Override
    public Driver getItem(int position) {
        return drivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The driver id is an object, so its hashCode serves as the row id; drivers with equal ids
        // get the same row id.
        return getItem(position).getId().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        final Driver driver = getItem(position);
        final TextView text1 = ViewHolder.get(convertView, android.R.id.text1);
        text1.setTypeface(null, Typeface.BOLD);
        text1.setText(driver.getDisplayName());

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        final Driver driver = getItem(position);
        final TextView text1 = ViewHolder.get(convertView, android.R.id.text1);
        // The drop-down uses getName while the closed view uses getDisplayName, so the two texts
        // can differ for the same driver.
        text1.setText(driver.getName());

        return convertView;
    }

    /**
     * Returns the index found with equals, or -1 when the driver is absent or indexOf throws.
     */
    public int getPosition(Driver driver)
    {
        try {
            return drivers.indexOf(driver);
        }catch (Exception e)
        {
            return -1;
        }
    }

    public List<Driver> getDrivers() {
        return drivers;
    }

    /**
     * Copies into the existing list instead of replacing it, so the list returned by getDrivers
     * stays current; clear runs first, so passing getDrivers() itself leaves the list empty.
     */
    public void setDrivers(List<Driver> drivers) {
        this.drivers.clear();
        this.drivers.addAll(drivers);
        notifyDataSetChanged();
    }

    public void clear()
    {
        drivers.clear();
        notifyDataSetChanged();
    }

}
