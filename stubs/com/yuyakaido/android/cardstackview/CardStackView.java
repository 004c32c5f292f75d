// Stand-in for CardStackView 1.x: a small working stack of the adapter's item views (up to three,
// the top card on top). A tap on the top card reports onCardClicked(topIndex). When swiping is
// enabled the top card can be dragged; let go far enough to the side it is swiped, otherwise it
// goes back. swipe(direction, animatorSet) runs the caller's animation of getTopView(). After a
// swipe the top index has moved on to the next card when onCardSwiped is called. setAdapter starts
// at the first card; after setPaginationReserved the next change of the adapter's data keeps the
// position, and otherwise a change that alters the item count starts at the first card again.
package com.yuyakaido.android.cardstackview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

public class CardStackView extends FrameLayout {

    private static final int VISIBLE_COUNT = 3;

    public interface CardEventListener {
        void onCardDragging(float percentX, float percentY);

        void onCardSwiped(SwipeDirection direction);

        /**
         * Never called here, as this stub has no reverse(), which in the library brings back the
         * last swiped card.
         */
        void onCardReversed();

        void onCardMovedToOrigin();

        void onCardClicked(int index);
    }

    private ArrayAdapter<?> adapter;
    private CardEventListener cardEventListener;
    private int topIndex;
    private int lastCount;
    private boolean swipeEnabled = true;
    private boolean paginationReserved;
    private View topView;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (paginationReserved)
                paginationReserved = false;
            else if (adapter.getCount() != lastCount)
                topIndex = 0;
            lastCount = adapter.getCount();
            showCards();
        }
    };

    public CardStackView(Context context) {
        super(context);
    }

    /**
     * Attributes such as visibleCount or swipeThreshold are ignored here, unlike the library,
     * which reads them from XML.
     */
    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        topIndex = 0;
        paginationReserved = false;
        lastCount = adapter.getCount();
        showCards();
    }

    public void setCardEventListener(CardEventListener listener) {
        cardEventListener = listener;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public void setPaginationReserved() {
        paginationReserved = true;
    }

    public int getTopIndex() {
        return topIndex;
    }

    public View getTopView() {
        return topView;
    }

    public void swipe(final SwipeDirection direction, AnimatorSet animatorSet) {
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                swiped(direction);
            }
        });
        animatorSet.start();
    }

    private void swiped(SwipeDirection direction) {
        topIndex++;
        showCards();
        if (cardEventListener != null)
            cardEventListener.onCardSwiped(direction);
    }

    private void showCards() {
        removeAllViews();
        topView = null;
        int count = Math.min(VISIBLE_COUNT, adapter.getCount() - topIndex);
        for (int i = count - 1; i >= 0; i--) {
            Card card = new Card(getContext());
            card.addView(adapter.getView(topIndex + i, null, card));
            // Cards lie flat on top of each other with no offset or scale, unlike the library,
            // which shifts and shrinks the cards behind the top one.
            addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            topView = card;
        }
    }

    private class Card extends FrameLayout {

        private float downX, downY;
        private boolean dragging;

        Card(Context context) {
            super(context);
            setOnClickListener(v -> {
                if (this == topView && cardEventListener != null)
                    cardEventListener.onCardClicked(topIndex);
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (this != topView || !swipeEnabled)
                return super.onTouchEvent(event);
            float dx = event.getRawX() - downX;
            float dy = event.getRawY() - downY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        dragging = true;
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    if (dragging) {
                        setTranslationX(dx);
                        setTranslationY(dy);
                        if (cardEventListener != null)
                            cardEventListener.onCardDragging(dx / Math.max(1, getWidth()), dy / Math.max(1, getHeight()));
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;
                        if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 4f) {
                            // Drags swipe only Left or Right here; the library can also swipe Top
                            // and Bottom, as its swipeDirection allows.
                            swiped(dx > 0 ? SwipeDirection.Right : SwipeDirection.Left);
                        } else {
                            setTranslationX(0);
                            setTranslationY(0);
                            if (cardEventListener != null)
                                cardEventListener.onCardMovedToOrigin();
                        }
                        return true;
                    }
                    break;
            }
            return super.onTouchEvent(event);
        }
    }
}
