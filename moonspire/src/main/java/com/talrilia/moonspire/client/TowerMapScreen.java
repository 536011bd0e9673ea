/*
 * Draws a vertically scrolling map of the current tower run from the snapshot held by
 * ClientTowerState. The map shows room nodes joined by dotted route lines, colours each node by
 * its state, and shows vote counts. Clicking an available node sends a selection to the server,
 * and the wheel or the scrollbar scrolls the map. Every frame, and again before each left click,
 * updateLayout caches the map origin, view height, content height, content top and scroll offset.
 * Each coordinate and hit-test helper reads those cached fields, so updateLayout must run before
 * any of them.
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
    private static final int MAP_BOTTOM_MARGIN = 8;
    private static final int MAP_TOP_PADDING = 18;
    /**
     * Extra space below the lowest node's circle, 12 * 2 + 4 = 28 px, which leaves room for the
     * vote label drawn just under it.
     */
    private static final int MAP_BOTTOM_PADDING = NODE_RADIUS * 2 + 4;
    private static final int ROUTE_DOT_GAP = 8;
    private static final int ROUTE_DOT_SIZE = 2;
    /**
     * Nodes and lines up to this many pixels outside the viewport are still drawn, and the scissor
     * clips their overhang, so shapes crossing the edge don't pop in.
     */
    private static final int VIEW_CULL_MARGIN = 24;
    private static final int SCROLL_STEP = 28;

    /**
     * Pixels scrolled down from the top of the content, kept within [0, content - view] by
     * clampScroll.
     */
    private double scrollOffset;
    private int lastMapX;
    private int lastMapY;
    private int lastViewHeight = 176;
    private int lastContentHeight = 176;
    /**
     * Top edge of the highest node in snapshot coordinates; it is subtracted so the content starts
     * at zero whatever y values the server sends.
     */
    private int contentMinY;
    /**
     * Layer and run seen at the last layout; when either changes, the scroll offset is reset to
     * the focus node.
     */
    private int lastLayer = -1;
    private UUIDKey lastRunId = UUIDKey.NONE;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb top to the cursor, which keeps the thumb under the same point while
     * dragging.
     */
    private int scrollbarGrabOffset;
    /**
     * Null when built through the public constructor, in which case onClose never switches to it.
     */
    private final Screen returnScreen;

    public TowerMapScreen() {
        this(null);
    }

    TowerMapScreen(Screen returnScreen) {
        super(Component.translatable("screen.moonspire.tower_map"));
        this.returnScreen = returnScreen;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        TowerRunSnapshot snapshot = ClientTowerState.snapshot();
        int mapX = (width - MAP_WIDTH) / 2;
        int mapY = MAP_TOP_Y;
        // Runs before any drawing because renderMap, insideNode and the scrollbar all read the
        // fields this sets.
        updateLayout(snapshot, mapX, mapY);
        graphics.drawCenteredString(font, title, width / 2, 44, 0xFFFFEAC2);
        graphics.drawCenteredString(font, Component.translatable(snapshot.statusKey()), width / 2, 57, 0xFFB9D7FF);
        if (snapshot.active()) {
            // The progress line sits 20 px above the map and appears only while a run is active.
            graphics.drawString(font, Component.translatable("screen.moonspire.tower_layer_progress",
                    LocalizedDisplayNames.layerComponent(snapshot.currentLayerName(), snapshot.currentLayer()),
                    snapshot.currentLayer(),
                    snapshot.totalLayers(),
                    snapshot.completedInLayer(),
                    snapshot.roomsInLayer()), mapX, mapY - 20, 0xFFE6D8B8, false);
        }
        renderMap(graphics, snapshot, mapX, mapY, mouseX, mouseY);
        // Drawn in this order so the top bar covers the widgets and the reward animations end up
        // above everything.
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        TowerTopInfoBar.render(graphics, font, this.width, mouseX, mouseY);
        TowerRewardFlyInAnimations.renderTopmost(graphics, font);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The top bar gets the click first, so its buttons win over map nodes or the scrollbar
        // beneath them.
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
            // Refreshes the content height and scroll limits from the newest snapshot, keeping the
            // map origin from the last frame, so the scrollbar hit test matches the current data.
            updateLayout(snapshot, lastMapX, lastMapY);
            if (clickScrollbar(mouseX, mouseY)) {
                return true;
            }
        }
        // The first available node under the cursor wins; only its id is sent, and the chosen
        // state shows later through the snapshot's own vote.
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
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingScrollbar) {
            applyScrollbarDrag(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // R triggers an abandon as well, whatever the keybinding is set to; the payload is sent as
        // soon as the key is pressed.
        if (ClientEvents.ABANDON_TOWER_RUN.matches(keyCode, scanCode) || keyCode == GLFW.GLFW_KEY_R) {
            PacketDistributor.sendToServer(new AbandonTowerRunPayload());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || ClientEvents.OPEN_TOWER_MAP.matches(keyCode, scanCode) || keyCode == GLFW.GLFW_KEY_M) {
            this.onClose();
            return true;
        }
        if (ClientScreens.handleTopBarShortcut(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // An active battle takes priority. The return screen is used only while the top bar
        // reports it should show; otherwise the default close runs.
        if (ClientBattleState.active()) {
            Minecraft.getInstance().setScreen(new BattleScreen());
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
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel scrolling works only when the content is taller than the view and the cursor is
        // over the map. One notch up (scrollY = 1) moves an offset of 100 to 72.
        if (lastContentHeight > lastViewHeight && insideMap(mouseX, mouseY)) {
            scrollOffset = clampScroll(scrollOffset - scrollY * SCROLL_STEP);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void renderMap(GuiGraphics graphics, TowerRunSnapshot snapshot, int mapX, int mapY, int mouseX, int mouseY) {
        // Index used to resolve route targets; if ids repeat, the last node with that id is kept.
        Map<String, TowerRunSnapshot.Node> byId = new HashMap<>();
        for (TowerRunSnapshot.Node node : snapshot.nodes()) {
            byId.put(node.id(), node);
        }

        // The clip extends NODE_RADIUS + 2 px past each side so circles centred on the map's left
        // or right edge stay whole, while vertically it clips to the visible view.
        graphics.enableScissor(mapX - NODE_RADIUS - 2, mapY, mapX + MAP_WIDTH + NODE_RADIUS + 2, mapY + lastViewHeight);
        try {
            // Routes are drawn before nodes so circles cover line ends. Targets missing from the
            // snapshot are skipped.
            for (TowerRunSnapshot.Node node : snapshot.nodes()) {
                for (String nextId : node.nextIds()) {
                    TowerRunSnapshot.Node next = byId.get(nextId);
                    if (next != null) {
                        int x0 = nodeScreenX(node);
                        int y0 = nodeScreenY(node);
                        int x1 = nodeScreenX(next);
                        int y1 = nodeScreenY(next);
                        if (lineInView(y0, y1)) {
                            drawRouteLine(graphics, x0, y0, x1, y1, 0x995C6F86);
                        }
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
                // Order of priority: completed or current nodes are gold; an available node, while
                // choosing is possible, is blue, lighter under the cursor; every other node is
                // grey.
                int color = available && snapshot.canChoose() ? 0xFF58A6FF : 0xFF687383;
                if (completed || current) {
                    color = 0xFFFFD45C;
                } else if (available && hover && snapshot.canChoose()) {
                    color = 0xFF83C9FF;
                }
                drawCircle(graphics, cx, cy, NODE_RADIUS, color);
                // The inner disc has radius 8, which leaves a 4 px coloured ring.
                int inner = completed || current ? 0xFF3C3420 : 0xFF101820;
                drawCircle(graphics, cx, cy, NODE_RADIUS - 4, inner);
                // The player's own vote adds a small dot of radius 5, but not on nodes already
                // completed or current.
                if (chosen && !completed && !current) {
                    drawCircle(graphics, cx, cy, NODE_RADIUS - 7, 0xFFB9D7FF);
                }
                Component type = Component.translatable(nodeTypeKey(node.roomType()));
                graphics.drawCenteredString(font, type, cx, cy - 4, 0xFFFFFFFF);

                int votes = snapshot.voteCount(node.id());
                if (votes > 0) {
                    graphics.drawCenteredString(font, Component.translatable("screen.moonspire.tower_votes", votes), cx, cy + NODE_RADIUS + 4, 0xFFFFEAC2);
                }
            }
        } finally {
            graphics.disableScissor();
        }

        // Drawn after the scissor is released because the track lies 8 px right of the map,
        // outside the clip.
        renderScrollbar(graphics);
    }

    private void renderScrollbar(GuiGraphics graphics) {
        if (lastContentHeight <= lastViewHeight) {
            return;
        }
        int trackX = lastMapX + MAP_WIDTH + 8;
        int trackY = lastMapY;
        int trackH = lastViewHeight;
        graphics.fill(trackX, trackY, trackX + 4, trackY + trackH, 0x55354452);
        int thumbH = scrollbarThumbH();
        int thumbY = scrollbarThumbY();
        graphics.fill(trackX, thumbY, trackX + 4, thumbY + thumbH, 0xAA83C9FF);
    }

    private boolean insideNode(TowerRunSnapshot.Node node, double mouseX, double mouseY) {
        // Requiring the cursor inside the map rectangle stops nodes scrolled out of view,
        // including those behind the header, from taking clicks.
        if (!insideMap(mouseX, mouseY) || !nodeInView(node)) {
            return false;
        }
        double dx = mouseX - nodeScreenX(node);
        double dy = mouseY - nodeScreenY(node);
        return dx * dx + dy * dy <= NODE_RADIUS * NODE_RADIUS;
    }

    private int nodeScreenX(TowerRunSnapshot.Node node) {
        return lastMapX + node.x();
    }

    private int nodeScreenY(TowerRunSnapshot.Node node) {
        // Example: the top node's y of 100 gives contentMinY 88. That node at scroll 0 lands at
        // lastMapY + 18 + 12 = lastMapY + 30.
        return lastMapY + MAP_TOP_PADDING + node.y() - contentMinY - (int) Math.round(scrollOffset);
    }

    /**
     * Any room type not listed here, including null, gets the battle label.
     */
    private static String nodeTypeKey(String roomType) {
        if ("campfire".equals(roomType)) {
            return "screen.moonspire.tower_node.campfire.short";
        }
        if ("chest".equals(roomType)) {
            return "screen.moonspire.tower_node.chest.short";
        }
        if ("shop".equals(roomType)) {
            return "screen.moonspire.tower_node.shop.short";
        }
        return "screen.moonspire.tower_node.battle.short";
    }

    private int viewHeight() {
        // With a screen height of 240, the view is 240 - 98 - 8 = 134 px. The floor of 1 keeps
        // later divisions safe on tiny windows.
        return Math.max(1, height - MAP_TOP_Y - MAP_BOTTOM_MARGIN);
    }

    private void updateLayout(TowerRunSnapshot snapshot, int mapX, int mapY) {
        lastMapX = mapX;
        lastMapY = mapY;
        lastViewHeight = viewHeight();
        UUIDKey runId = UUIDKey.of(snapshot.runId());
        // contentHeight must run before initialScrollOffset because that method reads
        // lastContentHeight and the contentMinY set here.
        boolean newLayerView = lastLayer != snapshot.currentLayer() || !lastRunId.equals(runId);
        lastContentHeight = contentHeight(snapshot);
        if (newLayerView) {
            scrollOffset = initialScrollOffset(snapshot);
        }
        // Clamped on every layout because the content or the window may have shrunk since the
        // offset was set.
        scrollOffset = clampScroll(scrollOffset);
        lastLayer = snapshot.currentLayer();
        lastRunId = runId;
    }

    private double initialScrollOffset(TowerRunSnapshot snapshot) {
        TowerRunSnapshot.Node focus = initialFocusNode(snapshot);
        if (focus == null) {
            // With no node to focus, the view jumps to the bottom of the content.
            return Math.max(0, lastContentHeight - lastViewHeight);
        }
        // Puts the focus node's bottom padding flush with the view bottom. Example: y = 400,
        // contentMinY 88, view 134 gives 18 + 400 + 12 + 28 - 88 - 134 = 236, then clamped.
        int focusY = MAP_TOP_PADDING + focus.y() + NODE_RADIUS + MAP_BOTTOM_PADDING;
        return clampScroll(focusY - contentMinY - lastViewHeight);
    }

    /**
     * Focus preference: the current node, else the completed node latest in the list, else null.
     */
    private static TowerRunSnapshot.Node initialFocusNode(TowerRunSnapshot snapshot) {
        if (snapshot == null || snapshot.nodes().isEmpty()) {
            return null;
        }
        TowerRunSnapshot.Node current = nodeById(snapshot, snapshot.currentNodeId());
        if (current != null) {
            return current;
        }
        // Scans from the end so the latest entry in the completed list is found first.
        for (int i = snapshot.completedNodeIds().size() - 1; i >= 0; i--) {
            TowerRunSnapshot.Node completed = nodeById(snapshot, snapshot.completedNodeIds().get(i));
            if (completed != null) {
                return completed;
            }
        }
        return null;
    }

    private static TowerRunSnapshot.Node nodeById(TowerRunSnapshot snapshot, String nodeId) {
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
     * Besides returning the height, this sets contentMinY. Example: nodes at y 100 and 400 give
     * top 88 and bottom 440, so the height is max(view, 18 + 352 = 370).
     */
    private int contentHeight(TowerRunSnapshot snapshot) {
        if (snapshot.nodes().isEmpty()) {
            contentMinY = 0;
            return lastViewHeight;
        }
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (TowerRunSnapshot.Node node : snapshot.nodes()) {
            top = Math.min(top, node.y() - NODE_RADIUS);
            bottom = Math.max(bottom, node.y() + NODE_RADIUS + MAP_BOTTOM_PADDING);
        }
        contentMinY = top;
        return Math.max(lastViewHeight, MAP_TOP_PADDING + (bottom - top));
    }

    private boolean insideMap(double mouseX, double mouseY) {
        // The bounds are inclusive on all four sides.
        return mouseX >= lastMapX && mouseX <= lastMapX + MAP_WIDTH && mouseY >= lastMapY && mouseY <= lastMapY + lastViewHeight;
    }

    private boolean nodeInView(TowerRunSnapshot.Node node) {
        int cy = nodeScreenY(node);
        return cy + NODE_RADIUS + VIEW_CULL_MARGIN >= lastMapY && cy - NODE_RADIUS - VIEW_CULL_MARGIN <= lastMapY + lastViewHeight;
    }

    private boolean lineInView(int y0, int y1) {
        int top = Math.min(y0, y1);
        int bottom = Math.max(y0, y1);
        return bottom + VIEW_CULL_MARGIN >= lastMapY && top - VIEW_CULL_MARGIN <= lastMapY + lastViewHeight;
    }

    private double clampScroll(double value) {
        // The upper bound never drops below zero, so when the content fits the view the offset is
        // always 0.
        return Math.max(0.0, Math.min(Math.max(0, lastContentHeight - lastViewHeight), value));
    }

    /**
     * Any click on the visible track is consumed, whether or not it hits the thumb.
     */
    private boolean clickScrollbar(double mouseX, double mouseY) {
        if (lastContentHeight <= lastViewHeight || !insideScrollbarTrack(mouseX, mouseY)) {
            return false;
        }
        int thumbY = scrollbarThumbY();
        int thumbH = scrollbarThumbH();
        if (mouseY >= thumbY && mouseY <= thumbY + thumbH) {
            draggingScrollbar = true;
            scrollbarGrabOffset = (int) Math.round(mouseY - thumbY);
        } else {
            // Clicking the track outside the thumb centres the thumb on the cursor.
            draggingScrollbar = true;
            scrollbarGrabOffset = thumbH / 2;
            applyScrollbarDrag(mouseY);
        }
        return true;
    }

    private void applyScrollbarDrag(double mouseY) {
        int trackH = lastViewHeight;
        int thumbH = scrollbarThumbH();
        // The floor of 1 avoids dividing by zero when the thumb fills the track.
        int maxThumbY = Math.max(1, trackH - thumbH);
        double local = Math.max(0, Math.min(maxThumbY, mouseY - lastMapY - scrollbarGrabOffset));
        // Maps the thumb top linearly onto the scroll range. Example: view 134, content 370, thumb
        // 49, maxThumbY 85; a local position of 42.5 gives an offset of 0.5 * 236 = 118.
        scrollOffset = clampScroll(local / maxThumbY * Math.max(1, lastContentHeight - lastViewHeight));
    }

    private boolean insideScrollbarTrack(double mouseX, double mouseY) {
        int x = lastMapX + MAP_WIDTH + 8;
        // The hit area runs from the map's right edge to 8 px past the 4 px track, so it is easier
        // to grab than the drawn bar.
        return mouseX >= x - 8 && mouseX <= x + 8 + 4
                && mouseY >= lastMapY && mouseY <= lastMapY + lastViewHeight;
    }

    private int scrollbarThumbH() {
        // Thumb size is view * view / content with a minimum of 18 px. Example: 134 * 134 / 370
        // rounds to 49.
        int thumb = Math.max(18, (int) Math.round(lastViewHeight * ((double) lastViewHeight / lastContentHeight)));
        return Math.min(lastViewHeight, Math.max(1, thumb));
    }

    private int scrollbarThumbY() {
        int thumbH = scrollbarThumbH();
        int maxThumbY = Math.max(1, lastViewHeight - thumbH);
        // The inverse of applyScrollbarDrag: offset / maxScroll gives the fraction of maxThumbY
        // below the track top.
        return lastMapY + (int) Math.round(maxThumbY * (scrollOffset / Math.max(1.0, lastContentHeight - lastViewHeight)));
    }

    /**
     * Fills one 1 px row per y, each half-width floor(sqrt(r² - y²)). For r = 12 the middle row is
     * 25 px wide and the top and bottom rows are 1 px.
     */
    private static void drawCircle(GuiGraphics graphics, int cx, int cy, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            int half = (int) Math.sqrt(radius * radius - y * y);
            graphics.fill(cx - half, cy + y, cx + half + 1, cy + y + 1, color);
        }
    }

    private static void drawRouteLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double length = Math.sqrt(dx * dx + dy * dy);
        // Nodes whose centres are 24 px apart or less would touch, so no line is drawn between
        // them.
        if (length <= NODE_RADIUS * 2.0) {
            return;
        }

        // Dotted line between node edges, leaving a small gap around each circle.
        double start = NODE_RADIUS + 4.0;
        // Dots start 16 px from each centre and repeat every 8 px. For a length of 100, that is
        // dots at 16, 24, … 80, nine in all.
        double end = length - NODE_RADIUS - 4.0;
        for (double distance = start; distance <= end; distance += ROUTE_DOT_GAP) {
            double scale = distance / length;
            int x = (int) Math.round(x0 + dx * scale);
            int y = (int) Math.round(y0 + dy * scale);
            graphics.fill(x, y, x + ROUTE_DOT_SIZE, y + ROUTE_DOT_SIZE, color);
        }
    }

    /**
     * Holds the two halves of the run UUID for equality checks. A null id maps to the shared NONE
     * key.
     */
    private record UUIDKey(long most, long least) {
        private static final UUIDKey NONE = new UUIDKey(0L, 0L);

        private static UUIDKey of(UUID uuid) {
            return uuid == null ? NONE : new UUIDKey(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
        }
    }
}
