/*
 * Shows a column of four effect slots for one track and keeps each slot's loaded effect in step
 * with its controls. Each slot pairs an arrow button and a name view with a hidden spinner that
 * serves as a pop-up menu. Tapping an empty name opens a picker dialog that creates and attaches
 * an effect, tapping a loaded one opens its editor, and the menu removes or toggles the effect.
 * Slot state is saved as a list of PluginParams and restored from one, matched back to a slot by
 * slotIndex and to an effect by name.
 */
package com.velnorel.audioelements.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatSpinner;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnorel.audioelements.R;
import com.velnorel.audioelements.plugin.EffectManager.EffectInfo;
import com.velnorel.audioelements.plugin.EffectManager.EffectStateListener;

import java.util.ArrayList;
import java.util.List;

public class PluginListView extends FrameLayout 
{
    private Context context;
    /**
     * Fixed at four slots, the same count getNumPlugin() returns and the loops below hard-code;
     * each entry is created in initSlots before any other method can reach it.
     */
    PluginSlot[] slots = new PluginSlot[4];
    /**
     * Read once per list; the picker shows this list in order and restore searches it, so a
     * position always refers to the same effect within one list.
     */
    final List<EffectInfo> availableEffects = EffectManager.availablePlugins();
    /**
     * Shared by all four slots: every call to loadEffect passes the current value to
     * EffectManager.create and advances it, even when creation returns null.
     */
    private int nextId = 894;
    /**
     * Pixel height of one slot, read from a dimension resource in initSlots; it also sets the side
     * of each slot's square arrow button.
     */
    int slotHeight;
    /**
     * Passed to attach() on every effect a slot loads, so all four slots feed the same track.
     */
    private int trackId;

    boolean laidOut = false;
    
    public class PluginSlot extends FrameLayout {

        // Spinner that notifies its listener even when the same item is selected again
        public class PluginSpinner extends AppCompatSpinner {
            public PluginSpinner(Context context) {
                super(context);
            }
            public void setOnItemSelectedEvenIfUnchangedListener( AdapterView.OnItemSelectedListener listener) {
                this.selectionListener = listener;
            }
            
            OnItemSelectedListener selectionListener;
            @Override
            public void setSelection(int position) {
                // Calls the listener after every setSelection call, whether or not the position
                // changed. It passes null for the parent and view and 0 for the id, so the
                // listener can rely only on position.
                super.setSelection(position);
                if(selectionListener != null) {
                    selectionListener.onItemSelected(null, null, position, 0);
                }
            }
            
            
        }

