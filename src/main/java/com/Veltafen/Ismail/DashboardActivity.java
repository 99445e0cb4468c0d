package com.Veltafen.Ismail;

/**
 * Base of the app's dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
