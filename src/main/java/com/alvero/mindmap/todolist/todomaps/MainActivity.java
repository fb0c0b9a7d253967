package com.alvero.mindmap.todolist.todomaps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvero.mindmap.todolist.todomaps.classes.MapListViewAdapter;
import com.alvero.mindmap.todolist.todomaps.classes.Section;
import com.alvero.mindmap.todolist.todomaps.classes.TodoMap;
import com.alvero.mindmap.todolist.todomaps.classes.UIHelper;
import com.alvero.mindmap.todolist.todomaps.db.DBManager;
import com.jfactionsheetmenu.JFActionSheetMenu;

import java.util.ArrayList;

/**
 * The launcher: all maps grouped by colour. A tap opens a map, a long press copies or deletes it,
 * and the list reloads whenever MapEditor saves.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created once in onCreate, and loadMaps only swaps its data, so the listeners that read this
     * field keep working across reloads.
     */
    private MapListViewAdapter adapter;

    /**
     * Ignores the intent's contents and reloads on any broadcast that matches the filter
     * registered in onCreate.
     */
    private BroadcastReceiver mapDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMaps();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UIHelper.setStatusBarLightMode(this, true);

        ListView listView = findViewById(R.id.listView);
        // This must come before loadMaps, which calls setData on this field.
        adapter = new MapListViewAdapter(new ArrayList<ArrayList<TodoMap>>(), new ArrayList<Section>(), new ArrayList<Integer>(), this);
        listView.setAdapter(adapter);
        loadMaps();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for a section header row, so a tap on a header opens
                // nothing.
                TodoMap map = (TodoMap) adapter.getItem(position);
                if (map != null) {
                    startActivity(new Intent(MainActivity.this, MapEditor.class).putExtra("mapid", map.getMapid()));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                TodoMap map = (TodoMap) adapter.getItem(position);
                if (map != null) {
                    showMapMenu(map);
                }
                // On a header this returns false, so the long press is not consumed there.
                return map != null;
            }
        });
        findViewById(R.id.btnNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no mapid extra the editor opens a new, unsaved map.
                startActivity(new Intent(MainActivity.this, MapEditor.class));
            }
        });
        findViewById(R.id.btnPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PrivacyActivity.class));
            }
        });
        // Paired with unregisterReceiver in onDestroy; both must stay in step with the activity's
        // lifetime.
        registerReceiver(mapDataReceiver, new IntentFilter("com.todomaps.mapdata"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mapDataReceiver);
        super.onDestroy();
    }

    /**
     * Builds fresh lists on every call, so the adapter never holds lists from an earlier load.
     * DBManager fills the lists in place: one list of maps per section, the sections, and the
     * integer list named completed.
     */
    private void loadMaps() {
        ArrayList<ArrayList<TodoMap>> maps = new ArrayList<ArrayList<TodoMap>>();
        ArrayList<Section> sections = new ArrayList<Section>();
        ArrayList<Integer> completed = new ArrayList<Integer>();
        DBManager.getInstance().getAllMaps(maps, sections, completed, this);
        adapter.setData(maps, sections, completed);
    }

    /**
     * Menu positions follow the addItems order: 0 copies, 1 deletes, and any other position only
     * reloads.
     */
    private void showMapMenu(final TodoMap map) {
        JFActionSheetMenu menu = new JFActionSheetMenu(this, 0);
        menu.addItems(getString(R.string.copy), getString(R.string.delete), getString(R.string.cancel));
        menu.setItemClickListener(new JFActionSheetMenu.OnActionSheetItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position == 0) {
                    DBManager.getInstance().copyMap(map.getMapid(), MainActivity.this);
                } else if (position == 1) {
                    DBManager.getInstance().deleteMap(map.getMapid(), MainActivity.this);
                }
                // Runs after every menu choice, so the list shows the copy or deletion right away.
                loadMaps();
            }

            @Override
            public void onCanceClick(View v) {
            }
        });
        menu.setCancelableOnTouchMenuOutside(true);
        menu.showMenu();
    }
}
