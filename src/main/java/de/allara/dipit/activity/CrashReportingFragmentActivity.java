package de.allara.dipit.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * Base activity of the phone app. The crash-report service is not part of this build.
 */
public class CrashReportingFragmentActivity extends AppCompatActivity {
}
