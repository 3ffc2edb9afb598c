/*
 * Lets the user arrange MP3 files in a drag-sortable list and merge them into one file in a
 * "Merged" folder under the app's output directory. Files arrive as paths from the launching
 * intent, read through loadModel, or as Mp3Model lists returned by MergeSelectActivity. Starting a
 * merge checks storage permission, picks a unique output file and asks for a bitrate. "Copy" first
 * writes a concat list file in a background task; any other choice re-encodes. Both paths end in
 * startMergeService, which sends FFmpeg-syntax arguments to ConverterService, while the activity
 * binds to that service when resumed and receives progress and finish callbacks.
 */
package com.belvera.VideoToMp3;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.elberio.model.Mp3Model;
import com.elberio.utils.ConverterService;
import com.elberio.utils.IConverter;
import com.elberio.utils.IConverterResult;
import com.elberio.utils.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MergeActivity extends BaseActivity implements DragSortListView.DragScrollProfile,
        DragSortListView.DropListener, DragSortListView.RemoveListener {
    /**
     * Font loaded once in onCreate and applied to both text views of every list row.
     */
    private Typeface typeface;

    private ProgressDialog progressDialog;

    /**
     * Target of the merge, chosen in startMerge before the bitrate dialog; showProgressDialog,
     * buildCommandArgs and the "Play" button read it, and it is saved across recreation.
     */
    private File outputFile = null;

    private View emptyView;

    private DragSortListView listView;
    private MergeListAdapter adapter;

    /**
     * Created on each bind and set to null on unbind, so a new connection object is made every
     * time the activity resumes.
     */
    private ConverterConnection serviceConnection = null;
    private IConverter converterService = null;
    /**
     * Gate for progress updates: set true when a merge finishes or the user cancels, and false
     * again in startMergeService, so a late onProgress never moves a dialog that belongs to a new
     * run.
     */
    private boolean cancelled = false;
    /**
     * The adapter is built on this very list, so adapter.remove and insert change it directly;
     * onCreate may replace it from saved state, which must happen before the adapter is created.
     */
    private ArrayList<Mp3Model> mergeFiles = new ArrayList<>();
    /**
     * Sum of input durations sent to the service as EXTRA_I_DURATION. The re-encode path sums it
     * in buildCommandArgs; the copy path relies on writeFileList, which runs before
     * startMergeService.
     */
    private Integer totalDuration = 0;

    /**
     * One entry of mp3_bitrate_entries; the value "Copy" selects the stream-copy path in both the
     * dialog and buildCommandArgs.
     */
    private String bitrate;

    /**
     * Callback registered with the service in onServiceConnected; each method posts its work to
     * the UI thread before touching dialogs or toasts.
     */
    private IConverterResult.IConverterResultStub progressListener = new IConverterResult.IConverterResultStub() {

        @Override
        public void onProgress(final int progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled && progressDialog != null) {
                        progressDialog.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onFinished(final int result, final String cmd) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelled = true;
                    dismissProgress();

                    // A result of 0 picks the error text; any other value formats the success text
                    // with cmd. The dialog's title and "Play" button appear only when the result
                    // is exactly 1.
                    String msg = (result == 0) ? getString(R.string.error_merge) : String.format(
                            getString(R.string.success_merge),
                            cmd);

                    showResultDialog(result == 1, msg);
                    MediaUtils.showToast(MergeActivity.this, msg);
                }
            });
        }

    };

    /**
     * Only a result of -1 (a missing file) blocks the dialog; a 0 from a path that doesn't end in
     * "mp3" still lets the merge continue. Entry 5 is preselected, so the array must hold at least
     * six entries.
     */
    private void showBitrateDialog() {
        final String[] bitrates = getResources().getStringArray(R.array.mp3_bitrate_entries);
        if (validateFiles() == -1)

            MediaUtils.showToast(MergeActivity.this, getString(R.string.msg_not_exist_files));

        else {
            // Matches the checked index given to setSingleChoiceItems, so pressing OK without
            // touching the list still merges with that entry.
            bitrate = bitrates[5];
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.title_bitrate_option)
                    .setSingleChoiceItems(bitrates, 5, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            bitrate = bitrates[which];
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Stream copy needs the concat list file on disk first, so
                            // ConcatFileTask starts the service only after writing it; re-encoding
                            // starts at once.
                            if (bitrate.equals("Copy"))
                                new ConcatFileTask().execute();
                            else {
                                startMergeService();
                                showProgressDialog();

                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null);
            builder.create();
            builder.show();
        }
    }

    /**
     * Returns 1 when every path ends in "mp3" and exists, 0 when all exist but at least one lacks
     * that ending, and -1 at the first missing file, where the loop stops. For example, [a.mp3,
     * b.wav] gives 0 and [gone.mp3, b.mp3] gives -1. An empty list gives 1. The ending test is
     * case-sensitive, so "A.MP3" counts as non-mp3.
     */
    private int validateFiles() {

        int result = 1;
        File file;

        for (Mp3Model mp3Model : mergeFiles) {

            if (!mp3Model.getPath().endsWith("mp3")) {
                result = 0;
            }

            file = new File(mp3Model.getPath());
            if (!file.exists()) {
                result = -1;
                break;
            }

        }
        return result;
    }

    /**
     * Both branches replace the positive button set on the first line: on success it becomes
     * "Play" and OK moves to the negative slot; on failure it stays a plain OK.
     */
    private void showResultDialog(final boolean resultOK, final String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(resultOK ? R.string.title_success : R.string.title_error)
                .setMessage(msg).setPositiveButton(android.R.string.ok, null);

        if (resultOK) {
            builder.setPositiveButton("Play", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    showPlayerFragment(outputFile.getAbsolutePath());
                }
            });
            builder.setNegativeButton(android.R.string.ok, null);
        } else
            builder.setPositiveButton(android.R.string.ok, null);

        builder.create().show();

    }

    /**
     * The path is set before the try, so a file whose tags can't be read still enters the list,
     * titled "Title" with artist and duration left at the model's defaults.
     */
    private Mp3Model loadModel(String filePath) {

        Mp3Model mp3Model = new Mp3Model();
        Mp3MetadataReader metadataReader;

        mp3Model.setPath(filePath);
        try {
            metadataReader = new Mp3MetadataReader(this, filePath);
            mp3Model.setTitle(metadataReader.title);
            mp3Model.setArtist(metadataReader.artist);
            mp3Model.setDuration(metadataReader.duration);

        } catch (Exception ex) {
            mp3Model.setTitle("Title");
        }
        return mp3Model;
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * Switches visibility between the list and its placeholder; every change to the list's size
     * has to be followed by this call.
     */
    private void updateEmptyView() {
        if (mergeFiles.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When ensurePermission returns false nothing happens here, and onPermissionGranted calls back
     * in with code 1001 once access is given. The output name comes from the first entry's file
     * name plus the suffix "[Merge].mp3", so the list must not be empty; the menu only calls this
     * with two or more files.
     */
    private void startMerge() {

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ensurePermission(permission, 1001, getString(R.string.required_storage_permission_audio))) {

            File sourceFile = new File(mergeFiles.get(0).getPath());

            File outFolder = new File(MediaUtils.getOutputDirectory(this), "Merged");
            MediaUtils.createDirectoryIfMissing(outFolder);

            outputFile = MediaUtils.createUniqueFile(outFolder, sourceFile.getName(), "[Merge].mp3");

            showBitrateDialog();

        }
    }

    /**
     * A new dialog is made only if none is showing, so calls from both startMergeService callers
     * and onServiceConnected don't stack dialogs. Progress values are shown against a maximum of
     * 100.
     */
    private void showProgressDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.title_merging);
            progressDialog
                    .setMessage(getString(R.string.destin) + outputFile.getAbsolutePath());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            // The button is added with no listener, then its View listener is replaced after
            // show(), the only time getButton returns it; clicks then only open the confirmation
            // and don't dismiss the dialog on their own.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_progress_cancel), (DialogInterface.OnClickListener) null);
            progressDialog.show();

            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    confirmCancel();
                }
            });

        }
    }

    /**
     * Confirming sets cancelled before stopping the service, so progress that arrives afterwards
     * is ignored.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(this).setMessage(R.string.msg_confirm_cancel_merge).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                cancelled = true;
                stopConverter();
                dismissProgress();
            }
        }).setNegativeButton(android.R.string.no, null).create().show();
    }

    /**
     * Clears the field even if the dialog was already gone, so the next showProgressDialog always
     * builds a fresh one.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Builds one of two argument lists. Copy: -f concat -safe 0 -i <filesDir>/fileList -c copy -y
     * <out>. Re-encode with two inputs a and b: -i a -i b -filter_complex concat=n=2:v=0:a=1 -f
     * mp3 -vn -acodec libmp3lame -ab|-aq <value> -y <out>. The -y flag overwrites the output.
     */
    private String[] buildCommandArgs() {
        List<String> commands = new ArrayList<>();
        String[] cmdArgs, aquality;

        if (bitrate.equals("Copy")) {
            commands.add("-f");
            commands.add("concat");
            // The list holds absolute paths, which the concat demuxer takes only with -safe 0.
            commands.add("-safe");
            commands.add("0");
            commands.add("-i");
            commands.add(new File(getFilesDir(), "fileList").getAbsolutePath());
            commands.add("-c");
            commands.add("copy");
            commands.add("-y");
            commands.add(outputFile.getAbsolutePath());
            cmdArgs = commands.toArray(new String[commands.size()]);
        } else {
            // Inputs are added in list order, which is the order the audio is joined; the loop
            // also counts them for the filter's n and sums totalDuration.
            int fileNumber = 0;
            totalDuration = 0;

            for (Mp3Model value : mergeFiles) {
                commands.add("-i");
                commands.add(value.getPath());
                fileNumber++;
                totalDuration += value.getDuration();
            }
            commands.add("-filter_complex");
            // Concatenates n inputs into one audio stream and no video stream.
            commands.add("concat=n=" + fileNumber + ":v=0:a=1");
            commands.add("-f");
            commands.add("mp3");
            commands.add("-vn");
            commands.add("-acodec");
            // The bitrate entry is a pair whose first item picks the mode: "CBR" passes the second
            // item as a bitrate with -ab, any other mode passes it as a quality level with -aq.
            aquality = MediaUtils.getBitrateEntry(this, bitrate);
            commands.add("libmp3lame");
            if (aquality[0].equals("CBR"))
                commands.add("-ab");
            else
                commands.add("-aq");
            commands.add(aquality[1]);
            commands.add("-y");
            commands.add(outputFile.getAbsolutePath());
            cmdArgs = commands.toArray(new String[commands.size()]);
        }
        return cmdArgs;
    }

    /**
     * Scroll speed for a drag near the list edge: up to x = 0.8 it grows as 10x, e.g. 0.5 gives
     * 5.0; beyond that it jumps to the item count times 1000, e.g. 20 items give 20000.
     */
    @Override
    public float getSpeed(final float x, final long ms) {
        return x > 0.8f ? adapter.getCount() / 0.001f : 10.0f * x;
    }

    /**
     * Removing through the adapter also removes the entry from mergeFiles, since they share one
     * list; removing the last one shows the empty view.
     */
    @Override
    public void remove(final int which) {
        final Mp3Model item = adapter.getItem(which);
        adapter.remove(item);
        updateEmptyView();
    }

    /**
     * Removing then inserting at the target index moves the item within mergeFiles too, which
     * changes the merge order.
     */
    @Override
    public void drop(final int from, final int to) {
        if (from != to) {
            final Mp3Model item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
        }
    }

    /**
     * Row layout item_merge: the text view gets the file name, and txtDuration shows the formatted
     * duration followed by the title.
     */
    private class MergeListAdapter extends ArrayAdapter<Mp3Model> {

        public MergeListAdapter(final Context context) {
            super(context, R.layout.item_merge, R.id.text, mergeFiles);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);

            // Reads from mergeFiles, not getItem, which gives the same object because the adapter
            // holds this list.
            Mp3Model mp3Model = mergeFiles.get(position);
            String filePath = mp3Model.getPath();

            TextView txtDuration = (TextView) view.findViewById(R.id.txtDuration);
            TextView txtTitle = (TextView) view.findViewById(R.id.text);
            txtDuration.setText(MediaUtils.formatDuration(mp3Model.getDuration()) + " | Title : " + mp3Model.getTitle());
            txtDuration.setTypeface(typeface);
            txtTitle.setText(MediaUtils.getFileName(filePath));
            txtTitle.setTypeface(typeface);
            return view;
        }
    }

    /**
     * 1001 is the request code startMerge passes to ensurePermission, so granting it resumes the
     * merge.
     */
    @Override
    protected void onPermissionGranted(int requestCode) {
        if (1001 == requestCode) {
            startMerge();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the request code used when opening MergeSelectActivity from the menu; its chosen
        // models are appended, and a file already in the list can be added again.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {

            ArrayList<Mp3Model> tempList = data.getParcelableArrayListExtra("EXTRA_MERGE_FILES");

            mergeFiles.addAll(tempList);

            refreshList();
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithAds(R.layout.activity_merge, false);
        setTitle(R.string.merge_menu);
        enableHomeUp();

        typeface = MediaUtils.getTypeface(this);

        // A fresh start reads the initial paths from the intent and loads their tags; a restore
        // takes the saved models as they are, so no tags are read again.
        if (savedInstanceState == null) {
            ArrayList<String> sFiles = getIntent().getStringArrayListExtra(
                    "EXTRA_FIRST_FILE");
            for (String filePath : sFiles) {
                mergeFiles.add(loadModel(filePath));
            }
        } else {
            mergeFiles = savedInstanceState.getParcelableArrayList("EXTRA_MERGE_FILES");
            if (savedInstanceState.containsKey("EXTRA_OUTPUT_FILE"))
                outputFile = new File(savedInstanceState.getString("EXTRA_OUTPUT_FILE"));
        }

        adapter = new MergeListAdapter(this);
        emptyView = findViewById(R.id.emptyLayout);
        listView = (DragSortListView) findViewById(R.id.listMerge);
        listView.setAdapter(adapter);

        // set drop and remove listener
        listView.setDropListener(this);
        listView.setRemoveListener(this);

        // set the custom drag scroll profile
        listView.setDragScrollProfile(this);

        // Tapping a row plays that file; reordering and removing go through the drag-sort
        // listeners.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Mp3Model mp3Model = mergeFiles.get(position);
                showPlayerFragment(mp3Model.getPath());
            }
        });

        updateEmptyView();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.merge_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_add_file:
                startActivityForResult(new Intent(MergeActivity.this, MergeSelectActivity.class), 101);
                break;

            case R.id.action_start_merge:
                // A merge needs at least two files; fewer only shows a toast.
                if (!(mergeFiles.size() > 1)) {
                    MediaUtils.showToast(MergeActivity.this, getString(R.string.msg_merge_add_two_file));
                } else startMerge();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The dialog is dropped and the service unbound while paused; the merge keeps running in the
     * service, and on resume onServiceConnected shows the dialog again if it is still running.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissProgress();
        unbindConverterService();

    }

    @Override
    public void onResume() {
        super.onResume();
        bindConverterService();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        outState.putParcelableArrayList("EXTRA_MERGE_FILES", mergeFiles);
        if (outputFile != null)
            outState.putString("EXTRA_OUTPUT_FILE", outputFile.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    /**
     * The stop request goes as a start command with ACTION_STOP; from Android 8.0 it uses
     * startForegroundService.
     */
    public void stopConverter() {
        Intent intent = new Intent(this, ConverterService.class);
        intent.setAction("ACTION_STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    /**
     * buildCommandArgs runs here, so bitrate and outputFile must already be set. The
     * EXTRA_MERGE_FILES key carries the argument array, not the models.
     */
    public void startMergeService() {
        cancelled = false;

        Intent service = new Intent(this, ConverterService.class);
        service.setAction("ACTION_START_MERGE");
        service.putExtra("EXTRA_MERGE_FILES", buildCommandArgs());
        service.putExtra("EXTRA_O_FILE", outputFile.getAbsolutePath());
        service.putExtra("EXTRA_I_DURATION", totalDuration);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(service);
        else
            startService(service);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it isn't running, so binding always succeeds in
     * reaching it and can report whether a merge is under way.
     */
    protected void bindConverterService() {
        if (serviceConnection == null)
            serviceConnection = new ConverterConnection(progressListener);
        Intent service = new Intent(this, ConverterService.class);
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
    }

    protected void unbindConverterService() {
        if (serviceConnection != null)
            unbindService(serviceConnection);
        serviceConnection = null;
    }

    /**
     * On connect it registers the activity's callback with the service and, if a merge is already
     * running, shows the progress dialog.
     */
    public class ConverterConnection implements ServiceConnection {
        private IConverterResult.IConverterResultStub listener;

        public ConverterConnection(final IConverterResult.IConverterResultStub listener) {
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            converterService = IConverter.IConverterStub.asInterface(service);
            try {
                converterService.setCallback(listener);

                if (converterService.isRunning()) {
                    showProgressDialog();
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            converterService = null;
        }
    }

    /**
     * Shows a "preparing" dialog, writes the concat list on a worker thread, then on the UI thread
     * starts the merge or reports failure. Its own progressDialog field is separate from the
     * activity's merge dialog.
     */
    class ConcatFileTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog progressDialog = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            return writeFileList(params);
        }

        protected Boolean writeFileList(Void... params) {

            boolean result;

            try {
                // Same file that openFileOutput("fileList") writes below and that buildCommandArgs
                // passes to -i, all under getFilesDir().
                File file = new File(getFilesDir(), "fileList");
                if (file.exists())
                    file.delete();

                // The copy path in buildCommandArgs doesn't sum durations, so the total sent to
                // the service comes from here.
                totalDuration = 0;

                // Builds one "file '<path>'" line per file, in list order, with no trailing
                // newline. For example: "file '/a.mp3'\nfile '/b.mp3'". A quote in a path is
                // written as '\'' (close, escaped quote, reopen), as the concat list takes it.
                String listText = "";
                int number = 0;
                for (Mp3Model mp3Model : mergeFiles) {
                    if (number > 0) listText += "\n";
                    listText += "file " + "'" + mp3Model.getPath().replace("'", "'\\''") + "'";
                    totalDuration += mp3Model.getDuration();
                    number++;
                }

                FileOutputStream fileOutputStream = openFileOutput("fileList", Context.MODE_PRIVATE);
                // Written with the platform default charset; any failure here or above makes the
                // task return false.
                fileOutputStream.write(listText.getBytes());
                fileOutputStream.close();

                result = true;

            } catch (Exception ex) {
                result = false;
            }

            return result;

        }

        /**
         * Skips the dismiss when the activity is finishing; on success it starts the service and
         * shows the merge progress dialog.
         */
        protected void onResult(Boolean result) {
            super.onPostExecute(result);

            if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                startMergeService();
                showProgressDialog();
            } else {
                MediaUtils.showToast(MergeActivity.this, getString(R.string.msg_fail_create_concat_file));
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(MergeActivity.this, null, getString(R.string.msg_preparing));
        }
    }
}
