// The stand-in store's product list (data for the stand-in BillingClient, kept as Java so that it is on
// the class path wherever the app runs): product id, price, title, description. The ids are those of
// the stand-in content server's catalog (stubs/content/catalog.plist).
package com.android.billingclient.api;

final class StoreProducts {
    static final String[][] PRODUCTS = {
            {"com.valvodex.slitherlink.vol.4", "Free", "Slitherlink Vol. 4 - Starter Loops (Slitherlink Puzzles)", "Four small loops to warm up, free of charge."},
            {"com.valvodex.slitherlink.vol.5", "$1.99", "Slitherlink Vol. 5 - Steady Loops (Slitherlink Puzzles)", "Four puzzles of medium size for steady solvers."},
            {"com.valvodex.slitherlink.vol.6", "$2.99", "Slitherlink Vol. 6 - Grand Loops (Slitherlink Puzzles)", "Three larger puzzles made for tablets."},
    };
}
