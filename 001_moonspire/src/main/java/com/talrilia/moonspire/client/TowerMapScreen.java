/*
 * Draws the current tower run's room graph as a vertically scrollable map from the
 * ClientTowerState snapshot, and turns a left click on an available room into a selection request
 * sent to the server. Every render, and every left click, calls updateLayout first, which caches
 * the map origin, view height, content bounds and clamped scroll offset in the last* fields. The
 * coordinate helpers, hit tests, culling and scrollbar maths all read those cached fields, so they
 * reflect the latest layout pass. Scroll is re-aimed at the current or last completed room only
 * when the layer number or run id changes. Keys and right click close the screen, switch to the
 * backpack or deck screens, or request abandoning the run.
 */
package com.talrilia.moonspire.client;

import com.talrilia.moonspire.network.AbandonTowerRunPayload;
import com.talrilia.moonspire.network.SelectTowerNodePayload;
import com.talrilia.moonspire.tower.TowerRunSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class TowerMapScreen extends NoBlurScreen {
    private static final int NODE_RADIUS = 12;
    private static final int MAP_WIDTH = 280;
    private static final int MAP_TOP_Y = 98;
    /**
     * Space kept below the map when viewHeight derives the visible height from the screen height.
     */
    private static final int MAP_BOTTOM_MARGIN = 8;
    /**
     * Gap added above the topmost room, both in nodeScreenY and in the content height.
     */
    private static final int MAP_TOP_PADDING = 18;
    /**
     * Extra space counted below the lowest room, so the last row can scroll clear of the view's
     * bottom edge.
     */
    private static final int MAP_BOTTOM_PADDING = 28;
    private static final int ROUTE_DOT_GAP = 8;
    private static final int ROUTE_DOT_SIZE = 2;
    /**
     * Slack around the view used by nodeInView and lineInView, so rooms and lines partly past the
     * edge are still drawn and clipped by the scissor instead of popping in.
     */
    private static final int VIEW_CULL_MARGIN = 24;
    /**
     * Pixels scrolled per unit of wheel delta.
     */
    private static final int SCROLL_STEP = 28;

    /**
     * Pixels of content scrolled past the top of the view; clampScroll keeps it within zero and
     * contentHeight minus viewHeight.
     */
    private double scrollOffset;
    private int lastMapX;
    private int lastMapY;
    /**
     * Placeholder until the first updateLayout replaces it with the real view height.
     */
    private int lastViewHeight = 176;
    private int lastContentHeight = 176;
    /**
     * Smallest top edge (y minus radius) over all rooms; subtracted in nodeScreenY so the layout
     * starts at the top of the view whatever the rooms' absolute y values are.
     */
    private int contentMinY;
    /**
     * Starting at -1 with no run id makes the first updateLayout count as a new layer view, which
     * sets the initial scroll.
     */
    private int lastLayer = -1;
    private UUIDKey lastRunId = UUIDKey.NONE;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the pointer, held during a drag so the thumb does not jump
     * under the cursor.
     */
    private int scrollbarGrabOffset;
    /**
     * Screen to go back to on close; null when built through the public constructor.
     */
    private final Screen returnScreen;

    public TowerMapScreen() {
        this(null);
    }

    TowerMapScreen(Screen returnScreen) {
        super(Component.translatable("screen.moonspire.tower_map"));
        this.returnScreen = returnScreen;
    }

    /**
     * The layout is refreshed before anything is drawn, so the positions, culling and scrollbar
     * below all use this frame's snapshot and screen size.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        TowerRunSnapshot snapshot = ClientTowerState.snapshot();
        int mapX = (this.width - MAP_WIDTH) / 2;
        int mapY = MAP_TOP_Y;
        updateLayout(snapshot, mapX, mapY);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 44, 0xFFFFEAC2);
        graphics.drawCenteredString(this.font, Component.translatable(snapshot.statusKey()), this.width / 2, 57, 0xFFB9D7FF);
        if (snapshot.active()) {
            graphics.drawString(this.font, Component.translatable("screen.moonspire.tower_layer_progress",
                    LocalizedDisplayNames.layerComponent(snapshot.currentLayerName(), snapshot.currentLayer()),
                    snapshot.currentLayer(),
                    snapshot.totalLayers(),
                    snapshot.completedInLayer(),
                    snapshot.roomsInLayer()), mapX, mapY - 20, 0xFFE6D8B8, false);
        }
        // Widgets, the top info bar and then reward fly-in animations are drawn after the map, so
        // the animations end up on top of everything.
        renderMap(graphics, snapshot, mapX, mapY, mouseX, mouseY);
        this.renderWidgets(graphics, mouseX, mouseY, partialTick);
        TowerTopInfoBar.render(graphics, this.font, this.width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, this.font);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The top info bar gets first claim on every click, before right click closing or map
        // handling.
        if (TowerTopInfoBar.handleClick(mouseX, mouseY, button,
                ClientScreens::openBackpackScreen,
                ClientScreens::openDeckScreen,
                ClientScreens::openTowerMap)) {
            return true;
        }
        if (button == 1) {
            this.onClose();
            return true;
        }
        if (button == 0) {
            TowerRunSnapshot snapshot = ClientTowerState.snapshot();
            // Layout is recomputed with the origin from the last render so the scrollbar hit test
            // matches the current snapshot and screen height.
            updateLayout(snapshot, this.lastMapX, this.lastMapY);
            if (clickScrollbar(mouseX, mouseY)) {
                return true;
            }
        }
        // The first available room whose circle contains the pointer wins; only a request is sent,
        // and no local state changes here.
        if (button == 0 && ClientTowerState.canChoose()) {
            TowerRunSnapshot snapshot = ClientTowerState.snapshot();
            for (TowerRunSnapshot.Node node : snapshot.nodes()) {
                if (snapshot.available(node.id()) && insideNode(node, mouseX, mouseY)) {
                    PacketDistributor.sendToServer(new SelectTowerNodePayload(node.id()));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && this.draggingScrollbar) {
            this.draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && this.draggingScrollbar) {
            applyScrollbarDrag(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Abandoning only sends a request; the screen stays open until the client state or screen
        // changes elsewhere.
        if (ClientEvents.ABANDON_TOWER_RUN.matches(keyCode, scanCode) || keyCode == GLFW.GLFW_KEY_R) {
            PacketDistributor.sendToServer(new AbandonTowerRunPayload());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE
                || ClientEvents.OPEN_TOWER_MAP.matches(keyCode, scanCode)
                || keyCode == GLFW.GLFW_KEY_M) {
            this.onClose();
            return true;
        }
        if (ClientEvents.OPEN_BACKPACK.matches(keyCode, scanCode) || keyCode == GLFW.GLFW_KEY_E) {
            ClientScreens.openBackpackScreen();
            return true;
        }
        if (ClientEvents.OPEN_DECK.matches(keyCode, scanCode) || keyCode == GLFW.GLFW_KEY_K) {
            ClientScreens.openDeckScreen();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * An active battle takes priority and reopens the battle screen. A forge return screen is
     * closed through its own onClose when the top bar is visible and it allows closing. Any other
     * return screen is reopened only while the top bar is visible, and the default close is the
     * fallback.
     */
    @Override
    public void onClose() {
        if (ClientBattleState.active()) {
            Minecraft.getInstance().setScreen(new BattleScreen());
        } else if (returnScreen instanceof CardForgeScreen forgeScreen && TowerTopInfoBar.shouldShow() && forgeScreen.canCloseForge()) {
            forgeScreen.onClose();
        } else if (returnScreen != null && TowerTopInfoBar.shouldShow()) {
            Minecraft.getInstance().setScreen(returnScreen);
        } else {
            super.onClose();
        }
    }

    Screen returnScreen() {
        return returnScreen;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX,
                                 double mouseY,
                                 double scrollX,
                                 double scrollY) {
        // Wheel input passes to the parent when the content fits or the pointer is outside the
        // map. Otherwise a scrollY of 1 lowers the offset by 28 pixels, moving the view toward the
        // top.
        if (this.lastContentHeight <= this.lastViewHeight || !insideMap(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        this.scrollOffset = clampScroll(this.scrollOffset - scrollY * SCROLL_STEP);
        return true;
    }

    private void renderMap(GuiGraphics graphics,
                           TowerRunSnapshot snapshot,
                           int mapX,
                           int mapY,
                           int mouseX,
                           int mouseY) {
        // Id lookup table for resolving each room's nextIds into target rooms when drawing edges.
        Map<String, TowerRunSnapshot.Node> byId = new HashMap<>();
        for (TowerRunSnapshot.Node node : snapshot.nodes()) {
            byId.put(node.id(), node);
        }
        // The clip is widened horizontally by radius plus 2 so circles at x = 0 or x = MAP_WIDTH
        // stay whole, while it is limited vertically to the view height.
        graphics.enableScissor(
                mapX - NODE_RADIUS - 2,
                mapY,
                mapX + MAP_WIDTH + NODE_RADIUS + 2,
                mapY + this.lastViewHeight);
        try {
            // Edges are drawn in a separate pass before the rooms, so the room circles cover line
            // ends; targets not found in the snapshot are skipped.
            for (TowerRunSnapshot.Node node : snapshot.nodes()) {
                for (String nextId : node.nextIds()) {
                    TowerRunSnapshot.Node next = byId.get(nextId);
                    if (next == null) {
                        continue;
                    }
                    int x0 = nodeScreenX(node);
                    int y0 = nodeScreenY(node);
                    int x1 = nodeScreenX(next);
                    int y1 = nodeScreenY(next);
                    if (lineInView(y0, y1)) {
                        drawRouteLine(graphics, x0, y0, x1, y1, 0x995C6F86);
                    }
                }
            }

            for (TowerRunSnapshot.Node node : snapshot.nodes()) {
                if (!nodeInView(node)) {
                    continue;
                }
                boolean available = snapshot.available(node.id());
                boolean chosen = node.id().equals(snapshot.ownVoteNodeId());
                boolean hover = insideNode(node, mouseX, mouseY);
                boolean completed = snapshot.completedNodeIds().contains(node.id());
                boolean current = node.id().equals(snapshot.currentNodeId());
                int cx = nodeScreenX(node);
                int cy = nodeScreenY(node);
                // Base colour is blue when choosable and grey otherwise. Completed or current
                // rooms are forced to gold, and hover lightens a choosable room.
                int color = available && snapshot.canChoose() ? 0xFF58A6FF : 0xFF687383;
                if (completed || current) {
                    color = 0xFFFFD45C;
                } else if (available && hover && snapshot.canChoose()) {
                    color = 0xFF83C9FF;
                }
                drawCircle(graphics, cx, cy, NODE_RADIUS, color);
                int inner = completed || current ? 0xFF3C3420 : 0xFF101820;
                drawCircle(graphics, cx, cy, NODE_RADIUS - 4, inner);
                // The player's own vote is shown as a small centre dot, but never on a completed
                // or current room.
                if (chosen && !completed && !current) {
                    drawCircle(graphics, cx, cy, 5, 0xFFB9D7FF);
                }
                Component type = Component.translatable(nodeTypeKey(node.roomType()));
                graphics.drawCenteredString(this.font, type, cx, cy - 4, 0xFFFFFFFF);
                int votes = snapshot.voteCount(node.id());
                if (votes > 0) {
                    graphics.drawCenteredString(this.font,
                            Component.translatable("screen.moonspire.tower_votes", votes),
                            cx,
                            cy + NODE_RADIUS + 4,
                            0xFFFFEAC2);
                }
            }
        } finally {
            // The finally block disables the scissor even if drawing throws, so later UI is not
            // left clipped.
            graphics.disableScissor();
        }
        // The scrollbar is drawn after the scissor is removed because it sits to the right of the
        // clipped area.
        renderScrollbar(graphics);
    }

    private void renderScrollbar(GuiGraphics graphics) {
        if (this.lastContentHeight <= this.lastViewHeight) {
            return;
        }
        // A 4-pixel track is placed 8 pixels to the right of the map and spans the full view
        // height.
        int trackX = this.lastMapX + MAP_WIDTH + 8;
        int trackY = this.lastMapY;
        int trackH = this.lastViewHeight;
        graphics.fill(trackX, trackY, trackX + 4, trackY + trackH, 0x55354452);
        int thumbH = scrollbarThumbH();
        int thumbY = scrollbarThumbY();
        graphics.fill(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xAA83C9FF);
    }

    /**
     * Rooms scrolled out of the map view are not clickable. Inside it, the test is a circle: a
     * pointer 9 across and 8 down from the centre gives 81 + 64 = 145 <= 144, which is false, so
     * it misses.
     */
    private boolean insideNode(TowerRunSnapshot.Node node, double mouseX, double mouseY) {
        if (!insideMap(mouseX, mouseY) || !nodeInView(node)) {
            return false;
        }
        double dx = mouseX - nodeScreenX(node);
        double dy = mouseY - nodeScreenY(node);
        return dx * dx + dy * dy <= NODE_RADIUS * NODE_RADIUS;
    }

    private int nodeScreenX(TowerRunSnapshot.Node node) {
        return this.lastMapX + node.x();
    }

    private int nodeScreenY(TowerRunSnapshot.Node node) {
        // Example: a top room at y 20 gives contentMinY 8, so with no scroll its centre lands at
        // mapY + 18 + 20 - 8 = mapY + 30.
        return this.lastMapY + MAP_TOP_PADDING + node.y() - this.contentMinY - (int) Math.round(this.scrollOffset);
    }

    /**
     * Any room type other than campfire or chest, including null, gets the battle label.
     */
    private static String nodeTypeKey(String roomType) {
        if ("campfire".equals(roomType)) {
            return "screen.moonspire.tower_node.campfire.short";
        }
        if ("chest".equals(roomType)) {
            return "screen.moonspire.tower_node.chest.short";
        }
        return "screen.moonspire.tower_node.battle.short";
    }

    private int viewHeight() {
        // Floored at 1 so the view is never empty; a screen 300 pixels high gives 300 - 98 - 8 =
        // 194.
        return Math.max(1, this.height - MAP_TOP_Y - MAP_BOTTOM_MARGIN);
    }

    private void updateLayout(TowerRunSnapshot snapshot, int mapX, int mapY) {
        this.lastMapX = mapX;
        this.lastMapY = mapY;
        this.lastViewHeight = viewHeight();
        UUIDKey runId = UUIDKey.of(snapshot.runId());
        // Compared before lastLayer and lastRunId are overwritten at the end of this method.
        boolean newLayerView = this.lastLayer != snapshot.currentLayer() || !this.lastRunId.equals(runId);
        // This must run before initialScrollOffset and clampScroll, which read lastContentHeight
        // and the contentMinY it sets.
        this.lastContentHeight = contentHeight(snapshot);
        if (newLayerView) {
            this.scrollOffset = initialScrollOffset(snapshot);
        }
        this.scrollOffset = clampScroll(this.scrollOffset);
        this.lastLayer = snapshot.currentLayer();
        this.lastRunId = runId;
    }

    private double initialScrollOffset(TowerRunSnapshot snapshot) {
        TowerRunSnapshot.Node focus = initialFocusNode(snapshot);
        if (focus == null) {
            // With nothing to focus, the view starts scrolled to the bottom of the content.
            return Math.max(0, this.lastContentHeight - this.lastViewHeight);
        }
        // Scrolls so the focus room's circle plus bottom padding meets the bottom of the view.
        // Example: y 400, contentMinY 8 and view 194 give 18 + 400 + 12 + 28 - 8 - 194 = 256, then
        // clamped.
        return clampScroll(MAP_TOP_PADDING + focus.y() + NODE_RADIUS + MAP_BOTTOM_PADDING
                - this.contentMinY - this.lastViewHeight);
    }

    /**
     * The current room is preferred; otherwise the completed ids are scanned from the end, so the
     * last listed one that still exists is used.
     */
    private static TowerRunSnapshot.Node initialFocusNode(TowerRunSnapshot snapshot) {
        if (snapshot == null || snapshot.nodes().isEmpty()) {
            return null;
        }
        TowerRunSnapshot.Node current = nodeById(snapshot, snapshot.currentNodeId());
        if (current != null) {
            return current;
        }
        for (int i = snapshot.completedNodeIds().size() - 1; i >= 0; i--) {
            TowerRunSnapshot.Node completed = nodeById(snapshot, snapshot.completedNodeIds().get(i));
            if (completed != null) {
                return completed;
            }
        }
        return null;
    }

    private static TowerRunSnapshot.Node nodeById(TowerRunSnapshot snapshot, String nodeId) {
        // Null or blank ids match nothing; otherwise this is a linear scan that returns the first
        // room with that id.
        if (snapshot == null || nodeId == null || nodeId.isBlank()) {
            return null;
        }
        for (TowerRunSnapshot.Node node : snapshot.nodes()) {
            if (node.id().equals(nodeId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Also sets contentMinY as a side effect. With no rooms the content equals the view, which
     * turns scrolling and the scrollbar off.
     */
    private int contentHeight(TowerRunSnapshot snapshot) {
        if (snapshot.nodes().isEmpty()) {
            this.contentMinY = 0;
            return this.lastViewHeight;
        }
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (TowerRunSnapshot.Node node : snapshot.nodes()) {
            top = Math.min(top, node.y() - NODE_RADIUS);
            bottom = Math.max(bottom, node.y() + NODE_RADIUS + MAP_BOTTOM_PADDING);
        }
        this.contentMinY = top;
        // Example: rooms at y 20 and 400 give top 8 and bottom 440, so 18 + 432 = 450. The result
        // is never below the view height.
        return Math.max(this.lastViewHeight, MAP_TOP_PADDING + (bottom - top));
    }

    private boolean insideMap(double mouseX, double mouseY) {
        return mouseX >= this.lastMapX
                && mouseX <= this.lastMapX + MAP_WIDTH
                && mouseY >= this.lastMapY
                && mouseY <= this.lastMapY + this.lastViewHeight;
    }

    private boolean nodeInView(TowerRunSnapshot.Node node) {
        int cy = nodeScreenY(node);
        return cy + NODE_RADIUS + VIEW_CULL_MARGIN >= this.lastMapY
                && cy - NODE_RADIUS - VIEW_CULL_MARGIN <= this.lastMapY + this.lastViewHeight;
    }

    /**
     * Tests the span between the endpoints, so an edge whose ends both lie outside the view but
     * which crosses it is still drawn.
     */
    private boolean lineInView(int y0, int y1) {
        int top = Math.min(y0, y1);
        int bottom = Math.max(y0, y1);
        return bottom + VIEW_CULL_MARGIN >= this.lastMapY
                && top - VIEW_CULL_MARGIN <= this.lastMapY + this.lastViewHeight;
    }

    private double clampScroll(double value) {
        // A content height not larger than the view collapses the range to exactly zero.
        return Math.max(0, Math.min(Math.max(0, this.lastContentHeight - this.lastViewHeight), value));
    }

    /**
     * Pressing on the thumb keeps the grab point. Pressing elsewhere on the track centres the
     * thumb on the pointer and scrolls at once. Either way a drag starts and runs until the left
     * button is released.
     */
    private boolean clickScrollbar(double mouseX, double mouseY) {
        if (this.lastContentHeight <= this.lastViewHeight || !insideScrollbarTrack(mouseX, mouseY)) {
            return false;
        }
        int thumbY = scrollbarThumbY();
        int thumbH = scrollbarThumbH();
        if (mouseY >= thumbY && mouseY <= thumbY + thumbH) {
            this.draggingScrollbar = true;
            this.scrollbarGrabOffset = (int) Math.round(mouseY - thumbY);
        } else {
            this.draggingScrollbar = true;
            this.scrollbarGrabOffset = thumbH / 2;
            applyScrollbarDrag(mouseY);
        }
        return true;
    }

    private void applyScrollbarDrag(double mouseY) {
        int trackH = this.lastViewHeight;
        int thumbH = scrollbarThumbH();
        // Floored at 1 so the division below cannot be by zero when the thumb fills the track.
        int maxThumbY = Math.max(1, trackH - thumbH);
        double local = Math.max(0, Math.min(maxThumbY, mouseY - this.lastMapY - this.scrollbarGrabOffset));
        // Maps the thumb top linearly onto the scroll range. With view 194, content 450, thumb 84
        // and maxThumbY 110, a thumb top of 55 gives 55 / 110 * 256 = 128.
        this.scrollOffset = clampScroll(local / maxThumbY * Math.max(1, this.lastContentHeight - this.lastViewHeight));
    }

    private boolean insideScrollbarTrack(double mouseX, double mouseY) {
        int x = this.lastMapX + MAP_WIDTH + 8;
        // The hit area runs from the map's right edge to 12 pixels past the track's left edge,
        // which is wider than the 4-pixel track drawn.
        return mouseX >= x - 8
                && mouseX <= x + 12
                && mouseY >= this.lastMapY
                && mouseY <= this.lastMapY + this.lastViewHeight;
    }

    private int scrollbarThumbH() {
        // The thumb is scaled by view over content with a floor of 18. Example: 194 * 194 / 450
        // rounds to 84.
        int thumb = Math.max(18, (int) Math.round(this.lastViewHeight
                * ((double) this.lastViewHeight / this.lastContentHeight)));
        return Math.min(this.lastViewHeight, Math.max(1, thumb));
    }

    private int scrollbarThumbY() {
        int thumbH = scrollbarThumbH();
        int maxThumbY = Math.max(1, this.lastViewHeight - thumbH);
        // Inverse of applyScrollbarDrag: scroll 128 of 256 with maxThumbY 110 places the thumb 55
        // pixels below the top of the map.
        return this.lastMapY + (int) Math.round(maxThumbY
                * (this.scrollOffset / Math.max(1.0, this.lastContentHeight - this.lastViewHeight)));
    }

    private static void drawCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        // Fills one 1-pixel row per y step, each half as wide as the circle at that height; radius
        // 12 at y 0 gives a row 25 pixels wide.
        for (int y = -radius; y <= radius; y++) {
            int half = (int) Math.sqrt(radius * radius - y * y);
            graphics.fill(cx - half, cy + y, cx + half + 1, cy + y + 1, color);
        }
    }

    private static void drawRouteLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = Math.sqrt(dx * dx + dy * dy);
        // Rooms whose centres are 24 pixels apart or closer overlap, so no line is drawn between
        // them.
        if (length <= NODE_RADIUS * 2) {
            return;
        }
        // Dots start and end 16 pixels from each centre, clear of the circles, and are spaced 8
        // pixels apart as 2x2 squares.
        double start = NODE_RADIUS + 4;
        double end = length - NODE_RADIUS - 4;
        for (double distance = start; distance <= end; distance += ROUTE_DOT_GAP) {
            double scale = distance / length;
            int x = (int) Math.round(x0 + dx * scale);
            int y = (int) Math.round(y0 + dy * scale);
            graphics.fill(x, y, x + ROUTE_DOT_SIZE, y + ROUTE_DOT_SIZE, color);
        }
    }

    /**
     * Identifies a run by its UUID's two halves for comparison in updateLayout; a null run id maps
     * to NONE, the same value lastRunId starts with.
     */
    private record UUIDKey(long most, long least) {
        private static final UUIDKey NONE = new UUIDKey(0, 0);

        private static UUIDKey of(UUID uuid) {
            return uuid == null ? NONE : new UUIDKey(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
        }
    }
}
