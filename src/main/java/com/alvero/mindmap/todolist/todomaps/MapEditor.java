/*
 * Edits one task mind map: a tree of Node views laid out on a RelativeLayout, with connector lines
 * drawn on a MyView overlay, stored as an XML property list in one row of the SQLite "maps" table.
 * Touches on nodes drive selection, text editing and drag-to-reparent, and the bottom toolbar
 * adds, copies, deletes, checks or recolors the selected node. Nearly every change ends in
 * arrangeNodePos, which lays out the tree and redraws lines, then getPlist, which rebuilds the
 * plist and calls saveData to insert or update the row. The handlers share rootNode, currentNode
 * (the selection, null after a delete) and the pan offsets shiftX/shiftY, which arrangeNodePos
 * adds to the root's centered position. Sharing exports either the plist file or a PNG rendering
 * of the tree through a chooser.
 */
package com.alvero.mindmap.todolist.todomaps;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.jfactionsheetmenu.JFActionSheetMenu;
import com.alvero.mindmap.todolist.todomaps.classes.AnimationButton;
import com.alvero.mindmap.todolist.todomaps.classes.ColorConfig;
import com.alvero.mindmap.todolist.todomaps.classes.CustomDialog;
import com.alvero.mindmap.todolist.todomaps.classes.ImageButton;
import com.alvero.mindmap.todolist.todomaps.classes.MyView;
import com.alvero.mindmap.todolist.todomaps.classes.Node;
import com.alvero.mindmap.todolist.todomaps.classes.PosAnimation;
import com.alvero.mindmap.todolist.todomaps.classes.ShadowNode;
import com.alvero.mindmap.todolist.todomaps.classes.ViewToImage;
import com.alvero.mindmap.todolist.todomaps.db.DatabaseHelper;
import com.alvero.mindmap.todolist.todomaps.util.CalendarReminderUtils;
import com.alvero.mindmap.todolist.todomaps.util.PixelUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import me.kareluo.ui.OptionMenu;
import me.kareluo.ui.OptionMenuView;
import me.kareluo.ui.PopupMenuView;

/**
 * Every handler below works on these fields. initView fills the view references, and then either
 * initEditor or loadData builds the node tree.
 */
public class MapEditor extends AppCompatActivity {

    /**
     * Overlay that receives the permanent connector lines and the temporary drag line, and reports
     * pan gestures through its shift listener.
     */
    private MyView lineView;
    private LinearLayout descView;
    private LinearLayout toolBar;
    private RelativeLayout scrollView;
    private RelativeLayout rootView;
    private TextView lbDesc;
    private ImageButton btnClose;
    private AnimationButton btnBack;
    private AnimationButton btnPopup;
    private ImageButton btnCheck;
    private ImageButton btnNodeDesc;
    private ImageButton btnFontColor;
    private ImageButton btnAddChild;
    private ImageButton btnAddBrother;
    private ImageButton btnCopy;
    private ImageButton btnDelete;
    /**
     * Level-0 node of the tree. It stays null if loading fails, and arrangeNodePos then only logs
     * and returns.
     */
    private Node rootNode;
    /**
     * Selected node. deleteNode sets it to null, so handlers that use it check for null first.
     */
    private Node currentNode;
    private Node.OnNodeEventListener nodeEventListener;
    private JFActionSheetMenu menu = null;

    /**
     * Mirrors the root node's title and is written to the title column. The onEndEdit callback
     * updates it when the root's text changes.
     */
    private String maptitle;
    /**
     * Recomputed from rootNode.getChecked() after every change to checked state or tree shape;
     * saveData stores 100 percent when it is true.
     */
    private boolean mapfinished;
    /**
     * Color index used by ColorConfig. It is the root's color and is saved in the map row's color
     * column.
     */
    private int textColor;
    private float scale;
    /**
     * isDragging is set on ACTION_DOWN and cleared on ACTION_UP. touchPointDistance holds the down
     * point relative to the node. shadowNode marks the node's original place during a drag, and
     * hasRemoveLine records that the shadow for this gesture already exists.
     */
    private boolean isDragging;
    private Point touchPointDistance;
    private ShadowNode shadowNode;
    private boolean hasRemoveLine;
    private NSDictionary plist;
    /**
     * A value of 0 or less means the map has no row yet; saveData inserts a row when the value is
     * below 0 and then stores the new id here.
     */
    private int mapID;
    /**
     * Read from a loaded plist, but getPlist resets them to version 2, offsets 0 and scale 1
     * before every save.
     */
    private int mapversion;
    private float offsetx;
    private float offsety;
    private String GUID;
    /**
     * Background theme name. "default", "blue" and "pink" pick their own drawables, and any other
     * name uses the black one.
     */
    private String themes;

    /**
     * Pan offsets in pixels that arrangeNodePos adds to the root position. They are changed by the
     * pan gesture, by keyboard avoidance, and reset by centerDrawArea.
     */
    private int shiftX;
    private int shiftY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar, so the window's visible frame starts at the top of the screen
        // unless the keyboard shrinks it.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_map_editor);
        isDragging = false;
        touchPointDistance = new Point(0,0);
        themes = "default";

