package com.talrilia.moonspire.client;

/**
 * A card growing from its slot to a larger preview and shrinking back. The caller sets where it
 * goes (or that it closes) and advances it once a frame; the animation moves a fifth of the way per
 * frame, eased, and names the card it shows by a key.
 */
public class CardPreviewAnimation {
    private static final float STEP = 0.2F;

    private Object key;
    private boolean opening;
    private float progress;
    private float fromCenterX;
    private float fromCenterY;
    private float toCenterX;
    private float toCenterY;
    private float fromScale;
    private float toScale;

    /**
     * Opens towards the target. Another key starts over from the slot; the same key only moves its
     * ends, so a preview keeps growing while the layout shifts under it.
     */
    public void setOpenTarget(String key, float fromCenterX, float fromCenterY, float toCenterX, float toCenterY, float fromScale, float toScale) {
        if (this.key == null || !this.key.equals(key)) {
            this.key = key;
            progress = 0.0F;
        }
        opening = true;
        this.fromCenterX = fromCenterX;
        this.fromCenterY = fromCenterY;
        this.toCenterX = toCenterX;
        this.toCenterY = toCenterY;
        this.fromScale = fromScale;
        this.toScale = toScale;
    }

    public void setClosingTarget() {
        opening = false;
    }

    public void advance() {
        progress = Math.max(0.0F, Math.min(1.0F, progress + (opening ? STEP : -STEP)));
    }

    public boolean finishedClosing() {
        return !opening && progress <= 0.0F;
    }

    public void clear() {
        key = null;
        opening = false;
        progress = 0.0F;
    }

    public boolean visible() {
        return key != null && progress > 0.0F;
    }

    public boolean matches(String key) {
        return this.key != null && this.key.equals(key);
    }

    /** The shown card's key, or null when idle. */
    public Object key() {
        return key;
    }

    public float progress() {
        return progress;
    }

    public float scale() {
        return fromScale + (toScale - fromScale) * eased();
    }

    /** Where the card is this frame. */
    public RenderBounds renderBounds() {
        float eased = eased();
        float scale = scale();
        float width = CardRenderHelper.CARD_WIDTH * scale;
        float height = CardRenderHelper.CARD_HEIGHT * scale;
        float centerX = fromCenterX + (toCenterX - fromCenterX) * eased;
        float centerY = fromCenterY + (toCenterY - fromCenterY) * eased;
        return new RenderBounds(centerX - width / 2.0F, centerY - height / 2.0F, width, height);
    }

    /** Where the card ends up when fully open, in whole pixels. */
    public Bounds bounds() {
        int width = Math.round(CardRenderHelper.CARD_WIDTH * toScale);
        int height = Math.round(CardRenderHelper.CARD_HEIGHT * toScale);
        return new Bounds(Math.round(toCenterX - width / 2.0F), Math.round(toCenterY - height / 2.0F), width, height);
    }

    /** Smoothstep, so the card eases in and out; 0.2 gives 0.104. */
    private float eased() {
        return progress * progress * (3.0F - 2.0F * progress);
    }

    public record Bounds(int x, int y, int width, int height) {
    }

    public record RenderBounds(float x, float y, float width, float height) {
    }
}
