package com.talrilia.moonspire.client.developer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.talrilia.moonspire.client.LocalizedDisplayNames;
import com.talrilia.moonspire.client.MaterialRenderHelper;
import com.talrilia.moonspire.client.NoBlurScreen;
import com.talrilia.moonspire.client.ui.MoonSpireTextureButton;
import com.talrilia.moonspire.client.ui.MoonSpireUiTextures;
import com.talrilia.moonspire.developer.DeveloperAsset;
import com.talrilia.moonspire.developer.DeveloperData;
import com.talrilia.moonspire.developer.DeveloperMaterialDefinition;
import com.talrilia.moonspire.developer.DeveloperRewardDrop;
import com.talrilia.moonspire.network.DeveloperAssetUploadPayload;
import com.talrilia.moonspire.network.DeveloperRoomActionPayload;
import com.talrilia.moonspire.network.GiveDeveloperCardPayload;
import com.talrilia.moonspire.network.SaveDeveloperDataChunkPayload;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The operator's editor of the developer data. It edits the data's JSON form generically: the
 * current node is an object (the data itself, a shop, a range...) or a list (towers, a tower's
 * layers, rooms, pools, monsters, cards...). A list shows its entries on the left; the fields of
 * the selected entry (or of the object) show on the right, plain values as text boxes and nested
 * objects and lists as buttons that open them. Every edit is checked by reading the whole data
 * back, so the JSON always stays valid data.
 */
public class DeveloperCenterScreen extends NoBlurScreen {
    private static final Gson GSON = new Gson();
    private static final int TOP = 8;
    private static final int BODY_TOP = 24;
    private static final int LIST_X = 10;
    private static final int LIST_W = 150;
    private static final int RIGHT_X = LIST_X + LIST_W + 12;
    private static final int LABEL_W = 110;
    private static final int ROW_H = 12;
    private static final int FIELD_ROW_H = 16;
    private static final int FIELD_H = 14;
    private static final int BOTTOM_RESERVE = 62;
    private static final int BUTTON_H = 18;
    private static final int MAX_FIELD_LENGTH = 32767;
    private static final int MAX_ROOM_TEXT_LENGTH = 128;
    /**
     * The field an entry is known by, first match wins; layers and step rules go by number.
     */
    private static final List<String> NAME_KEYS = List.of("id", "entityTypeId", "layer", "stepIndex");
    /**
     * Which kind of image an entry of a top-level list takes, and the fields naming it.
     */
    private static final Map<String, AssetTarget> ASSET_TARGETS = Map.of(
            "cards", new AssetTarget(DeveloperAsset.Kind.CARD_ART, List.of("artPath")),
            "cardFaces", new AssetTarget(DeveloperAsset.Kind.CARD_FACE, List.of("imagePath")),
            "materials", new AssetTarget(DeveloperAsset.Kind.MATERIAL_ICON, List.of("iconPath")),
            "characters", new AssetTarget(DeveloperAsset.Kind.CHARACTER_IMAGE, List.of("iconPath", "portraitPath")));

    private JsonObject root;
    /**
     * The parsed form of root, renewed with every edit.
     */
    private DeveloperData data;
    /**
     * Steps from root to the current node: a String opens an object's field, an Integer an entry
     * of a list. An index is only ever followed by the field opened under it.
     */
    private final List<Object> path = new ArrayList<>();
    private int selectedIndex = -1;
    private int listScroll;
    private int fieldScroll;
    private final List<FieldBox> fieldBoxes = new ArrayList<>();
    private final List<RowLabel> rowLabels = new ArrayList<>();
    /**
     * Images picked since the last save, by asset key; they go up with the next save.
     */
    private final Map<String, DeveloperAsset> pendingAssets = new LinkedHashMap<>();
    private UUID pendingSaveId;
    private boolean dirty;
    private Component status = Component.empty();
    private DeveloperRoomActionPayload.Action roomAction = DeveloperRoomActionPayload.Action.ENTER_EDITOR;
    private EditBox assetPathBox;
    private String assetPathText = "";
    private DeveloperSelectionModal selectionModal;
    private JsonObject pickerOwner;
    private String pickerKey;

    public DeveloperCenterScreen(DeveloperData data) {
        super(Component.translatable("screen.moonspire.developer_center"));
        setData(data);
    }

    DeveloperData data() {
        return data;
    }

