package com.music.HarinderSamraSongs;

/**
 * Told when a track info task ends with nothing for its own callback: a stream whose status
 * page could not be had, or a file without tags. The result is then ShoutcastMetadata.empty().
 */
interface TaskListener {
    void onFinished(ShoutcastMetadata result);
}
