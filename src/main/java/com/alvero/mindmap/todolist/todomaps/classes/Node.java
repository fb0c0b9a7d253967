/*
 * Represents one task in a mind-map tree as a clickable view that sizes itself from its title text
 * and draws a background, a check or reminder icon and the title in a palette color. Each node
 * holds its parent and an ordered child list. Text color, checked state and level changes walk
 * down that tree recursively, while completion can walk up toward the root. getTotalWidth and
 * getTotalHeight sum subtree extents, and canBeMyChild tests a dragged node against a drop region
 * built from them. Editing overlays an EditText, and endEditMode writes its text back into the
 * title and notifies the listener.
 */
package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvero.mindmap.todolist.todomaps.R;
import com.alvero.mindmap.todolist.todomaps.util.CalendarReminderUtils;
import com.alvero.mindmap.todolist.todomaps.util.PixelUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A tree node and its own view at once: the parent and child links are plain fields, so callers
 * keep them consistent through addChildNode and setParentNode.
 */
public class Node extends ImageTextButton {

    private Context context;
    private Node parentNode;
    private int nodeWidth;
    private int nodeHeight;
    private String title;
    private String nodeDescription;
    /**
     * Holds a calendar event id as decimal text, or empty once cleared; parsing code here expects
     * it to be numeric when non-empty.
     */
    private String reminderIdentifier;
    /**
     * Only stored and returned; nothing in this class reads it otherwise.
     */
    private int reminderTime;
    private Point position;
    private ArrayList<Node> childNodes;
    private int nodeLevel;
    /**
     * Selection state; redrawNode and enterEditMode draw a 2dp stroke in the text color only while
     * this is true.
     */
    private boolean selectStatus;
    private EditText inputbox;
    private boolean isEditing;
    private boolean editStatus;
    private Node tmpParentNode;
    private boolean checked;
    private OnNodeEventListener nodeEventListener;
    /**
     * Starts at 1 and rises by one on each addChildNode; removeChildNode leaves it unchanged, so
     * it counts additions rather than current children.
     */
    private int childCounter;
    /**
     * An index passed to ColorConfig, not a color value; the default of 1 is resolved through
     * getColorByIndex.
     */
    private int textColor;
    private int bgColor;

    /**
     * Leaves title, childNodes and colors at Java defaults, so redrawNode and the tree-walking
     * methods need the full constructor first.
     */
    public Node(Context context) {
        super(context);
        this.context = context;
    }

    public Node(Context context, String title, int selectedNodeLevel, boolean isChecked) {
        super(context);
        this.context = context;
        this.nodeLevel = selectedNodeLevel;
        this.checked = isChecked;
        this.title = title;
        this.nodeDescription = "";
        this.nodeWidth = 0;
        this.nodeHeight = 0;
        this.selectStatus = false;
        this.isEditing = false;
        this.editStatus = false;
        this.childNodes = new ArrayList<Node>();
        this.parentNode = null;
        this.childCounter = 1;
        this.textColor = 1;
        this.bgColor = Color.WHITE;
        super.setClickable(true);
        // Runs last so that title, level and colors are all set before the size and background are
        // computed.
        redrawNode();
    }

    public void setNodeEventListener(OnNodeEventListener mNodeEventListener) {
        this.nodeEventListener = mNodeEventListener;
    }

    public String getTitle() {
        return title;
    }

    public String getNodeDescription() {
        return nodeDescription;
    }

    public String getReminderIdentifier() {
        return reminderIdentifier;
    }

    public int getReminderTime() {
        return reminderTime;
    }

    public void setNodeDescription(String text) {
        nodeDescription = text;
    }

    public void setReminderIdentifier(String text) {
        reminderIdentifier = text;
    }

    public void setReminderTime(int time) {
        reminderTime = time;
    }