        shiftX = 0;
        shiftY = 0;
        // Runs when a node finishes text editing. If the node is the root, its text becomes the
        // map title; then the tree is relaid out, because node sizes may have changed, and the map
        // is saved.
        nodeEventListener = new Node.OnNodeEventListener() {
            @Override
            public void onEndEdit() {
                if (currentNode.getNodeLevel() == 0) {
                    maptitle = currentNode.getTitle();
                }
                arrangeNodePos();
                getPlist();
            }
        };
        // Must come before initEditor or loadData, since both add nodes to scrollView and
        // makeNodeSelect uses the toolbar buttons.
        initView();
        // The extra is read only on a fresh start. On recreation from saved state mapID comes from
        // the state, so a map saved since then (a new map's first edit) is reloaded.
        if (savedInstanceState == null){
            mapID = -1;
            mapID = getIntent().getIntExtra("mapid", -1);
        }
        else
            mapID = savedInstanceState.getInt("mapid", -1);
        // A new map gets a random color index from 0 to 6, the default title and only a root node;
        // nothing is written until the first edit calls getPlist.
        if (mapID<=0){
            textColor = getRandomNumber();
            maptitle = getString(R.string.newmap);
            mapfinished = false;
            scale = 1;
            initEditor();
        }
        else{
            // loadData leaves currentNode null, so an opened map starts with nothing selected and
            // the toolbar hidden.
            loadData();
            scale = 1;
        }
        // Runs after loadData because loading may replace the default theme.
        changeBackground();
        // Deferred until rootView has been measured. Node placement and the toolbar and
        // description panel positions all read measured sizes, which are 0 during onCreate.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (currentNode!=null)
                    makeNodeSelect(currentNode);
                centerDrawArea();
                arrangeNodePos();
            }
        });
        // Watches layout changes to detect the soft keyboard. When the keyboard opens, the whole
        // map is shifted up so that the selected node's bottom stays above it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int heightDifference;
            boolean keyboardhasshow = false;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int rootViewHeight = rootView.getRootView().getHeight();
                // This is the screen height hidden below the visible frame. Example: root view
                // height 2000 and frame top 60, bottom 1300 give 2000 - 1240 - 60 = 700, which
                // counts as keyboard shown.
                heightDifference = rootViewHeight - (r.bottom - r.top) - r.top;
                if (heightDifference > 100) { // a large height difference means the soft keyboard is shown
                    keyboardhasshow = true;
                    if ( currentNode!=null ){
                        // Distance from the selected node's bottom edge, plus a 5 dp margin, to
                        // the bottom of the root view.
                        int NodeBottom = rootViewHeight - currentNode.getPosition().y - currentNode.getNodeHeight() - PixelUtil.dip2px(MapEditor.this, 5);
                        // Amount by which the keyboard covers the node. Example: heightDifference
                        // 700 and NodeBottom 400 give shift 300, so shiftY drops by 300 and the
                        // map moves up by that much.
                        int shift = heightDifference - NodeBottom;
                        if (shift>0){
                            shiftY -= shift;
                            // Keeps MyView's copy of the vertical offset equal to shiftY, so a
                            // later pan gesture continues from the shifted position.
                            lineView.shiftY = shiftY;
                            arrangeNodePos();
                        }
                    }
                }
                else if (keyboardhasshow){
                    if ( currentNode!=null ) {
                        currentNode.endEditMode();
                        keyboardhasshow = false;
                    }
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps a map id assigned by an insert during this session, so that recreation reloads
        // that row instead of starting a blank map.
        outState.putInt("mapid", mapID);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits 200 ms so the rotated layout has new dimensions. It then resets the pan,
        // re-centers the tree and slides the toolbar back in for a selected node.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                centerDrawArea();
                arrangeNodePos();
                if (currentNode!=null)
                    showBottomToolbar();
            }
        }, 200);
    }

    private void initView(){
        rootView = findViewById(R.id.rootview);
        scrollView = findViewById(R.id.scrollview);
        // Added to scrollView before any node, so the lines sit underneath the node views in
        // drawing order.
        lineView = new MyView(this);
        lineView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        scrollView.addView(lineView);
        // MyView proposes new pan offsets. They are clamped so that part of the tree stays on
        // screen, applied through arrangeNodePos, and the clamped point is returned to MyView.
        lineView.setShiftChangeListener(new MyView.OnShiftChangeListener() {
            @Override
            public Point onShiftChange(float shiftx, float shifty) {
                shiftX = (int) shiftx;
                shiftY = (int) shifty;
                float min_x;
                float min_y;
                float max_x;
                float max_y;
                // Horizontal range runs from minus the tree's full width to the view width less 60
                // dp. Vertical range is symmetric: plus or minus (half the view height + half the
                // tree height - root height). Example: view 1000, tree 400, root 100 gives -600 to
                // 600.
                min_x = rootNode.getTotalWidth() * -1;
                min_y = rootView.getHeight()/2 + rootNode.getTotalHeight()/2 - rootNode.getHeight();
                min_y *=-1;
                max_x = rootView.getWidth() - PixelUtil.dip2px(MapEditor.this, 60);
                max_y = rootNode.getTotalHeight()/2 + rootView.getHeight()/2 - rootNode.getHeight();

                if (shiftX < min_x) {
                    shiftX = (int)min_x;
                }
                if (shiftY < min_y) {
                    shiftY = (int)min_y;
                }

                if (shiftX > max_x) {
                    shiftX = (int)max_x;
                }
                if (shiftY > max_y) {
                    shiftY = (int)max_y;
                }
                arrangeNodePos();

                return new Point(shiftX, shiftY);
            }

            @Override
            public void onScaleChange(float scaleto) {

            }
        });
        descView =  findViewById(R.id.descView);
        lbDesc = findViewById(R.id.lbDesc);
        btnClose = findViewById(R.id.btnClose);
        // Closing the description panel only hides it; the node and its description are unchanged.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descView.setVisibility(View.INVISIBLE);
            }
        });

        toolBar = findViewById(R.id.toolBar);
        btnFontColor = findViewById(R.id.btnFontColor);
        btnNodeDesc = findViewById(R.id.btnNodeInfo);
        btnCheck = findViewById(R.id.btnCheck);
        btnAddChild = findViewById(R.id.btnChildNode);
        btnAddBrother = findViewById(R.id.btnBrotherNode);
        btnCopy = findViewById(R.id.btnCopy);
        btnDelete = findViewById(R.id.btnDelete);
        btnFontColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorMenu();
            }
        });
        // Deletion needs confirmation; deleteNode runs only from the positive button.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDialog.Builder builder = new CustomDialog.Builder(MapEditor.this);
                builder.setTitle(null);
                builder.setMessage(getString(R.string.sure_delete_node));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteNode();
                    }
                });

                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.create().show();
            }
        });
        btnAddChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createChildNode();
            }
        });
        btnAddBrother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBrotherNode();
            }
        });
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The root cannot be copied; the button is also disabled when the root is
                // selected.
                if (currentNode==null || currentNode.equals(rootNode))
                    return;

                // copyNode appends the copy as the parent's last child, so it is moved to sit
                // right after the original. Example: children A, B, C and copying A gives A, B, C,
                // A' and then A, A', B, C. When the original is last, its next sibling is the copy
                // itself, and the equals check leaves it in place.
                Node copyNode = copyNode(currentNode, currentNode.getParentNode());
                Node nextsibling = currentNode.getNextSiblling();
                if (nextsibling!=null && !nextsibling.equals(copyNode))
                    copyNode.moveToBeffore(nextsibling);
                // Recomputed because the copy is added unchecked.
                mapfinished = rootNode.getChecked();
                makeNodeSelect(copyNode);
                arrangeNodePos();
                getPlist();
            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCompleteStatus();
            }
        });
        btnNodeDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editDescription();
            }
        });

        btnBack = findViewById(R.id.btnBack);
        btnPopup = findViewById(R.id.btnPopup);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the action sheet with the map menu (background, share map, share image).
                showMenu(8, false);
            }
        });
    }

    /**
     * Maps the theme name to a background drawable; shareImageToFriend repeats the same mapping
     * for the exported picture.
     */
    private void changeBackground(){
        if (themes.equals("default"))
            rootView.setBackgroundResource(R.drawable.white);
        else if (themes.equals("blue"))
            rootView.setBackgroundResource(R.drawable.blue);
        else if (themes.equals("pink"))
            rootView.setBackgroundResource(R.drawable.pink);
        else
            rootView.setBackgroundResource(R.drawable.black);
        
    }
    
    /**
     * Seeded with the current time in milliseconds. Returns a value from 0 to 6, used as the new
     * map's color index.
     */
    private int getRandomNumber(){
        Random random = new Random();
        random.setSeed(new Date().getTime());
        return random.nextInt(7);
    }

    private void initEditor(){
        // The root starts at (0,0) until the deferred arrangeNodePos gives it a real position. It
        // is selected at once, so a new map opens with the toolbar ready.
        rootNode = new Node(this, maptitle, 0, false);
        rootNode.setPosition(new Point(0,0));
        rootNode.setTextColor(textColor);
        scrollView.addView(rootNode);
        rootNode.setOnTouchListener(nodeTouchListener);
        rootNode.setNodeEventListener(nodeEventListener);
        makeNodeSelect(rootNode);

    }
    //安排所有的节点位置
    private void arrangeNodePos(){
        if (rootView == null){
            Log.e("debug","rootview is null");
            return;
        }
        if (rootNode == null){
            Log.e("debug", "rootNode is null");
            return;
        }
        // The root is centered horizontally on the whole tree's width. If the tree is wider than
        // the view, it starts 20 dp from the left instead. Example: view 1080 and tree 700 give
        // rootx 190 before shiftX is added.
        int rootx = (rootView.getMeasuredWidth() - rootNode.getTotalWidth())/2;
        if (rootx<0){
            rootx = PixelUtil.dip2px(MapEditor.this, 20);
        }
        rootx += shiftX;
        rootNode.setPosition(new Point(rootx, (rootView.getMeasuredHeight()-rootNode.getNodeHeight())/2 + shiftY));
        int blockheight = rootNode.getTotalHeight();
        if (blockheight < rootNode.getNodeHeight())
            blockheight = rootNode.getNodeHeight();

        // Top of the children column, chosen so the root sits vertically centered against its
        // children's block. Example: root y 450, node height 100 and total height 500 give a
        // column that starts at y 250.
        int y = rootNode.getPosition().y - (blockheight - rootNode.getNodeHeight())/2;
        // Each level is a column that starts 30 dp right of its parent's right edge; siblings are
        // stacked with 15 dp gaps.
        int x = rootNode.getPosition().x + rootNode.getNodeWidth() + PixelUtil.dip2px(MapEditor.this, 30);
        for (Node n : rootNode.getChildNodes()){
            arrangeNode(n, new Point(x,y));
            y = y + n.getTotalHeight() + PixelUtil.dip2px(MapEditor.this, 15);
        }
        // Lines are rebuilt only after every node has its new position, because redrawLine reads
        // those positions.
        lineView.clearLines();
        redrawLine(rootNode);
        scrollView.requestLayout();
    }
    //安排一个父节点下的所有子节点位置
    private void arrangeNode(Node parentNode, Point startPoint){
        int parentloc_x = startPoint.x;
        int blockheight = parentNode.getTotalHeight();
        // The parent is centered vertically within its block, which begins at startPoint.y and is
        // as tall as its subtree. Its children fill that block from the top.
        int y = startPoint.y + (blockheight - parentNode.getNodeHeight())/2;
        parentNode.setPosition(new Point(parentloc_x, y));
        int child_loc_y = startPoint.y;
        int child_loc_x = startPoint.x + parentNode.getNodeWidth() + PixelUtil.dip2px(MapEditor.this, 30);
        for (Node n : parentNode.getChildNodes()){
            arrangeNode(n, new Point(child_loc_x, child_loc_y));
            child_loc_y += n.getTotalHeight() + PixelUtil.dip2px(MapEditor.this, 15);
        }

    }

    //重画节点之间的连接线
    private void redrawLine(Node node){
        // Each line runs from the parent's right edge (1 px inside) at half height to the child's
        // left edge at half height. The walk is depth-first over the whole subtree.
        for (Node child : node.getChildNodes()){
            Point p1 = new Point(node.getPosition().x + node.getNodeWidth() - 1,
                    node.getPosition().y + node.getNodeHeight()/2);
            Point p2 = new Point(child.getPosition().x,
                    child.getPosition().y + child.getNodeHeight()/2);
            lineView.drawLine(p1 ,p2);
            redrawLine(child);
        }
    }
    //画一条临时的连线
    private void drawTempLine(Node tmpChild, Node tmpParent){
        // Uses the same anchor points as redrawLine but goes to the temporary line, which endDrag
        // clears with clearTempLine.
        Point p1 = new Point(tmpParent.getPosition().x + tmpParent.getNodeWidth() - 1,
                tmpParent.getPosition().y + tmpParent.getNodeHeight()/2);
        Point p2 = new Point(tmpChild.getPosition().x,
                tmpChild.getPosition().y + tmpChild.getNodeHeight()/2);
        lineView.drawTempLine(p1 ,p2);
    }

    private void centerDrawArea(){
        // With both offsets zero, arrangeNodePos centers the root in the view.
        shiftX = 0;
        shiftY = 0;
    }
    //设置某个节点为选择状态，此状态会显示其节点说明，并显示底部的工具条
    private void makeNodeSelect(Node node){
        // Only one node is selected at a time; the previous selection's description panel is
        // hidden before the new one may reappear.
        if (currentNode != null){
            currentNode.unSelect();
            descView.setVisibility(View.INVISIBLE);
        }
        currentNode = node;
        currentNode.selectMe();
        btnAddChild.setEnabled(true);
        btnCopy.setEnabled(true);

        // Deleting, adding a sibling and copying need a parent, so they are disabled for the root
        // at level 0.
        if (currentNode.getNodeLevel()>0){
            btnDelete.setEnabled(true);
            btnAddBrother.setEnabled(true);
            btnCopy.setEnabled(true);
        }
        else{
            btnDelete.setEnabled(false);
            btnAddBrother.setEnabled(false);
            btnCopy.setEnabled(false);
        }
        btnCheck.setEnabled(true);
        btnNodeDesc.setEnabled(true);
        btnFontColor.setEnabled(true);
        showBottomToolbar();
        long reminderTime = -1;

        // The reminder identifier holds a calendar event id as decimal text; the event's time is
        // looked up only for positive ids.
        if (!TextUtils.isEmpty(currentNode.getReminderIdentifier())) {
            long calid = Long.parseLong(currentNode.getReminderIdentifier());
            if (calid > 0)
                reminderTime = CalendarReminderUtils.getEventTime(this, calid);
        }
        // The panel appears when there is a description or a reminder time. The reminder line
        // comes first, then CRLF, then the description.
        if (!currentNode.getNodeDescription().equals("") || reminderTime>0){
            descView.setVisibility(View.VISIBLE);
            String nodeDescription = currentNode.getNodeDescription();
            if (reminderTime>0){
                if (nodeDescription.equals(""))
                    nodeDescription = "⏰" + new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(reminderTime));
                else
                    nodeDescription = "⏰" + new SimpleDateFormat("yyyy.MM.dd HH:mm").format(new Date(reminderTime)) +"\r\n" + nodeDescription;

            }
            lbDesc.setText(nodeDescription);
            descView.requestLayout();
            ColorConfig config = new ColorConfig(this);
            lbDesc.setTextColor(config.getColorByIndex(currentNode.getTextColor()));
            btnClose.setIconColor(config.getColorByIndex(currentNode.getTextColor()));

            // The panel is placed just below the root view's bottom edge and then slides up. The
            // distance is the wrapped text height at the label's width plus 12 dp padding, at
            // least 40 dp, plus 37 dp more.
            descView.setX(0);
            descView.setY(rootView.getHeight());
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(lbDesc.getTextSize());
            StaticLayout myStaticLayout = new StaticLayout(lbDesc.getText(),
                    textPaint,
                    lbDesc.getWidth(),
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0f,
                    0.0f,
                    false);
            float height = myStaticLayout.getHeight() + PixelUtil.dip2px(MapEditor.this, 12);
            if (height < PixelUtil.dip2px(MapEditor.this, 40))
                height = PixelUtil.dip2px(MapEditor.this, 40);
            PosAnimation a = new PosAnimation(descView, descView.getY(), descView.getY() - height - PixelUtil.dip2px(this, 37));
            descView.startAnimation(a);
        }
    }

    private void showBottomToolbar(){
        // The toolbar starts just below the root view's bottom edge and slides up by its own
        // measured height.
        toolBar.setY(rootView.getMeasuredHeight());
        toolBar.setVisibility(View.VISIBLE);
        PosAnimation a = new PosAnimation(toolBar, toolBar.getY(), toolBar.getY() - toolBar.getMeasuredHeight());
        toolBar.startAnimation(a);
    }

    /**
     * Touch dispatch for every node: DOWN records the grip point, MOVE drags (never the root) and
     * UP finishes the drag or handles a tap. It returns false in every case, so the node's own
     * touch handling also sees each event.
     */
    private View.OnTouchListener nodeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction()==MotionEvent.ACTION_DOWN){
                selectNode((Node) v, event);
            }
            else if (event.getAction()==MotionEvent.ACTION_UP){
                endDrag((Node) v, event);
            }
            else if (event.getAction()==MotionEvent.ACTION_MOVE){
                Node node = (Node) v;
                if (node.equals(rootNode))
                    return false;
                moveNode(node, event);
            }
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of editDescription, request 301. The description, reminder id and reminder time
        // (decimal text parsed to int) are stored, the node is reselected to refresh the panel,
        // and the map is saved.
        if (requestCode == 301 && resultCode == Activity.RESULT_OK){
            Bundle b = data.getExtras();
            String desc=b.getString("nodedescription");
            String reminder=b.getString("reminder");
            String remindertime=b.getString("remindertime");
            currentNode.setNodeDescription(desc);
            currentNode.setReminderIdentifier(reminder);
            currentNode.setReminderTime(Integer.parseInt(remindertime));
            makeNodeSelect(currentNode);
            getPlist();
        }
        else if (requestCode == 302 && resultCode == Activity.RESULT_OK){
            Bundle b = data.getExtras();
            themes = b.getString("themes");
            changeBackground();
            getPlist();
        }
    }

    private void editDescription(){
        Intent intent = new Intent(MapEditor.this, NodeDescription.class);
        Bundle bundle = new Bundle();
        bundle.putString("nodetitle", currentNode.getTitle());
        bundle.putString("nodedescription", currentNode.getNodeDescription());
        // When there is no reminder, "-1" is sent, so the description screen always receives
        // reminder text.
        if (TextUtils.isEmpty(currentNode.getReminderIdentifier()))
            bundle.putString("reminder", "-1");
        else
            bundle.putString("reminder", currentNode.getReminderIdentifier());
        bundle.putBoolean("checked", currentNode.getChecked());
        intent.putExtras(bundle);
        startActivityForResult(intent,301);
    }

    private void selectNode(final Node node, MotionEvent event){
        // Each gesture starts without a shadow, so the first MOVE creates a fresh one. The
        // coordinates are relative to the touched node.
        hasRemoveLine = false;
        touchPointDistance.x = (int)event.getX();
        touchPointDistance.y = (int)event.getY();
        isDragging = true;

    }
    private void moveNode(final Node node, MotionEvent event){
        // On the first move of a gesture, a ShadowNode copy is placed at the node's original
        // position. It stays there until endDrag removes it.
        if (!hasRemoveLine){
            shadowNode = new ShadowNode(this, node.getTitle(), node.getNodeLevel(), node.getChecked());
            shadowNode.setPosition(node.getPosition());
            shadowNode.setTextColor(node.getTextColor());
            scrollView.addView(shadowNode);
            hasRemoveLine=true;
        }
        // The node moves by the finger's offset from the recorded grip point, and both values are
        // relative to the node, so the grip point stays under the finger. Example: down at (40,20)
        // and move at (55,26) shift the node by (15,6).
        node.setPosition(new Point((int)(node.getPosition().x + event.getX() - touchPointDistance.x),
                (int)(node.getPosition().y + event.getY() - touchPointDistance.y)));
        // The candidate parent is recomputed on every move, and the temporary line follows it.
        Node parent =findNewParent(node,  rootNode);
        node.setTmpParentNode(parent);
        drawTempLine(node, node.getTmpParentNode());

    }
    private void endDrag(final Node node, MotionEvent event){
        // The temporary line and shadow are cleared on every UP, even for a tap with no movement.
        lineView.clearTempLine();
        if (shadowNode!=null){
            ViewGroup owner = (ViewGroup) shadowNode.getParent();
            owner.removeView(shadowNode);
            shadowNode = null;
        }
        // Without a recorded DOWN there is nothing to finish, so nothing else happens.
        if (isDragging) {
            isDragging = false;
        }
        else return;
        // The release point in scrollView coordinates. Its y value picks the sibling the node is
        // dropped in front of.
        Point end = new Point((int)(node.getPosition().x + event.getX()),
                (int)(node.getPosition().y + event.getY()));
        Node modifiedParent =findNewParent(node,  rootNode);
        // Dropped onto a different acceptable parent, the node and its subtree move to that
        // parent.
        if (modifiedParent!=null && !modifiedParent.equals(node.getParentNode())) {
            boolean ischecked = node.getChecked();
            // As in deleteNode, the node is marked complete before removal when the old parent
            // keeps other children. It is then restored to its saved checked state once it is
            // attached to the new parent.
            if (node.getParentNode().getChildNodes().size()>1)
                node.setComplete(true);
            node.getParentNode().removeChildNode(node);
            node.setParentNode(modifiedParent);
            node.setComplete(ischecked);
            node.getParentNode().addChildNode(node);
            // An unchecked node makes its new parent incomplete.
            if (!node.getChecked())
                node.getParentNode().setComplete(false);
            // The moved node becomes one level below the new parent, and its subtree follows.
            node.setNodeLevel(modifiedParent.getNodeLevel()+1);
            node.redrawNode();
            // The node goes in front of the sibling at the drop height; with no such sibling it
            // keeps the place where addChildNode put it.
            Node sibling = node.getSibllingByPos(end.y);
            if (sibling!=null)
                node.moveToBeffore(sibling);
            mapfinished = rootNode.getChecked();
            getPlist();
        }
        else{
            Node sibling = node.getSibllingByPos(end.y);
            // The drop leaves the order unchanged, so the gesture counts as a tap. A tap on the
            // already selected node starts text editing; a tap on another node selects it.
            if (myEqual(sibling, node.getNextSiblling()) || myEqual(sibling, node)) {

                if (node.equals(currentNode)) {
                    if (!currentNode.isEditMode()){
                        currentNode.enterEditMode();
                    }
                }
                else{
                    makeNodeSelect(node);
                }
            }
            else{
                // Reordering within the same parent: the node goes in front of the sibling at the
                // drop height, or to the end when none matches.
                if (sibling!=null)
                    node.moveToBeffore(sibling);
                else
                    node.moveToLast();
                getPlist();
            }
        }
        // Every completed drag ends here, so the dragged node snaps back to its computed slot even
        // when nothing changed.
        arrangeNodePos();
    }

    /**
     * Null-safe equality: two nulls are equal, and null is never equal to a node.
     */
    private boolean myEqual(Node node1, Node node2){
        if (node1 == null && node2 == null) {
            return true;
        } else if (node1 == null && node2 != null) {
            return false;
        } else if (node1 != null && node2 == null) {
            return false;
        }
        else if (node1.equals(node2)){
            return true;
        }
        else
            return false;
    }

    private Node findNewParent(Node draggedNode, Node node){
        // Returning at the dragged node without descending keeps the node and its whole subtree
        // from becoming its own parent.
        if (draggedNode.equals(node))//排除自己
            return null;
        // Children are searched before the node itself, so the deepest node that canBeMyChild
        // accepts wins; among siblings the first in child order wins.
        for (Node n: node.getChildNodes()){
            Node result = findNewParent(draggedNode, n);
            if (result !=null)
                return result;
        }
        if (node.canBeMyChild(draggedNode)){
            return node;
        }
        else
            return null;
    }

    private void deleteNode(){
        if (currentNode==null)
            return;
        // The root is never deleted; the button is also disabled for it.
        if (currentNode.getNodeLevel()==0)
            return;
        descView.setVisibility(View.INVISIBLE);
        if (currentNode.getParentNode().getChildNodes().size()>1)
            currentNode.setComplete(true);
        mapfinished = rootNode.getChecked();
        // The node's views and calendar events are removed first; the node is then detached from
        // its parent. With no selection left, the toolbar is hidden.
        removeFromDrawArea(currentNode);
        currentNode.getParentNode().removeChildNode(currentNode);
        currentNode = null;
        arrangeNodePos();
        getPlist();
        toolBar.setVisibility(View.INVISIBLE);
    }
    private void removeFromDrawArea(Node parentNode){
        // Deletes the calendar event of this node and of every descendant. The node itself stays
        // in its parent's child list, so the caller must detach it.
        if (!TextUtils.isEmpty(parentNode.getReminderIdentifier())) {
            long calid = Long.parseLong(parentNode.getReminderIdentifier());
            if (calid > 0)
                CalendarReminderUtils.deleteCalendarEvent(this, calid);
        }
        scrollView.removeView(parentNode);
        for (Node n : parentNode.getChildNodes()) {
            removeFromDrawArea(n);
        }
    }

    private void createChildNode(){
        if (currentNode==null)
            return;
        String nodeTitle;
        // A child one level below the selection is titled "task item" at level 1 and "subtask"
        // deeper. It takes the parent's text color and starts unchecked.
        int lvl = currentNode.getNodeLevel() + 1;
        nodeTitle = getString(R.string.taskitem);
        if (lvl > 1)
            nodeTitle = getString(R.string.subtask);
        Node newChild = new Node(this, nodeTitle, lvl,false);
        newChild.setTextColor(currentNode.getTextColor());
        scrollView.addView(newChild);
        currentNode.addChildNode(newChild);
        newChild.setOnTouchListener(nodeTouchListener);
        newChild.setNodeEventListener(nodeEventListener);
        newChild.setComplete(false);
        // Recomputed because the new unchecked child can make the map unfinished.
        mapfinished = rootNode.getChecked();
        arrangeNodePos();
        makeNodeSelect(newChild);
        getPlist();
    }
    private void createBrotherNode(){
        if (currentNode==null)
            return;
        // The new node keeps the selected node's level. It is appended to the same parent and then
        // moved right after the selected node, as in the copy handler.
        int lvl = currentNode.getNodeLevel();
        String nodeTitle=getString(R.string.taskitem);
        if (lvl > 1)
            nodeTitle = getString(R.string.subtask);
        Node newBrother = new Node(this, nodeTitle, lvl,false);
        newBrother.setTextColor(currentNode.getTextColor());
        scrollView.addView(newBrother);
        currentNode.getParentNode().addChildNode(newBrother);
        newBrother.setOnTouchListener(nodeTouchListener);
        newBrother.setNodeEventListener(nodeEventListener);
        Node nextsibling = currentNode.getNextSiblling();
        if (nextsibling!=null && !nextsibling.equals(newBrother))
            newBrother.moveToBeffore(nextsibling);
        newBrother.setComplete(false);
        mapfinished = rootNode.getChecked();
        arrangeNodePos();
        makeNodeSelect(newBrother);
        getPlist();
    }
    private Node copyNode(Node parentNode, Node newParent){
        // Deep copy of title, text color and level for the node and all of its descendants,
        // keeping child order. Descriptions, reminders and checked state are not copied, and each
        // copy starts incomplete.
        int lvl = parentNode.getNodeLevel();
        Node newChild = new Node(this, parentNode.getTitle(), lvl, false);
        newChild.setTextColor(parentNode.getTextColor());
        scrollView.addView(newChild);
        newParent.addChildNode(newChild);
        newChild.setOnTouchListener(nodeTouchListener);
        newChild.setNodeEventListener(nodeEventListener);
        newChild.setComplete(false);

        for (Node n: parentNode.getChildNodes()){
            copyNode(n, newChild);
        }
        return newChild;
    }

    private void changeCompleteStatus(){
        if (currentNode != null){
            // Checked and complete are always toggled together. The node is reselected so the
            // panel and toolbar reflect the change.
            if (currentNode.getChecked()){
                currentNode.setChecked(false);
                currentNode.setComplete(false);
            }
            else{
                currentNode.setChecked(true);
                currentNode.setComplete(true);
            }
            makeNodeSelect(currentNode);
            mapfinished = rootNode.getChecked();
            getPlist();
        }
    }
    private void showColorMenu(){
        PopupMenuView popupMenuView = new PopupMenuView(this);
        popupMenuView.setOrientation(LinearLayout.VERTICAL);
        popupMenuView.setSites(1);
        ColorConfig config = new ColorConfig(this);
        List<String> colors = config.getAllColorName();
        List<OptionMenu> menuItems = new ArrayList<>();
        // One menu entry per color name; the entry whose name matches the node's current color is
        // shown checked.
        for (String c:colors) {
            OptionMenu menuitem = new OptionMenu(c, config.getColorByIndex(colors.indexOf(c)));
            if (c.equals(config.getColorNameByIndex(currentNode.getTextColor()))){
                menuitem.setChecked(true);
                menuitem.setCheckable(true);
            }
            else{
                menuitem.setChecked(false);
            }
            menuItems.add(menuitem);
        }
        popupMenuView.setMenuItems(menuItems);
        popupMenuView.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
            @Override
            public boolean onOptionMenuClick(int position, OptionMenu menu) {
                if (currentNode!=null) {
                    // The clicked position is used as the color index. Only the selected node
                    // changes; for the root it also becomes the map's saved color.
                    currentNode.setTextColor(position);
                    if (currentNode.equals(rootNode)){
                        textColor = position;
                    }
                    getPlist();
                }
                return true;
            }
        });
        popupMenuView.show(btnFontColor);
    }

    private String createGuid(){
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }
    private void getPlist(){

        // Each save writes version 2 with zero offsets and scale 1. The whole tree is serialized
        // again from the root on every change.
        mapversion = 2;
        offsetx = 0;
        offsety = 0;
        scale = 1;
        // Keys written: themes, offsetx, offsety, scale, rootnode, mapversion. loadData reads the
        // same keys.
        NSDictionary rootnode = getNodeXML(rootNode);
        plist = new NSDictionary();
        plist.put("themes", themes);
        plist.put("offsetx", offsetx);
        plist.put("offsety", offsety);
        plist.put("scale", scale);
        plist.put("rootnode", rootnode);
        plist.put("mapversion", mapversion);
        saveData();

    }

    private void saveData(){
        DatabaseHelper dbHelper =new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Finish percentage is finished descendants times 100 over all descendants; example: 3 of
        // 4 gives 75. The count includes the root, so it is never 0: a root-only unfinished map
        // gives 0.
        float totalfp;
        if (mapfinished)
            totalfp = 100;
        else
            totalfp = rootNode.getTotalDescendentFinished()*100f/rootNode.getTotalDescendent();

        // Unix time in seconds.
        Long timestamp = new Date().getTime()/1000;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The plist is serialized to XML bytes first. On failure a toast is shown and the database
        // is not touched.
        try {
            PropertyListParser.saveAsXML(plist, stream);
            stream.close();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_when_save)+ e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // A new map is inserted with a fresh GUID, and the largest id in the table is taken as its
        // new id. Later saves update that row; lastupdate keeps its insert value because the
        // update sets only timestamp.
        if(mapID<0){
            GUID = createGuid();
            db.execSQL("INSERT INTO maps (title,plist,finished,lastupdate,guid,timestamp,color,finishpercent) VALUES(?,?,?,?,?,?,?,?)"
                    , new Object[]{maptitle, stream.toByteArray(), mapfinished, timestamp, GUID, timestamp,textColor, totalfp});
            Cursor cursor = db.rawQuery("select max(id) as maxid from maps" ,null);
            if(cursor.moveToNext()){
                mapID = cursor.getInt(0);
            }
            cursor.close();
        }
        else{
            db.execSQL("update maps set title=?,plist=?,finished=?,timestamp=?,color=?,finishpercent=? where id=?"
                    , new Object[]{maptitle, stream.toByteArray(), mapfinished,timestamp,textColor,totalfp ,mapID});
        }
        // Sends a broadcast with a fixed action after every save.
        Intent intent = new Intent();
        intent.setAction("com.todomaps.mapdata");
        sendBroadcast(intent);
        db.close();
        dbHelper.close();
    }
    private NSDictionary getNodeXML(Node node){
        NSDictionary result = new NSDictionary();
        // Children are serialized recursively, in order, into an array stored under "children".
        // The "pic" and "voice" entries are always empty strings.
        NSArray arr = new NSArray(node.getChildNodes().size());
        for (int i=0; i<node.getChildNodes().size(); i++){
            NSDictionary c = getNodeXML(node.getChildNodes().get(i));
            arr.setValue(i, c);
        }
        result.put("nodetitle", node.getTitle());
        result.put("nodedesc", node.getNodeDescription());
        result.put("pic", "");
        result.put("voice", "");
        result.put("checked", node.getChecked());
        result.put("children", arr);
        result.put("textcolor", node.getTextColor());
        result.put("reminder",node.getReminderIdentifier());
        result.put("remindertime",node.getReminderTime());
        return result;
    }
    private void loadData(){

        DatabaseHelper dbHelper =new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Reads one row by id. If the plist fails to parse, or no row matches, a toast is shown
        // and rootNode stays null.
        Cursor cursor = db.rawQuery("select title,plist,finished,guid,color from maps where id=" + mapID ,null);
        if(cursor.moveToNext()){
            maptitle = cursor.getString(0);
            byte[] b = cursor.getBlob(1);
            mapfinished = cursor.getInt(2)>0;
            GUID = cursor.getString(3);
            textColor = cursor.getInt(4);
            try {
                plist = (NSDictionary) PropertyListParser.parse(b);
            } catch (Exception e) {
                cursor.close();
                db.close();
                dbHelper.close();
                Toast.makeText(this, getString(R.string.error_when_load)+ e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return;
            }
            themes = plist.get("themes").toString();
            offsetx = ((NSNumber) plist.get("offsetx")).floatValue();
            offsety = ((NSNumber) plist.get("offsety")).floatValue();
            scale = ((NSNumber) plist.get("scale")).floatValue();
            // A plist without "mapversion" is treated as version 1, and its offsets are doubled
            // when it is upgraded to 2.
            if (plist.get("mapversion") == null)
                mapversion = 1;
            else
                mapversion = ((NSNumber) plist.get("mapversion")).intValue();
            if (mapversion == 1){
                offsetx *= 2;
                offsety *= 2;
                mapversion = 2;
            }

            // The root takes its title from the row's title column; parseXML then fills its
            // remaining fields from the plist and builds every descendant.
            rootNode = new Node(this, maptitle, 0, false);
            rootNode.setPosition(new Point(0,0));
            scrollView.addView(rootNode);
            rootNode.setOnTouchListener(nodeTouchListener);
            rootNode.setNodeEventListener(nodeEventListener);
            parseXML((NSDictionary) plist.get("rootnode"), rootNode, 0);
        }
        else{
            Toast.makeText(this, getString(R.string.map_not_found), Toast.LENGTH_LONG).show();
        }
        cursor.close();
        db.close();
        dbHelper.close();

    }
    /**
     * The parameter currentNode hides the field of the same name, so inside this method it is the
     * node being filled, not the selection. Missing "textcolor" falls back to index 1, and missing
     * reminder keys leave the node's values unchanged.
     */
    private void parseXML(NSDictionary dict, Node currentNode, int lvl){
        currentNode.setChecked(((NSNumber) dict.get("checked")).boolValue());
        currentNode.setNodeDescription(dict.get("nodedesc").toString());
        if (dict.containsKey("textcolor"))

            currentNode.setTextColor(((NSNumber) dict.get("textcolor")).intValue());
        else
            currentNode.setTextColor(1);
        if (dict.containsKey("reminder"))
            currentNode.setReminderIdentifier(dict.get("reminder").toString());
        if(dict.containsKey("remindertime"))
            currentNode.setReminderTime(((NSNumber) dict.get("remindertime")).intValue());

        // Redrawn after its state is set so the view shows the loaded checked state and color.
        currentNode.redrawNode();
        NSArray childs = (NSArray) dict.objectForKey("children");
        // Each child is one level below its parent. It is added to scrollView and attached to its
        // parent before recursion fills in its fields and its own children.
        for (NSObject n : childs.getArray()){
            NSDictionary child = (NSDictionary) n;
            int lvl2 = lvl + 1;
            String nodetitle = child.get("nodetitle").toString();
            Node newNode = new Node(this, nodetitle, lvl2,false);
            scrollView.addView(newNode);
            currentNode.addChildNode(newNode);
            newNode.setOnTouchListener(nodeTouchListener);
            newNode.setNodeEventListener(nodeEventListener);
            parseXML(child, newNode, lvl2);
        }

    }

    private void showMenu(int style, boolean useCustomStyle){
        menu = new JFActionSheetMenu(this,style);
        // 加载自定义背景和图片必须先设置属性 setUseCustonStyle(true)

        menu.setUseCustonStyle(useCustomStyle);
        menu.setTitleBg(R.drawable.as_other_bt_bg);
        menu.setItemBg(R.drawable.btn_style_one_normal);
        menu.setCancelBg(R.drawable.as_cancel_bt_bg);
        if (useCustomStyle)
            menu.setItemsTextClolor(Color.WHITE);
        // Item positions 0 to 2 are handled in the switch below; the last item, cancel, does
        // nothing.
        menu.addItems(getString(R.string.set_background), getString(R.string.share_to_friend), getString(R.string.share_as_image), getString(R.string.cancel));
        menu.setItemClickListener(new JFActionSheetMenu.OnActionSheetItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        switch (position){
                            case 0:
                                // Opens the background picker with the current theme; its choice
                                // returns through onActivityResult with request 302.
                                Intent intent = new Intent(MapEditor.this, SelectBackground.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("themes", themes);
                                intent.putExtras(bundle);
                                startActivityForResult(intent,302);
                                break;
                            case 1:
                                shareMapToFriend();
                                break;
                            case 2:
                                shareImageToFriend();
                                break;

                        }
                    }

                    @Override
                    public void onCanceClick(View v) {

                    }
                });
        menu.setCancelableOnTouchMenuOutside(true);
        menu.showMenu();

    }
    /**
     * Message dialog with a single OK button, used to report sharing errors.
     */
    private void MyAlert(String message)
    {
        CustomDialog.Builder builder = new CustomDialog.Builder(MapEditor.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.ok), null);
        builder.create().show();
    }
    private void shareMapToFriend(){

        // Without external storage write permission, a dialog offers the app's system settings
        // page and nothing is exported.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            CustomDialog.Builder builder = new CustomDialog.Builder(MapEditor.this);
            builder.setTitle(null);
            builder.setMessage(R.string.noright_sdcard);
            // 设置确定按钮
            builder.setPositiveButton(getString(R.string.goto_setting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startActivity(getAppDetailSettingIntent());
                }
            });
            // 设置取消按钮
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.create().show();
            return;
        }
        // Saves first, so the exported file and the database hold the same plist.
        getPlist();
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/TodoMaps");
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/TodoMaps/"+ maptitle + ".todomaps");

        try {
            PropertyListParser.saveAsXML(plist, file);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/xml");
            Uri uri = null;
            // From Android N on, the file is shared as a FileProvider content URI with read
            // permission granted; older versions share a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.alvero.mindmap.todolist.todomaps.fileprovider", file);
                grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
        } catch (Exception e) {
            MyAlert(getString(R.string.error_when_share)+ e.getLocalizedMessage());
        }
    }

    /**
     * Renders the tree from rootNode onto the theme's background and writes it as a PNG named
     * after the map title in the external storage root. It then shares the PNG through a chooser,
     * using the same URI choice as shareMapToFriend.
     */
    private void shareImageToFriend() {
        Bitmap bitmap;
        String path = Environment.getExternalStorageDirectory().toString();
        OutputStream fout = null;
        try
        {
            File ins_file = new File(path, maptitle + ".png");
            fout = new FileOutputStream(ins_file);
            ViewToImage capture = new ViewToImage(this);
            int bgres = R.drawable.white;
            if (themes.equals("default"))
                bgres = R.drawable.white;
            else if (themes.equals("blue"))
                bgres = R.drawable.blue;
            else if (themes.equals("pink"))
                bgres = R.drawable.pink;
            else
                bgres = R.drawable.black;
            bitmap = capture.getBitmap(rootNode, bgres);
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG,98, fout);
            fout.flush();
            fout.close();
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, "com.alvero.mindmap.todolist.todomaps.fileprovider", ins_file);
                grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(ins_file);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
        }
        catch(Exception e){
            MyAlert(getString(R.string.error_when_share)+ e.getLocalizedMessage());
        }
        finally {
            try {
                // Runs on success and on failure, so the stream is closed even when rendering or
                // writing throws.
                if (fout != null)
                    fout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1){
            for (int i=0;i<permissions.length;i++){
                int grantResult = grantResults[i];
            }
        }
    }
    /**
     * Builds an intent that opens this app's details page in system settings. It runs in a new
     * task, using the settings action on Gingerbread and later and the settings class name on
     * Froyo and earlier.
     */
    private Intent getAppDetailSettingIntent() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return localIntent;
    }
}