    List<DeveloperRewardDrop> selectedRewardDrops(DeveloperRewardDropsScreen.Target target) {
        JsonObject owner = rewardOwner(target);
        if (owner == null || !(owner.get(dropField(target)) instanceof JsonArray drops)) {
            return List.of();
        }
        return Arrays.asList(GSON.fromJson(drops, DeveloperRewardDrop[].class));
    }

    String selectedRewardDropOwnerName(DeveloperRewardDropsScreen.Target target) {
        JsonObject owner = rewardOwner(target);
        return owner == null ? "" : entryName(owner);
    }

    void setSelectedRewardDrops(DeveloperRewardDropsScreen.Target target, List<DeveloperRewardDrop> drops) {
        JsonObject owner = rewardOwner(target);
        if (owner != null) {
            owner.add(dropField(target), GSON.toJsonTree(drops));
            readBack();
        }
    }

    String materialDisplayNameForEditor(DeveloperMaterialDefinition material) {
        // A blank name shows what the game shows for the material: its item's name.
        return material.displayName().isBlank()
                ? MaterialRenderHelper.displayName(material.id())
                : LocalizedDisplayNames.text(material.displayName());
    }

    /**
     * Data the server sent while this center is open. The answer to this center's save always
     * replaces the data (a rejected save resends the stored data, dropping the edits), as does a
     * sync the operator asked for; another operator's save does not wipe edits not saved here.
     */
    public void receive(DeveloperData received, boolean openScreen, UUID sourceSaveId, boolean saveAck, boolean saveAccepted, String saveStatusKey) {
        if (saveAck && sourceSaveId.equals(pendingSaveId)) {
            pendingSaveId = null;
            pendingAssets.clear();
            status = Component.translatable(saveAccepted ? "debug.moonspire.save_success"
                    : saveStatusKey.isBlank() ? "debug.moonspire.save_failed" : saveStatusKey);
        } else if (dirty && !openScreen) {
            return;
        }
        // The boxes still point into the old data; nothing typed in them is kept.
        fieldBoxes.clear();
        setData(received);
        init();
    }

    @Override
    protected void init() {
        // A rebuild (a resize, another entry, a scroll) keeps what was typed.
        commitFields();
        if (assetPathBox != null) {
            assetPathText = assetPathBox.getValue();
        }
        clearWidgets();
        fieldBoxes.clear();
        rowLabels.clear();
        initFields();

        int buttonY = height - 44;
        int x = LIST_X;
        Button back = addRenderableWidget(new MoonSpireTextureButton(x, buttonY, 60, BUTTON_H,
                Component.translatable("debug.moonspire.back"), button -> back()));
        back.active = !path.isEmpty();
        Button add = addRenderableWidget(new MoonSpireTextureButton(x += 64, buttonY, 30, BUTTON_H,
                Component.translatable("debug.moonspire.plus"), button -> addEntry()));
        // A list gains an entry, a map (the only object whose type has type arguments) a key.
        add.active = node() instanceof JsonArray || node() instanceof JsonObject && typeAt(path) instanceof ParameterizedType;
        Button remove = addRenderableWidget(new MoonSpireTextureButton(x += 34, buttonY, 30, BUTTON_H,
                Component.translatable("debug.moonspire.minus"), button -> removeEntry()));
        remove.active = node() instanceof JsonArray array && selectedIndex >= 0 && selectedIndex < array.size();
        addRenderableWidget(new MoonSpireTextureButton(x += 34, buttonY, 60, BUTTON_H,
                Component.translatable("debug.moonspire.save"), button -> save()));
        Button give = addRenderableWidget(new MoonSpireTextureButton(x += 64, buttonY, 80, BUTTON_H,
                Component.translatable("debug.moonspire.give_card"), button -> giveCard()));
        give.active = topEntry("cards") != null;

        int rowY = height - 22;
        addRenderableWidget(new MoonSpireTextureButton(LIST_X, rowY, 110, BUTTON_H, roomActionLabel(), button -> {
            roomAction = DeveloperRoomActionPayload.Action.values()[(roomAction.ordinal() + 1) % DeveloperRoomActionPayload.Action.values().length];
            button.setMessage(roomActionLabel());
        }));
        addRenderableWidget(new MoonSpireTextureButton(LIST_X + 114, rowY, 40, BUTTON_H,
                Component.translatable("debug.moonspire.run"), button -> runRoomAction()));
        int pathX = LIST_X + 164;
        int uploadW = 60;
        assetPathBox = new EditBox(font, pathX, rowY + 2, Math.max(40, width - LIST_X - pathX - uploadW - 4), FIELD_H,
                Component.translatable("debug.moonspire.asset_path"));
        assetPathBox.setMaxLength(MAX_FIELD_LENGTH);
        assetPathBox.setHint(Component.translatable("debug.moonspire.asset_path"));
        assetPathBox.setValue(assetPathText);
        addRenderableWidget(assetPathBox);
        addRenderableWidget(new MoonSpireTextureButton(width - LIST_X - uploadW, rowY, uploadW, BUTTON_H,
                Component.translatable("debug.moonspire.upload"), button -> uploadAsset()));
    }

