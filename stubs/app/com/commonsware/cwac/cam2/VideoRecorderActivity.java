// Stand-in for the CWAC-Cam2 camera library (not served; a camera is a device): a recorder that, with no camera to film, writes a short placeholder clip to the output it
// is given and returns its Uri.
package com.commonsware.cwac.cam2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoRecorderActivity extends AbstractCameraActivity {
    private static final String EXTRA_OUTPUT = "cwac_cam2_output";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File output = (File) getIntent().getSerializableExtra(EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output)) {
            out.write(("placeholder recording " + System.currentTimeMillis()).getBytes());
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(output)));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    public static class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(Context context) {
            intent = new Intent(context, VideoRecorderActivity.class);
        }

        public IntentBuilder to(File output) {
            intent.putExtra(EXTRA_OUTPUT, output);
            return this;
        }

        public IntentBuilder quality(Quality quality) {
            intent.putExtra("cwac_cam2_quality", quality);
            return this;
        }

        public IntentBuilder chronoType(ChronoType type) {
            intent.putExtra("cwac_cam2_chrono_type", type);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
