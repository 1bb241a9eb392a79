/*
 * Provides a free-text field with autocomplete and a read-only variant that renders the initial
 * contents with clickable links. Suggestions come from an adapter keyed by the label, and
 * checkValue passes accepted non-empty text to the same cache under that label. An optional
 * CheckParameterFieldView dependency, whose boolean value is read, makes the text required while
 * true and gates the mandatory flag. checkValue and getValue read the text view built by
 * getValueView, so it must run first for a shown field.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.basebookingapp.tools.AutocompleteCacheAdapter;

import java.util.ArrayList;
import java.util.List;

public class TextParameterFieldView extends ParameterFieldView {

    private boolean canBeEmpty;
    private String contents;
    private String hint;
    private CheckParameterFieldView dependency;
    private AppCompatAutoCompleteTextView editText;
    private String errorText;
    private boolean singleLine;

    public TextParameterFieldView(AbstractWebserviceActivity ctx, String label, CheckParameterFieldView dependency, String errorText,
                                  boolean singleLine, ParameterFieldType type, String contents, String textHint,
                                  boolean canBeEmpty, boolean shown, boolean editable, boolean mandatory) {
        super(ctx, label, type, shown, editable, mandatory);
        this.dependency = dependency;
        this.errorText = errorText;
        this.singleLine = singleLine;
        this.contents = contents;
        this.hint = textHint;
        this.canBeEmpty = canBeEmpty;
    }

    @Override
    public View getValueView(boolean isLastField) {

        editText = new AppCompatAutoCompleteTextView(getContext());

        // The id is derived from the label, so a rebuilt view for the same label gets the same id.
        editText.setId(getLabel().hashCode());

        editText.setText(contents);
        editText.setHint(hint);

        // The last field offers Done on the keyboard, the others Next, which moves focus on to the
        // following field.
        if(isLastField) {
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        // For example singleLine true yields TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // false also adds TYPE_TEXT_FLAG_MULTI_LINE.
        editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (singleLine ? 0 : EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE));

        if (singleLine) {
            editText.setSingleLine();
        }

        editText.setThreshold(0);
        ArrayAdapter adapter = AutocompleteCacheAdapter.getArrayAdapterForField(getContext(), getLabel());
        editText.setAdapter(adapter);

        return editText;
    }

    @Override
    public View getUneditableValueView() {

        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        GeneralTools.putTextToTextViewInclLinks(textView, contents);

        return textView;
    }

    @Override
    public boolean isMandatory() {
        // With a dependency, the base mandatory flag counts only while the dependency's value is
        // true: mandatory true with the dependency false gives false.
        if(getDependency() != null)
            return getDependency().getValue() && super.isMandatory();
        else
            return super.isMandatory();
    }

    @Override
    public boolean isConditionallyMandatory() {
        // Also true whenever the dependency is visible, even while false, since setting it would
        // make the field required.
        return isMandatory() || (getDependency() != null && getDependency().isShown());
    }

    public void notifyDependencyChange() {
        setLabelText();
    }

    @Override
    public String checkValue() {
        // Order matters: a visible dependency that is true demands text first; then canBeEmpty
        // false demands text; only input passing both is cached. Example: dependency hidden,
        // canBeEmpty true, empty text returns null and caches nothing.
        if(dependency != null && dependency.isShown() && dependency.getValue() && editText.getText().toString().isEmpty()) {
            return errorText;
        } else {
            if(!canBeEmpty && editText.getText().toString().isEmpty()) {
                return errorText;
            } else {
                if(editText.getText().length() != 0) {
                    AutocompleteCacheAdapter.addNewValue(getContext(), getLabel(), editText.getText().toString());
                }
                return null;
            }
        }
    }

    @Override
    public String getValue() {
        // Hidden fields report the initial contents unchanged instead of reading the text view.
        if(isShown()) {
            return editText.getText().toString();
        } else {
            return contents;
        }
    }

    @Override
    public List<View> getEditableViews() {

        List<View> viewList = new ArrayList<>();

        if(isShown()) {
            viewList.add(editText);
        }

        return viewList;

    }

    public CheckParameterFieldView getDependency() {
        return dependency;
    }

    public String getErrorText() {
        return errorText;
    }

    public boolean isCanBeEmpty() {
        return canBeEmpty;
    }

}
