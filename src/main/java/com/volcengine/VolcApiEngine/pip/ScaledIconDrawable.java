/*
 * Draws another drawable as a square icon of fixed size, centred in whatever bounds it receives,
 * and reports that size as its intrinsic width and height. Alpha, colour filter and opacity are
 * passed straight to the wrapped drawable.
 */
package com.volcengine.VolcApiEngine.pip;

class ScaledIconDrawable extends android.graphics.drawable.Drawable {
        private final int iconSize;
        private final android.graphics.drawable.Drawable originalDrawable;
        private android.graphics.Rect mBounds = new android.graphics.Rect();
        
        public ScaledIconDrawable(int iconSize, android.graphics.drawable.Drawable originalDrawable) {
            this.iconSize = iconSize;
            this.originalDrawable = originalDrawable;
        }
        
        @Override
        public void draw(android.graphics.Canvas canvas) {
            // 计算图标在容器中的位置，居中显示
            int containerWidth = mBounds.width();
            int containerHeight = mBounds.height();
            // Example: bounds 0,0,100,100 with an icon size of 40 place the icon at 30,30,70,70.
            int iconLeft = mBounds.left + (containerWidth - iconSize) / 2;
            int iconTop = mBounds.top + (containerHeight - iconSize) / 2;
            int iconRight = iconLeft + iconSize;
            int iconBottom = iconTop + iconSize;

            originalDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            originalDrawable.draw(canvas);
        }
        
        @Override
        public void setAlpha(int alpha) {
            originalDrawable.setAlpha(alpha);
        }
        
        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            originalDrawable.setColorFilter(colorFilter);
        }
        
        @Override
        public int getOpacity() {
            return originalDrawable.getOpacity();
        }
        
        @Override
        public int getIntrinsicWidth() {
            return iconSize;
        }
        
        @Override
        public int getIntrinsicHeight() {
            return iconSize;
        }
        
        /**
         * Only records the bounds; draw recomputes the wrapped drawable's bounds from them each
         * time.
         */
        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            mBounds.set(left, top, right, bottom);
        }
    }
