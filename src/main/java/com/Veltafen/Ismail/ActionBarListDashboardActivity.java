/*
 * Abstract DashboardActivity subtype whose subclasses must handle AdapterView item clicks.
 */
package com.Veltafen.Ismail;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
