/*
 * Shows the sticker images of one pack in a RecyclerView, each loaded by Picasso from the URL list
 * that imageUrlsByPack holds under the pack's identifier. Each cell is made a previewSize square
 * with uniform padding when it is created. Binding only swaps the image, and the item count is
 * that list's size, optionally capped by maxCount.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnodor.foodstickers.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class StickerPreviewAdapter extends RecyclerView.Adapter<StickerPreviewAdapter.StickerPreviewViewHolder> {

    private final int previewSize;
    private int padding;
    private StickerPack pack;
    private HashMap<String, ArrayList<String>> imageUrlsByPack;
    /**
     * Zero means no cap in getItemCount; nothing in this class assigns any other value.
     */
    private int maxCount = 0;
    private Activity activity;

    public StickerPreviewAdapter(final Activity hostActivity, int previewSize, int imagePadding, StickerPack pack, HashMap<String, ArrayList<String>> imageUrlsByPack) {
        activity = hostActivity;
        this.previewSize = previewSize;
        this.padding = imagePadding;
        this.pack = pack;
        this.imageUrlsByPack = imageUrlsByPack;
    }

    @Override
    public StickerPreviewViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        StickerPreviewViewHolder stickerPreviewViewHolder = new StickerPreviewViewHolder(layoutInflater.inflate(R.layout.sticker_image, parent, false));

        // Every cell is forced to a previewSize square with equal padding on all sides; this is
        // set once at creation because the values never change.
        ViewGroup.LayoutParams layoutParams = stickerPreviewViewHolder.previewView.getLayoutParams();
        layoutParams.height = previewSize;
        layoutParams.width = previewSize;
        stickerPreviewViewHolder.previewView.setLayoutParams(layoutParams);
        stickerPreviewViewHolder.previewView.setPadding(padding, padding, padding, padding);

        return stickerPreviewViewHolder;
    }

    @Override
    public void onBindViewHolder(StickerPreviewViewHolder holder, int position) {
        // Sets sticker_error first so a recycled cell drops the previous sticker, then hands the
        // view to Picasso, whose load may replace it.
        holder.previewView.setImageResource(R.drawable.sticker_error);
        Picasso.with(activity).load(imageUrlsByPack.get(pack.getIdentifier()).get(position)).into(holder.previewView);
    }

    @Override
    public int getItemCount() {
        // Requires imageUrlsByPack to hold an entry for this pack's identifier; a missing key
        // makes get return null and this call, like the one in onBindViewHolder, throws
        // NullPointerException.
        int packSize = imageUrlsByPack.get(pack.getIdentifier()).size();
        // Example: 30 URLs with maxCount 12 give 12 items, and with maxCount 0 all 30.
        if (maxCount > 0) {
            return Math.min(packSize, maxCount);
        } else {
            return packSize;
        }
    }

    public class StickerPreviewViewHolder extends RecyclerView.ViewHolder {
        public ImageView previewView;

        StickerPreviewViewHolder(View itemView) {
            super(itemView);
            previewView = itemView.findViewById(R.id.sticker_preview);
        }
    }
}
