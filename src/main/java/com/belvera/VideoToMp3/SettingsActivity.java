package com.belvera.VideoToMp3;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import com.belvera.VideoToMp3.folderchooser.FolderChooser;
import com.elberio.utils.AppCompatPreferenceActivity;
import com.elberio.utils.MediaUtils;

import java.io.File;

/**
 * Settings: the output folder. A tap opens FolderChooser; the chosen folder is stored relative to
 * the storage root, where MediaUtils.getOutputDirectory reads it.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {
    private Preference folderPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        folderPreference = new Preference(this);
        folderPreference.setTitle(R.string.pref_output_folder);
        folderPreference.setSummary(MediaUtils.getOutputDirectory(this).getAbsolutePath());
        folderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(new Intent(SettingsActivity.this, FolderChooser.class)
                        .putExtra("EXTRA_TTTTT", getString(R.string.pref_output_folder)), 104);
                return true;
            }
        });
        screen.addPreference(folderPreference);
        setPreferenceScreen(screen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 104 && resultCode == RESULT_OK && data != null) {
            String path = data.getStringExtra("Path");
            String root = MediaUtils.ROOT_PATH + File.separator;
            MediaUtils.setTargetPath(this, path.startsWith(root) ? path.substring(root.length()) : "");
            folderPreference.setSummary(MediaUtils.getOutputDirectory(this).getAbsolutePath());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
