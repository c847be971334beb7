/*
 * Feeds a RecyclerView with one header row followed by one row per Sound, shifting every list
 * index by one to make room for the header. The constructor reads the screen height and the
 * show_header flag once and casts the context to the callback interface, so the context must be an
 * Activity that implements ItemClickListener. Binding a sound row wires a tap to playMedia and a
 * popup menu to shareMedia or setAsRingtone. Binding the header sizes it to half the screen and
 * wires its button to openPlayStore. The adapter only forwards these actions and holds no playback
 * or file state of its own.
 */
package com.solvano.ricksanchezsoundboard.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.RingtoneManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solvano.ricksanchezsoundboard.R;
import com.solvano.ricksanchezsoundboard.model.Sound;

import java.util.ArrayList;

public class SoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; the header code is used only for adapter
     * position 0.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;
    /**
     * Held by reference, not copied; the row count is always its size plus one for the header.
     */
    private ArrayList<Sound> items;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    Context mContext;
    int height;
    ItemClickListener itemClickListener;
    boolean showHeader;

    public SoundAdapter(Context mContext, ArrayList<Sound> items) {
        this.items = items;
        this.mContext = mContext;
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Half the screen height in pixels, worked out once here and applied to the header; a
        // 1920-pixel-tall display gives 960.
        height = displayMetrics.heightPixels/2;
        // Throws ClassCastException unless the context implements ItemClickListener; every row and
        // header action is routed through this reference.
        itemClickListener = (ItemClickListener) mContext;
        // Read once at construction; when false the header row still exists but is bound as GONE.
        showHeader = mContext.getResources().getBoolean(R.bool.show_header);
    }

    public interface ItemClickListener {
        void playMedia(Sound sound);
        void shareMedia(Sound sound);
        void setAsRingtone(Sound sound, int type);
        void openPlayStore();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder vh = null;

        // getItemViewType only ever returns TYPE_ITEM or TYPE_HEADER, so the exception below is
        // reached only for a view type this adapter never produces.
        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sound,parent,false);
            vh = new CustomViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_header, parent, false);
            vh = new VHHeader(v);
        } else {
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof CustomViewHolder){
            final CustomViewHolder itemHolder = (CustomViewHolder) holder;
            final Sound sound = getItem(position);
            // Stripes by adapter position, not list index: the first sound sits at position 1 and
            // gets light_gray, the second at position 2 gets dark_gray.
            if (position%2 == 0) {
                itemHolder.container.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.dark_gray));
            } else {
                itemHolder.container.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.light_gray));
            }
            itemHolder.textView.setText(sound.getTitle());
            // Listeners are replaced on every bind because holders are recycled; each one captures
            // this position's sound, so a reused row never acts on its previous sound.
            itemHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.playMedia(sound);
                }
            });
            itemHolder.menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(itemHolder.itemView.getContext(), view);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Returning true marks the menu item as handled; any id outside these
                            // three falls through to false.
                            switch(item.getItemId()){
                                case R.id.action_share:
                                    itemClickListener.shareMedia(sound);
                                    break;
                                case R.id.action_ringtone:
                                    itemClickListener.setAsRingtone(sound, RingtoneManager.TYPE_RINGTONE);
                                    break;
                                case R.id.action_notification:
                                    itemClickListener.setAsRingtone(sound, RingtoneManager.TYPE_NOTIFICATION);
                                    break;
                                default:
                                    return false;
                            }
                            return true;
                        }
                    });
                    popupMenu.inflate(R.menu.popup_menu);
                    popupMenu.show();
                }
            });
        }
        else if(holder instanceof VHHeader){
            VHHeader vhHeader = (VHHeader) holder;
            if (showHeader) {
                // The height is written into the existing layout params before the view is shown,
                // so the header always takes half the screen whatever its layout declares.
                vhHeader.headerView.getLayoutParams().height = height;
                vhHeader.headerView.setVisibility(View.VISIBLE);
                vhHeader.rateMeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClickListener.openPlayStore();
                    }
                });
            } else {
                // Hidden rather than removed: position 0 stays a header, so item positions keep
                // their one-step offset.
                vhHeader.headerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Plus one for the header row; an empty list still yields one row, the header.
        return items.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    private Sound getItem(int position) {
        // Undoes the header offset: position 1 maps to items.get(0); position 0 must never reach
        // here, or get(-1) throws.
        return items.get(position-1);
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public LinearLayout container;
        ImageView menuBtn;

        public CustomViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.title);
            container = itemView.findViewById(R.id.container);
            menuBtn = itemView.findViewById(R.id.menuBtn);
        }
    }

    class VHHeader extends RecyclerView.ViewHolder {

        View headerView;
        ImageButton rateMeBtn;

        public VHHeader(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.headerView);
            rateMeBtn = itemView.findViewById(R.id.rateMeBtn);
        }
    }
}