    /**
     * One row per field of the edited object, from fieldScroll down as far as the body reaches.
     */
    private void initFields() {
        JsonObject edited = editedObject();
        if (edited == null) {
            return;
        }
        List<String> keys = new ArrayList<>(edited.keySet());
        // The JSON leaves a record's null fields out; they show too, so they can be filled.
        Map<String, Type> fields = jsonFields(editedType());
        fields.keySet().stream().filter(key -> !edited.has(key)).forEach(keys::add);
        fieldScroll = Math.max(0, Math.min(fieldScroll, keys.size() - visibleRows(FIELD_ROW_H)));
        int right = width - LIST_X;
        int boxX = RIGHT_X + LABEL_W;
        int y = BODY_TOP;
        for (int i = fieldScroll; i < keys.size() && y + FIELD_ROW_H <= bodyBottom(); i++, y += FIELD_ROW_H) {
            String key = keys.get(i);
            JsonElement value = edited.get(key);
            if (value == null) {
                addRenderableWidget(new MoonSpireTextureButton(RIGHT_X, y, right - RIGHT_X, FIELD_H,
                        Component.literal(key + " +"), button -> fill(edited, key, fields.get(key))));
                continue;
            }
            DeveloperRewardDropsScreen.Target target = dropTarget(edited, key);
            if (target != null) {
                addRenderableWidget(new MoonSpireTextureButton(RIGHT_X, y, right - RIGHT_X, FIELD_H,
                        target.label(), button -> openRewardDrops(target)));
                continue;
            }
            // The data's own lists always open, even while empty.
            if (!plain(value) || path.isEmpty() && value.isJsonArray()) {
                addRenderableWidget(new MoonSpireTextureButton(RIGHT_X, y, right - RIGHT_X, FIELD_H,
                        Component.literal(key + " >"), button -> open(key)));
                continue;
            }
            rowLabels.add(new RowLabel(key, y));
            boolean picker = pickerTitle(key) != null;
            EditBox box = new EditBox(font, boxX, y, right - boxX - (picker ? 18 : 0), FIELD_H, Component.literal(key));
            box.setMaxLength(MAX_FIELD_LENGTH);
            String text = fieldText(value);
            box.setValue(text);
            addRenderableWidget(box);
            fieldBoxes.add(new FieldBox(edited, key, box, text));
            if (picker) {
                addRenderableWidget(new MoonSpireTextureButton(right - 16, y, 16, FIELD_H,
                        Component.translatable("debug.moonspire.plus"), button -> openPicker(edited, key)));
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, font.plainSubstrByWidth(breadcrumb(), width - 2 * LIST_X), LIST_X, TOP, 0xFFFFD166);
        MoonSpireUiTextures.drawDarkPanel(graphics, LIST_X - 4, BODY_TOP - 4, LIST_W + 8, bodyBottom() - BODY_TOP + 8);
        if (node() instanceof JsonArray array) {
            for (int i = listScroll; i < array.size() && i < listScroll + visibleRows(ROW_H); i++) {
                int y = BODY_TOP + (i - listScroll) * ROW_H;
                if (i == selectedIndex) {
                    graphics.fill(LIST_X - 2, y - 2, LIST_X + LIST_W + 2, y + ROW_H - 2, 0x663F7A3F);
                }
                graphics.drawString(font, font.plainSubstrByWidth(i + "  " + entryLabel(array.get(i)), LIST_W), LIST_X, y, 0xFFE0E0E0);
            }
        }
        for (RowLabel label : rowLabels) {
            graphics.drawString(font, font.plainSubstrByWidth(label.text(), LABEL_W - 4), RIGHT_X, label.y() + 3, 0xFFC0C0C0);
        }
        graphics.drawString(font, status, LIST_X, height - 56, 0xFFFFFFFF);
        renderWidgets(graphics, mouseX, mouseY, partialTick);
        if (selectionModal != null) {
            selectionModal.render(graphics, width, height, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (selectionModal != null) {
            selectionModal.mouseClicked(width, height, mouseX, mouseY, button);
            finishPicker();
            return true;
        }
        if (button == 0 && node() instanceof JsonArray array && mouseX >= LIST_X && mouseX < LIST_X + LIST_W
                && mouseY >= BODY_TOP && mouseY < bodyBottom()) {
            int index = listScroll + (int) ((mouseY - BODY_TOP) / ROW_H);
            if (index < array.size()) {
                selectedIndex = index;
                fieldScroll = 0;
                init();
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return selectionModal != null && selectionModal.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return selectionModal != null && selectionModal.mouseDragged(width, height, mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (selectionModal != null) {
            return selectionModal.mouseScrolled(width, height, mouseX, mouseY, scrollY);
        }
        if (scrollY == 0) {
            return false;
        }
        int step = scrollY > 0 ? -1 : 1;
        if (mouseX < RIGHT_X) {
            int size = node() instanceof JsonArray array ? array.size() : 0;
            listScroll = Math.max(0, Math.min(listScroll + step * 3, size - visibleRows(ROW_H)));
        } else {
            fieldScroll += step;
            init();
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (selectionModal != null) {
            selectionModal.keyPressed(keyCode, scanCode, modifiers);
            finishPicker();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (selectionModal != null) {
            return selectionModal.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Escape closes an open picker first.
        if (selectionModal != null) {
            selectionModal = null;
            return;
        }
        super.onClose();
    }

    private void setData(DeveloperData received) {
        data = received;
        // The editing form keeps edits to built-in rooms, which the save turns into custom rooms.
        root = JsonParser.parseString(received.toJsonPreservingBuiltInRoomEdits()).getAsJsonObject();
        dirty = false;
        // A saved built-in room's fork takes the built-in's place in the list, so the same steps
        // still lead to what was open; steps that lead nowhere now are dropped.
        JsonElement node = root;
        int valid = 0;
        for (Object step : path) {
            JsonElement next = child(node, step);
            if (next == null) {
                break;
            }
            node = next;
            valid++;
        }
        path.subList(valid, path.size()).clear();
        if (!path.isEmpty() && path.getLast() instanceof Integer index) {
            path.removeLast();
            selectedIndex = index;
        }
        selectedIndex = node() instanceof JsonArray array ? Math.min(selectedIndex, array.size() - 1) : -1;
    }

    /**
     * Takes every changed box into the JSON. If the data no longer reads back (text in a number
     * field, say), every change of this pass is undone and the boxes show the old values again.
     * False when something typed was not taken.
     */
    private boolean commitFields() {
        List<FieldBox> changed = new ArrayList<>();
        List<JsonElement> previous = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        for (FieldBox field : fieldBoxes) {
            String text = field.box().getValue();
            if (text.equals(field.text())) {
                continue;
            }
            JsonElement old = field.owner().get(field.key());
            JsonElement next = parseField(old, text);
            if (next == null) {
                invalid.add(field.key());
                continue;
            }
            field.owner().add(field.key(), next);
            changed.add(field);
            previous.add(old);
        }
        if (!changed.isEmpty() && !readBack()) {
            for (int i = 0; i < changed.size(); i++) {
                changed.get(i).owner().add(changed.get(i).key(), previous.get(i));
                invalid.add(changed.get(i).key());
            }
        }
        for (int i = 0; i < fieldBoxes.size(); i++) {
            FieldBox field = fieldBoxes.get(i);
            if (invalid.contains(field.key())) {
                field.box().setValue(field.text());
            } else {
                fieldBoxes.set(i, new FieldBox(field.owner(), field.key(), field.box(), field.box().getValue()));
            }
        }
        if (!invalid.isEmpty()) {
            status = Component.translatable("debug.moonspire.invalid_field", String.join(", ", invalid));
        }
        return invalid.isEmpty();
    }

    /**
     * Reads the whole JSON back as developer data; false when it does not read.
     */
    private boolean readBack() {
        try {
            // Gson reads an enum name it doesn't know as null, which the records would turn into
            // their default without a word.
            if (!enumsParse(root, DeveloperData.class)) {
                return false;
            }
            data = DeveloperData.fromJsonPreservingBuiltInRoomEdits(root.toString());
            dirty = true;
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    private void back() {
        if (path.isEmpty()) {
            return;
        }
        commitFields();
        path.removeLast();
        selectedIndex = -1;
        if (!path.isEmpty() && path.getLast() instanceof Integer index) {
            path.removeLast();
            selectedIndex = index;
        }
        listScroll = 0;
        fieldScroll = 0;
        init();
    }

    private void open(String key) {
        commitFields();
        if (node() instanceof JsonArray) {
            path.add(selectedIndex);
        }
        path.add(key);
        selectedIndex = -1;
        listScroll = 0;
        fieldScroll = 0;
        init();
    }

    /**
     * Adds a copy of the selected entry (else of the last one) at the end of the list, under a new
     * id and as a custom entry. An empty list gets an entry of its type with every field at its
     * default. A map gains a key instead.
     */
    private void addEntry() {
        commitFields();
        if (node() instanceof JsonObject map && typeAt(path) instanceof ParameterizedType mapType) {
            addKey(map, mapType.getActualTypeArguments()[0], mapType.getActualTypeArguments()[1]);
            return;
        }
        if (!(node() instanceof JsonArray array)) {
            return;
        }
        JsonElement source = selectedIndex >= 0 ? array.get(selectedIndex)
                : !array.isEmpty() ? array.get(array.size() - 1)
                : defaultValue(childType(typeAt(path), 0));
        JsonElement copy = source.deepCopy();
        if (!array.isEmpty() && copy instanceof JsonObject object) {
            if (object.get("id") instanceof JsonPrimitive id) {
                object.addProperty("id", unusedId(array, id.getAsString() + "_copy"));
            }
            if (object.has("builtin")) {
                object.addProperty("builtin", false);
            }
        }
        array.add(copy);
        if (!readBack()) {
            array.remove(array.size() - 1);
            return;
        }
        selectedIndex = array.size() - 1;
        listScroll = Math.max(0, selectedIndex - visibleRows(ROW_H) + 1);
        fieldScroll = 0;
        init();
    }

    /**
     * A map keyed by an enum (a rule's room types) gains its first missing constant, any other
     * map the first free "key", "key2"...
     */
    private void addKey(JsonObject map, Type keyType, Type valueType) {
        String key = "key";
        if (keyType instanceof Class<?> keys && keys.isEnum()) {
            key = Arrays.stream(keys.getEnumConstants()).map(constant -> ((Enum<?>) constant).name())
                    .filter(name -> !map.has(name)).findFirst().orElse(null);
        }
        for (int suffix = 2; key != null && map.has(key); suffix++) {
            key = "key" + suffix;
        }
        if (key != null) {
            fill(map, key, valueType);
        }
    }

    /**
     * Sets the owner's field (or a map's key) to the value its type's default gives.
     */
    private void fill(JsonObject owner, String key, Type type) {
        commitFields();
        owner.add(key, defaultValue(type));
        if (!readBack()) {
            owner.remove(key);
        }
        init();
    }

    private void removeEntry() {
        commitFields();
        if (!(node() instanceof JsonArray array) || selectedIndex < 0 || selectedIndex >= array.size()) {
            return;
        }
        JsonElement removed = array.remove(selectedIndex);
        if (!readBack()) {
            array.asList().add(selectedIndex, removed);
        }
        selectedIndex = Math.min(selectedIndex, array.size() - 1);
        init();
    }

    /**
     * Uploads the images picked since the last save that a field still names under a fresh save
     * id, then the data in slices; the server's answer comes back through receive.
     */
    private void save() {
        if (!commitFields()) {
            return;
        }
        // An image picked and then replaced by another before the save stays behind.
        List<String> named = new ArrayList<>();
        ASSET_TARGETS.forEach((category, target) -> root.getAsJsonArray(category).forEach(entry -> target.fields().forEach(field -> {
            if (entry instanceof JsonObject object && object.get(field) instanceof JsonPrimitive fileName) {
                named.add(DeveloperAsset.key(target.kind(), fileName.getAsString()));
            }
        })));
        pendingAssets.keySet().retainAll(named);
        pendingSaveId = UUID.randomUUID();
        for (DeveloperAsset asset : pendingAssets.values()) {
            DeveloperAssetUploadPayload.send(pendingSaveId, asset);
        }
        SaveDeveloperDataChunkPayload.send(pendingSaveId, data.toJsonPreservingBuiltInRoomEdits(), pendingAssets.size());
        status = Component.translatable("debug.moonspire.saving");
    }

    /**
     * The server gives a card it knows, so a new card has to be saved first.
     */
    private void giveCard() {
        JsonObject card = topEntry("cards");
        if (card != null && card.get("id") instanceof JsonPrimitive id) {
            PacketDistributor.sendToServer(new GiveDeveloperCardPayload(id.getAsString()));
            status = Component.translatable("debug.moonspire.card_requested", id.getAsString());
        }
    }

    /**
     * Runs the chosen room editor action on the selected room (or on none: a fresh editor pad).
     * Saving the editor's room sends the room's settings along, without its blocks, which the
     * editor takes from the world.
     */
    private void runRoomAction() {
        commitFields();
        JsonObject room = topEntry("rooms");
        String metadata = "";
        if (room != null && roomAction == DeveloperRoomActionPayload.Action.SAVE_CURRENT) {
            JsonObject settings = room.deepCopy();
            settings.remove("blocks");
            metadata = settings.toString();
        }
        PacketDistributor.sendToServer(new DeveloperRoomActionPayload(roomAction,
                roomText(room, "id"), roomText(room, "displayName"), roomText(room, "roomType"), roomText(room, "monsterPoolId"), metadata));
    }

    /**
     * Reads the PNG named in the path box for the selected card, card face, material or
     * character, names it in the entry's image fields and keeps it for the next save.
     */
    private void uploadAsset() {
        commitFields();
        String category = path.isEmpty() ? "" : (String) path.getFirst();
        AssetTarget target = ASSET_TARGETS.get(category);
        JsonObject entry = target == null ? null : topEntry(category);
        if (entry == null) {
            status = Component.translatable("debug.moonspire.asset_no_entry");
            return;
        }
        DeveloperAsset asset;
        try {
            Path file = Path.of(assetPathBox.getValue().trim());
            byte[] bytes = Files.readAllBytes(file);
            asset = new DeveloperAsset(target.kind(), file.getFileName().toString(), bytes);
        } catch (IOException | InvalidPathException exception) {
            asset = null;
        }
        if (asset == null || !asset.valid()) {
            status = Component.translatable("debug.moonspire.asset_unreadable");
            return;
        }
        for (String field : target.fields()) {
            entry.addProperty(field, asset.fileName());
        }
        readBack();
        pendingAssets.put(asset.key(), asset);
        status = Component.translatable("debug.moonspire.asset_queued", asset.fileName());
        init();
    }

    private void openRewardDrops(DeveloperRewardDropsScreen.Target target) {
        Minecraft.getInstance().setScreen(new DeveloperRewardDropsScreen(this, target));
    }

    private void openPicker(JsonObject owner, String key) {
        commitFields();
        Component title = pickerTitle(key);
        String lower = key.toLowerCase(Locale.ROOT);
        selectionModal = lower.endsWith("relicids") ? DeveloperSelectionModal.relics(font, title)
                : lower.endsWith("materialids") ? DeveloperSelectionModal.materials(font, title, data.materials, this::materialDisplayNameForEditor)
                : DeveloperSelectionModal.consumables(font, title);
        pickerOwner = owner;
        pickerKey = key;
    }

    /**
     * A picked id is added to the list field the picker was opened for.
     */
    private void finishPicker() {
        DeveloperSelectionModal.Entry selected = selectionModal.takeSelectedEntry();
        if (selected == null && !selectionModal.closeRequested()) {
            return;
        }
        selectionModal = null;
        if (selected != null && pickerOwner.get(pickerKey) instanceof JsonArray ids) {
            ids.add(selected.id());
            if (!readBack()) {
                ids.remove(ids.size() - 1);
            }
            init();
        }
    }

    /**
     * The id lists a picker fills: relics, materials and consumables (a shop's lists, a
     * character's starter relics).
     */
    private static Component pickerTitle(String key) {
        String lower = key.toLowerCase(Locale.ROOT);
        if (lower.endsWith("relicids")) {
            return Component.translatable("debug.moonspire.select_relic");
        }
        if (lower.endsWith("materialids")) {
            return Component.translatable("debug.moonspire.select_material");
        }
        if (lower.endsWith("consumableids")) {
            return Component.translatable("debug.moonspire.select_consumable");
        }
        return null;
    }

    private JsonElement node() {
        JsonElement node = root;
        for (Object step : path) {
            node = child(node, step);
        }
        return node;
    }

    private static JsonElement child(JsonElement node, Object step) {
        if (step instanceof Integer index && node instanceof JsonArray array) {
            return index >= 0 && index < array.size() ? array.get(index) : null;
        }
        return step instanceof String key && node instanceof JsonObject object ? object.get(key) : null;
    }

    /**
     * The object whose fields show: the selected entry of a list, or the open object itself.
     */
    private JsonObject editedObject() {
        JsonElement node = node();
        if (node instanceof JsonArray array) {
            return selectedIndex >= 0 && selectedIndex < array.size() && array.get(selectedIndex) instanceof JsonObject entry ? entry : null;
        }
        return node instanceof JsonObject object ? object : null;
    }

    /**
     * The type of the object whose fields show.
     */
    private Type editedType() {
        return node() instanceof JsonArray ? childType(typeAt(path), selectedIndex) : typeAt(path);
    }

    /**
     * The selected entry when the open list is the data's own list of that name (a room, a card...).
     */
    private JsonObject topEntry(String category) {
        return path.size() == 1 && category.equals(path.getFirst()) ? editedObject() : null;
    }

    private JsonObject rewardOwner(DeveloperRewardDropsScreen.Target target) {
        return topEntry(target.monsterTarget() ? "monsters" : "rooms");
    }

    private DeveloperRewardDropsScreen.Target dropTarget(JsonObject owner, String key) {
        for (DeveloperRewardDropsScreen.Target target : DeveloperRewardDropsScreen.Target.values()) {
            if (dropField(target).equals(key) && rewardOwner(target) == owner) {
                return target;
            }
        }
        return null;
    }

    private static String dropField(DeveloperRewardDropsScreen.Target target) {
        return switch (target) {
            case MONSTER_RELIC -> "relicDrops";
            case MONSTER_MATERIAL -> "materialDrops";
            case MONSTER_CONSUMABLE -> "consumableDrops";
            case ROOM_CHEST_RELIC -> "chestRelicDrops";
            case ROOM_CHEST_MATERIAL -> "chestMaterialDrops";
            case ROOM_CHEST_CONSUMABLE -> "chestConsumableDrops";
            case ROOM_BATTLE_RELIC -> "battleRelicDrops";
            case ROOM_BATTLE_MATERIAL -> "battleMaterialDrops";
            case ROOM_BATTLE_CONSUMABLE -> "battleConsumableDrops";
        };
    }

    /**
     * Values edited in one box: text, numbers, booleans and lists of them. Objects and lists of
     * objects open instead.
     */
    private static boolean plain(JsonElement value) {
        if (value instanceof JsonObject) {
            return false;
        }
        return !(value instanceof JsonArray array) || array.asList().stream().allMatch(JsonElement::isJsonPrimitive);
    }

    /**
     * Text fields show their text bare; every other value shows as JSON.
     */
    private static String fieldText(JsonElement value) {
        return value instanceof JsonPrimitive primitive && primitive.isString() ? primitive.getAsString() : value.toString();
    }

    /**
     * A text field takes the box as it is; other fields read it as JSON. Null when it is not JSON.
     */
    private static JsonElement parseField(JsonElement old, String text) {
        if (old instanceof JsonPrimitive primitive && primitive.isString()) {
            return new JsonPrimitive(text);
        }
        try {
            return JsonParser.parseString(text);
        } catch (JsonParseException exception) {
            return null;
        }
    }

    private static String entryLabel(JsonElement entry) {
        return entry instanceof JsonObject object ? entryName(object) : entry.toString();
    }

    private static String entryName(JsonObject entry) {
        String name = "";
        for (String key : NAME_KEYS) {
            if (entry.get(key) instanceof JsonPrimitive value) {
                name = value.getAsString();
                break;
            }
        }
        if (entry.get("displayName") instanceof JsonPrimitive displayName && !displayName.getAsString().isBlank()
                && !displayName.getAsString().equals(name)) {
            // A layer's default name is a key that takes the layer's number, as the tower map shows it.
            String shown = entry.get("layer") instanceof JsonPrimitive layer
                    ? LocalizedDisplayNames.layerText(displayName.getAsString(), layer.getAsInt())
                    : LocalizedDisplayNames.text(displayName.getAsString());
            name = name.isEmpty() ? shown : name + " - " + shown;
        }
        return name.isEmpty() ? entry.toString() : name;
    }

    /**
     * A value of the type read from nothing: a record fills every field with its default, text is
     * blank, a number 0, a list empty, a flag false and an enum its first constant. An unknown
     * type gives an empty object.
     */
    private static JsonElement defaultValue(Type type) {
        if (type == null) {
            return new JsonObject();
        }
        Class<?> raw = TypeToken.get(type).getRawType();
        String empty = raw == String.class ? "\"\"" : Number.class.isAssignableFrom(raw) ? "0" : List.class.isAssignableFrom(raw) ? "[]"
                : raw == Boolean.class || raw == boolean.class ? "false" : raw.isEnum() ? GSON.toJson(raw.getEnumConstants()[0]) : "{}";
        return GSON.toJsonTree(GSON.fromJson(empty, type));
    }

    /**
     * The type the JSON under the steps reads as, from the data down. Null where it can't be told.
     */
    private static Type typeAt(List<Object> steps) {
        Type type = DeveloperData.class;
        for (Object step : steps) {
            type = childType(type, step);
        }
        return type;
    }

    /**
     * The type of a list's entry or a map's value (the last type argument), else of a field.
     */
    private static Type childType(Type type, Object step) {
        if (type instanceof ParameterizedType parameterized) {
            Type[] arguments = parameterized.getActualTypeArguments();
            return arguments[arguments.length - 1];
        }
        return jsonFields(type).get(step);
    }

    /**
     * The fields Gson reads for a class, by their names in the JSON.
     */
    private static Map<String, Type> jsonFields(Type type) {
        Map<String, Type> fields = new LinkedHashMap<>();
        for (Field field : type instanceof Class<?> owner ? owner.getDeclaredFields() : new Field[0]) {
            SerializedName name = field.getAnnotation(SerializedName.class);
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.put(name == null ? field.getName() : name.value(), field.getGenericType());
            }
        }
        return fields;
    }

    /**
     * Whether every enum value under the element names a constant of its type.
     */
    private static boolean enumsParse(JsonElement element, Type type) {
        if (type instanceof Class<?> enumType && enumType.isEnum()) {
            return GSON.fromJson(element, enumType) != null;
        }
        if (element instanceof JsonArray array) {
            return array.asList().stream().allMatch(entry -> enumsParse(entry, childType(type, 0)));
        }
        return !(element instanceof JsonObject object)
                || object.entrySet().stream().allMatch(entry -> enumsParse(entry.getValue(), childType(type, entry.getKey())));
    }

    private static String unusedId(JsonArray entries, String wanted) {
        String id = wanted;
        for (int suffix = 2; containsId(entries, id); suffix++) {
            id = wanted + suffix;
        }
        return id;
    }

    private static boolean containsId(JsonArray entries, String id) {
        return entries.asList().stream().anyMatch(entry -> entry instanceof JsonObject object
                && object.get("id") instanceof JsonPrimitive value && value.getAsString().equals(id));
    }

    private static String roomText(JsonObject room, String key) {
        String text = room != null && room.get(key) instanceof JsonPrimitive value ? value.getAsString() : "";
        return text.length() > MAX_ROOM_TEXT_LENGTH ? text.substring(0, MAX_ROOM_TEXT_LENGTH) : text;
    }

    private Component roomActionLabel() {
        return Component.translatable("debug.moonspire.room_action." + roomAction.name().toLowerCase(Locale.ROOT));
    }

    private String breadcrumb() {
        StringBuilder text = new StringBuilder(title.getString());
        for (Object step : path) {
            text.append(" > ").append(step);
        }
        return text.toString();
    }

    private int bodyBottom() {
        return height - BOTTOM_RESERVE;
    }

    private int visibleRows(int rowHeight) {
        return Math.max(1, (bodyBottom() - BODY_TOP) / rowHeight);
    }

    private record FieldBox(JsonObject owner, String key, EditBox box, String text) {
    }

    private record RowLabel(String text, int y) {
    }

    private record AssetTarget(DeveloperAsset.Kind kind, List<String> fields) {
    }
}
