/*
 * Lets RecyclerView rows be swiped to delete and dragged to reorder, passing both gestures on as
 * adapter positions to an ItemChangeListener. During a swipe it paints a fading background and a
 * delete icon over the strip the row uncovers. Whether swiping is possible is asked of the
 * EnabledCheck each time the helper queries it.
 */
package ch.eldeza.intervalmusiccompositor.tracks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import ch.eldeza.intervalmusiccompositor.R;

public class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private final EnabledCheck enabledCheck;
    private final TracksView.ItemChangeListener callbacks;

    private Bitmap icon = null;
    private Paint paint = null;

    SwipeDeleteCallback(final Context context, final int dragDirs, final int swipeDirs, final TracksView.ItemChangeListener callbacks, final EnabledCheck enabledCheck) {
        super(dragDirs, swipeDirs);
        this.callbacks = callbacks;
        this.enabledCheck = enabledCheck;

        initResources(context);
    }

    private void initResources(final Context context) {
        paint = new Paint();
        paint.setColor(context.getResources().getColor(R.color.deleteWarningBackground));
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_delete_white_24dp);
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        callbacks.onItemRemoved(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return enabledCheck.isEnabled();
    }

    @Override
    public void onChildDraw(final Canvas canvas, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            final View itemView = viewHolder.itemView;

            final float width = itemView.getWidth();
            // Reduces to |dX| / width, the swiped fraction; e.g. width 400 and dX -100 give 0.25,
            // so the paint alpha becomes (int) 191.25 = 191, fading further as the row slides on.
            final double alpha = 100.0 / width * Math.abs(dX) / 100.0;
            paint.setAlpha((int) (255.0 - (alpha * 255.0)));

            final float iconSize = (float) itemView.getHeight() / 3;

            // For a leftward swipe dX is negative, so this spans from the row's moved right edge
            // back to its original right edge.
            RectF rect = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            canvas.drawRect(rect, paint);

            // A square icon one third of the row height, inset one icon size from the right, top
            // and bottom; e.g. height 90 gives a 30-pixel icon from right-60 to right-30, faded by
            // the same paint.
            rect = new RectF(itemView.getRight() - (2 * iconSize), itemView.getTop() + iconSize, itemView.getRight() - iconSize, itemView.getBottom() - iconSize);
            canvas.drawBitmap(icon, null, rect, paint);
        }
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
        callbacks.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was accepted.
        return true;
    }
}
