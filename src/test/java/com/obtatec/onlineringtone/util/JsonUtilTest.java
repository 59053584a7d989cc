/*
 * Feeds JsonUtil JSON bytes and strings and checks what it parses. getAllLists sorts categories by
 * "ord", and returns null for a null input or for any entry missing a key. getAllRings groups
 * rings by category id, writes "len" seconds as minutes and seconds, and drops a ring that fails
 * to parse. It fills defaults for a ring with missing fields, and returns null on an "error" key
 * or a bad category field. getLogoInfo needs all four of its keys.
 */
package com.obtatec.onlineringtone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtatec.onlineringtone.data.MusicInfo;
import com.obtatec.onlineringtone.data.RingtoneList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void categoriesAreSortedByOrderAndOneBrokenEntryFailsTheWholeList() {
        // The ord values arrive as 3, 1, 2, so after sorting index 0 is A (ord 1), index 1 is id 6
        // (ord 2) and index 2 is C (ord 3).
        LinkedList<RingtoneList> lists = JsonUtil.getAllLists(
                "{\"ringcls\":[{\"id\":7,\"name\":\"C\",\"ord\":3},{\"id\":5,\"name\":\"A\",\"ord\":1},{\"id\":6,\"name\":\"B\",\"ord\":2}]}".getBytes());
        assertEquals("A", lists.get(0).getName());
        assertEquals(6, lists.get(1).getId());
        assertEquals("C", lists.get(2).getName());

        // A single entry without "ord" makes the whole list null rather than being skipped.
        assertNull(JsonUtil.getAllLists("{\"ringcls\":[{\"id\":5,\"name\":\"A\"}]}".getBytes()));
        assertNull(JsonUtil.getAllLists(null));
    }

    @Test
    public void ringsKeepTheirCategoryFormatTheLengthDropOnlyABrokenRingAndFailOnAnError() {
        HashMap<Integer, List<MusicInfo>> rings = JsonUtil.getAllRings(("{\"ringlist\":[{\"id\":11,\"name\":\"Classic\",\"total\":40,\"rings\":["
                + "{\"title\":\"One\",\"size\":\"2048\",\"url\":\"http://h/1?a=1&b=2\",\"ctime\":\"2026-01-02\",\"len\":\"125\",\"suffix\":\"mp3\",\"heat\":\"9\"},"
                + "{\"title\":\"Broken\",\"len\":\"long\"},"
                + "{\"title\":\"Bare\"}]}]}").getBytes());

        List<MusicInfo> classic = rings.get(11);
        // Two of the three rings survive: "Broken", whose len is not a number, is dropped, while
        // "Bare", with only a title, is kept.
        assertEquals(2, classic.size());
        MusicInfo one = classic.get(0);
        // len "125" seconds is 2 minutes and 5 seconds, written "2'5''" with no padding on the
        // seconds.
        assertEquals("2'5''", one.getDuration());
        assertEquals(40, one.getListTotalCount());
        assertEquals("9", one.getHot());
        assertEquals("mp3", one.getExtension());
        MusicInfo bare = classic.get(1);
        assertEquals("http://", bare.getUrl());
        assertEquals("0", bare.getSize());
        assertEquals("", bare.getDuration());

        assertNull(JsonUtil.getAllRings("{\"error\":\"error\"}".getBytes()));
        // An empty "total" on the category makes the whole result null, unlike a broken ring,
        // which is only dropped.
        assertNull(JsonUtil.getAllRings("{\"ringlist\":[{\"id\":11,\"name\":\"Classic\",\"total\":\"\",\"rings\":[{\"title\":\"One\"}]}]}".getBytes()));
    }

    @Test
    public void logoInfoNeedsAllFourKeys() {
        HashMap<String, String> info = JsonUtil.getLogoInfo(
                "{\"ver\":\"3\",\"copyright\":\"c\",\"opaqueLogo\":\"http://h/w.png\",\"blackLogo\":\"http://h/b.png\"}");
        assertEquals("http://h/w.png", info.get("opaqueLogo"));
        assertEquals("3", info.get("ver"));

        // Without "blackLogo" the result is null.
        assertNull(JsonUtil.getLogoInfo("{\"ver\":\"3\",\"copyright\":\"c\",\"opaqueLogo\":\"http://h/w.png\"}"));
    }
}
