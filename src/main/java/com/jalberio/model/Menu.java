/*
 * Builds a tree of MenuEntry objects from nested menu JSON and keeps the last accepted JSON as a
 * backup file in the app's files directory. A single shared Menu is created lazily on the first
 * getSharedInstance call. populate either takes fresh JSON or reloads the backup, rebuilds
 * menuList from the top "menu"/"menuentry" array and recurses through menuFromJSON for nested
 * menus. getMenuList returns null until populate has been called.
 */
package com.jalberio.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu {
	private ArrayList<MenuEntry> menuList;
	private static Menu _instance = null;
	
	public static Menu getSharedInstance() {
		if( _instance == null ) {
			_instance = new Menu();
		}
		return _instance;		
	}
	
	private Menu() {
		
	}
	
	public ArrayList<MenuEntry> getMenuList() {
		return menuList;
	}
		
	/**
	 * A null jsonString reloads the saved backup, and a non-null one that parses overwrites it.
	 */
	public void populate(String jsonString, Context context) throws JSONException {
		// Captured before jsonString is reassigned, so JSON reloaded from the backup is never
		// written back over it.
		boolean newData = jsonString != null;
		if(jsonString == null) {
			//No data, load from last backup
			jsonString = this.getStringFromFile("menu-backup.json",context);
		}

		// The list is replaced before parsing starts, so a JSONException partway through leaves
		// getMenuList holding only the entries added so far.
		this.menuList = new ArrayList<MenuEntry>();
		
		JSONObject json = new JSONObject(jsonString);
		JSONArray topMenus = json.getJSONObject("menu").getJSONArray("menuentry");
		
		for(int i=0;i<topMenus.length();i++) {
			JSONObject menu = topMenus.getJSONObject(i);
			this.menuList.add(this.menuFromJSON(menu));
		}

		// Reached only if every entry parsed, so JSON that throws never overwrites the backup.
		if(newData) {
			//New data parsed, write to backup file
			this.writeToFile("menu-backup.json", jsonString, context);
		}
	}
	
	private MenuEntry menuFromJSON(JSONObject menu) throws JSONException  {
		
		String title = null;
		String url = null;
		String icon = null;
		ArrayList<MenuEntry> childs = null;
	
		// isNull is true for both an absent key and a JSON null, so either leaves the field null;
		// uid is never set here.
		if(!menu.isNull("title")) title = menu.getString("title");
		if(!menu.isNull("url")) url = menu.getString("url");
		if(!menu.isNull("icon")) icon = menu.getString("icon");
		// A nested "menu" must itself contain a "menuentry" array or a JSONException is thrown.
		// Entries without one keep childs null rather than an empty list.
		if(!menu.isNull("menu")) {
			JSONArray innerMenus =  menu.getJSONObject("menu").getJSONArray("menuentry");
			childs = new ArrayList<MenuEntry>();
			for(int i=0;i<innerMenus.length();i++) {
				childs.add(this.menuFromJSON(innerMenus.getJSONObject(i)));
			}
		}
		
		MenuEntry me = new MenuEntry();
		me.setChilds(childs);
		me.setUrl(url);
		me.setName(title);
		me.setIcon(icon);
		
		return me;
	}
	
	public class MenuEntry {
		private String uid;
		private String name;
		private String url;
		private ArrayList<MenuEntry> childs;
		private String icon;
		
		public String getUid() {
			return uid;
		}
		public void setUid(String uid) {
			this.uid = uid;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public ArrayList<MenuEntry> getChilds() {
			return childs;
		}
		public void setChilds(ArrayList<MenuEntry> childs) {
			this.childs = childs;
		}
		public String getIcon() {
			return icon;
		}
		public void setIcon(String icon) {
			this.icon = icon;
		}
	}
	
	private String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine drops line terminators, so each line is re-appended with "\n". For example,
        // "a\r\nb" becomes "a\nb\n".
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
	
	private String getStringFromFile (String filename, Context context) {
		
	    // Any failure, such as a missing backup file, is printed and results in null.
	    try {

	        FileInputStream fin = new FileInputStream(context.getFilesDir()+"/" + filename);
	        String ret = convertStreamToString(fin);
	        //Make sure you close all streams.
	        fin.close();
	        return ret;
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return null;


    }
	
	private void writeToFile(String filename, String data, Context context) {
	    try {
	        // FileOutputStream truncates any existing file, and the writer uses the platform
	        // default charset.
	        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(context.getFilesDir()+"/" + filename));
	        outputStreamWriter.write(data);
	        outputStreamWriter.close();
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	}
}
