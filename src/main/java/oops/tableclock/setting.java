/*
 * Lets the user edit a set of stored settings: dateFormat (1 to 3), a colour string and the
 * isuse24, isusedate and isusedayofweek flags. onCreate loads them from the "SaveSate" preferences
 * into fields, sets the widgets from those fields, and each widget's listener writes changes back
 * into the same fields. Only the Save button copies the fields to preferences, through
 * saveSetting; Cancel and Back just finish, so edits are dropped. A colour grid dialog, fed by the
 * inner adapter's shared colorList, sets color and the preview swatch, and the banner ad is hidden
 * while that dialog is open.
 */
package oops.tableclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class setting extends Activity{
	/**
	 * Held as a "#RRGGBB" string so the same value can go to parseColor and be stored with
	 * putString.
	 */
	String color;
	int dateFormat;
	Dialog dialog;
	private AdView adView;
	LinearLayout yourcolor;
	private RadioGroup whatmode;
	private CheckBox use24,usedate,usedayofweek;
	private boolean isuse24,isusedate,isusedayofweek;
	/**
	 * Filled by ColorPickerAdapter's constructor and read by the dialog's item click, so a click
	 * position maps straight to an index here.
	 */
	private List<Integer> colorList;

	/**
	 * Expects setContentView to have run, since findViewById must find adView2 in the inflated
	 * layout.
	 */
	void comeOnAdmob() {
		MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
		adView = findViewById(R.id.adView2);
		adView.loadAd(new AdRequest.Builder().build());
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);


		// Defaults apply on first run: mode 1, white, isuse24 false, isusedate false,
		// isusedayofweek true.
		SharedPreferences settings = getSharedPreferences("SaveSate", MODE_PRIVATE);
		dateFormat = settings.getInt("unitofmeasurement", 1);
		color = settings.getString("color","#FFFFFF");
		isuse24 = settings.getBoolean("isuse24", false);
		isusedate = settings.getBoolean("isusedate", false);
		isusedayofweek = settings.getBoolean("isusedayofweek", true);

		whatmode = findViewById(R.id.whatmode);
		// The listener is attached before the toggle so toggling runs it and keeps
		// dateFormat in step. A stored value outside 1 to 3 leaves no button checked and
		// keeps that value.
		whatmode.setOnCheckedChangeListener(RadioListener);
		if(dateFormat == 1){
			((RadioButton)findViewById(R.id.mode1)).toggle();
		}else if(dateFormat == 2){
			((RadioButton)findViewById(R.id.mode2)).toggle();
		}else if(dateFormat == 3){
			((RadioButton)findViewById(R.id.mode3)).toggle();
		}

		yourcolor = findViewById(R.id.yourcolor);
		// The stored string only ever comes from the default or from the "#%06X" format, so
		// parseColor gets a valid colour here.
		yourcolor.setBackgroundColor(Color.parseColor(color));

		use24 = findViewById(R.id.use24);
		// Each flag's listener is attached before setChecked, so if setChecked changes the box the
		// field is rewritten with the same loaded value.
		use24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked==true){
					isuse24 = true;
				}else{
					isuse24 = false;
				}

			}
		});
		use24.setChecked(isuse24);

		usedate = findViewById(R.id.usedate);
		usedate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked==true){
					isusedate = true;
				}else{
					isusedate = false;
				}

			}
		});
		usedate.setChecked(isusedate);

		usedayofweek = findViewById(R.id.usedayofweek);
		usedayofweek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked==true){
					isusedayofweek = true;
				}else{
					isusedayofweek = false;
				}

			}
		});
		usedayofweek.setChecked(isusedayofweek);

		final Button pickcolorButton = findViewById(R.id.pickcolor);
		pickcolorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // A new dialog is built on every click, so its adapter and colorList are rebuilt
                // each time it is first shown.
                dialog = new ColorPickerDialog(setting.this);
				dialog.setTitle("Color Picker");
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if(adView != null)adView.setVisibility(View.VISIBLE);
					}
				});
                dialog.show();
            	// The ad is hidden while the picker is open and shown again in the picker's item
            	// click, or when the picker is cancelled by Back or an outside touch.
            	if(adView != null)adView.setVisibility(View.INVISIBLE);
			}
		});

		final Button savesettingButton = findViewById(R.id.save);
		savesettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// apply updates the in-memory preferences at once and writes to disk in the
				// background, so finishing right after does not lose the values.
				saveSetting(); // 設定の保存
				finish();
			}
		});

		final Button notsavesettingButton = findViewById(R.id.cancel);
		notsavesettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		comeOnAdmob();
	}
	/**
	 * Writes the fields as they stand, so any change made since onCreate is kept only if this
	 * runs.
	 */
	void saveSetting(){
		SharedPreferences settings = getSharedPreferences("SaveSate", MODE_PRIVATE);
		settings.edit()
		.putInt("unitofmeasurement", dateFormat)
		.putString("color", color)
		.putBoolean("isuse24",isuse24)
		.putBoolean("isusedate",isusedate)
		.putBoolean("isusedayofweek",isusedayofweek)
		.apply();
	}
	/**
	 * Set as a field initializer, so it exists before onCreate attaches it to the radio group.
	 */
	RadioGroup.OnCheckedChangeListener RadioListener = new RadioGroup.OnCheckedChangeListener() {
	    public void onCheckedChanged(RadioGroup group, int checkedId) {
	    	if(group.getId() == R.id.whatmode){
	    		// A checkedId that matches none of the three modes leaves dateFormat unchanged.
	    		switch(checkedId) {
	    		case R.id.mode1:
	    			dateFormat = 1;
		    		break;
	    		case R.id.mode2:
	    			dateFormat = 2;
	    			break;
	    		case R.id.mode3:
	    			dateFormat = 3;
	    			break;
	    		}
	    	}
	    }
	};

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	@Override
	public void onDestroy() {
		// The ad is released before the activity is torn down; adView is null if onCreate did not
		// reach comeOnAdmob.
		if (adView != null)
		{
			adView.destroy();
		}
		super.onDestroy();
	}
	@Override
	public void onResume(){
		super.onResume();
		if (adView != null)
		{
			adView.resume();
		}
	}
	@Override
	public void onPause(){

		if (adView != null)
		{
			adView.pause();
		}
		super.onPause();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    // Back finishes without calling saveSetting, matching the Cancel button.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	class ColorPickerDialog extends Dialog {
	    Context context;
		/**
		 * The context is kept but the grid is built with getContext().
		 */
		ColorPickerDialog(Context context) {
	        super(context);
	        this.context=context;
	    }
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.color_picker);

	        GridView gridview = findViewById(R.id.gridViewColors);
	        gridview.setAdapter(new ColorPickerAdapter(getContext()));
	        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View v, int pos,
	                    long id) {
	            	// Masking drops the alpha byte parseColor adds, e.g. "#AC2B16" parses to
	            	// 0xFFAC2B16, masks to 0xAC2B16 and formats back as "#AC2B16".
	            	color = String.format("#%06X", (0xFFFFFF & colorList.get(pos)));
	            	yourcolor.setBackgroundColor(Color.parseColor(color));
	                dismiss();
	                // Only a pick and a cancel restore the ad, so any other way the dialog closes
	                // leaves it hidden.
	                if(adView != null)adView.setVisibility(View.VISIBLE);
	            }
	        });
	    }
	}
	class ColorPickerAdapter extends BaseAdapter {
	    private Context context;
	    int colorGridColumnWidth;
	    ColorPickerAdapter(Context context) {
	        this.context = context;
	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	        // Square cells a screen width divided by 8 wide, e.g. 1080 pixels gives 135-pixel
	        // cells.
	        colorGridColumnWidth = displayMetrics.widthPixels / 8;
	        String[][] colors = new String [][] {
	           {"#FF0000", "#AC2B16", "#CC3A21", "#E66550", "#EFA093", "#F6C5BE"},
	           {"#FFA500", "#CF8933", "#EAA041", "#FFBC6B", "#FFD6A2", "#FFE6C7"},
	           {"#FFFF00", "#D5AE49", "#F2C960", "#FCDA83", "#FCE8B3", "#FEF1D1"},
	           {"#008000", "#0B804B", "#149E60", "#44B984", "#89D3B2", "#B9E4D0"},
	           {"#0000FF", "#285BAC", "#3C78D8", "#6D9EEB", "#A4C2F4", "#C9DAF8"},
	           {"#41236D", "#653E9B", "#8E63CE", "#B694E8", "#D0BCF1", "#E4D7F5"},
	           {"#83334C", "#B65775", "#E07798", "#F7A7C0", "#FBC8D9", "#FCDEE8"},
	           {"#00FF00", "#00FFFF", "#FF1493", "#BA55D3", "#CCCCCC", "#FFFFFF"},
	           {"#A0522D", "#000080", "#ADFF2F", "#595959", "#797979", "#C71585"}
	        };
	        colorList = new ArrayList<Integer>();
	        // Rows are flattened in order, 9 rows of 6 giving 54 entries, so the entry for row i
	        // and column j is at i*6+j.
	        for (int i = 0; i < colors.length; i++) {
	            for (int j = 0; j < colors[i].length; j++) {
	                colorList.add(Color.parseColor(colors[i][j]));
	            }
	        }
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView img;
	        // A recycled view is reused as is, then recoloured and given its position as id, so an
	        // old colour never shows.
	        if (convertView == null) {
	            img = new ImageView(context);
	            img.setLayoutParams(new GridView.LayoutParams(colorGridColumnWidth, colorGridColumnWidth));
	        } else {
	            img = (ImageView) convertView;
	        }
	        img.setBackgroundColor(colorList.get(position));
	        img.setId(position);
	        return img;
	    }
	    @Override
	    public int getCount() {
	        return colorList.size();
	    }
	    @Override
	    public Object getItem(int position) {
	        return null;
	    }
	    @Override
	    public long getItemId(int position) {
	        return 0;
	    }
	}
}
