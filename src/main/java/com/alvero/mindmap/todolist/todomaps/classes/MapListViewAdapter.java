package com.alvero.mindmap.todolist.todomaps.classes;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.alvero.mindmap.todolist.todomaps.R;
import com.alvero.mindmap.todolist.todomaps.util.PixelUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MapListViewAdapter extends SectionedBaseAdapter {

    /**
     * Per-section number shown before the slash in the header, as in "(n/total)"; read by section
     * index, so it needs an entry for every section.
     */
    private ArrayList<Integer> mSectionsComplete;
    /**
     * Its outer size must cover every index below mSections.size(), since getSectionCount counts
     * mSections but rows are read from here.
     */
    private ArrayList<ArrayList<TodoMap>> mDatas; //Twodemension list for datas
    private ArrayList<Section> mSections;  // section list
    private int mItemHeight = 44;
    /**
     * Header row height in dp, turned into pixels with PixelUtil.dip2px when a header view is
     * created.
     */
    private int mSecHeight = 20;
    private Context context;

    public MapListViewAdapter(ArrayList<ArrayList<TodoMap>> Datas, ArrayList<Section> sections, ArrayList<Integer> sectionsComplete, Context theContext) {
        mDatas = Datas;
        mSections = sections;
        mSectionsComplete = sectionsComplete;
        context = theContext;
    }

    /**
     * Stores the given lists themselves, not copies; notifyDataSetChanged then makes the list ask
     * again for counts and views.
     */
    public void setData(ArrayList<ArrayList<TodoMap>> Datas, ArrayList<Section> sections, ArrayList<Integer> sectionsComplete){
        mDatas = Datas;
        mSections = sections;
        mSectionsComplete = sectionsComplete;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int section, int position) {
        return mDatas.get(section).get(position);
    }

    @Override
    public int getSectionCount() {
        // The section count comes from mSections alone; a shorter mDatas or mSectionsComplete
        // makes the get calls for the extra sections throw IndexOutOfBoundsException.
        return mSections.size();
    }

    @Override
    public int getCountForSection(int section) {
        return mDatas.get(section).size();
    }

    /**
     * Compares year, month and day of month in the default time zone, ignoring the time of day, so
     * any two moments on the same calendar day match.
     */
    private boolean isSameDate(Date day1, Date day2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(day1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(day2);
        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return (sameYear && sameMonth && sameDay);
    }

    /**
     * Takes epoch milliseconds; a moment from today gives "HH:mm", and any other day gives
     * "yyyy/M/dd", with the month unpadded and the day padded to two digits.
     */
    private String date2String(long date) {
        Date tmpDate = new Date();

        tmpDate.setTime(date);

        if (isSameDate(tmpDate, new Date())) {
            SimpleDateFormat pdFormat = new SimpleDateFormat("HH:mm");
            return pdFormat.format(tmpDate);
        } else {
            SimpleDateFormat pdFormat = new SimpleDateFormat("yyyy/M/dd");
            return pdFormat.format(tmpDate);
        }

    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;


        // Only a freshly inflated row looks up its children; a recycled row reuses the holder kept
        // in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.mapitem, null);
            holder.imgIcon = convertView.findViewById(R.id.imgIcon);
            holder.imgIconFinish = convertView.findViewById(R.id.imgIconFinish);
            holder.lbTitle = convertView.findViewById(R.id.lbTitle);
            holder.lbDate = convertView.findViewById(R.id.lbDate);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TodoMap map = mDatas.get(section).get(position);
        Section sec = mSections.get(section);
        ColorConfig config = new ColorConfig(context);

        holder.lbTitle.setText(map.getMaptitle());
        holder.lbTitle.setTextColor(config.getColorByIndex(sec.getSectionColor()));
        // createdate is multiplied by 1000 to turn seconds into milliseconds; the L suffix keeps
        // the product in long arithmetic.
        holder.lbDate.setText(date2String(map.getCreatedate()*1000L));
        holder.lbDate.setTextColor(config.getLightColorByIndex(sec.getSectionColor()));

        // Both visibilities are set on every call because a recycled row may still show the other
        // state from an earlier position.
        if(map.isFinished()){
            holder.imgIcon.setVisibility(View.INVISIBLE);
            holder.imgIconFinish.setVisibility(View.VISIBLE);
            holder.imgIconFinish.setColorFilter(config.getLightColorByIndex(sec.getSectionColor()));
        }else{
            holder.imgIcon.setVisibility(View.VISIBLE);
            holder.imgIconFinish.setVisibility(View.INVISIBLE);
            holder.imgIcon.setProgress(map.getFinishpercent());
            holder.imgIcon.setBackgroundColor(config.getLightColorByIndex(sec.getSectionColor()));
            holder.imgIcon.setColor(config.getLightColorByIndex(sec.getSectionColor()));
        }

        // The progress bar's value and colors are refreshed for every row, including finished ones
        // where it stays invisible.
        holder.imgIcon.setProgress(map.getFinishpercent());
        holder.imgIcon.setBackgroundColor(config.getLightColorByIndex(sec.getSectionColor()));
        holder.imgIcon.setColor(config.getLightColorByIndex(sec.getSectionColor()));

        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        TextView result = null;

        // A header is built once with full width, mSecHeight dp height, 20dp left padding and a
        // light gray background; recycled headers keep these settings and only get new text and
        // color.
        if (convertView == null) {
            result = new TextView(context);
            result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PixelUtil.dip2px(context, mSecHeight)));
            result.setTextSize(12);
            result.setPadding(PixelUtil.dip2px(context, 20), 0, 0, 0);
            result.setGravity(Gravity.CENTER_VERTICAL);
            result.setBackgroundColor(Color.argb(255, 239, 239, 244));
        } else {
            result = (TextView)convertView;
        }

        Section sec = mSections.get(section);

        ColorConfig config = new ColorConfig(context);
        // For a section named "Work" with 2 in mSectionsComplete and 5 maps, the header reads
        // "Work(2/5)".
        result.setText(sec.getSectionName() + "(" + String.valueOf(mSectionsComplete.get(section)) + "/" + mDatas.get(section).size() + ")");
        result.setTextColor(config.getColorByIndex(sec.getSectionColor()));

        return result;
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    /**
     * Holds a row's child views so that scrolling does not repeat findViewById.
     */
    static final class ViewHolder {
        CircularProgressBar imgIcon;
        ImageView imgIconFinish;
        TextView lbTitle;
        TextView lbDate;
    }

}
