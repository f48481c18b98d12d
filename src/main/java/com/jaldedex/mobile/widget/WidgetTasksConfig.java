/*
 * Lets the user pick which task list a tasks widget shows (past due, today, upcoming or no date)
 * and previews each choice with a sample image. onCreate reads the widget id and restores any
 * saved choice for that id from the shared preferences file. It then wires up the radio group and
 * the confirm button. Radio changes only update filterType and the preview in memory. Nothing is
 * stored until confirmConfiguration writes the choice, asks WidgetTasks to redraw that widget and
 * returns RESULT_OK.
 */
package com.jaldedex.mobile.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.jaldedex.mobile.R;

public class WidgetTasksConfig extends AppCompatActivity {
    /**
     * This is the same preferences file name WidgetUpdateServices stores widget data under, so
     * filter choices and task lists share one file.
     */
    private static final String SHARED_PREF = "JALDEDEX_WIDGET_PREFS";

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private String preferencesKey;
    /**
     * Holds one of "pastDue", "today", "upcoming" or "noDate", and reaches preferences only on
     * confirm.
     */
    private String filterType;

    private AppCompatImageView sampleImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_tasks_config);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            appWidgetId = bundle.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        // The canceled result is set up front so that leaving by any route other than confirm
        // reports cancellation for this widget id, which the widget host takes as not placing the
        // widget.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultValue);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        int optionId;

        final RadioGroup radioGroup = findViewById(R.id.filter_group);
        AppCompatImageButton confirmButton = findViewById(R.id.confirm_button);

        sampleImage = findViewById(R.id.image_demo);

        // Each widget instance gets its own entry; for example, widget id 12 gives the key
        // "tasks-12".
        preferencesKey = "tasks-" + appWidgetId;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREF, MODE_PRIVATE);
        // A widget with no saved choice starts on "pastDue", and the default branch below shows
        // any unrecognized value as past due.
        filterType = prefs.getString(preferencesKey, "pastDue");

        switch (filterType) {
            case "today":
                optionId = findViewById(R.id.radio_today).getId();
                sampleImage.setImageResource(R.drawable.widget_task_today);
                break;

            case "upcoming":
                optionId = findViewById(R.id.radio_upcoming).getId();
                sampleImage.setImageResource(R.drawable.widget_task_upcoming);
                break;

            case "noDate":
                optionId = findViewById(R.id.radio_noDate).getId();
                sampleImage.setImageResource(R.drawable.widget_task_no_date);
                break;

            default:
                optionId = findViewById(R.id.radio_pastDue).getId();
                sampleImage.setImageResource(R.drawable.widget_task_past);

                break;
        }

        // The initial check is made before the listener is attached, so it does not go through
        // onRadioButtonClicked.
        radioGroup.check(optionId);

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onRadioButtonClicked(group, checkedId));

        confirmButton.setOnClickListener(view -> confirmConfiguration(view));
    }

    /**
     * Maps the newly checked radio id to its filter string and preview image. The checked test
     * ignores a button that is not checked, and an id outside the four options changes nothing.
     */
    private void onRadioButtonClicked(RadioGroup group, int checkedId) {
        AppCompatRadioButton radioButton = group.findViewById(checkedId);
        boolean checked = radioButton.isChecked();

        switch (checkedId) {
            case R.id.radio_pastDue:
                if (checked) {
                    filterType = "pastDue";
                    sampleImage.setImageResource(R.drawable.widget_task_past);
                }

                break;

            case R.id.radio_today:
                if (checked) {
                    filterType = "today";
                    sampleImage.setImageResource(R.drawable.widget_task_today);
                }

                break;

            case R.id.radio_upcoming:
                if (checked) {
                    filterType = "upcoming";
                    sampleImage.setImageResource(R.drawable.widget_task_upcoming);
                }

                break;

            case R.id.radio_noDate:
                if (checked) {
                    filterType = "noDate";
                    sampleImage.setImageResource(R.drawable.widget_task_no_date);
                }

                break;
        }
    }

    /**
     * Saves the choice first, then requests the redraw, then returns RESULT_OK. apply() updates
     * the in-memory preferences at once and writes to disk later, so a read of the same file right
     * afterwards sees the new filter.
     */
    private void confirmConfiguration(View view) {
        SharedPreferences.Editor prefs = getSharedPreferences(SHARED_PREF, MODE_PRIVATE).edit();
        prefs.putString(preferencesKey, filterType);
        prefs.apply();

        WidgetTasks.updateAppWidget(
                WidgetTasksConfig.this,
                AppWidgetManager.getInstance(WidgetTasksConfig.this),
                appWidgetId
        );

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
}
