/*
 * Shows the settings fragment as the whole screen and, when started with a "setting" extra,
 * scrolls to the preference whose key that extra holds.
 */
package ch.eldeza.intervalmusiccompositor.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class SettingsActivity extends AppCompatActivity {

    private void applyRequestedSetting(final SettingsFragment settingsFragment) {
        final Intent intent = getIntent();
        if (intent.hasExtra("setting")) {
            settingsFragment.scrollToPreferenceKey(intent.getStringExtra("setting"));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SettingsFragment fragment = new SettingsFragment();

        // Display the fragment as the main content
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, fragment);
        // commitNow runs the transaction synchronously, so the fragment has created its
        // preferences before applyRequestedSetting looks one up by key.
        transaction.commitNow();

        applyRequestedSetting(fragment);
    }
}
