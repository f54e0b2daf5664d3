/*
 * Holds static final constants used as configuration: two string keys and two boolean feature
 * switches.
 */
package de.allara.dipit.flag;

public class DipitConfig {

    public final static String GOOGLE_PLAY_BILLING_KEY = "YOUR_GOOGLE_PLAY_BILLING_KEY";

    public final static String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";

    public final static boolean CRASH_REPORTING_ENABLED = true;

    public final static boolean USE_EXTRA_INTENT_FEATURE = false;
}
