/*
 * Abstract activity type whose subclasses must handle AdapterView item clicks.
 */
package com.Veltafen.Ismail;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
