/*
 * Shows the app's About screen as a list of title and text rows with an up button in the action
 * bar. onCreate loads the layout, then builds the adapter over the shared items list, binds it to
 * the ListView and enables up navigation, and only after that fills the list. The rows cover the
 * app and its maker, the upgrade mode, the version, the build time and the install time. Values
 * come from VersionInfo and are formatted by DateFormats. The first row opens the app URL when
 * tapped, and the version row opens ChangelogActivity.
 */
package ch.eldeza.intervalmusiccompositor.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import ch.eldeza.intervalmusiccompositor.R;
import ch.eldeza.intervalmusiccompositor.upgrade.UpgradeTier;
import ch.eldeza.intervalmusiccompositor.utils.Action;
import ch.eldeza.intervalmusiccompositor.utils.DateFormats;
import ch.eldeza.intervalmusiccompositor.utils.VersionInfo;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity {

    /**
     * The adapter is built over this exact list, so rows added here show up once the adapter is
     * notified.
     */
    private final List<AboutItem> items = new ArrayList<>();
    private AboutListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // setupViews must run first, because populateItems calls adapter.notifyDataSetChanged and
        // adapter is null until initAdapter runs.
        setupViews();
        populateItems();
    }

    private void setupViews() {
        initAdapter();
        bindList();
        setupActionBar();
    }

    private void initAdapter() {
        adapter = new AboutListAdapter(getApplicationContext(), items);
    }

    private void bindList() {
        ListView list = findViewById(R.id.about_list);
        list.setAdapter(adapter);
    }

    private void setupActionBar() {
        // The null check skips the call when there is no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void populateItems() {
        items.add(new AboutItem(getAppName(), getMakerName(), createOpenUrlAction()));
        items.add(new AboutItem(getModeLabel(), getModeText()));
        items.add(new AboutItem(getVersionLabel(), getVersionName(), createChangelogAction()));
        items.add(new AboutItem(getBuildTimeLabel(), formatBuildTime()));
        items.add(new AboutItem(getInstallTimeLabel(), formatInstallTime()));
        // Needed because the rows were added to the list directly rather than through the
        // adapter's add methods.
        adapter.notifyDataSetChanged();
    }

    private String formatInstallTime() {
        return DateFormats.formatDate(VersionInfo.getInstance().getInstallTime(getApplicationContext()));
    }

    private String formatBuildTime() {
        return DateFormats.formatDate(VersionInfo.getInstance().getBuildTime());
    }

    /**
     * Opens the app URL with ACTION_VIEW, which lets the system pick an app that can handle the
     * link.
     */
    private Action createOpenUrlAction() {
        return new Action() {
            @Override
            public void perform() {
                String url = getString(R.string.appUrl);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        };
    }

    private Action createChangelogAction() {
        return new Action() {
            @Override
            public void perform() {
                startActivity(new Intent(AboutActivity.this, ChangelogActivity.class));
            }
        };
    }

    /**
     * For PREMIUM, the tier name and the source name are put into the premium pattern string. Any
     * other tier shows its enum name alone, so a tier named FREE would show as "FREE".
     */
    private String getModeText() {
        UpgradeTier upgradeStatus = VersionInfo.getInstance().getUpgradeStatus();
        String sourceName = VersionInfo.getInstance().getSourceName();
        if (upgradeStatus == UpgradeTier.PREMIUM)
            return getString(R.string.about_application_mode_premium_pattern, upgradeStatus.name(), sourceName);
        else
            return upgradeStatus.name();
    }

    private String getModeLabel() {
        return getString(R.string.about_application_mode);
    }

    private String getVersionName() {
        return VersionInfo.getInstance().getVersionName(getApplicationContext());
    }

    private String getInstallTimeLabel() {
        return getString(R.string.about_install_time);
    }

    private String getVersionLabel() {
        return getString(R.string.about_version);
    }

    private String getBuildTimeLabel() {
        return getString(R.string.about_build_time);
    }

    private String getMakerName() {
        return getString(R.string.maker_name);
    }

    private String getAppName() {
        return getString(R.string.app_name);
    }

    class AboutListAdapter extends ArrayAdapter<AboutItem> {
        AboutListAdapter(Context context, List<AboutItem> items) {
            super(context, R.layout.about_list_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row gets a newly built AboutItemView for the item at that position, and the
            // view also takes care of the touch handling for its action.
            return new AboutItemView(AboutActivity.this, getItem(position));
        }
    }
}
