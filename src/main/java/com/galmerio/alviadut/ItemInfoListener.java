/*
 * Receives an ItemInfo once a track's tags have been loaded.
 */
package com.galmerio.alviadut;

interface ItemInfoListener {
    void onInfoLoaded(ItemInfo info);
}
