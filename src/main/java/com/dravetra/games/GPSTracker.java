package com.dravetra.games;

/** Type of NewMainActivity.gps; nothing calls a member of it. */
public class GPSTracker {
}
