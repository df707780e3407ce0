/*
 * Hosts a PlotView and a formula panel with nine editor slots, each an EditText and an optional
 * CheckBox. Every edit or checkbox change sends the slot's text to plotView.setFormula under the
 * slot index, or null when a checkbox exists and is unchecked. A radio group switches between 2D
 * and 3D controls and sets the plot's dimension count. The panel is shown inside an action mode;
 * ending that mode hides it, and menu items toggle the panel, reset the view or take a screenshot.
 */
package com.xyz.plot;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity {
    PlotView plotView;
    View formulaView;

    AdView adView;

    /**
     * Closes the soft keyboard through the panel's window token before hiding the panel.
     */
    void hideEdit() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(formulaView.getApplicationWindowToken(), 0);
        formulaView.setVisibility(View.GONE);
    }

    void showEdit() {
        // Ending this action mode runs onDestroyActionMode, which calls hideEdit, so closing the
        // contextual bar also closes the panel.
        startActionMode(actionMode);
        formulaView.setVisibility(View.VISIBLE);
    }

    ActionMode.Callback actionMode = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.edit, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            hideEdit();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.app_edit);
            // The title is set, but false is returned to report that the menu was not changed.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        formulaView = findViewById(R.id.formulaView);

        plotView = findViewById(R.id.plotView);

        // A slot's array position is the formula index passed to PlotView.
        final int[] formulaIds = {R.id.formula0, R.id.formula1, R.id.formula2, R.id.formula3, R.id.formula4, R.id.formula5, R.id.formula6, R.id.formula7, R.id.formula8};
        // Default formulas are filled in only on a fresh start, not when state is being restored.
        if (savedInstanceState == null) {
            ((EditText) findViewById(formulaIds[0]).findViewById(R.id.editText)).setText("x");
            ((EditText) findViewById(formulaIds[1]).findViewById(R.id.editText)).setText("2x");
            ((EditText) findViewById(formulaIds[2]).findViewById(R.id.editText)).setText("x*x");
            ((EditText) findViewById(formulaIds[3]).findViewById(R.id.editText)).setText("sin(x)");

            ((EditText) findViewById(formulaIds[8]).findViewById(R.id.editText)).setText("-cos(8*sqrt(x*x+y*y))/7");
        }
        for (int i = 0; i < formulaIds.length; i++) {
            final int index = i;
            final View v = findViewById(formulaIds[i]);
            final EditText e = v.findViewById(R.id.editText);
            final CheckBox c = v.findViewById(R.id.checkBox);

            // The included slot layouts share R.id.editText and R.id.checkBox, so each field gets
            // its own id; view state is saved by id, and duplicate ids would mix up the fields'
            // saved values.
            e.setId(i + 1000);
            if (c != null)
                c.setId(i + 2000);

            // Captures index, e and c; a slot with no checkbox always sends its text.
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    plotView.setFormula(index, c != null && !c.isChecked() ? null : e.getText().toString());
                }
            };

            e.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    Log.i("MainActivity", "beforeTextChanged");
                }

                // Every change of text sends the formula right away, so the plot follows typing.
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    Log.i("MainActivity", "onTextChanged");
                    r.run();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Log.i("MainActivity", "afterTextChanged");
                }
            });
            e.setLongClickable(false);

            if (c != null)
                c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        r.run();
                    }
                });

            // Pushes each slot once at startup so PlotView has every formula before any edit.
            r.run();
        }

        final RadioGroup radioDimensions = findViewById(R.id.radioDimensions);
        // Shows v2d or v3d and sets 2 or 3 dimensions; any other checked id, including none,
        // changes nothing.
        final Runnable radiorun = new Runnable() {
            @Override
            public void run() {
                int id = radioDimensions.getCheckedRadioButtonId();
                if (id == R.id.radio2d) {
                    findViewById(R.id.v2d).setVisibility(View.VISIBLE);
                    findViewById(R.id.v3d).setVisibility(View.GONE);
                    plotView.setDimensions(2);
                }
                if (id == R.id.radio3d) {
                    findViewById(R.id.v2d).setVisibility(View.GONE);
                    findViewById(R.id.v3d).setVisibility(View.VISIBLE);
                    plotView.setDimensions(3);
                }
            }
        };
        radioDimensions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                radiorun.run();
            }
        });
        // Applies the radio button that is checked at startup, since the listener fires only on
        // later changes.
        radiorun.run();

        // The panel starts hidden until the edit action opens it.
        hideEdit();

        Log.i("MainActivity", "onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        // Home closes an open panel; when the panel is hidden, Home falls through to the last
        // branch and to the superclass.
        if (id == android.R.id.home && formulaView.getVisibility() == View.VISIBLE)
            hideEdit();
        else if (id == R.id.action_edit) {
            if (formulaView.getVisibility() == View.GONE)
                showEdit();
            else
                hideEdit();
        } else {
            // Reset and screenshot still pass through to the superclass, whose return value
            // becomes the result.
            if (id == R.id.action_reset) {
                plotView.resetView();
            }
            if (id == R.id.action_screenshot) {
                plotView.takeScreenshot();
            }
            result = super.onOptionsItemSelected(item);
        }


        return result;
    }
}
