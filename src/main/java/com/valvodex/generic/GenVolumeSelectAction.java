package com.valvodex.generic;

/** What the user asked for on a volume: passed to the listeners' onVolumeSelected. */
public enum GenVolumeSelectAction {
    Open, Info, Purchase, Download, Synchronize, Reset, Archive, Unarchive, ToggleWish
}
