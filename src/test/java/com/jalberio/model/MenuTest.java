/*
 * Checks how the shared Menu parses its JSON: a "menu" object holds a "menuentry" array whose
 * entries carry title, url and icon plus an optional nested "menu", and keys that are absent or
 * JSON null read back as null. It also checks that populate with null rebuilds the list from the
 * last populated menu.
 */
package com.jalberio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * getSharedInstance gives the same object across test instances, so each test populates it
	 * before reading.
	 */
	private final Menu menu = Menu.getSharedInstance();

	@Test
	public void parsesNestedEntriesAndLeavesMissingKeysNull() throws Exception {
		// Hotels has an icon and a submenu but no url; Map has a url and an explicit null icon.
		menu.populate("{\"menu\":{\"menuentry\":["
				+ "{\"title\":\"Hotels\",\"icon\":\"http://x/h.png\",\"menu\":{\"menuentry\":[{\"title\":\"Beach\",\"url\":\"/beach/\"}]}},"
				+ "{\"title\":\"Map\",\"url\":\"appmap#town\",\"icon\":null}]}}", context);

		ArrayList<Menu.MenuEntry> entries = menu.getMenuList();
		assertEquals(2, entries.size());
		assertEquals("Hotels", entries.get(0).getName());
		assertEquals("http://x/h.png", entries.get(0).getIcon());
		assertNull(entries.get(0).getUrl());
		assertEquals("/beach/", entries.get(0).getChilds().get(0).getUrl());
		// A leaf entry without a nested "menu" has null children, not an empty list.
		assertNull(entries.get(0).getChilds().get(0).getChilds());
		assertEquals("appmap#town", entries.get(1).getUrl());
		// JSON null reads as null, not as the string "null".
		assertNull(entries.get(1).getIcon());
	}

	@Test
	public void populateNullReloadsTheLastMenu() throws Exception {
		menu.populate("{\"menu\":{\"menuentry\":[{\"title\":\"Home\",\"url\":\"/\"}]}}", context);
		ArrayList<Menu.MenuEntry> downloaded = menu.getMenuList();

		menu.populate(null, context);

		// populate(null) builds a new list rather than keeping the old one, yet with the same
		// entries.
		assertNotSame(downloaded, menu.getMenuList());
		assertEquals("Home", menu.getMenuList().get(0).getName());
		assertEquals("/", menu.getMenuList().get(0).getUrl());
	}
}
