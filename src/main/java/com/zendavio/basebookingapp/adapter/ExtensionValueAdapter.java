/*
 * Renders each extension option as a simple list row. A non-negative value is a number of minutes,
 * shown as days, hours and minutes by the formatter from Tools.getPeriodFormatter. A negative
 * value shows the fixed end-date string instead. The formatter is built once in the constructor
 * and reused for every row.
 */
package com.zendavio.basebookingapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.ViewHolder;

import java.util.ArrayList;

import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;

/*
 * Lists reservation extension values in minutes; a negative value stands for extending to the end date.
 */
public class ExtensionValueAdapter extends BaseAdapter {

    private ArrayList<Integer> items;
    private Context            context;
    private PeriodFormatter daysHoursMinutes;

    public ExtensionValueAdapter(final Context context, ArrayList<Integer> items) {
        this.context = context;
        this.items = items;
        daysHoursMinutes = Tools.getPeriodFormatter(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Integer getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The minute value itself is the row id, so equal values share an id and the end-date
        // entry has a negative id.
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        String text;
        final Integer extension = getItem(position);

        // Any negative value selects the end-date text, not only one particular number.
        if (extension < 0) {
            text = context.getString(R.string.extend_reservation_to_end_date_list_entry);
        } else {
            // Widening to long before multiplying keeps large minute counts from overflowing int;
            // e.g. 90 minutes becomes 5,400,000 ms.
            final long totalMillis = ((long) extension) * 1000 * 60;
            // Normalizing into days, hours and minutes splits the millis using 24-hour days: 90
            // minutes gives 1 hour 30 minutes, and 1500 minutes gives 1 day 1 hour 0 minutes.
            final Period period = new Period(totalMillis)
                    .normalizedStandard(PeriodType
                            .forFields(new DurationFieldType[] { DurationFieldType.days(), DurationFieldType.hours(),
                                    DurationFieldType.minutes() }));

            text = daysHoursMinutes.print(period);
        }

        final TextView text1 = ViewHolder.get(convertView, android.R.id.text1);
        text1.setText(text);

        return convertView;
    }

}
