package com.samsung.knox.bnr.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.server.data.BackupDetails;

import java.util.List;
import java.util.Random;

/**
 * Restore list is represented as spinner titles.
 */
public class RestoreSpinnerPreference extends Preference {

    Spinner titleSpinner;
    FrameLayout frameLayoutSpinner;
    private RestoreDetailListAdapter mAdapter;
    Boolean playSoundEffect = false;
    List<BackupDetails> data;
    private AdapterView.OnItemSelectedListener listener;
    private View.OnClickListener clickListner;

    /**
     * Default Spinner preference constructor.
     *
     * @param context content for preference.
     */
    public RestoreSpinnerPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.spinner_preference);
    }

    /**
     * Instantiate with attributes constructor for custom spinner.
     *
     * @param context content for preference.
     * @param attrs   and attributed values from resource.
     */
    public RestoreSpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.spinner_preference);
    }

    /**
     * Creates the spinner adapter and stores the listeners when data is given.
     */
    public void setData(List<BackupDetails> data,
                        AdapterView.OnItemSelectedListener listener,
                        View.OnClickListener clickListner) {
        // Null data leaves the previous adapter, listeners and data untouched.
        if (data != null) {
            mAdapter = new RestoreDetailListAdapter(data, getContext());
            this.listener = listener;
            this.clickListner = clickListner;
            this.data = data;
        }
    }

    /**
     * Returns the adapter backing the spinner.
     *
     * @return mAdapter
     */
    public RestoreDetailListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Binds view for spinner preference based on its id.
     *
     * @see (android.view.View)
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        titleSpinner = (Spinner) view.findViewById(R.id.spinner);
        frameLayoutSpinner = (FrameLayout) view.findViewById(R.id.spinner_overlaylayout);
        Random generator = new Random();
        // Every bind replaces the layout id with a random value from 0 to 99999.
        titleSpinner.setId(generator.nextInt(100000));
        titleSpinner.setOnItemSelectedListener(listener);
        frameLayoutSpinner.setOnClickListener(clickListner);
        // The spinner does not take focus; taps are handled by the overlay frame layout.
        titleSpinner.setFocusable(false);
        titleSpinner.setAdapter(mAdapter);
        frameLayoutSpinner.setSoundEffectsEnabled(playSoundEffect);
        // A click on the preference row is forwarded to the overlay with sound effects off, so no
        // second click sound plays. Returning false lets default preference handling continue.
        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                frameLayoutSpinner.setSoundEffectsEnabled(false);
                titleSpinner.setSoundEffectsEnabled(false);
                frameLayoutSpinner.performClick();
                return false;
            }
        });
    }
}
