/*
 * Provides a preference row that stores an integer setting through a SeekBar placed between two
 * optional text labels. Attributes read at construction set the range, step, label texts and label
 * sizes. The bar's progress runs from 0 to max minus min, and a value is progress plus min.
 * onSetInitialValue loads or seeds currentValue, and onBindView moves the single SeekBar into each
 * newly bound row and syncs its progress. onProgressChanged clamps the value and rounds it to the
 * interval, asks the change listener, then persists it.
 */
package com.solrora.deesha2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private final String tag = getClass().getName();

    /**
     * These are defaults. readAttributes always replaces max and min, but replaces interval only
     * when the attribute is given and parses.
     */
    private int maxValue      = 100;
    private int minValue      =   0;
    private int interval      =   1;
    /**
     * Kept in value units, so the matching progress is currentValue minus minValue.
     */
    private int currentValue;

    private String textLeft = "";
    private String textRight = "";
    private String textLeftSize = "";
    private String textRightSize = "";

    /**
     * Created once in the constructor and reused on every binding of the preference's view.
     */
    private SeekBar seekBar;

    public SeekBarPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initSeekBar(context, attributeSet);
    }
    public SeekBarPreference(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initSeekBar(context, attributeSet);
    }

    private String getStringAttribute(AttributeSet attributeSet, String namespace, String name, String defaultValue) {

        // get String attribute value, or the default value if the attribute is not set

        String value = attributeSet.getAttributeValue(namespace, name);
        if (value == null)
            return defaultValue;
        else
            return value;
    }

    private void initSeekBar(Context context, AttributeSet attributeSet) {

        readAttributes(attributeSet);

        // The bar is built from the preference's own attribute set. setMax then sets its range to
        // the span, e.g. min 10 and max 60 give progress 0 to 50.
        seekBar = new SeekBar(context, attributeSet);
        seekBar.setMax(maxValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);

        setWidgetLayoutResource(R.layout.preference_seek_bar);

    }

    private void readAttributes(AttributeSet attributeSet) {
        // max is read from the Android namespace, while min, interval and the label attributes are
        // read from the app's own namespace.
        maxValue = attributeSet.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        minValue = attributeSet.getAttributeIntValue("http://app.example", "min", 0);

        textLeft      = getStringAttribute(attributeSet, "http://app.example", "textLeft"     , "");
        textRight     = getStringAttribute(attributeSet, "http://app.example", "textRight"    , "");
        textLeftSize  = getStringAttribute(attributeSet, "http://app.example", "textLeftSize" , "");
        textRightSize = getStringAttribute(attributeSet, "http://app.example", "textRightSize", "");

        // A non-numeric interval is logged, and the previous interval (1 unless set) is kept.
        try {
            String newInterval = attributeSet.getAttributeValue("http://app.example", "interval");
            if (newInterval != null)
                interval = Integer.parseInt(newInterval);
        }
        catch (Exception exception) {
            Log.e(tag, "Invalid interval value", exception);
        }
    }

    /**
     * Converts the stored value back to progress, e.g. value 35 with min 10 gives progress 25.
     */
    protected void updateSeekBar(View view) {
        try {
            seekBar.setProgress(currentValue - minValue);
        }
        catch (Exception exception) {
            Log.e(tag, "Error updating seek bar preference", exception);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        try {

            TextView textViewRight = (TextView) view.findViewById(R.id.textViewPreferenceSeekBarRight);
            textViewRight.setText(textRight);

            TextView textViewLeft = (TextView) view.findViewById(R.id.textViewPreferenceSeekBarLeft);
            textViewLeft.setText(textLeft);

            // A size must be digits followed by dp or sp in any case, such as "14sp". Sizes are
            // applied only if both labels parse, so one bad size leaves both labels at their
            // layout sizes.
            try {

                int textViewLeftUnitType = -1;
                int textViewRightUnitType = -1;
                float textSizeLeft  = Float.NaN;
                float textSizeRight = Float.NaN;

                if (textLeftSize.matches("\\d+(?i)(d|s)p")) {

                    if (textLeftSize.matches("\\d+(?i)dp"))
                        textViewLeftUnitType = TypedValue.COMPLEX_UNIT_DIP;
                    else
                        textViewLeftUnitType = TypedValue.COMPLEX_UNIT_SP;

                    // Removing the unit leaves only the digits, e.g. "12DP" becomes 12.0 with unit
                    // DIP.
                    textSizeLeft = Float.parseFloat(textLeftSize.replaceAll("(?i)(d|s)p", ""));
                }

                if (textRightSize.matches("\\d+(?i)(d|s)p")) {

                    if (textRightSize.matches("\\d+(?i)dp"))
                        textViewRightUnitType = TypedValue.COMPLEX_UNIT_DIP;
                    else
                        textViewRightUnitType = TypedValue.COMPLEX_UNIT_SP;

                    textSizeRight = Float.parseFloat(textRightSize.replaceAll("(?i)(d|s)p", ""));
                }

                if (textViewLeftUnitType != -1 && textViewRightUnitType != -1 && !Float.isNaN(textSizeLeft) && !Float.isNaN(textSizeRight)) {
                    textViewLeft.setTextSize(textViewLeftUnitType, textSizeLeft);
                    textViewRight.setTextSize(textViewRightUnitType, textSizeRight);
                }
            } catch (Exception exception) {
                // fail silently
            }

            // remove the seek bar and labels from any old parent, then clear the
            // new layout before adding them to it

            ViewParent oldParent = seekBar.getParent();
            ViewGroup newParent = (ViewGroup) view.findViewById(R.id.layoutPreferenceSeekBar);

            // A view can have only one parent, so the shared SeekBar must leave its previous row
            // before addView. When the parent has not changed, the layout is already built and is
            // left as it is.
            if (oldParent != newParent) {

                if (oldParent != null) {
                    ((ViewGroup) oldParent).removeView(textViewLeft);
                    ((ViewGroup) oldParent).removeView(seekBar);
                    ((ViewGroup) oldParent).removeView(textViewRight);
                }

                // Clearing the container removes any current children, including the labels if
                // they sit in it, so the three views can be added in order: left label, seek bar,
                // right label.
                newParent.removeAllViews();

                newParent.addView(textViewLeft, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Zero width with weight 1 lets the seek bar fill the space left over by the two
                // wrap-content labels.
                newParent.addView(seekBar, new TableLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                newParent.addView(textViewRight, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

        }
        catch(Exception exception) {
            // A failure is only logged, and binding still goes on to the enabled check and the
            // progress sync below.
            Log.e(tag, "Error binding view: " + exception.toString());
        }

        if (view != null) {
            // A disabled row disables the seek bar, but an enabled row does not enable it again
            // here.
            if (!view.isEnabled())
                seekBar.setEnabled(false);
        }

        updateSeekBar(view);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Vertical orientation stacks the row's children, so the widget frame goes on its own
        // line.
        View newView = super.onCreateView(parent);
        ((LinearLayout) newView).setOrientation(LinearLayout.VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // shift widget frame to the left and add padding at its bottom
            newView.findViewById(android.R.id.widget_frame).setPadding(-1 * getContext().getResources().getDimensionPixelSize(R.dimen.preferences_padding_left), 0, 0, getContext().getResources().getDimensionPixelSize(R.dimen.padding_default));
        return newView;
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        // The null check covers a call made before initSeekBar has created the bar.
        if (seekBar != null)
            seekBar.setEnabled(!disableDependent);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray attributes, int index) {
        // A missing default attribute gives 50.
        return attributes.getInt(index, 50);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is offset by min, clamped, then rounded to the nearest multiple of interval.
        // With min 0 and interval 5, progress 12 gives 12/5 = 2.4, which rounds to 2 and gives
        // value 10, while progress 13 gives 15.
        int newValue = progress + minValue;
        if (newValue > maxValue) {
            newValue = maxValue;
        } else if (newValue < minValue) {
            newValue = minValue;
        } else if (interval != 1 && newValue % interval != 0) {
            newValue = Math.round(((float)newValue)/interval)*interval;
        }
        // If the change listener rejects the value, the bar goes back to the last accepted value
        // and nothing is persisted.
        if (!callChangeListener(newValue)) {
            seekBar.setProgress(currentValue - minValue);
            return;
        }
        currentValue = newValue;
        persistInt(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Notifying only when the drag ends refreshes the preference's views once, not at every
        // progress step.
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the saved int is read with the current value as fallback. Otherwise the
        // default is persisted as the value, and a non-Integer default is logged and replaced by
        // 0.
        if (restoreValue) {
            currentValue = getPersistedInt(currentValue);
        }
        else {
            int initialValue = 0;
            try {
                initialValue = (Integer) defaultValue;
            }
            catch(Exception exception) {
                Log.e(tag, "Invalid default value: " + defaultValue.toString());
            }
            persistInt(initialValue);
            currentValue = initialValue;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the seek bar's enabled state the same as the preference's.
        seekBar.setEnabled(enabled);
    }
}
