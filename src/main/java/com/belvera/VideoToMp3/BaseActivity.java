package com.belvera.VideoToMp3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.elberio.utils.MediaUtils;
import com.elberio.utils.PermissionUtils;

import java.io.IOException;

/**
 * Base of the app's screens: content, up arrow, runtime permissions, lists and the player.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; this build shows no ads, whatever {@code ads} says.
     */
    protected void setContentViewWithAds(int layout, boolean ads) {
        setContentView(layout);
    }

    protected void enableHomeUp() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * @return {@code true} when the permission is held; otherwise it is asked for, and a grant
     * arrives through {@link #onPermissionGranted(int)} with the same request code
     */
    protected boolean ensurePermission(String permission, int requestCode, String rationale) {
        if (PermissionUtils.hasPermission(this, permission)) {
            return true;
        }
        PermissionUtils.requestPermissionWithRationale(this, permission, requestCode, rationale);
        return false;
    }

    protected void onPermissionGranted(int requestCode) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.allGranted(grantResults)) {
            onPermissionGranted(requestCode);
        }
    }

    protected void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    public void showPlayerFragment(String path) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        fragment.show(getSupportFragmentManager(), "player");
    }

    /**
     * A small player: the file's name and a play/pause button. The player is released when the
     * dialog closes.
     */
    public static class PlayerFragment extends DialogFragment implements View.OnClickListener {
        private MediaPlayer player;
        private Button button;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String path = getArguments().getString("path");
            button = new Button(getActivity());
            button.setText(R.string.play);
            button.setOnClickListener(this);
            player = new MediaPlayer();
            try {
                player.setDataSource(path);
                player.prepare();
            } catch (IOException e) {
                button.setEnabled(false);
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle(MediaUtils.getFileName(path))
                    .setView(button)
                    .create();
        }

        @Override
        public void onClick(View v) {
            if (player.isPlaying()) {
                player.pause();
                button.setText(R.string.play);
            } else {
                player.start();
                button.setText(R.string.pause);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }
}
