/*
 * Lets the user pick one of four colour themes and returns its name to the activity that opened
 * it. The chosen name lives in the themes field and starts from the launch extra, or from saved
 * state after a restore. Each selectX handler sets the name and calls refresh, which shows only
 * the check mark of the current choice. doSave returns the name as the "themes" extra and closes
 * the screen.
 */
package com.alvero.mindmap.todolist.todomaps;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvero.mindmap.todolist.todomaps.classes.UIHelper;

public class SelectBackground extends AppCompatActivity {

    private String themes;
    private ImageView selectwhite;
    private ImageView selectblue;
    private ImageView selectpink;
    private ImageView selectblack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_background);

        UIHelper.setStatusBarLightMode(this, true);
        UIHelper.setMeizuStatusBarDarkIcon(this, false);
        UIHelper.setMiuiStatusBarDarkMode(this, false);

        // 저장 버튼
        TextView txtSave = this.findViewById(R.id.doSave);
        // The same opaque accent colour is used for the save button and the title.
        txtSave.setTextColor(Color.argb( 0xff, 27, 173, 248));
        txtSave.setClickable(true);
        txtSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSave();
            }
        });

        // 타이틀
        TextView txttitle = this.findViewById(R.id.txttitle);
        txttitle.setTextColor(Color.argb( 0xff, 27, 173, 248));

        // Replaced by the extra on a fresh start and by the saved name on a restore.
        themes = "default";
        selectwhite = this.findViewById(R.id.selectwhite);
        selectblue = this.findViewById(R.id.selectblue);
        selectpink = this.findViewById(R.id.selectpink);
        selectblack = this.findViewById(R.id.selectblack);

        if(savedInstanceState == null) {
            Intent intent = this.getIntent();
            themes = intent.getStringExtra("themes");
        }
        else
            themes = savedInstanceState.getString("themes", themes);

        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("themes", themes);
    }

    /**
     * Hides all four check marks, then shows one. Any name other than "default", "blue" or "pink"
     * falls through to the black check mark, so an unknown name still marks exactly one choice.
     */
    public void refresh() {
        selectwhite.setVisibility(View.INVISIBLE);
        selectblue.setVisibility(View.INVISIBLE);
        selectpink.setVisibility(View.INVISIBLE);
        selectblack.setVisibility(View.INVISIBLE);

        if(themes.equals("default"))
            selectwhite.setVisibility(View.VISIBLE);
        else if(themes.equals("blue"))
            selectblue.setVisibility(View.VISIBLE);
        else if(themes.equals("pink"))
            selectpink.setVisibility(View.VISIBLE);
        else
            selectblack.setVisibility(View.VISIBLE);
    }

    /**
     * Public with a single View parameter, the signature android:onClick needs for a layout click
     * handler; each of the four selectors only sets the name and redraws the marks.
     */
    public void selectWhite(View v) {
        themes = "default";
        refresh();
    }

    public void selectBlue(View v) {
        themes = "blue";
        refresh();
    }

    public void selectPink(View v) {
        themes = "pink";
        refresh();
    }

    public void selectBlack(View v) {
        themes = "black";
        refresh();
    }

    /**
     * Returns the chosen name under the "themes" key with RESULT_OK; if the user leaves by back
     * instead, no result is set.
     */
    private void doSave() {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("themes", themes);
        data.putExtras(bundle);

        setResult(RESULT_OK, data);
        //종료
        finish();
    }
}
