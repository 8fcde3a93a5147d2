/*
 * An ImageView that remembers the last bitmap it was given and recycles it when a different one
 * replaces it. A status field marks when one of the two shared default bitmaps is showing, so
 * those static defaults are not recycled by this path.
 */
package com.prinetor.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prinetor.R;
import com.prinetor.PrineTorApplication;
import com.prinetor.core.CacheAgentManager;

public class RecycledBitmapImageView extends ImageView {

    private static final int BITMAP_STATUS_NONE = -1;
    private static final int BITMAP_STATUS_ONLINE_DEFAULT = 0;
    private static final int BITMAP_STATUS_OFFLINE_DEFAULT = 1;
    private static final int BITMAP_STATUS_NORMAL = 2;
    /**
     * Both defaults are decoded once, when the class loads, and shared by every instance.
     */
    private static final Bitmap bitmapOnline = BitmapFactory
            .decodeStream(PrineTorApplication.getInstance().getResources().openRawResource(R.drawable.thumb_rnd_dufault));
    private static final Bitmap bitmapOffline = BitmapFactory
            .decodeStream(PrineTorApplication.getInstance().getResources().openRawResource(R.drawable.thumb_rnd_offline));

    private Bitmap oldBitmap;
    private int bitmapStatus = BITMAP_STATUS_NONE;

    public RecycledBitmapImageView(Context context) {
        super(context);
    }

    public RecycledBitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycledBitmapImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A previous bitmap is recycled only if status was NORMAL, so replacing a default image
        // never recycles the shared default.
        super.setImageBitmap(bm);
        if (bitmapStatus == BITMAP_STATUS_NORMAL && oldBitmap != bm) {
            recycleBitmap();
        } else {
            bitmapStatus = BITMAP_STATUS_NORMAL;
        }
        oldBitmap = bm;
    }
    
    /**
     * 处理扫描到的设备及照片自身为NONE时
     * 
     * @param isNoneFile
     */
    public void setDefaultImage(boolean isNoneFile) {
        // Uses the offline default when the file is marked as none or the cache manager reports
        // offline; if that default is already showing, nothing changes.
        if (isNoneFile || !CacheAgentManager.getInstance().isOnline()) {
            if (bitmapStatus != BITMAP_STATUS_OFFLINE_DEFAULT) {
                if (bitmapStatus == BITMAP_STATUS_NORMAL) {
                    recycleBitmap();
                }
                // The status is assigned after setImageBitmap because that call sets it to NORMAL;
                // reversing the order would let a later real bitmap recycle the shared default.
                setImageBitmap(bitmapOffline);
                bitmapStatus = BITMAP_STATUS_OFFLINE_DEFAULT;
            }
        } else {
            if (bitmapStatus != BITMAP_STATUS_ONLINE_DEFAULT) {
                if (bitmapStatus == BITMAP_STATUS_NORMAL) {
                    recycleBitmap();
                }
                setImageBitmap(bitmapOnline);
                bitmapStatus = BITMAP_STATUS_ONLINE_DEFAULT;
            }
        }
    }

    public void recycleBitmap() {
        // The isRecycled check means that calling this again on an already recycled bitmap does
        // nothing.
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }        
    }
}
