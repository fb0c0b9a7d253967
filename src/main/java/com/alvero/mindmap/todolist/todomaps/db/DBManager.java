/*
 * Single shared access point for the maps table. Each method opens its own DatabaseHelper and
 * closes both the database and the helper before returning. getAllMaps groups rows by colour into
 * caller-supplied lists, deleteMap removes one row by id, and copyMap inserts a duplicate row with
 * a new guid and the current time.
 */
package com.alvero.mindmap.todolist.todomaps.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvero.mindmap.todolist.todomaps.classes.ColorConfig;
import com.alvero.mindmap.todolist.todomaps.classes.Section;
import com.alvero.mindmap.todolist.todomaps.classes.TodoMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class DBManager {
	static DBManager instance = null;

	public static DBManager getInstance() {
		if(null == instance) {
			instance = new DBManager();
		}
		return instance;
	}
	
	/**
	 * Formats epoch milliseconds as year.month.day.
	 */
	private String date2String(long date) {
		Date d = new Date();
		d.setTime(date);
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		return format.format(d);
	}
	
	/**
	 * Appends to the three output lists without clearing them; entry i of maps, sections and
	 * completedMapCounts all describe the same colour group.
	 */
	public void getAllMaps(ArrayList<ArrayList<TodoMap>> maps,ArrayList<Section> sections,ArrayList<Integer> completedMapCounts,Context context) {
		DatabaseHelper h = new DatabaseHelper(context);
		SQLiteDatabase db = h.getReadableDatabase();
		ColorConfig cc = new ColorConfig(context);
		ArrayList<ArrayList<TodoMap>> tempMaps = new ArrayList<ArrayList<TodoMap>>();
		ArrayList<Integer> completedCounts = new ArrayList<Integer>();
		
		// One bucket per configured colour; a row's color value is used directly as the bucket
		// index, so it must lie within that range.
		for(int i=0;i<cc.getAllColor().size();i++) {
			tempMaps.add(new ArrayList<TodoMap>());
			completedCounts.add(0);
		}
		
		// Sorting by id descending puts higher ids first within each colour group.
		Cursor c = db.query(false, "maps", new String[] {"id","title","finished","lastupdate","color","finishpercent"}, null, null, null, null,"id desc",null);
		
		while(c.moveToNext()) {
			TodoMap map = new TodoMap();
			map.setMapid(c.getInt(0));
			map.setMaptitle(c.getString(1));
			map.setFinished((c.getInt(2)>0));
			map.setCreatedate(c.getInt(3));
			map.setTextColor(c.getInt(4));
			map.setFinishpercent(c.getFloat(5));
			tempMaps.get(map.getTextColor()).add(map);
			
			if(map.isFinished())
				completedCounts.set(map.getTextColor(), completedCounts.get(map.getTextColor())+1);
		}
		
		c.close();
		
		// Walks colours from last to first and skips empty groups: with three colours and maps
		// only in 0 and 2, maps becomes [group 2, group 0].
		for(int i=tempMaps.size()-1;i>=0;i--) {
			ArrayList<TodoMap> temp = tempMaps.get(i);
			if(temp.size()>0) {
				maps.add(temp);
				Section sc = new Section();
				sc.setSectionName(cc.getColorNameByIndex(temp.get(0).getTextColor()));
				sc.setSectionColor(temp.get(0).getTextColor());
				sections.add(sc);
				completedMapCounts.add(completedCounts.get(temp.get(0).getTextColor()));
			}
		}
		db.close();
		h.close();
	}
	
	public void deleteMap(int mapid,Context context) {
		DatabaseHelper h = new DatabaseHelper(context);
		SQLiteDatabase db = h.getWritableDatabase();
		db.execSQL("delete from maps where id=?", new Object[]{mapid});
		db.close();
		h.close();
	}
	
	private String createGuid() {
		return UUID.randomUUID().toString();
	}
	
	public void copyMap(int mapid,Context context) {
		DatabaseHelper h = new DatabaseHelper(context);
		SQLiteDatabase db = h.getWritableDatabase();
		String guid = createGuid();
		// Seconds since the epoch, written to both lastupdate and timestamp.
		Long timestamp = new Date().getTime()/1000;
		Cursor c = db.rawQuery("select title,plist,finished,finishpercent,color from maps where id="+mapid, null);
		// When no row has this id, nothing is inserted.
		if(c.moveToNext()) {
			String title = c.getString(0);
			byte[] plist = c.getBlob(1);
			boolean finished = (c.getInt(2))>0;
			float finishpercent = c.getFloat(3);
			int color = c.getInt(4);
			
			db.execSQL("INSERT INTO maps (title,plist,finished,lastupdate,guid,timestamp,color,finishpercent) VALUES(?,?,?,?,?,?,?,?)", new Object[]{title,plist,finished,timestamp,guid,timestamp,color,finishpercent});
		}
		c.close();
		db.close();
		h.close();
	}
}
