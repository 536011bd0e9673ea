/*
 * Picks positions for a group of living entities arranged in a line across a yaw-facing anchor.
 * Each spot stays clear of solid blocks, fluids and the boxes already taken. Each entity first
 * tries its own lateral slot, then rows alternating behind and in front of the anchor. The
 * grounded search scans down within MAX_HEIGHT_DELTA of the anchor height and settles onto the
 * surface it finds. The spawn variants may instead keep a mid-air point when nothing lies below
 * it. Every accepted box joins a working occupied list, so later entities avoid earlier ones.
 * Entities with no spot are left out of the result.
 */
package com.talrilia.moonspire.battle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BattleFormationPlacement {
    /**
     * Vertical search range, used both above and below the preferred height.
     */
    public static final double MAX_HEIGHT_DELTA = 1.25D;

    /**
     * Added around occupied boxes. intersectsAny also inflates the candidate by this amount, so
     * pre-inflated boxes end up about 0.16 apart.
     */
    private static final double OCCUPANCY_MARGIN = 0.08D;
    /**
     * Distance below the feet tested for ground contact.
     */
    private static final double GROUND_PROBE = 0.08D;
    private static final double SEARCH_STEP = 0.25D;
    private static final int FALLBACK_ROWS = 6;
    private static final double EXTRA_SIDE_SLOTS = 4.0D;
    private static final double MIN_SPACING = 0.85D;
    private static final double ENTITY_CLEARANCE = 0.6D;
    /**
     * Shrinks box edges before flooring so a face lying exactly on a block boundary does not pull
     * in the neighbouring block; a maxY of 66.0 scans up to block 65, not 66.
     */
    private static final double BOX_EPSILON = 1.0E-7D;

    private BattleFormationPlacement() {
    }

    public static <T extends LivingEntity> Map<T, Vec3> arrange(
            ServerLevel level,
            Vec3 anchor,
            float yaw,
            List<T> entities,
            double spacing
    ) {
        // Ground-only placement with nothing pre-occupied and the center slot usable.
        return arrange(level, anchor, yaw, entities, spacing, List.of(), false);
    }

    public static <T extends LivingEntity> Map<T, Vec3> arrange(
            ServerLevel level,
            Vec3 anchor,
            float yaw,
            List<T> entities,
            double spacing,
            List<AABB> occupiedBoxes,
            boolean reserveAnchor
    ) {
        return arrange(level, anchor, yaw, entities, spacing, occupiedBoxes, reserveAnchor, false);
    }

    public static <T extends LivingEntity> Map<T, Vec3> arrangeForSpawn(
            ServerLevel level,
            Vec3 anchor,
            float yaw,
            List<T> entities,
            double spacing
    ) {
        // Same as arrange, except mid-air positions are allowed when the anchor itself has nothing
        // under it.
        return arrangeForSpawn(level, anchor, yaw, entities, spacing, List.of(), false);
    }

    public static <T extends LivingEntity> Map<T, Vec3> arrangeForSpawn(
            ServerLevel level,
            Vec3 anchor,
            float yaw,
            List<T> entities,
            double spacing,
            List<AABB> occupiedBoxes,
            boolean reserveAnchor
    ) {
        return arrange(level, anchor, yaw, entities, spacing, occupiedBoxes, reserveAnchor, true);
    }

    private static <T extends LivingEntity> Map<T, Vec3> arrange(
            ServerLevel level,
            Vec3 anchor,
            float yaw,
            List<T> entities,
            double spacing,
            List<AABB> occupiedBoxes,
            boolean reserveAnchor,
            boolean allowAirborneSpawn
    ) {
        Map<T, Vec3> placements = new LinkedHashMap<>();
        // Returns an empty, still mutable map for null or empty input rather than throwing.
        if (level == null || anchor == null || entities == null || entities.isEmpty()) {
            return placements;
        }

        // Copied so that boxes added during placement do not touch the caller's list.
        List<AABB> occupied = new ArrayList<>(occupiedBoxes == null ? List.of() : occupiedBoxes);
        double laneSpacing = formationSpacing(entities, spacing);
        Vec3 right = rightVector(yaw);
        Vec3 forward = forwardVector(yaw);
        List<Double> fallbackOffsets = fallbackLateralOffsets(entities.size(), laneSpacing, reserveAnchor);
        // Decided once, using the first connected entity at the anchor. Either the whole formation
        // may try mid-air spots or none of it does.
        boolean airborneFormation = allowAirborneSpawn && canUseAirborneSpawn(level, firstActiveEntity(entities), anchor, occupied);

        for (int i = 0; i < entities.size(); i++) {
            T entity = entities.get(i);
            // Skipped entities still consume their index, so their lateral slot stays empty.
            if (entity == null || hasDisconnected(entity)) {
                continue;
            }
            Optional<Vec3> placed = findPlacement(
                    level,
                    entity,
                    anchor,
                    right,
                    forward,
                    primaryLateralOffset(i, entities.size(), laneSpacing, reserveAnchor),
                    fallbackOffsets,
                    laneSpacing,
                    occupied,
                    airborneFormation
            );
            if (placed.isEmpty()) {
                continue;
            }
            Vec3 pos = placed.get();
            placements.put(entity, pos);
            // Registering the placed box here is what keeps the following entities from
            // overlapping it.
            occupied.add(boxAt(entity, pos).inflate(OCCUPANCY_MARGIN));
        }
        return placements;
    }

    public static Optional<Vec3> safePosition(
            ServerLevel level,
            LivingEntity entity,
            Vec3 preferred,
            List<AABB> occupiedBoxes
    ) {
        // Ground-only search around the preferred point; mid-air is never accepted.
        if (level == null || entity == null || preferred == null) {
            return Optional.empty();
        }
        List<AABB> occupied = new ArrayList<>(occupiedBoxes == null ? List.of() : occupiedBoxes);
        Vec3 grounded = groundedPosition(level, entity, preferred.x, preferred.z, preferred.y, occupied);
        return grounded == null ? Optional.empty() : Optional.of(grounded);
    }

    public static Optional<Vec3> safeSpawnPosition(
            ServerLevel level,
            LivingEntity entity,
            Vec3 preferred,
            List<AABB> occupiedBoxes
    ) {
        if (level == null || entity == null || preferred == null) {
            return Optional.empty();
        }

        List<AABB> occupied = new ArrayList<>(occupiedBoxes == null ? List.of() : occupiedBoxes);
        // The preferred point is used unchanged only if it has no support below and is free;
        // otherwise this falls back to the grounded search.
        if (canUseAirborneSpawn(level, entity, preferred, occupied)) {
            return Optional.of(preferred);
        }

        Vec3 grounded = groundedPosition(level, entity, preferred.x, preferred.z, preferred.y, occupied);
        return grounded == null ? Optional.empty() : Optional.of(grounded);
    }

    public static List<AABB> occupiedBoxes(List<? extends LivingEntity> entities) {
        List<AABB> boxes = new ArrayList<>();
        if (entities == null) {
            return boxes;
        }
        for (LivingEntity entity : entities) {
            // Dead entities and disconnected players do not reserve space.
            if (entity == null || !entity.isAlive() || entity instanceof ServerPlayer player && player.hasDisconnected()) {
                continue;
            }
            boxes.add(entity.getBoundingBox().inflate(OCCUPANCY_MARGIN));
        }
        return boxes;
    }

    private static <T extends LivingEntity> double formationSpacing(List<T> entities, double spacing) {
        double maxWidth = 0.0D;
        for (LivingEntity entity : entities) {
            if (entity != null) {
                maxWidth = Math.max(maxWidth, entity.getBbWidth());
            }
        }
        // Spacing never drops below 0.85 or the widest entity plus 0.6. For example, a requested
        // 1.0 with a widest width of 0.6 gives max(1.0, 1.2) = 1.2.
        return Math.max(Math.max(MIN_SPACING, spacing), maxWidth + ENTITY_CLEARANCE);
    }

    private static Optional<Vec3> findPlacement(
            ServerLevel level,
            LivingEntity entity,
            Vec3 anchor,
            Vec3 right,
            Vec3 forward,
            double primaryOffset,
            List<Double> fallbackOffsets,
            double rowSpacing,
            List<AABB> occupied,
            boolean allowAirborneSpawn
    ) {
        // The primary try keeps the anchor's height and forward position and shifts only sideways.
        Vec3 primary = anchor.add(right.scale(primaryOffset));
        Vec3 placed = spawnPosition(level, entity, primary, occupied, allowAirborneSpawn);
        if (placed != null) {
            return Optional.of(placed);
        }

        // Fallback rows alternate behind and in front of the anchor, moving further out each pair.
        for (int row = 1; row <= FALLBACK_ROWS; row++) {
            // Integer division pairs the rows. Rows 1 to 6 give forward offsets of -1, +1, -2, +2,
            // -3, +3 times rowSpacing.
            double forwardOffset = ((row + 1) / 2) * rowSpacing * (row % 2 == 1 ? -1.0D : 1.0D);
            // Offsets come sorted nearest-center first, so within a row the spot closest to the
            // anchor line wins.
            for (double lateralOffset : fallbackOffsets) {
                Vec3 horizontal = anchor.add(right.scale(lateralOffset)).add(forward.scale(forwardOffset));
                placed = spawnPosition(level, entity, horizontal, occupied, allowAirborneSpawn);
                if (placed != null) {
                    return Optional.of(placed);
                }
            }
        }

        return Optional.empty();
    }

    private static Vec3 spawnPosition(
            ServerLevel level,
            LivingEntity entity,
            Vec3 preferred,
            List<AABB> occupied,
            boolean allowAirborneSpawn
    ) {
        if (allowAirborneSpawn && canUseAirborneSpawn(level, entity, preferred, occupied)) {
            return preferred;
        }
        return groundedPosition(level, entity, preferred.x, preferred.z, preferred.y, occupied);
    }

    // Scans downward from above the anchor for a free spot that rests on solid ground.
    private static Vec3 groundedPosition(
            ServerLevel level,
            LivingEntity entity,
            double x,
            double z,
            double anchorY,
            List<AABB> occupied
    ) {
        // Samples run from 1.25 above to 1.25 below the anchor height in 0.25 steps, top first, so
        // the highest resting spot is found first.
        double top = anchorY + MAX_HEIGHT_DELTA;
        double bottom = anchorY - MAX_HEIGHT_DELTA;
        Vec3 lastFree = null;
        for (double y = top; y >= bottom; y -= SEARCH_STEP) {
            Vec3 candidate = new Vec3(x, y, z);
            AABB box = boxAt(entity, candidate);
            // Only a sample that is blocked by this collision check can trigger refinement. Fluid
            // and occupied boxes just skip the sample.
            boolean solidClear = level.noCollision(entity, box);
            boolean clearWorld = solidClear && !containsFluid(level, box);
            if (!clearWorld || intersectsAny(box, occupied)) {
                // A free sample above a solid-blocked one means a surface lies between them.
                if (!solidClear && lastFree != null) {
                    // For example, with ground top at 64.3 and anchor 64.0: at 64.5 the box is
                    // free but the probe at 64.42 touches nothing. At 64.25 the box is blocked, so
                    // the search refines between 64.25 and 64.5.
                    return refineGroundedPosition(level, entity, lastFree, y, occupied);
                }
                continue;
            }

            // Recorded before the ground test so a later solid sample can refine from the lowest
            // free height seen.
            lastFree = candidate;
            AABB below = box.move(0.0D, -GROUND_PROBE, 0.0D);
            // With ground top at 64.0, the sample at 64.0 is free and its probe box starting at
            // 63.92 collides, so 64.0 is returned directly.
            if (!level.noCollision(entity, below)) {
                if (Math.abs(y - anchorY) <= MAX_HEIGHT_DELTA) {
                    return candidate;
                }
            }
        }
        // Null means no free, supported height in range; callers turn it into Optional.empty or a
        // skip.
        return null;
    }

    // Binary search between the last free height and the blocked height to settle onto the surface.
    private static Vec3 refineGroundedPosition(
            ServerLevel level,
            LivingEntity entity,
            Vec3 free,
            double blockedY,
            List<AABB> occupied
    ) {
        double low = blockedY;
        double high = free.y;
        // The invariant is that high stays free and low stays blocked. Eight halvings shrink a
        // 0.25 gap to under 0.001.
        for (int i = 0; i < 8; i++) {
            double mid = (low + high) * 0.5D;
            Vec3 candidate = new Vec3(free.x, mid, free.z);
            if (freePosition(level, entity, candidate, occupied)) {
                high = mid;
            } else {
                low = mid;
            }
        }

        Vec3 refined = new Vec3(free.x, high, free.z);
        // Falls back to the originally free sample if the final candidate fails the full check,
        // which includes fluids and occupied boxes.
        return freePosition(level, entity, refined, occupied) ? refined : free;
    }

    private static boolean canUseAirborneSpawn(
            ServerLevel level,
            LivingEntity entity,
            Vec3 preferred,
            List<AABB> occupied
    ) {
        // Mid-air is allowed only when the point truly has nothing below; a point standing on
        // ground goes through the grounded search instead.
        return entity != null
                && preferred != null
                && !hasSupportBelow(level, preferred)
                && freePosition(level, entity, preferred, occupied);
    }

    private static boolean freePosition(ServerLevel level, LivingEntity entity, Vec3 position, List<AABB> occupied) {
        AABB box = boxAt(entity, position);
        return level.noCollision(entity, box) && !intersectsAny(box, occupied) && !containsFluid(level, box);
    }

    private static boolean hasSupportBelow(ServerLevel level, Vec3 position) {
        if (level == null || position == null) {
            return false;
        }
        // Tests only the single block under the center point, not the whole footprint; a fluid
        // there also counts as support.
        BlockPos below = BlockPos.containing(position.x, position.y - GROUND_PROBE, position.z);
        return !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                || !level.getFluidState(below).isEmpty();
    }

    private static <T extends LivingEntity> T firstActiveEntity(List<T> entities) {
        if (entities == null) {
            return null;
        }
        for (T entity : entities) {
            if (entity != null && !hasDisconnected(entity)) {
                return entity;
            }
        }
        return null;
    }

    private static boolean intersectsAny(AABB box, List<AABB> occupied) {
        AABB inflated = box.inflate(OCCUPANCY_MARGIN);
        for (AABB other : occupied) {
            if (other != null && inflated.intersects(other)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsFluid(ServerLevel level, AABB box) {
        // Flooring the shrunken edges gives the inclusive block range the box overlaps, and every
        // cell in it is checked for fluid.
        int minX = Mth.floor(box.minX + BOX_EPSILON);
        int minY = Mth.floor(box.minY + BOX_EPSILON);
        int minZ = Mth.floor(box.minZ + BOX_EPSILON);
        int maxX = Mth.floor(box.maxX - BOX_EPSILON);
        int maxY = Mth.floor(box.maxY - BOX_EPSILON);
        int maxZ = Mth.floor(box.maxZ - BOX_EPSILON);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    if (!level.getFluidState(pos).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static AABB boxAt(LivingEntity entity, Vec3 position) {
        // The 0.1 floors keep zero-sized entities from producing empty boxes.
        double halfWidth = Math.max(0.1D, entity.getBbWidth() * 0.5D);
        double height = Math.max(0.1D, entity.getBbHeight());
        // Feet sit at position.y and the box is centered on x and z, matching how positions are
        // used everywhere here.
        return new AABB(
                position.x - halfWidth,
                position.y,
                position.z - halfWidth,
                position.x + halfWidth,
                position.y + height,
                position.z + halfWidth
        );
    }

    // With a reserved anchor, entities alternate left and right of the center, leaving the center free.
    private static double primaryLateralOffset(int index, int total, double spacing, boolean reserveAnchor) {
        if (reserveAnchor) {
            int pair = index / 2 + 1;
            double sign = index % 2 == 0 ? -1.0D : 1.0D;
            // Index 0, 1, 2, 3 give -1, +1, -2, +2 times spacing, so 0 is never used.
            return sign * pair * spacing;
        }
        // Centered on the anchor: 3 entities at 1.2 spacing give -1.2, 0, 1.2, and 4 give -1.8,
        // -0.6, 0.6, 1.8.
        return (index - ((total - 1) / 2.0D)) * spacing;
    }

    private static List<Double> fallbackLateralOffsets(int total, double spacing, boolean reserveAnchor) {
        // This yields total + 4 slots, except a single entity with a reserved anchor, which gets
        // 6.
        int slots = Math.max(total + (int) EXTRA_SIDE_SLOTS, reserveAnchor ? 6 : Math.max(1, total));
        List<Double> offsets = new ArrayList<>();
        if (!reserveAnchor) {
            double start = -((slots - 1) / 2.0D);
            for (int i = 0; i < slots; i++) {
                // For example, 2 entities give 6 slots at -2.5 to 2.5 times spacing.
                offsets.add((start + i) * spacing);
            }
        } else {
            for (int i = 0; i < slots; i++) {
                int pair = i / 2 + 1;
                double sign = i % 2 == 0 ? -1.0D : 1.0D;
                offsets.add(sign * pair * spacing);
            }
        }
        // List.sort is stable, so after sorting by distance -0.5 stays ahead of +0.5, and so on.
        offsets.sort(Comparator.comparingDouble(Math::abs));
        return offsets;
    }

    private static Vec3 forwardVector(float yaw) {
        double radians = Math.toRadians(yaw);
        // At yaw 0 this gives forward (0, 0, 1) and right (1, 0, 0), which are perpendicular in
        // the horizontal plane.
        return new Vec3(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    private static Vec3 rightVector(float yaw) {
        double radians = Math.toRadians(yaw);
        return new Vec3(Math.cos(radians), 0.0D, Math.sin(radians));
    }

    private static boolean hasDisconnected(LivingEntity entity) {
        // Only server players can be disconnected; any other entity counts as active.
        return entity instanceof ServerPlayer player && player.hasDisconnected();
    }
}
