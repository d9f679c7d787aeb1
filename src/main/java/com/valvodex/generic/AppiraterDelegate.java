package com.valvodex.generic;

/** Lets the application veto the rating prompt and hear the user's answer. */
public interface AppiraterDelegate {
    boolean appiraterShouldDisplayAlert(Appirater appirater);

    void appiraterDidDeclineToRate(Appirater appirater);

    void appiraterDidOptToRate(Appirater appirater);
}
