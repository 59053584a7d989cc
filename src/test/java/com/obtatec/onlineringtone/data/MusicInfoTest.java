package com.obtatec.onlineringtone.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MusicInfoTest {

    /** The adapter sets a status first and its progress after it, because a status change clears the progress. */
    @Test
    public void aStatusChangeClearsItsProgress() {
        MusicInfo ring = new MusicInfo("Bell", "2048", "http://h/1?a=1&b=2", 18, "wav");
        ring.setDownloadState(MusicInfo.DownloadStatus.DOWNLOADING);
        ring.setProgress(40);
        ring.setPlaystatus(MusicInfo.PlayStatus.PLAYING);
        ring.setPlayProgress(25);

        ring.setDownloadState(MusicInfo.DownloadStatus.DOWNLOADED);
        ring.setPlaystatus(MusicInfo.PlayStatus.STOP);

        assertEquals(0, ring.getProgress());
        assertEquals(0, ring.getPlayProgress());
    }
}
