/*
 * Records one video with the CameraView library and returns its file path to the caller. onCreate
 * sets video mode, picks the lens from the "front" extra, and sets a size cap from the remote
 * video config. The record button toggles: the first tap creates a temp mp4 file and starts
 * recording up to the configured maximum duration. The second tap shows a progress dialog, stops
 * recording 1.5 seconds later, and hides the button. Finishing the video sets videoFinished,
 * notifies the media scanner and returns the path. Back presses and video failures return no path,
 * and finishWithResult deletes any unfinished file.
 */
package chat.anti.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import chat.anti.R;
import chat.anti.RemoteConfigManager;
import chat.anti.helpers.Utils;
import chat.anti.helpers.video.VideoConfig;
import chat.anti.objects.SDate;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraLogger;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CameraViewActivity extends Activity {

    CameraView cameraView;
    ImageView recordButton;
    /**
     * Path of the file created for the current recording; finishWithResult deletes it unless
     * videoFinished is set.
     */
    private String videoPath;
    boolean recording = false;
    private VideoConfig videoConfig;
    /**
     * Set only in onVideoTaken; it marks the file as a completed result that must not be deleted.
     */
    private boolean videoFinished = false;
    private CameraLogger.Logger cameraLogger;

    /**
     * Creates the file in the app's external pictures directory. createTempFile inserts a unique
     * part between the timestamped prefix and ".mp4". The path is stored in videoPath as a side
     * effect.
     */
    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = SDate.fromDate(new Date()).format();
        String imageFileName = "MP4_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File mediaFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        videoPath = mediaFile.getPath();

        return mediaFile;
    }

    /**
     * With no config, or any width other than 1920, maxArea filters sizes to at most 921,600
     * pixels (1280x720) and biggest picks the largest left. A width of exactly 1920 raises the cap
     * to 2,073,600 pixels (1920x1080).
     */
    private SizeSelector chooseVideoQuality() {
        if (videoConfig == null) {
            return SizeSelectors.and(SizeSelectors.maxArea(1280 * 720), SizeSelectors.biggest());
        }
        if (videoConfig.getWidth() == 1920) {
            return SizeSelectors.and(SizeSelectors.maxArea(1920 * 1080), SizeSelectors.biggest());
        } else {
            return SizeSelectors.and(SizeSelectors.maxArea(1280 * 720), SizeSelectors.biggest());
        }
    }

    /**
     * Always returns RESULT_OK; a caller can tell a cancel only by the missing "video_path" extra.
     */
    private void finishWithResult(String path) {
        Utils.dismissProgressOnUi(this);
        // Removes a file that was created but never finished recording, for example after a back
        // press mid-recording.
        if (videoPath != null && !videoFinished) {
            Utils.deleteFile(videoPath);
        }
        Intent intent = new Intent();
        if (path != null) {
            intent.putExtra("video_path", path);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_view);

        videoConfig = RemoteConfigManager.getInstance().getVideoConfig();

        cameraView = findViewById(R.id.camera);

        boolean shouldShowFrontCamera = getIntent().getBooleanExtra("front", false);

        cameraView.setMode(Mode.VIDEO);
        if (shouldShowFrontCamera) {
            cameraView.setFacing(Facing.FRONT);
        } else {
            cameraView.setFacing(Facing.BACK);
        }

        cameraView.setVideoSize(chooseVideoQuality());

        recordButton = findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // recording becomes true only after takeVideo returns without throwing. On failure
                // the half-created file is deleted and videoPath cleared, so finishWithResult does
                // not try to delete it again.
                if (!recording) {
                    try {
                        cameraView.takeVideo(createVideoFile(), videoConfig.getMaxDuration());
                        recording = true;
                        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.anti_shape_red_circle, null);
                        recordButton.setBackgroundDrawable(drawable);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (videoPath != null) {
                            Utils.deleteFile(videoPath);
                            videoPath = null;
                        }
                        Utils.showStatusMessage(CameraViewActivity.this, getString(R.string.error_generic),3);
                    }
                } else {
                    Utils.showNonCancelableProgressDialog(CameraViewActivity.this);
                    // The stop runs 1500 ms later while a non-cancelable progress dialog blocks
                    // input. If stopVideo throws, the activity finishes with no path.
                    cameraView.postDelayed(new Runnable() {
                                               @Override
                                               public void run() {
                                                   try {
                                                       cameraView.stopVideo();
                                                   } catch (Exception e) {
                                                       e.printStackTrace();
                                                       finishWithResult(null);
                                                   }
                                               }
                                           },
                            1500);
                    // The state is reset and the button hidden right away, before the delayed stop
                    // runs, so no second toggle can happen.
                    recording = false;
                    recordButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Sends every library log line to logcat at debug level, whatever its level. The logger is
        // registered globally, so onDestroy unregisters it.
        cameraLogger = new CameraLogger.Logger() {
            @Override
            public void log(int level, String tag, String message, Throwable throwable) {
                Log.d("CAMERA", message);
            }
        };
        CameraLogger.registerLogger(cameraLogger);

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult jpeg) {
                super.onPictureTaken(jpeg);

            }

            @Override
            public void onCameraError(CameraException exception) {
                super.onCameraError(exception);
                // Only a failed video finishes the activity; other camera errors leave the screen
                // open.
                if (exception.getReason() == CameraException.REASON_VIDEO_FAILED) {
                    finishWithResult(null);
                }
            }

            @Override
            public void onVideoTaken(VideoResult video) {
                super.onVideoTaken(video);

                // Must be set before finishWithResult, or the finished file would be deleted as an
                // unfinished recording.
                videoFinished = true;
                // Let the media scanner know about the recorded file
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(video.getFile()));
                sendBroadcast(mediaScanIntent);
                finishWithResult(video.getFile().getPath());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the global logger added in onCreate, then releases the camera view; any
        // failure in destroy is only printed.
        CameraLogger.unregisterLogger(cameraLogger);
        try {
            cameraView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The camera is closed while paused and reopened in onResume only if it is not already
            // open.
            cameraView.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (!cameraView.isOpened()) {
                cameraView.open();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
