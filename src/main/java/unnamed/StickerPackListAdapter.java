/*
 * Fills each RecyclerView row with one StickerPack: its name, formatted size, a fixed "See
 * More..." label, one preview image loaded by Picasso, and an add button whose icon and click
 * behaviour depend on the pack's downloaded and added flags. A row click opens
 * StickerPackDetailsActivity with the whole list and the row position. Add-button clicks go to the
 * OnPackActionListener. The packs list and stickerUrls are both indexed by adapter position, and
 * setColumnCount must supply a value above 1 before the preview margins can be computed.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnodor.foodstickers.R;
import com.ralnodor.foodstickers.activity.StickerPackDetailsActivity;
import com.ralnodor.foodstickers.activity.StickerPackListActivity;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class StickerPackListAdapter extends RecyclerView.Adapter<StickerPackListAdapter.StickerPackViewHolder> {
    int previewLimit = 0;
    private final OnPackActionListener listener;
    private List<StickerPack> packs;
    private HashMap<String, ArrayList<String>> stickerImagesByPack;
    /**
     * Preview image URLs indexed by the same position as packs, so it must hold at least as many
     * entries as packs; setPacks does not replace it.
     */
    ArrayList<String> stickerUrls;
    /**
     * Zero until setColumnCount is called; it is used only in the preview margin arithmetic.
     */
    private int columnCount;
    private Activity activity;

    public StickerPackListAdapter(Context context, List<StickerPack> packs, HashMap<String, ArrayList<String>> stickerImagesByPack, ArrayList<String> stickerUrls, OnPackActionListener onPackActionListener) {
        // The cast requires an Activity; any other Context throws ClassCastException here.
        activity = (Activity) context;
        this.packs = packs;
        this.stickerImagesByPack = stickerImagesByPack;
        this.stickerUrls = stickerUrls;
        this.listener = onPackActionListener;
    }

    @Override
    public StickerPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerPackViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_packs_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final StickerPackViewHolder holder, final int position) {
        final StickerPack pack = packs.get(position);
        final Context context = holder.publisherView.getContext();
        holder.publisherView.setText("See More...");
        holder.sizeView.setText(Formatter.formatShortFileSize(context, pack.getSize()));
        holder.titleView.setText(pack.name);


        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // About half of the clicks, chosen at random, also request an interstitial before
                // the details screen opens.
                Random r = new Random();

                if (r.nextInt(2) == 1) {
                    StickerPackListActivity.loadInterstitialAd(context);
                }

                Intent intent = new Intent(view.getContext(), StickerPackDetailsActivity.class);
                // The whole list goes along with the position so the details screen can find this
                // pack; the cast works only when the list's runtime class is Serializable, as
                // ArrayList is.
                intent.putExtra("stickersPack", (Serializable) packs);
                intent.putExtra("position", position);
                view.getContext().startActivity(intent);
            }
        });

        // Rows are recycled, so the previous pack's preview is removed before a new one is added.
        holder.previewContainer.removeAllViews();
        for (int i = 0; i < 1; i++) {
            try {
                ImageView imageView = (ImageView) LayoutInflater.from(context)
                        .inflate(R.layout.sticker_pack_list_item_image, holder.previewContainer, false);
                // The URL is taken by adapter position, not looked up by the pack's identifier.
                Picasso.with(context).load(stickerUrls.get(position)).into(imageView);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

                // Example: a measured width of 600 px, a preview size of 100 px and columnCount 5
                // give extraSpace 100 and extraMargin 100 / 4 = 25. With 5 px left and right
                // margins, that adds 15 px to the right margin. Before the container is measured
                // its width is 0, the result is not positive, and the margins stay as inflated.
                int extraSpace = holder.previewContainer.getMeasuredWidth()
                        - columnCount * holder.previewContainer.getContext().getResources()
                        .getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);

                // At columnCount 0 or 1 this divides by zero; the catch below prints the exception
                // and the row gets no preview image.
                int extraMargin = extraSpace / (columnCount - 1);
                int extraSpacePerItem =  extraMargin - layoutParams.leftMargin - layoutParams.rightMargin;
                if (i != 4 && extraSpacePerItem > 0) {
                    layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                            layoutParams.rightMargin + extraSpacePerItem, layoutParams.bottomMargin);
                    imageView.setLayoutParams(layoutParams);
                }

                holder.previewContainer.addView(imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        bindAddButton(holder.addButton, pack, position);

    }

    private void bindAddButton(final ImageView addButton, final StickerPack pack, final int position) {
        // Each branch sets the icon, click handling and background, because a recycled button
        // still carries the previous pack's settings.
        if (!pack.downloaded) {
            addButton.setImageResource(R.drawable.ic_download);
            // setOnClickListener also makes the view clickable again, undoing a
            // setClickable(false) left by a recycled row from the installed branch.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddClick(pack, position);
                }
            });
            // Restores the theme's selectable background, which the added branches clear to null.
            TypedValue value = new TypedValue();
            addButton.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
            addButton.setBackgroundResource(value.resourceId);
        } else {
            if (pack.isAdded()) {
                // Both packages are checked on every bind of an added pack; if either is
                // installed, the button shows the added icon and stops responding to clicks.
                boolean consumerInstalled = WhitelistChecker.isPackageInstalled(WhitelistChecker.CONSUMER_PACKAGE, activity.getPackageManager());
                boolean businessInstalled = WhitelistChecker.isPackageInstalled(WhitelistChecker.BUSINESS_PACKAGE, activity.getPackageManager());
                if (consumerInstalled || businessInstalled) {
                    addButton.setImageResource(R.drawable.sticker_3rdparty_added);
                    addButton.setClickable(false);
                    addButton.setOnClickListener(null);
                    setBackgroundCompat(addButton, null);
                } else {
                    // With neither package installed, the button stays clickable and reports to
                    // the same listener as the other states, so the listener can tell the cases
                    // apart only by the pack's flags.
                    addButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_wa));
                    addButton.setClickable(true);
                    setBackgroundCompat(addButton, null);
                    addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onAddClick(pack, position);
                        }
                    });
                }
            } else {
                addButton.setImageResource(R.drawable.sticker_3rdparty_add);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAddClick(pack, position);
                    }
                });
                TypedValue value = new TypedValue();
                addButton.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
                addButton.setBackgroundResource(value.resourceId);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void setBackgroundCompat(View view, Drawable drawable) {
        // View.setBackground exists only from API 16 (JELLY_BEAN); older releases fall back to the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    public void setColumnCount(int columnCount) {
        // All rows are rebound only on a real change, since every row's preview margins depend on
        // columnCount.
        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the add-button click in every button state, together with the pack and its adapter
     * position.
     */
    public interface OnPackActionListener {
        void onAddClick(StickerPack pack, int position);
    }

    public void setPacks(List<StickerPack> packs) {
        // Every row is rebound against the new list; stickerUrls keeps its old contents and must
        // still line up by position.
        this.packs = packs;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once, so binding does not repeat findViewById calls.
     */
    public class StickerPackViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        TextView titleView;
        TextView publisherView;
        TextView sizeView;
        ImageView addButton;
        public LinearLayout previewContainer;

        StickerPackViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = itemView.findViewById(R.id.sticker_pack_title);
            publisherView = itemView.findViewById(R.id.sticker_pack_publisher);
            sizeView = itemView.findViewById(R.id.sticker_pack_filesize);
            addButton = itemView.findViewById(R.id.add_button_on_list);
            previewContainer = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
        }
    }
}