    /**
     * Redraws this node and then recurses, so every descendant takes the same color index.
     */
    public void setTextColor(int colorIndex) {
        textColor = colorIndex;
        redrawNode();

        for (Node child : childNodes) {
            child.setTextColor(colorIndex);
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public void setPosition(Point pos) {
        setX(pos.x);
        setY(pos.y);
    }

    public Point getPosition() {
        // View coordinates are floats; the cast truncates, so 12.9 becomes 12.
        return new Point((int) getX(), (int) getY());
    }

    public boolean getChecked() {
        return checked;
    }

    /**
     * Checking a node deletes a positive calendar reminder, clears the id to empty even when it
     * was zero or negative, and then cascades the same state to every descendant. Unchecking keeps
     * any reminder.
     */
    public void setChecked(boolean status) {
        checked = status;
        if (status) {
            if (!TextUtils.isEmpty(getReminderIdentifier())) {
                long reminderId = Long.parseLong(getReminderIdentifier());
                if (reminderId > 0) {
                    CalendarReminderUtils.deleteCalendarEvent(context, reminderId);
                }

                setReminderIdentifier("");
            }
        }
        redrawNode();

        for (Node child : childNodes) {
            child.setChecked(status);
        }
    }

    public boolean getComplete() {
        return checked;
    }

    /**
     * Unlike setChecked this never touches children; it propagates upward instead. Level 0 stops
     * the climb. Checking marks the parent complete only when every child in the parent's list,
     * this one included, is checked. Unchecking always unchecks the parent, and so every ancestor
     * up to the root.
     */
    public void setComplete(boolean status) {
        checked = status;
        if (status) {
            if (!TextUtils.isEmpty(getReminderIdentifier())) {
                long reminderId = Long.parseLong(getReminderIdentifier());
                if (reminderId > 0) {
                    CalendarReminderUtils.deleteCalendarEvent(context, reminderId);
                }

                setReminderIdentifier("");
            }
        }
        redrawNode();

        // The root has no parent to update, so the walk ends here before parentNode is read.
        if (nodeLevel <= 0) {
            return;
        }

        if (status) {
            boolean shouldSetParentComplete = true;
            List<Node> siblings = parentNode.getChildNodes();
            for (Node v : siblings) {
                if (!v.getChecked()) {
                    shouldSetParentComplete = false;
                    break;
                }
            }

            if (shouldSetParentComplete) {
                parentNode.setComplete(status);
            }
        } else {
            parentNode.setComplete(status);
        }
    }

    public Node getTmpParentNode() {
        return tmpParentNode;
    }

    public void setTmpParentNode(Node tmpParent) {
        this.tmpParentNode = tmpParent;
    }

    /**
     * Recomputes size and look from title, level, colors, selection and checked state. Deeper
     * levels get smaller text and padding. For example, at level 1 with 14dp text the width is the
     * text bounds plus 20dp padding plus 25dp of room for the icon.
     */
    public void redrawNode() {
        int h_padding;
        int w_padding;
        int textSize;
        int paddingRadius;
        w_padding = PixelUtil.dip2px(context, 24);
        h_padding = PixelUtil.dip2px(context, 20);
        paddingRadius = PixelUtil.dip2px(context, 8);

        if (nodeLevel == 0) {
            //Father node
            textSize = PixelUtil.dip2px(context, 16);

        } else if (nodeLevel == 1) {
            //Child node
            textSize = PixelUtil.dip2px(context, 14);
            w_padding = PixelUtil.dip2px(context, 20);
            h_padding = PixelUtil.dip2px(context, 16);
        } else {
            //other node
            textSize = PixelUtil.dip2px(context, 13);
            w_padding = PixelUtil.dip2px(context, 14);
            h_padding = PixelUtil.dip2px(context, 10);
        }

        super.setPadding(0, 0, 0, 0);

        int cbSize = PixelUtil.dip2px(context, 25);

        Rect bounds = new Rect();
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(textSize);
        // The bounds are measured with a fresh TextPaint at the chosen pixel size, not with the
        // button's own paint.
        textPaint.getTextBounds(title, 0, title.length(), bounds);

        nodeWidth = bounds.width() + w_padding + cbSize;
        nodeHeight = bounds.height() + h_padding;

        // Ink bounds of a short or low word such as "ace" can be shorter than the text size; the
        // height then falls back to textSize plus padding so nodes of the same level line up.
        if (bounds.height() < textSize) {
            nodeHeight = textSize + h_padding;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(nodeWidth, nodeHeight);
        setLayoutParams(lp);

        super.setButtonText(title, textSize, getColorByIndex(textColor));

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(bgColor);

        // Levels 0 and 1 get rounded corners; deeper levels stay square.
        if (nodeLevel <= 1) {
            drawable.setCornerRadius(paddingRadius);
        }

        if (selectStatus) {
            drawable.setStroke(PixelUtil.dip2px(context, 2), getColorByIndex(textColor));
        } else {
            drawable.setStroke(0, 0xFFFFFF);
        }

        setBackground(drawable);

        // Icon priority: a check mark when done, else a reminder icon when the stored id parses to
        // a positive number, else the empty box.
        if (checked) {
            super.setIcon(R.drawable.smallcheck);
        } else {
            if (!TextUtils.isEmpty(getReminderIdentifier())) {
                if (Long.parseLong(getReminderIdentifier()) > 0) {
                    super.setIcon(R.drawable.icon_reminder);
                } else {
                    super.setIcon(R.drawable.smalluncheck);
                }
            } else {
                super.setIcon(R.drawable.smalluncheck);
            }
        }

        super.setIconColor(getColorByIndex(textColor));
    }

    public int getNodeWidth() {
        return nodeWidth;
    }

    public int getNodeHeight() {
        return nodeHeight;
    }

    /**
     * Builds a new ColorConfig on every call and maps the palette index to a color.
     */
    private int getColorByIndex(int index) {
        ColorConfig colorConfig = new ColorConfig(context);
        return colorConfig.getColorByIndex(index);
    }

    /**
     * Ends any running edit first, so typed text is committed to the title before the redraw.
     */
    public void unSelect() {
        selectStatus = false;
        editStatus = false;
        if (isEditing) {
            endEditMode();
        }

        redrawNode();
    }

    public void selectMe() {
        selectStatus = true;
        redrawNode();
    }

    /**
     * Tints the text cursor by reading private TextView and Editor fields by reflection. Any
     * failure, such as a missing field, is swallowed and the cursor keeps its default look.
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A previous input box is removed first so that repeated calls never stack two editors on the
     * node.
     */
    public void enterEditMode() {
        isEditing = true;
        if (inputbox != null) {
            removeView(inputbox);
            inputbox = null;
        }

        inputbox = new EditText(context);
        inputbox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        inputbox.setLines(1);
        inputbox.setMaxLines(1);
        inputbox.setSingleLine(true);
        inputbox.setInputType(InputType.TYPE_CLASS_TEXT);
        // The box is sized to the node's last measured width and height, so redrawNode must have
        // run before this.
        addView(inputbox);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getNodeWidth(), getNodeHeight());
        inputbox.setLayoutParams(lp);
        inputbox.setText(title);
        String defaultTitle;
        if (nodeLevel == 0) {
            defaultTitle = context.getString(R.string.newmap);
        } else if (nodeLevel == 1) {
            defaultTitle = context.getString(R.string.taskitem);
        } else {
            defaultTitle = context.getString(R.string.subtask);
        }

        // A title still equal to the level's default string opens as an empty box, so the user
        // types over nothing; endEditMode restores the default if the box is left empty.
        if (title.equals(defaultTitle)) {
            inputbox.setText("");
        }
        inputbox.setBackgroundColor(Color.WHITE);
        inputbox.setTextColor(getColorByIndex(textColor));
        inputbox.setPadding(PixelUtil.dip2px(context, 10), 0, 0, 0);

        setCursorDrawableColor(inputbox, getColorByIndex(textColor));

        int textSize;
        if (nodeLevel == 0) {
            textSize = 16;
        } else if (nodeLevel == 1) {
            textSize = 14;
        } else {
            textSize = 13;
        }

        // setTextSize with one argument takes sp units, matching the dp sizes that redrawNode
        // converts to pixels.
        inputbox.setTextSize(textSize);

        int paddingRadius = PixelUtil.dip2px(context, 8);

        // Repeats the background recipe from redrawNode so that the input box looks like the node
        // it covers.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(bgColor);

        if (nodeLevel <= 1) {
            drawable.setCornerRadius(paddingRadius);
        }

        if (selectStatus) {
            drawable.setStroke(PixelUtil.dip2px(context, 2), getColorByIndex(textColor));
        } else {
            drawable.setStroke(0, 0xFFFFFF);
        }

        inputbox.setBackground(drawable);

        inputbox.setFocusable(true);
        inputbox.setFocusableInTouchMode(true);
        inputbox.requestFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputbox, 0);
    }

    /**
     * Empty input falls back to the level's default title, so a node never keeps an empty title.
     * The listener is notified even when no input box existed.
     */
    public void endEditMode() {
        isEditing = false;
        if (inputbox != null) {
            String defaultTitle;
            if (nodeLevel == 0) {
                defaultTitle = context.getString(R.string.newmap);
            } else if (nodeLevel == 1) {
                defaultTitle = context.getString(R.string.taskitem);
            } else {
                defaultTitle = context.getString(R.string.subtask);
            }

            String content = inputbox.getText().toString();
            if (!content.equals("")) {
                title = content;
            } else {
                title = defaultTitle;
            }

            redrawNode();
            removeView(inputbox);
            inputbox = null;
        }

        if (nodeEventListener != null) {
            nodeEventListener.onEndEdit();
        }
    }

    public boolean isEditMode() {
        return isEditing;
    }

    /**
     * Returns the next entry in the parent's child list, or null for the last child or the root.
     */
    public Node getNextSiblling() {
        if (parentNode == null) {
            return null;
        }

        List<Node> siblings = parentNode.getChildNodes();
        int idx = siblings.indexOf(this);
        if (idx >= siblings.size() - 1) {
            return null;
        }

        return siblings.get(idx + 1);
    }

    /**
     * Returns the first sibling in list order whose Y is greater than yPos; that is not
     * necessarily the nearest one. It can return this node itself.
     */
    public Node getSibllingByPos(int yPos) {
        if (parentNode == null) {
            return null;
        }

        List<Node> siblings = parentNode.getChildNodes();
        for (Node v : siblings) {
            if (v.getY() > yPos) {
                return v;
            }
        }

        return null;
    }

    /**
     * Removing and re-adding puts this node at the end of the parent's list; it expects a non-null
     * parent.
     */
    public void moveToLast() {
        List<Node> siblings = parentNode.getChildNodes();
        siblings.remove(this);
        siblings.add(this);
    }

    /**
     * Rebuilds the sibling list from a copy, inserting this node just ahead of the target. For
     * example, with [A, B, C] and C moved before A, the list becomes [C, A, B].
     */
    public void moveToBeffore(Node node) {
        List<Node> siblings = parentNode.getChildNodes();
        siblings.remove(this);

        List<Node> newlist = new ArrayList<Node>();
        newlist.addAll(siblings);
        siblings.clear();

        for (Node v : newlist) {
            if (v.equals(node)) {
                siblings.add(this);
                siblings.add(v);
            } else {
                siblings.add(v);
            }
        }
    }

    public int getNodeLevel() {
        return nodeLevel;
    }

    /**
     * The subtree follows, one level deeper each step.
     */
    public void setNodeLevel(int level) {
        nodeLevel = level;
        for (Node child : childNodes) {
            child.setNodeLevel(level + 1);
            child.redrawNode();
        }
    }

    public int getChildCounter() {
        return childCounter;
    }

    public List<Node> getChildNodes() {
        return childNodes;
    }

    public void setParentNode(Node parent) {
        parentNode = parent;
    }

    public Node getParentNode() {
        return parentNode;
    }

    /**
     * Appends to the end and sets the back link, so the new child becomes the last sibling.
     */
    public void addChildNode(Node child) {
        childNodes.add(child);
        child.setParentNode(this);
        childCounter++;
    }

    /**
     * Only unlinks the child from this list; the child's parentNode still points here.
     */
    public void removeChildNode(Node child) {
        childNodes.remove(child);
    }

    /**
     * Stacks child subtree heights with a 15dp gap between neighbors, and never returns less than
     * this node's own height. For example, children of 40, 30 and 50 give 120 plus two gaps. A
     * leaf gets 0 and so returns nodeHeight.
     */
    public int getTotalHeight() {
        int height = 0;

        for (int i=0; i<childNodes.size(); i++) {
            Node childNode = childNodes.get(i);
            height += childNode.getTotalHeight();
            if (i > 0) {
                height += PixelUtil.dip2px(context, 15);
            }
        }

        if (height < nodeHeight) {
            return nodeHeight;
        }

        return height;
    }

    /**
     * Adds this node's width, a 30dp gap and the widest child subtree. For example, a width of 100
     * with children of 80 and 120 gives 100 + 30dp + 120; a leaf returns only its own width.
     */
    public int getTotalWidth() {
        int totalWidth = nodeWidth;
        int maxChildNodesWidth = 0;

        if (childNodes.size() > 0) {
            for (int i=0; i<childNodes.size(); i++) {
                Node childNode = childNodes.get(i);
                int childNodeTotalWidth = childNode.getTotalWidth();
                if (childNodeTotalWidth > maxChildNodesWidth) {
                    maxChildNodesWidth = childNodeTotalWidth;
                }
            }

            totalWidth += PixelUtil.dip2px(context, 30);
            totalWidth += maxChildNodesWidth;
        }

        return totalWidth;
    }

    /**
     * The root accepts any drop. Other nodes accept a dragged node lying right of their right edge
     * and inside a vertical band as tall as their subtree. The band is centered on the node's
     * middle and stretched 30dp upward.
     */
    public boolean canBeMyChild(Node draggedNode) {
        if (nodeLevel == 0) {
            return true;
        }

        // here use a rectangle to make sure if two nodes can be parent-child
        int nodeRight = (int) (getX() + nodeWidth);
        // For example, with Y = 200, a subtree height of 100 and a node height of 40, the top is
        // 200 - 50 + 20 - 30dp and the bottom is 270.
        int nodeTop = (int) (getY() - getTotalHeight() / 2 + nodeHeight / 2 - PixelUtil.dip2px(context, 30));
        int nodeBottom = (int) (getY() + getTotalHeight() / 2 + nodeHeight / 2);

        List<Node> sibllingNodes = parentNode.getChildNodes();
        // The first child has its band opened to the top edge, so drops above every sibling still
        // land here.
        if (equals(sibllingNodes.get(0))) {
            nodeTop = 0;
        }

        // If this node and each ancestor below the root is the last child of its parent, the band
        // extends without a bottom limit, catching drops below the whole map.
        if (equals(sibllingNodes.get(sibllingNodes.size() - 1))) {
            Node ancestor = parentNode;
            boolean lastToTheRoot = true;

            while (ancestor.getNodeLevel() > 0) {
                if (ancestor.equals(ancestor.getParentNode().getChildNodes().get(ancestor.getParentNode().getChildNodes().size() - 1))) {
                    lastToTheRoot = true;
                    ancestor = ancestor.getParentNode();
                } else {
                    lastToTheRoot = false;
                    break;
                }
            }

            if (lastToTheRoot) {
                nodeBottom = Integer.MAX_VALUE;
            }
        }

        if (draggedNode.getX() > nodeRight && draggedNode.getY() > nodeTop && draggedNode.getY() < nodeBottom) {
            return true;
        }

        return false;
    }

    public interface OnNodeEventListener {
        void onEndEdit();
    }

    /**
     * Counts this node plus all of its descendants; a leaf returns 1.
     */
    public int getTotalDescendent() {
        int total = 1;

        for (Node child : childNodes) {
            total += child.getTotalDescendent();
        }

        return total;
    }

    /**
     * Counts checked nodes in the subtree, this one included, for a progress ratio against
     * getTotalDescendent.
     */
    public int getTotalDescendentFinished() {
        int total = 0;

        total += (checked ? 1 : 0);
        for (Node child : childNodes) {
            total += child.getTotalDescendentFinished();
        }

        return total;
    }
}
