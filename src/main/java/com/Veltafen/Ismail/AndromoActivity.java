package com.Veltafen.Ismail;

import android.app.Activity;

/**
 * Base of every screen of the app.
 */
public abstract class AndromoActivity extends Activity {
}