        TextView nameView;
        PluginSpinner spinner;
        Button arrowButton;
        
        
        EffectManager plugin = null;
        /**
         * Backs the spinner's adapter: row 0 removes the effect, and row 1's label is rewritten to
         * Turn On or Turn Off to match the effect's state.
         */
        ArrayList<String> menuItems = new ArrayList<String>();
        boolean enabled = false;
        public PluginSlot(Context context) {
            super(context);
            spinner = new PluginSpinner(context);
            arrowButton = new Button(context);
            nameView = new TextView(context);
            addView(spinner);
            addView(nameView);
            addView(arrowButton);
            nameView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            arrowButton.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // The spinner stays invisible and zero-sized; it exists only so performClick can open
            // its menu from the arrow button or a long press.
            spinner.setVisibility(View.INVISIBLE);
            spinner.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
            menuItems.add("Remove Effect");
            menuItems.add("Turn On");
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, menuItems);
            spinner.setAdapter(adapter);
            nameView.setBackgroundResource(R.drawable.plugin_btn);
            arrowButton.setBackgroundResource(R.drawable.plugin_btn);
            arrowButton.setText(context.getResources().getString(R.string.bottom_arrow));
            arrowButton.setTextSize(12);
            arrowButton.setTextColor(Color.WHITE);
            nameView.setText("");
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            nameView.setTextColor(Color.BLACK);
            nameView.setGravity(Gravity.CENTER);
            nameView.setLines(1);
            arrowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    spinner.performClick();
                }
            });
            nameView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty slot opens the effect picker; a loaded slot opens its editor.
                    if(plugin == null) {
                        showPicker();
                    } else {                   
                            plugin.openEditor();
                    }
                }
            });
            nameView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    spinner.performClick();
                    // The long press is consumed, so lifting the finger does not also run the
                    // click listener above.
                    return true;
                }
            });
            spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Row 0 unloads whatever is loaded, and does nothing on an empty slot; row 1
                    // toggles only when an effect is loaded, then relabels the row from the state
                    // the effect reports afterwards.
                    if(position == 0) {
                        unloadEffect();
                    } else if(position == 1 && plugin != null) {
                        plugin.toggle();
                        if(plugin.isEnabled())
                            menuItems.set(position, "Turn Off");
                        else
                            menuItems.set(position, "Turn On");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    
                }
                
            });
        }

        /**
         * openEditor opens the effect's editor right away: the picker passes true, restore passes
         * false.
         */
        private void loadEffect(int position, boolean openEditor) {
            // The position must index availableEffects; both the picker and restore derive it from
            // that list.
            final EffectManager effect = EffectManager.create(context, availableEffects.get(position).name, nextId++);
            // When create returns null the slot stays as it was: no name, no background change and
            // no listener.
            if (effect != null) {
                effect.attach(trackId);
                plugin = effect;
                nameView.setText(availableEffects.get(position).name);
                nameView.setBackgroundResource(R.drawable.plugin_btn_on);
                if(openEditor)
                    effect.openEditor();
                // A new effect is labelled as on, so the menu offers Turn Off.
                menuItems.set(1, "Turn Off");
                // Later state changes reported by the effect keep the menu label and the on/off
                // background in step.
                effect.setToggleListener(new EffectStateListener() {
                    
                    @Override
                    public void onToggled(boolean enabled)
                    {
                        if(enabled) {
                            menuItems.set(1, "Turn Off");
                            nameView.setBackgroundResource(R.drawable.plugin_btn_on);
                        } else {
                            menuItems.set(1, "Turn On");
                            nameView.setBackgroundResource(R.drawable.plugin_btn);
                        }
                    }
                });
            }
        }

        private void showPicker()
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.file_explorer, null, false);

            AlertDialog.Builder builder=new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);

            ListView list = (ListView) dialogView.findViewById(R.id.list);
            TextView title = (TextView) dialogView.findViewById(R.id.explo_text);
            title.setGravity(Gravity.CENTER);
            
            // Lists every known effect; the clicked position indexes availableEffects directly.
            list.setAdapter(new PluginItemAdapter(context, availableEffects, 0));
            
            builder.setView(dialogView);
            final AlertDialog dialog=builder.create();
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                   // Loads the chosen effect with its editor opened, then closes the picker.
                   loadEffect(position, true);
                   dialog.dismiss();
                }
            });
            
            dialog.show();

            // The dialog is sized from the default display's full pixels, not from this view: 40%
            // of the width and 90% of the height. A 1920 by 1080 display gives a 768 by 972
            // window. The size is set after show().
            DisplayMetrics outMetrics = new DisplayMetrics(); 
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE );
            Display display = wm.getDefaultDisplay(); 
            display.getMetrics(outMetrics);
            
            final float dialogHeight = (outMetrics.heightPixels * 0.9f);
            final float dialogWidth = (outMetrics.widthPixels * 0.4f);
            
            dialog.getWindow().setLayout((int) dialogWidth, (int) dialogHeight);
        }

        private void unloadEffect()
        {
            // Does nothing on an empty slot; otherwise detaches the effect and returns the name,
            // background and menu label to the empty state.
            if(plugin != null) {
                plugin.detach();
                plugin = null;
                nameView.setBackgroundResource(R.drawable.plugin_btn);
                nameView.setText("");
                menuItems.set(1, "Turn On");
            }
        }

        private class PluginItemAdapter extends ArrayAdapter<EffectInfo>
        {
          private int selection = 0;
          private final Context context;
          private final List<EffectInfo> items;
          
          public PluginItemAdapter(Context context, List<EffectInfo> objects,int selection)
          {
            super(context, R.layout.pluginlist_item, objects);
            this.context = context;
            items = objects;
            this.selection = selection;
          }

          @Override
          public View getView(final int position, View convertView, ViewGroup parent)
          {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on each call and tagged with its position as a string.
            final View result = inflater.inflate(R.layout.pluginlist_item, null, true);
            TextView nameView = ((TextView) result.findViewById(R.id.plugin_name_item));
            TextView proView = ((TextView) result.findViewById(R.id.plugin_is_pro));
            nameView.setText(items.get(position).name);
            result.setTag(String.valueOf(position));
            
            // Effects flagged isPro show a PRO label; others leave it blank.
            proView.setText((items.get(position).isPro) ? "PRO" : "");
            return result;
          }
        }

        /**
         * Finds the first available effect whose name matches pp.effectName ignoring case and
         * loads it without opening its editor; when none matches, the slot is left unchanged.
         * Saved values are then applied by index, so values[i] goes to parameter i.
         */
        public void restore(PluginParams pp)
        {
            int position = 0;
            for (EffectInfo effectInfo : availableEffects) {
                if(effectInfo.name.equalsIgnoreCase(pp.effectName)) {
                    loadEffect(position, false);
                    if(plugin != null) {
                        plugin.setEnabled(pp.active);
                        for (int i = 0; i < pp.values.length; i++) {
                            plugin.setParam(i, pp.values[i]);
                        }
                    }
                    break;
                }
                position++;
            }
        }

        public boolean hasPlugin()
        {
            return plugin != null;
        }

        /**
         * Snapshots the loaded effect's name, on state and every parameter value in order; returns
         * null for an empty slot. slotIndex is left for the caller to fill.
         */
        public PluginParams createParams()
        {
            if(plugin != null) {
                PluginParams pp = new PluginParams(plugin.name, plugin.isEnabled(), plugin.params.length);
                for (int i = 0; i < plugin.params.length; i++) {
                    pp.setValue(i, plugin.params[i].value);
                }
                return pp;
            } else return null;
        }
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Lays the slot out as a square arrow button of side slotHeight at x 0, with the name
            // view filling the rest to its right; the spinner is moved to the name view's left
            // edge.
            nameView.setLayoutParams(new FrameLayout.LayoutParams(w - slotHeight, slotHeight));
            arrowButton.setLayoutParams(new FrameLayout.LayoutParams(slotHeight, slotHeight));
            nameView.setX(slotHeight);
            spinner.setX(slotHeight);
        }
    }
    
    /**
     * Builds all four slots at once, so slots is fully populated before any size change or
     * restore.
     */
    public PluginListView(Context context, int trackId) {
        super(context);
        this.context = context;
        this.trackId = trackId;
        initSlots();
    }

    private void initSlots() {
        slotHeight = (int) context.getResources().getDimension(R.dimen.plugin_item_height);
        for (int i = 0; i < 4; i++) {
            slots[i] = new PluginSlot(context);
            addView(slots[i]);
        }
    }
    
    public static int getGap() {
        return 10;
    }

    public static int getNumPlugin() {
        return 4;
    }

    public static class PluginParams {
        public int slotIndex;
        public String effectName;
        public boolean active = true;
        public float[] values;
        public int valueCount;
        
        
        PluginParams() {
        }
        
        PluginParams(final String effectName, final boolean active, final int valueCount) {
            this.effectName = effectName;
            this.active = active;
            this.valueCount = valueCount;
            if(valueCount > 0) {
                this.values = new float[valueCount];
            }
        }
        public static PluginParams create() {
            return new PluginParams();
        }
        
        public void setValue(int i, float v) {
            if(i < values.length) {
                values[i] = v;
            }
        }
        
    }
    
    public List<PluginParams> getPluginSaveParam() {
        ArrayList<PluginParams> params = new ArrayList<PluginParams>();
        // Only occupied slots are saved, each stamped with its index, so an empty list means all
        // four slots are empty. createParams cannot return null here because hasPlugin was checked
        // first.
        for (int i = 0; i < 4; i++) {
            if(slots[i].hasPlugin()) {
                PluginParams pp = slots[i].createParams();
                pp.slotIndex = i;
                params.add(pp);
            }
        }
        return params;
    }
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        for (int i = 0; i < 4; i++) {
            // Stacks the slots vertically with a 10-pixel gap; with slotHeight 60 they sit at 0,
            // 70, 140 and 210, and the list's height becomes 280.
            slots[i].setY((slotHeight + getGap()) * i );
        }
        // Set once the slots have been positioned.
        laidOut  = true;
        this.getLayoutParams().height = (slotHeight + getGap()) * 4;
    }
    
    ArrayList<PluginParams> pluginParams = null;
    /**
     * Each entry's slotIndex must be 0 to 3, since it indexes slots directly; the list is also
     * kept in pluginParams.
     */
    public void setPluginSaveParam(ArrayList<PluginParams> plugins) {
        this.pluginParams = plugins;
        for (PluginParams pp : pluginParams) {
            PluginSlot ps = slots[pp.slotIndex];
            if(ps != null) {
                ps.restore(pp);
            }
        }
    }
}
