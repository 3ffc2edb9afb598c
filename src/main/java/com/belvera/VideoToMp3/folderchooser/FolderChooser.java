/*
 * Lets the user browse directories starting at MediaUtils.ROOT_PATH, create new ones, and return
 * the chosen directory to the caller. currentDir holds the navigation state: row clicks, the up
 * row and folder creation all change it and then call loadFolders, which rebuilds the folders list
 * and hands it to the adapter. Listing depends on the write-storage permission. If the permission
 * is missing, loadFolders returns early, and onPermissionGranted repeats it once request 1001 is
 * granted. The apply action returns currentDir's absolute path in the "Path" extra, and currentDir
 * and the title are kept across recreation through the saved-instance bundle.
 */
package com.belvera.VideoToMp3.folderchooser;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.belvera.VideoToMp3.BaseActivity;
import com.belvera.VideoToMp3.ItemClickSource;
import com.belvera.VideoToMp3.R;
import com.elberio.utils.MediaUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

public class FolderChooser extends BaseActivity implements ItemClickSource.OnItemClickListener
{

    /**
     * Starts at the media root, and onCreate replaces it with the saved path when the activity is
     * recreated.
     */
    private File currentDir = new File(MediaUtils.ROOT_PATH);
    /**
     * This is the list the adapter shows, so adapter positions index it directly in onItemClick.
     * It may begin with one null entry for the up row.
     */
    private ArrayList<File> folders;
    private FolderAdapter adapter;
    private String title;
    private RecyclerView recyclerView;

    /**
     * With status true, returns currentDir's absolute path under "Path" with RESULT_OK; otherwise
     * it sets RESULT_CANCELED with no data. Either way the activity finishes.
     */
    private void finishWithResult(boolean status)
    {
        if (status)
        {
            Intent intent = new Intent();
            intent.putExtra("Path", currentDir.getAbsolutePath());
            setResult(RESULT_OK, intent);
        } else
            setResult(RESULT_CANCELED);
        finish();
    }

    private void showCreateFolderDialog()
    {
        final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.editbox, null);
        final EditText editText = (EditText) dialogLayout.findViewById(R.id.editText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_create_new_folder);
        builder.setView(dialogLayout);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Trimmed first, so a name made only of spaces counts as empty and is rejected
                // with a toast.
                String folderName = editText.getText().toString().trim();
                if (folderName.equals(""))
                    MediaUtils.showToast(FolderChooser.this,
                            getResources().getString(R.string.error_empty_folder_name));
                else
                {
                    folderName = MediaUtils.insertUnderscores(folderName);
                    File file = new File(currentDir, folderName);
                    // An existing entry with that name is reported rather than reused. mkdirs also
                    // creates any missing parents and returns false if it fails.
                    if (!file.exists())
                    {
                        if (file.mkdirs())
                        {
                            // On success the chooser moves into the new folder, so pressing apply
                            // right away selects it.
                            currentDir = file;
                            loadFolders();
                            MediaUtils.showToast(FolderChooser.this,
                                    getResources().getString(R.string.success_create_folder));
                        } else
                            MediaUtils.showToast(FolderChooser.this,
                                    getResources().getString(R.string.error_create_folder));
                    } else
                        MediaUtils.showToast(FolderChooser.this,
                                getResources().getString(R.string.error_exist_folder));
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void loadFolders()
    {
        // Without the permission the current list is left as it was. Request code 1001 is matched
        // in onPermissionGranted, which calls this method again.
        if (!ensurePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                1001,
                getString(R.string.required_storage_permission_folder)))
            return;
        // A fresh list replaces the old one and is passed to the adapter at the end.
        folders = new ArrayList<File>();

        // a null entry stands for the "up one folder" row
        if (!currentDir.getAbsolutePath().equals(MediaUtils.ROOT_PATH))
            if (currentDir.getParentFile() != null)
                folders.add(null);

        FileFilter fileFilter = new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                // Only visible directories are listed; plain files and hidden (dot-named) entries
                // are skipped.
                return !pathname.isHidden() && pathname.isDirectory();
            }
        };
        // listFiles returns null when the directory cannot be read, so the list may hold only the
        // up row.
        File[] fileArray = currentDir.listFiles(fileFilter);

        if (fileArray != null)
        {
            // File ordering compares pathnames case-sensitively on Android, so for example "Music"
            // sorts before "alarms".
            Arrays.sort(fileArray);
            for (File dir : fileArray)
                folders.add(dir);
        }
        getSupportActionBar().setSubtitle(currentDir.getName());
        adapter.setItems(folders);
    }

    @Override
    public void onItemClick(int position, View view)
    {
        // A null item is the up row. The root check repeats the one in loadFolders, so a click
        // never moves above the root.
        if (folders.get(position) == null)
        {
            if (!currentDir.getAbsolutePath().equals(MediaUtils.ROOT_PATH))
            {
                File parentDir = currentDir.getParentFile();
                if (parentDir != null)
                {
                    currentDir = parentDir;
                    loadFolders();
                }
            }

        } else
        {
            // Any other row is a subdirectory, and entering it reloads the listing for that
            // folder.
            currentDir = folders.get(position);
            loadFolders();
        }
    }

    @Override
    protected void onPermissionGranted(int requestCode)
    {
        if (requestCode == 1001)
            loadFolders();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentViewWithAds(R.layout.activity_chooser, false);
        enableHomeUp();
        recyclerView = (RecyclerView) findViewById(R.id.rvFolderList);
        setupRecyclerView(recyclerView);

        // On recreation, the saved path and title take precedence over the launching intent's
        // extra.
        if (savedInstanceState != null)
        {
            currentDir = new File(savedInstanceState.getString("EXTRA_PATH"));
            title = savedInstanceState.getString("EXTRA_TTTTT");
        } else
            title = getIntent().getStringExtra("EXTRA_TTTTT");
        getSupportActionBar().setTitle(title);

        // The empty list gives the adapter something to hold before the first listing, and it
        // stays empty if the permission check stops loadFolders.
        folders = new ArrayList<File>();
        adapter = new FolderAdapter(this, folders);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        loadFolders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.folder_chooser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            // Up navigation finishes without calling setResult here, unlike the apply action.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_add_folder:
                showCreateFolderDialog();
                break;
            case R.id.action_apply:
                finishWithResult(true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saved so that onCreate can reopen the same folder after a configuration change.
        outState.putString("EXTRA_PATH", currentDir.getAbsolutePath());
        outState.putString("EXTRA_TTTTT", title);
        super.onSaveInstanceState(outState);
    }
}
