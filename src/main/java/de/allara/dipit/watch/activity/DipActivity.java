/*
 * Shows the watch's paged list of dips. The grid pager gets its adapter only when the stub's
 * layout callback runs. The communication manager is created at once; it fetches the dips and
 * images from the phone and fills that adapter. Adapter pages request their images through this
 * activity, and destroying the activity stops the manager's retries and listeners.
 */
package de.allara.dipit.watch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;

import de.allara.dipit.watch.R;
import de.allara.dipit.watch.adapter.DipViewAdapter;
import de.allara.dipit.watch.data.CommunicationManager;

public class DipActivity extends Activity {

    private static final String TAG = DipActivity.class.getSimpleName();
    public DipViewAdapter adapter;
    private GridViewPager gvpMain;
    private CommunicationManager cManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dips);

        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);

        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                gvpMain = (GridViewPager) stub.findViewById(R.id.gvp_main);

                // The adapter starts with null messages, so the pager shows a single connecting
                // screen until the dip list arrives.
                adapter = new DipViewAdapter(DipActivity.this, null);

                gvpMain.setAdapter(adapter);
            }
        });

        cManager = new CommunicationManager(this);

    }

    public void requestImage(int position) {
        cManager.requestImage(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cManager.onDestroy();
    }

}
