/*
 * Hands each widget collection request a WidgetListAdapter built from the application context and
 * the binding intent.
 */
package de.allara.dipit.provider;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class DipitRemoteViewService extends RemoteViewsService {
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListAdapter(getApplicationContext(), intent);
    }
}
