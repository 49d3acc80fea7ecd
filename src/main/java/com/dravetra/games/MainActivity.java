package com.dravetra.games;

import android.app.Activity;

/** Opened when the player catches the HukoMukho. */
public class MainActivity extends Activity {
}
