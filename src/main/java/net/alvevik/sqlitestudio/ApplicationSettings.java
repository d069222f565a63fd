/*
 * Lets the user view and change one stored setting, the number of query viewer rows per page, kept
 * as an int in the private preferences file named after the package. onCreate loads a banner ad,
 * fills the text field from the stored value and wires the save button. The button parses the
 * field and commits the new value through an editor kept in a field. Back navigation starts
 * MainActivity explicitly before this screen finishes.
 */
package net.alvevik.sqlitestudio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ApplicationSettings extends Activity {
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    EditText query_viewer_rows_per_page_edittext;
    Button save_application_settings_button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_settings);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        sharedpreferences = getSharedPreferences("net.alvevik.sqlitestudio", Context.MODE_PRIVATE);
        // One editor is created here and reused for every save click.
        editor = sharedpreferences.edit();

        query_viewer_rows_per_page_edittext = (EditText) findViewById(R.id.query_viewer_rows_per_page_edittext);
        save_application_settings_button = (Button) findViewById(R.id.save_application_settings_button);

        // Shows 50 when nothing has been saved yet, which matches the default the save handler
        // uses for empty input.
        query_viewer_rows_per_page_edittext.setText(""+sharedpreferences.getInt("query_viewer_rows_per_page",50));

        if (!sharedpreferences.contains("query_viewer_rows_per_page")) {
            Toast.makeText(ApplicationSettings.this, "Query String", Toast.LENGTH_LONG).show();
        }
        save_application_settings_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                int rows_per_page = 50;

                // Empty input keeps the default of 50. Text that is not an int, such as a number
                // too large for one, shows the number toast and saves nothing.
                try {
                if(!query_viewer_rows_per_page_edittext.getText().toString().isEmpty())
                rows_per_page = Integer.parseInt(query_viewer_rows_per_page_edittext.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(ApplicationSettings.this, R.string.error_this_field_should_be_a_number, Toast.LENGTH_LONG).show();
                    return;
                }

                // parseInt accepts a sign, so an entry such as 0 or -5 passes the check and is
                // stored as given.
                editor.putInt("query_viewer_rows_per_page", rows_per_page);
                // commit writes synchronously, so the value is stored before the saved toast
                // appears.
                editor.commit();
                Toast.makeText(ApplicationSettings.this, R.string.saved, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Goes to MainActivity explicitly rather than through the back stack; finish and the inherited
     * back handling both end this screen.
     */
    public void onBackPressed() {
        Intent startMainActivity = new Intent(ApplicationSettings.this, MainActivity.class);
        ApplicationSettings.this.startActivity(startMainActivity);
        ApplicationSettings.this.finish();
        super.onBackPressed();
    }
}
