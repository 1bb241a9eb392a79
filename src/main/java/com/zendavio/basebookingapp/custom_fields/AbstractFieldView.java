/*
 * Base for one labelled form row: it inflates a vertical layout, fills the label from bbcode text,
 * and places the value view a subclass supplies. Mandatory fields get an accent-coloured asterisk
 * after the label. Subclasses provide validation, visibility, the value and the editable and
 * read-only views. getRow ties these together and caches the row it built.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.List;

public abstract class AbstractFieldView {

    private LinearLayout row;
    private AbstractWebserviceActivity context;
    private String label;
    private TextView labelView;

    public AbstractFieldView(AbstractWebserviceActivity context, String label) {
        this.context = context;
        this.label = label;
    }

    /**
     * Subclasses here return null when the value is acceptable and an error message otherwise.
     */
    public abstract String checkValue();

    public abstract boolean isShown();

    public abstract Object getValue();

    public abstract boolean isMandatory();

    public abstract View getValueView(boolean isLastField);

    public abstract View getUneditableValueView();

    public boolean isConditionallyMandatory() {
        return isMandatory();
    }

    public AbstractWebserviceActivity getContext() {
        return context;
    }

    protected String getLabel() {
        return label;
    }

    /**
     * Null until getRow has built a row.
     */
    public TextView getLabelView() {
        return labelView;
    }

    /**
     * Returns null for hidden fields, otherwise the cached row. Passing reset forces a new
     * inflate, which calls the subclass's view methods again, so its widget fields then point at
     * the new widgets.
     */
    public View getRow(boolean reset, boolean useEditable, boolean isLastField) {
        if (isShown()) {
            if (reset) {
                row = null;
            }
            if (row == null) {
                if (useEditable) {
                    row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_vertical_items_editable, null);
                }
                else {
                    row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_vertical_items, null);
                }
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                row.setLayoutParams(params);
                // labelView must be assigned before setLabelText, which writes into it.
                labelView = (TextView) row.findViewById(R.id.custom_field_textViewLabel);
                setLabelText();
                // Lets links produced by the bbcode-to-HTML conversion respond to taps.
                labelView.setMovementMethod(LinkMovementMethod.getInstance());
                // The editable view is built even in read-only mode and then discarded, so any
                // fields a subclass sets in getValueView are still assigned.
                View contentView = getValueView(isLastField);
                if (!useEditable) {
                    contentView = getUneditableValueView();
                }
                LinearLayout customFieldsLayout = (LinearLayout) row.findViewById(R.id.custom_fields_layout);
                customFieldsLayout.addView(contentView);
            }
            return row;
        }
        return null;
    }

    protected void setLabelText() {
        // bbcode is turned into HTML and then into styled text. For a mandatory field the result
        // is the label, a space and the mandatory_asterisk string, with only that last part
        // coloured.
        Spanned spannedLabel = Html.fromHtml(Tools.bbcode(getLabel()));
        if (isMandatory()) {
            Spannable asterisk = new SpannableString(getContext().getString(R.string.mandatory_asterisk));
            asterisk.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.accent)), 0, asterisk.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannedLabel = (Spanned) TextUtils.concat(spannedLabel, " ", asterisk);
        }
        labelView.setText(spannedLabel);
    }

    public abstract List<View> getEditableViews();

    @Override
    public String toString() {
        return "FieldView: " + getLabel();
    }
}
