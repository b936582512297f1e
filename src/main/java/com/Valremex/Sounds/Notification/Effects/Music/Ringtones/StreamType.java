package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the app's sounds are delivered.
 */
public enum StreamType {
    STREAM
}
