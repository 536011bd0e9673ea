/*
 * Plans the room graph of one tower layer: each step is a row of room nodes, and each node links
 * to nodes on the next row, so that every route from the first row to the last stays within the
 * layer's per-type minimum and maximum counts and any fixed type per step. Feasibility is tracked
 * with PathState, a count of room types seen so far along a route. planLayer runs two generators,
 * a state-keyed path graph and a forward branch builder, and fills rows to their sampled counts
 * with normalizeExactNodeCounts. It then checks each candidate with routePlanIsValid and keeps the
 * one with the highest complexityScore. firstInvalidLayer reuses the same feasibility search to
 * report the first layer whose rules no route can meet.
 */
package com.talrilia.moonspire.developer;

import com.talrilia.moonspire.MoonSpire;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Random;
import java.util.Set;

/**
 * DeveloperTowerDefinition 塔的分支路线规划器。
 *
 * 堆塔的分支不是每张卡自由连边，而是把每个房间类型看成一个“路线状态”：
 * 当前房间、累计火堆/战斗次数都会影响后续是否能凑满塔图规则。只要下一步能满足
 * 后续最小数量、上限和固定位置，就可以从上一排给某个状态开分支。
 */
public final class DeveloperTowerRoutePlanner {
    private DeveloperTowerRoutePlanner() {
    }

    /**
     * A null rule falls back to the default layer 1 and a null random to a fresh Random. The
     * result is empty only when validTypeSequence finds no route at all, or when every attempt and
     * the fallback fail validation. Every attempt seeds its own Random from source, so one seeded
     * Random reproduces the whole plan. A later plan replaces the best only with a strictly higher
     * score, so ties keep the earlier one.
     */
    public static Optional<RoutePlan> planLayer(DeveloperTowerLayerRule layerRule, Random random) {
        DeveloperTowerLayerRule rule = layerRule == null ? DeveloperTowerLayerRule.defaultLayer(1) : layerRule;
        // This route is known to satisfy the layer; it seeds the path graph and is also the single
        // route behind the sequence fallback.
        Optional<List<DeveloperRoomType>> guaranteedSequence = validTypeSequence(rule);
        if (guaranteedSequence.isEmpty()) {
            return Optional.empty();
        }

        Random source = random == null ? new Random() : random;
        RoutePlan best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int attempt = 0; attempt < 24; attempt++) {
            // Each attempt and each generator gets its own seeded Random, so the draws of one
            // generator do not shift those of the other.
            Random attemptRandom = new Random(source.nextLong());
            NodeCountPlan nodeCounts = sampleNodeCounts(rule, attemptRandom);
            List<Optional<RoutePlan>> candidates = List.of(
                    planLayerPathGraph(rule, new Random(attemptRandom.nextLong()), guaranteedSequence.get(), nodeCounts),
                    planLayerBranches(rule, nodeCounts, new Random(attemptRandom.nextLong()))
            );
            for (Optional<RoutePlan> planned : candidates) {
                // A candidate that already passes validation is kept unchanged; otherwise
                // normalizeExactNodeCounts tries to grow its rows to the sampled counts and
                // renumber it. An absent candidate reaches it as null and yields empty.
                Optional<RoutePlan> normalized = planned
                        .filter(routePlan -> routePlanIsValid(routePlan, rule, nodeCounts))
                        .or(() -> normalizeExactNodeCounts(planned.orElse(null), rule, nodeCounts));
                if (normalized.isPresent()) {
                    int score = complexityScore(normalized.get());
                    if (score > bestScore) {
                        best = normalized.get();
                        bestScore = score;
                    }
                }
            }
        }

        // The fallback is built even when an attempt succeeded, so source is advanced the same way
        // either way; its plan is returned only when best stayed null. It tries the path graph
        // first, then the guaranteed sequence copied onto every node of each row.
        Random fallbackRandom = new Random(source.nextLong());
        NodeCountPlan fallbackCounts = sampleNodeCounts(rule, fallbackRandom);
        RoutePlan fallbackPlan = planLayerPathGraph(rule, fallbackRandom, guaranteedSequence.get(), fallbackCounts)
                .or(() -> planLayerSequence(rule, guaranteedSequence.get(), fallbackCounts))
                .orElse(null);
        Optional<RoutePlan> fallback = Optional.ofNullable(fallbackPlan)
                .filter(routePlan -> routePlanIsValid(routePlan, rule, fallbackCounts))
                .or(() -> normalizeExactNodeCounts(fallbackPlan, rule, fallbackCounts));
        return best == null ? fallback : Optional.of(best);
    }

    /**
     * Draws one node count per step from that step's rule, with at least one step even when
     * roomCount is zero or negative. Counts below 1 are raised to 1 later by NodeCountPlan.count.
     */
    private static NodeCountPlan sampleNodeCounts(DeveloperTowerLayerRule rule, Random random) {
        DeveloperTowerLayerRule layerRule = rule == null ? DeveloperTowerLayerRule.defaultLayer(1) : rule;
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (int step = 1; step <= Math.max(1, layerRule.roomCount()); step++) {
            counts.put(step, layerRule.stepRule(step).randomNodeCount(random));
        }
        return new NodeCountPlan(counts);
    }

    /**
     * Builds the graph row by row: types for each row are picked against the states that can
     * arrive there, then connectSteps links the previous row to it, and every node keeps the
     * distinct states of all routes that reach it. Any row that cannot be typed or connected
     * aborts the plan. Finally nodes not on a complete route are dropped and the rest are emitted
     * as PlannedNodes.
     */
    private static Optional<RoutePlan> planLayerBranches(DeveloperTowerLayerRule layerRule, NodeCountPlan nodeCounts, Random random) {
        DeveloperTowerLayerRule rule = layerRule == null ? DeveloperTowerLayerRule.defaultLayer(1) : layerRule;
        int roomCount = Math.max(1, rule.roomCount());

        List<List<PlanNode>> nodesByStep = new ArrayList<>(roomCount);
        List<PathState> previousStates = List.of(PathState.empty());
        for (int step = 1; step <= roomCount; step++) {
            DeveloperTowerLayerRule.StepRule stepRule = rule.stepRule(step);
            int nodeCount = nodeCounts.count(step);
            List<PlanNode> stepNodes = new ArrayList<>(nodeCount);
            // The last argument counts steps left including this one: with roomCount 5 at step 2
            // that is 4. Types are chosen against every distinct state that reached the previous
            // row.
            List<DeveloperRoomType> preferredTypes = preferredTypes(rule, stepRule, previousStates, roomCount - step + 1, nodeCount, random);
            for (int index = 0; index < nodeCount; index++) {
                // Nodes beyond what preferredTypes supplied get any type that at least one
                // arriving state can take.
                DeveloperRoomType type = index < preferredTypes.size()
                        ? preferredTypes.get(index)
                        : chooseAnyViableType(rule, stepRule, previousStates, roomCount - step + 1, random).orElse(null);
                if (type == null) {
                    return Optional.empty();
                }
                stepNodes.add(new PlanNode(step, index, type));
            }
            nodesByStep.add(stepNodes);

            // First-row nodes have no predecessor, so each starts from the empty state; a type
            // that already makes the limits unreachable aborts the plan.
            if (step == 1) {
                List<PathState> states = new ArrayList<>();
                for (PlanNode node : stepNodes) {
                    Optional<PathState> next = PathState.empty().advance(node.roomType(), rule, roomCount - step);
                    if (next.isEmpty()) {
                        return Optional.empty();
                    }
                    node.reachable = true;
                    node.entryStates.add(next.get());
                    states.add(next.get());
                }
                previousStates = distinctStates(states);
                continue;
            }

            // nodesByStep is zero-based, so step - 2 is the row just above the current one.
            List<PlanNode> previousNodes = nodesByStep.get(step - 2);
            if (!connectSteps(rule, previousNodes, stepNodes, roomCount - step, random)) {
                return Optional.empty();
            }
            // The next row's choices are judged against the union of entry states of the reachable
            // nodes in this row.
            List<PathState> states = stepNodes.stream()
                    .filter(node -> node.reachable)
                    .flatMap(node -> node.entryStates.stream())
                    .toList();
            if (states.isEmpty()) {
                return Optional.empty();
            }
            previousStates = distinctStates(states);
        }

        List<PlanNode> finalNodes = nodesByStep.getLast().stream()
                .filter(node -> node.reachable)
                .toList();
        // Every route arriving at the last row must meet each minimum and maximum exactly, not
        // just remain reachable.
        if (finalNodes.isEmpty() || finalNodes.stream().flatMap(node -> node.entryStates.stream()).anyMatch(state -> !state.satisfiesLimits(rule))) {
            return Optional.empty();
        }

        // Keeps only nodes that are both reachable from the first row and able to reach a
        // reachable last-row node.
        Set<PlanNode> useful = usefulNodes(nodesByStep);
        if (useful.isEmpty()) {
            return Optional.empty();
        }
        List<PlannedNode> plannedNodes = new ArrayList<>();
        for (List<PlanNode> stepNodes : nodesByStep) {
            List<PlanNode> visible = stepNodes.stream().filter(useful::contains).toList();
            if (visible.isEmpty()) {
                return Optional.empty();
            }
            for (int visibleIndex = 0; visibleIndex < visible.size(); visibleIndex++) {
                PlanNode node = visible.get(visibleIndex);
                // Links keep the PlanNode ids, step * 1000 + original index, while indexInStep is
                // renumbered over the kept nodes. When pruning removes a node, ids and positions
                // no longer match, routePlanIsValid rejects the plan, and planLayer hands it to
                // normalizeExactNodeCounts, which assigns fresh ids.
                List<Integer> nextIndices = node.nextNodes.stream()
                        .filter(useful::contains)
                        .map(PlanNode::globalIndex)
                        .distinct()
                        .toList();
                // A kept node before the last row must still have a kept successor, or no route
                // passes through it.
                if (node.step() < roomCount && nextIndices.isEmpty()) {
                    return Optional.empty();
                }
                plannedNodes.add(new PlannedNode(node.step(), visibleIndex, node.globalIndex(), node.roomType(), nextIndices));
            }
        }
        return Optional.of(new RoutePlan(rule.layer(), roomCount, plannedNodes));
    }

    /**
     * Builds a plan from a single route: every node in a row gets that route's key for the row, so
     * all nodes in a row share one state and buildRoutePlanFromKeys can link each to any target in
     * its interval. Counts of 2 and 3 on two steps give two copies of the first key and three of
     * the second.
     */
    private static Optional<RoutePlan> planLayerSequence(DeveloperTowerLayerRule rule, List<DeveloperRoomType> sequence, NodeCountPlan nodeCounts) {
        int roomCount = Math.max(1, rule.roomCount());
        if (sequence == null || sequence.size() != roomCount) {
            return Optional.empty();
        }
        // pathGraphKeys is empty when the sequence breaks the layer limits, so the size check also
        // rejects such a sequence.
        List<PathGraphKey> keys = pathGraphKeys(rule, sequence).orElse(List.of());
        if (keys.size() != roomCount) {
            return Optional.empty();
        }
        List<List<PathGraphKey>> keysByStep = new ArrayList<>();
        for (int step = 1; step <= roomCount; step++) {
            List<PathGraphKey> stepKeys = new ArrayList<>();
            for (int index = 0; index < nodeCounts.count(step); index++) {
                stepKeys.add(keys.get(step - 1));
            }
            keysByStep.add(stepKeys);
        }
        return buildRoutePlanFromKeys(rule, nodeCounts, keysByStep);
    }

    /**
     * Brings every row to exactly its sampled node count by cloning existing nodes, then renumbers
     * ids, reorders rows and validates. It can only add nodes: a row already above its count, or
     * with no nodes at all, fails the whole plan.
     */
    private static Optional<RoutePlan> normalizeExactNodeCounts(RoutePlan plan, DeveloperTowerLayerRule rule, NodeCountPlan nodeCounts) {
        if (plan == null || rule == null) {
            return Optional.empty();
        }
        int roomCount = Math.max(1, rule.roomCount());
        if (plan.roomCount() != roomCount) {
            return Optional.empty();
        }
        Map<Integer, List<MutablePlannedNode>> nodesByStep = new LinkedHashMap<>();
        // Clone ids start past the largest existing id, so a clone never collides with an original
        // node before the final renumbering.
        int nextSyntheticGlobalIndex = 0;
        for (PlannedNode node : plan.nodes()) {
            if (node.step() < 1 || node.step() > roomCount) {
                return Optional.empty();
            }
            nodesByStep.computeIfAbsent(node.step(), ignored -> new ArrayList<>()).add(new MutablePlannedNode(node));
            nextSyntheticGlobalIndex = Math.max(nextSyntheticGlobalIndex, node.globalIndex() + 1);
        }

        for (int step = 1; step <= roomCount; step++) {
            List<MutablePlannedNode> stepNodes = nodesByStep.get(step);
            if (stepNodes == null || stepNodes.isEmpty()) {
                return Optional.empty();
            }
            int targetNodeCount = nodeCounts.count(step);
            if (stepNodes.size() > targetNodeCount) {
                return Optional.empty();
            }
            int currentStep = step;
            // Only nodes with successors are cloned, except on the last row, so every clone
            // continues some route; its successor list is copied from its source.
            List<MutablePlannedNode> sourcePool = stepNodes.stream()
                    .filter(node -> currentStep == roomCount || !node.nextIds.isEmpty())
                    .toList();
            if (sourcePool.isEmpty()) {
                return Optional.empty();
            }
            int cursor = 0;
            // Clones are taken round-robin: a row holding A and B with a target of 4 gains a clone
            // of A, then a clone of B.
            while (stepNodes.size() < targetNodeCount) {
                MutablePlannedNode source = sourcePool.get(cursor % sourcePool.size());
                cursor++;
                MutablePlannedNode clone = source.copyWithGlobalIndex(nextSyntheticGlobalIndex++);
                if (step > 1) {
                    // Every node that links to the source also links to the clone, so the clone is
                    // reached by the same routes and inherits their states. First-row clones need
                    // no predecessor.
                    List<MutablePlannedNode> predecessors = nodesByStep.get(step - 1).stream()
                            .filter(previous -> previous.nextIds.contains(source.globalIndex))
                            .toList();
                    if (predecessors.isEmpty()) {
                        return Optional.empty();
                    }
                    for (MutablePlannedNode predecessor : predecessors) {
                        predecessor.nextIds.add(clone.globalIndex);
                    }
                }
                stepNodes.add(clone);
            }
        }

        // Final ids follow the current row order as step * 1000 + index, so the third node on step
        // 2 becomes 2002.
        Map<Integer, Integer> globalIndexRemap = new LinkedHashMap<>();
        for (int step = 1; step <= roomCount; step++) {
            List<MutablePlannedNode> stepNodes = nodesByStep.get(step);
            for (int index = 0; index < stepNodes.size(); index++) {
                globalIndexRemap.put(stepNodes.get(index).globalIndex, step * 1000 + index);
            }
        }

        List<PlannedNode> normalized = new ArrayList<>();
        for (int step = 1; step <= roomCount; step++) {
            List<MutablePlannedNode> stepNodes = nodesByStep.get(step);
            int targetNodeCount = nodeCounts.count(step);
            if (stepNodes == null || stepNodes.size() != targetNodeCount) {
                return Optional.empty();
            }
            for (int index = 0; index < stepNodes.size(); index++) {
                MutablePlannedNode node = stepNodes.get(index);
                // Each successor id is mapped to its new id; ids missing from the remap are
                // dropped.
                normalized.add(node.toPlannedNode(step, index, globalIndexRemap));
            }
        }
        RoutePlan normalizedPlan = new RoutePlan(rule.layer(), roomCount, normalized);
        // Ordering can fail when crossings remain, and the full validation runs again afterward
        // because cloning may have added links that break a route's limits.
        Optional<RoutePlan> ordered = orderPlanForNoCrossing(normalizedPlan, rule, nodeCounts);
        return ordered.filter(routePlan -> routePlanIsValid(routePlan, rule, nodeCounts));
    }

    /**
     * Reorders each row by the barycenter heuristic so links between neighbouring rows stop
     * crossing, then assigns ids from the new order. If crossings remain after all passes the plan
     * is rejected rather than returned crossed.
     */
    private static Optional<RoutePlan> orderPlanForNoCrossing(RoutePlan plan, DeveloperTowerLayerRule rule, NodeCountPlan nodeCounts) {
        if (plan == null || rule == null || nodeCounts == null) {
            return Optional.empty();
        }
        int roomCount = Math.max(1, rule.roomCount());
        if (plan.roomCount() != roomCount) {
            return Optional.empty();
        }

        Map<Integer, List<PlannedNode>> nodesByStep = new LinkedHashMap<>();
        Map<Integer, PlannedNode> byGlobalIndex = new LinkedHashMap<>();
        for (PlannedNode node : plan.nodes()) {
            nodesByStep.computeIfAbsent(node.step(), ignored -> new ArrayList<>()).add(node);
            byGlobalIndex.put(node.globalIndex(), node);
        }

        // Each of the four passes sorts rows downward from row 2, then upward from the
        // second-to-last row. The position snapshot is taken once per sweep, so rows sorted within
        // a sweep still see neighbour positions from the start of that sweep. List.sort is stable,
        // so nodes with equal barycenters keep their current order.
        for (int pass = 0; pass < 4; pass++) {
            Map<Integer, Integer> positionsForward = positionsByGlobalIndex(nodesByStep);
            for (int step = 2; step <= roomCount; step++) {
                List<PlannedNode> stepNodes = nodesByStep.get(step);
                if (stepNodes == null || stepNodes.size() <= 1) {
                    continue;
                }
                int currentStep = step;
                Map<Integer, Integer> positions = positionsForward;
                stepNodes.sort(Comparator.comparingDouble(node -> barycenter(node, currentStep, nodesByStep, byGlobalIndex, positions)));
            }

            Map<Integer, Integer> positionsBackward = positionsByGlobalIndex(nodesByStep);
            for (int step = roomCount - 1; step >= 1; step--) {
                List<PlannedNode> stepNodes = nodesByStep.get(step);
                if (stepNodes == null || stepNodes.size() <= 1) {
                    continue;
                }
                int currentStep = step;
                Map<Integer, Integer> positions = positionsBackward;
                stepNodes.sort(Comparator.comparingDouble(node -> barycenter(node, currentStep, nodesByStep, byGlobalIndex, positions)));
            }
        }

        // A row whose size differs from the sampled count fails here before any id is assigned.
        Map<Integer, Integer> remap = new LinkedHashMap<>();
        List<PlannedNode> ordered = new ArrayList<>();
        for (int step = 1; step <= roomCount; step++) {
            List<PlannedNode> stepNodes = nodesByStep.get(step);
            if (stepNodes == null || stepNodes.size() != nodeCounts.count(step)) {
                return Optional.empty();
            }
            for (int index = 0; index < stepNodes.size(); index++) {
                remap.put(stepNodes.get(index).globalIndex(), step * 1000 + index);
            }
        }
        for (int step = 1; step <= roomCount; step++) {
            List<PlannedNode> stepNodes = nodesByStep.get(step);
            for (int index = 0; index < stepNodes.size(); index++) {
                PlannedNode node = stepNodes.get(index);
                // Links are rewritten to the new ids; ids not present in the plan are dropped and
                // duplicates merged.
                List<Integer> next = node.nextGlobalIndices().stream()
                        .map(remap::get)
                        .filter(nextId -> nextId != null)
                        .distinct()
                        .toList();
                ordered.add(new PlannedNode(step, index, remap.get(node.globalIndex()), node.roomType(), next));
            }
        }
        RoutePlan orderedPlan = new RoutePlan(plan.layer(), roomCount, ordered);
        Map<Integer, List<PlannedNode>> orderedByStep = new LinkedHashMap<>();
        Map<Integer, PlannedNode> orderedByGlobal = new LinkedHashMap<>();
        for (PlannedNode node : orderedPlan.nodes()) {
            orderedByStep.computeIfAbsent(node.step(), ignored -> new ArrayList<>()).add(node);
            orderedByGlobal.put(node.globalIndex(), node);
        }
        return hasNoCrossingEdges(orderedByStep, orderedByGlobal, roomCount) ? Optional.of(orderedPlan) : Optional.empty();
    }

    /**
     * Maps each id to its position in its row; ids are unique across rows, so one map serves all
     * rows.
     */
    private static Map<Integer, Integer> positionsByGlobalIndex(Map<Integer, List<PlannedNode>> nodesByStep) {
        Map<Integer, Integer> positions = new LinkedHashMap<>();
        for (List<PlannedNode> stepNodes : nodesByStep.values()) {
            for (int index = 0; index < stepNodes.size(); index++) {
                positions.put(stepNodes.get(index).globalIndex(), index);
            }
        }
        return positions;
    }

    /**
     * Returns the mean row position of the node's predecessors on the previous row and successors
     * on the next row. With predecessors at 0 and 2 and a successor at 1 the result is 1.0. A node
     * with no neighbours returns its own indexInStep, so it tends to keep its place.
     */
    private static double barycenter(
            PlannedNode node,
            int currentStep,
            Map<Integer, List<PlannedNode>> nodesByStep,
            Map<Integer, PlannedNode> byGlobalIndex,
            Map<Integer, Integer> positions
    ) {
        double total = 0.0D;
        int count = 0;
        List<PlannedNode> previousNodes = nodesByStep.getOrDefault(currentStep - 1, List.of());
        for (PlannedNode previous : previousNodes) {
            if (previous.nextGlobalIndices().contains(node.globalIndex())) {
                Integer position = positions.get(previous.globalIndex());
                if (position != null) {
                    total += position;
                    count++;
                }
            }
        }
        List<PlannedNode> nextNodes = nodesByStep.getOrDefault(currentStep + 1, List.of());
        for (int nextId : node.nextGlobalIndices()) {
            PlannedNode next = byGlobalIndex.get(nextId);
            if (next != null && next.step() == currentStep + 1) {
                Integer position = positions.get(next.globalIndex());
                if (position != null) {
                    total += position;
                    count++;
                }
            }
        }
        return count == 0 ? node.indexInStep() : total / count;
    }

    /**
     * Two links between the same pair of rows cross when their source order and target order are
     * strictly opposite: (0,1) and (1,0) cross, while (0,1) and (1,1), which share a target, do
     * not. A link to a missing id or to a row other than the next also returns false. Every pair
     * of links in a row is compared, so the cost grows with the square of the link count.
     */
    private static boolean hasNoCrossingEdges(Map<Integer, List<PlannedNode>> nodesByStep, Map<Integer, PlannedNode> nodeByGlobalIndex, int roomCount) {
        for (int step = 1; step < roomCount; step++) {
            List<PlannedNode> sources = nodesByStep.getOrDefault(step, List.of());
            List<Edge> edges = new ArrayList<>();
            for (PlannedNode source : sources) {
                for (int nextId : source.nextGlobalIndices()) {
                    PlannedNode next = nodeByGlobalIndex.get(nextId);
                    if (next == null || next.step() != step + 1) {
                        return false;
                    }
                    edges.add(new Edge(source.indexInStep(), next.indexInStep()));
                }
            }
            for (int i = 0; i < edges.size(); i++) {
                Edge first = edges.get(i);
                for (int j = i + 1; j < edges.size(); j++) {
                    Edge second = edges.get(j);
                    if ((first.sourceIndex() < second.sourceIndex() && first.targetIndex() > second.targetIndex())
                            || (first.sourceIndex() > second.sourceIndex() && first.targetIndex() < second.targetIndex())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * One link expressed as the row positions of its two ends.
     */
    private record Edge(int sourceIndex, int targetIndex) {
    }

    /**
     * Accepts a plan only when the room count matches, ids are unique, each row has exactly its
     * sampled count, positions and ids follow step * 1000 + index in list order, no links cross,
     * and every route from the first row through every link stays within the limits and meets them
     * at the last row.
     */
    private static boolean routePlanIsValid(RoutePlan plan, DeveloperTowerLayerRule rule, NodeCountPlan nodeCounts) {
        if (plan == null || rule == null) {
            return false;
        }
        int roomCount = Math.max(1, rule.roomCount());
        if (plan.roomCount() != roomCount) {
            return false;
        }
        Map<Integer, PlannedNode> nodeByGlobalIndex = new LinkedHashMap<>();
        Map<Integer, List<PlannedNode>> nodesByStep = new LinkedHashMap<>();
        for (PlannedNode node : plan.nodes()) {
            // Map.put returns the previous mapping, so a duplicate id is caught in the same pass
            // that indexes the nodes.
            if (node.step() < 1 || node.step() > roomCount
                    || nodeByGlobalIndex.put(node.globalIndex(), node) != null) {
                return false;
            }
            nodesByStep.computeIfAbsent(node.step(), ignored -> new ArrayList<>()).add(node);
        }
        for (int step = 1; step <= roomCount; step++) {
            List<PlannedNode> stepNodes = nodesByStep.getOrDefault(step, List.of());
            if (stepNodes.size() != nodeCounts.count(step)) {
                return false;
            }
            for (int index = 0; index < stepNodes.size(); index++) {
                // This exact id form is what buildRoutePlanFromKeys and the renumbering steps
                // produce; plans with any other numbering fail here.
                if (stepNodes.get(index).indexInStep() != index || stepNodes.get(index).globalIndex() != step * 1000 + index) {
                    return false;
                }
            }
        }
        if (!hasNoCrossingEdges(nodesByStep, nodeByGlobalIndex, roomCount)) {
            return false;
        }

        // statesByNode collects every distinct state that reaches a node. Rows are visited in
        // order and links only go one row down, so a node's list is complete before it is read.
        Map<Integer, List<PathState>> statesByNode = new LinkedHashMap<>();
        for (PlannedNode node : nodesByStep.getOrDefault(1, List.of())) {
            Optional<PathState> state = PathState.empty().advance(node.roomType(), rule, roomCount - 1);
            if (state.isEmpty()) {
                return false;
            }
            statesByNode.put(node.globalIndex(), List.of(state.get()));
        }
        for (int step = 1; step <= roomCount; step++) {
            for (PlannedNode node : nodesByStep.getOrDefault(step, List.of())) {
                List<PathState> states = statesByNode.getOrDefault(node.globalIndex(), List.of());
                // A node with no states is not reached from the first row, which fails the plan.
                if (states.isEmpty()) {
                    return false;
                }
                if (step == roomCount) {
                    if (states.stream().anyMatch(state -> !state.satisfiesLimits(rule))) {
                        return false;
                    }
                    continue;
                }
                if (node.nextGlobalIndices().isEmpty()) {
                    return false;
                }
                for (int nextId : node.nextGlobalIndices()) {
                    PlannedNode next = nodeByGlobalIndex.get(nextId);
                    if (next == null || next.step() != step + 1) {
                        return false;
                    }
                    List<PathState> advanced = new ArrayList<>();
                    for (PathState state : states) {
                        // Every state arriving at the node must extend through every link; a
                        // single route that would break a limit rejects the whole plan.
                        Optional<PathState> nextState = state.advance(next.roomType(), rule, roomCount - next.step());
                        if (nextState.isEmpty()) {
                            return false;
                        }
                        advanced.add(nextState.get());
                    }
                    List<PathState> merged = new ArrayList<>(statesByNode.getOrDefault(next.globalIndex(), List.of()));
                    merged.addAll(advanced);
                    statesByNode.put(next.globalIndex(), distinctStates(merged));
                }
            }
        }
        return true;
    }

    /**
     * Gathers whole valid routes and merges them into a graph whose nodes are PathGraphKeys, so
     * routes share a node only where step, room type and counts agree. The guaranteed route is
     * added first; then a systematic search and up to a fixed number of random routes are tried
     * until enough routes are in and the graph both branches and merges.
     */
    private static Optional<RoutePlan> planLayerPathGraph(DeveloperTowerLayerRule layerRule, Random random, List<DeveloperRoomType> guaranteedSequence, NodeCountPlan nodeCounts) {
        DeveloperTowerLayerRule rule = layerRule == null ? DeveloperTowerLayerRule.defaultLayer(1) : layerRule;
        PathGraphBuilder builder = new PathGraphBuilder(rule, nodeCounts);

        builder.addSequence(guaranteedSequence);

        int roomCount = Math.max(1, rule.roomCount());
        int configuredNodeBudget = nodeCounts.total();
        // The route target is the total node budget clamped to 4..16: a budget of 10 aims for 10
        // routes with max(48, 120) = 120 random tries, and a budget of 2 aims for 4 routes with 48
        // tries.
        int targetSequences = Math.max(4, Math.min(16, configuredNodeBudget));
        for (List<DeveloperRoomType> sequence : collectValidSequences(rule, random, Math.max(targetSequences, configuredNodeBudget))) {
            builder.addSequence(sequence);
        }

        int attempts = Math.max(48, targetSequences * 12);
        for (int attempt = 0; attempt < attempts; attempt++) {
            Optional<List<DeveloperRoomType>> sequence = randomValidSequence(rule, random);
            sequence.ifPresent(builder::addSequence);
            // Stops early once enough routes are in and some node both fans out and some node is
            // entered from two routes.
            if (builder.sequenceCount() >= targetSequences && builder.hasBranchAndMerge()) {
                break;
            }
        }
        // The builder may hold fewer distinct keys per row than the budget; build then repeats
        // keys to reach each count.
        return builder.build();
    }

    private static Optional<RoutePlan> planLayerPathGraph(DeveloperTowerLayerRule layerRule, Random random, List<DeveloperRoomType> guaranteedSequence) {
        return planLayerPathGraph(layerRule, random, guaranteedSequence, sampleNodeCounts(layerRule, random));
    }

    /**
     * Walks the steps once, choosing each room type by weight among the types that keep the limits
     * reachable and still allow a full completion, so the walk only runs out of choices when no
     * completion exists from the current state. The completion memo is fresh for each call.
     */
    private static Optional<List<DeveloperRoomType>> randomValidSequence(DeveloperTowerLayerRule rule, Random random) {
        int roomCount = Math.max(1, rule.roomCount());
        Map<CompletionKey, Boolean> completionMemo = new LinkedHashMap<>();
        List<DeveloperRoomType> sequence = new ArrayList<>(roomCount);
        PathState state = PathState.empty();
        for (int step = 1; step <= roomCount; step++) {
            DeveloperTowerLayerRule.StepRule stepRule = rule.stepRule(step);
            List<SequenceChoice> choices = new ArrayList<>();
            for (DeveloperRoomType type : availableTypes(stepRule)) {
                Optional<PathState> advanced = state.advance(type, rule, roomCount - step);
                if (advanced.isPresent() && canComplete(rule, step + 1, advanced.get(), completionMemo)) {
                    choices.add(new SequenceChoice(type, advanced.get(), sequenceChoiceWeight(rule, stepRule, state, type)));
                }
            }
            if (choices.isEmpty()) {
                return Optional.empty();
            }
            SequenceChoice choice = chooseSequenceChoice(choices, random);
            sequence.add(choice.roomType());
            state = choice.state();
        }
        // The final check rejects a route whose counts miss a minimum or exceed a maximum.
        return state.satisfiesLimits(rule) ? Optional.of(List.copyOf(sequence)) : Optional.empty();
    }

    private static List<List<DeveloperRoomType>> collectValidSequences(DeveloperTowerLayerRule rule, Random random, int limit) {
        // The number of collected routes is clamped to the range 1..64 whatever limit is
        // requested.
        int cappedLimit = Math.max(1, Math.min(64, limit));
        List<List<DeveloperRoomType>> sequences = new ArrayList<>();
        collectValidSequences(rule, 1, PathState.empty(), new ArrayList<>(), new LinkedHashMap<>(), sequences, cappedLimit, random);
        return List.copyOf(sequences);
    }

    /**
     * Depth-first search over room types in shuffled order, pruning any prefix that cannot be
     * completed; each full route that meets the limits is stored as an immutable copy. The search
     * stops as soon as the limit is reached.
     */
    private static void collectValidSequences(
            DeveloperTowerLayerRule rule,
            int step,
            PathState state,
            List<DeveloperRoomType> prefix,
            Map<CompletionKey, Boolean> completionMemo,
            List<List<DeveloperRoomType>> sequences,
            int limit,
            Random random
    ) {
        if (sequences.size() >= limit) {
            return;
        }
        int roomCount = Math.max(1, rule.roomCount());
        if (step > roomCount) {
            if (state.satisfiesLimits(rule)) {
                sequences.add(List.copyOf(prefix));
            }
            return;
        }
        List<DeveloperRoomType> types = new ArrayList<>(availableTypes(rule.stepRule(step)));
        // Shuffling with the given random lets different seeds find different routes first.
        Collections.shuffle(types, random == null ? new Random() : random);
        for (DeveloperRoomType type : types) {
            Optional<PathState> next = state.advance(type, rule, roomCount - step);
            if (next.isEmpty() || !canComplete(rule, step + 1, next.get(), completionMemo)) {
                continue;
            }
            prefix.add(type);
            collectValidSequences(rule, step + 1, next.get(), prefix, completionMemo, sequences, limit, random);
            // The prefix is shared across recursion, so the last type is removed before trying the
            // next sibling.
            prefix.removeLast();
            if (sequences.size() >= limit) {
                return;
            }
        }
    }

    /**
     * Answers whether some choice of types for the remaining steps reaches a state that meets all
     * limits. Results are memoised by step and state; PathState is a record compared by its
     * counts, so routes with equal counts share an entry. The memo only holds for one rule, so
     * each caller creates its own map.
     */
    private static boolean canComplete(
            DeveloperTowerLayerRule rule,
            int step,
            PathState state,
            Map<CompletionKey, Boolean> memo
    ) {
        int roomCount = Math.max(1, rule.roomCount());
        if (step > roomCount) {
            return state.satisfiesLimits(rule);
        }
        CompletionKey key = new CompletionKey(step, state);
        Boolean cached = memo.get(key);
        if (cached != null) {
            return cached;
        }
        DeveloperTowerLayerRule.StepRule stepRule = rule.stepRule(step);
        for (DeveloperRoomType type : availableTypes(stepRule)) {
            Optional<PathState> next = state.advance(type, rule, roomCount - step);
            if (next.isPresent() && canComplete(rule, step + 1, next.get(), memo)) {
                memo.put(key, true);
                return true;
            }
        }
        memo.put(key, false);
        return false;
    }

    /**
     * The step weight, at least 1, plus 3 for each occurrence still missing from the layer
     * minimum: weight 2, minimum 3, count 1 gives 2 + 2 * 3 = 8.
     */
    private static int sequenceChoiceWeight(DeveloperTowerLayerRule rule, DeveloperTowerLayerRule.StepRule stepRule, PathState state, DeveloperRoomType type) {
        int weight = Math.max(1, stepRule.ruleFor(type).weight());
        int missing = Math.max(0, rule.ruleFor(type).minCount() - state.count(type));
        return weight + missing * 3;
    }

    /**
     * Weighted roulette: with weights 3, 1 and 4 the total is 8, rolls 0 to 2 pick the first, 3
     * picks the second and 4 to 7 pick the third.
     */
    private static SequenceChoice chooseSequenceChoice(List<SequenceChoice> choices, Random random) {
        int total = choices.stream().mapToInt(choice -> Math.max(1, choice.weight())).sum();
        int roll = random.nextInt(Math.max(1, total));
        int cursor = 0;
        for (SequenceChoice choice : choices) {
            cursor += Math.max(1, choice.weight());
            if (roll < cursor) {
                return choice;
            }
        }
        return choices.getLast();
    }

    /**
     * Turns a route into one key per step holding the type and the counts after that room. Routes
     * battle, campfire, X and campfire, battle, X differ on steps 1 and 2 but reach the same key
     * on step 3, which is where they merge. A route that breaks the limits gives empty.
     */
    private static Optional<List<PathGraphKey>> pathGraphKeys(DeveloperTowerLayerRule rule, List<DeveloperRoomType> sequence) {
        int roomCount = Math.max(1, rule.roomCount());
        if (sequence == null || sequence.size() != roomCount) {
            return Optional.empty();
        }
        List<PathGraphKey> keys = new ArrayList<>(roomCount);
        PathState state = PathState.empty();
        for (int step = 1; step <= roomCount; step++) {
            DeveloperRoomType type = sequence.get(step - 1);
            Optional<PathState> next = state.advance(type, rule, roomCount - step);
            if (next.isEmpty()) {
                return Optional.empty();
            }
            state = next.get();
            keys.add(new PathGraphKey(step, type, state));
        }
        return state.satisfiesLimits(rule) ? Optional.of(keys) : Optional.empty();
    }

    /**
     * Creates nodes at step * 1000 + index in the given key order and links each to targets in its
     * proportional interval on the next row whose key exactly follows from its own. Row sizes must
     * equal the sampled counts, and any node before the last row left without a link fails the
     * plan.
     */
    private static Optional<RoutePlan> buildRoutePlanFromKeys(DeveloperTowerLayerRule rule, NodeCountPlan nodeCounts, List<List<PathGraphKey>> keysByStep) {
        if (rule == null || nodeCounts == null || keysByStep == null) {
            return Optional.empty();
        }
        int roomCount = Math.max(1, rule.roomCount());
        if (keysByStep.size() != roomCount) {
            return Optional.empty();
        }

        List<PlannedNode> planned = new ArrayList<>();
        for (int step = 1; step <= roomCount; step++) {
            List<PathGraphKey> stepKeys = keysByStep.get(step - 1);
            if (stepKeys == null || stepKeys.size() != nodeCounts.count(step)) {
                return Optional.empty();
            }
            // The last argument is the number of steps after the next row: roomCount - step - 1.
            List<List<Integer>> nextBySource = step < roomCount
                    ? monotonicNextIndicesBySource(stepKeys, keysByStep.get(step), rule, roomCount - step - 1)
                    : List.of();
            if (step < roomCount && nextBySource.isEmpty()) {
                return Optional.empty();
            }
            for (int index = 0; index < stepKeys.size(); index++) {
                PathGraphKey key = stepKeys.get(index);
                if (key.step() != step) {
                    return Optional.empty();
                }
                List<Integer> next = new ArrayList<>();
                if (step < roomCount) {
                    for (int nextIndex : nextBySource.get(index)) {
                        PathGraphKey nextKey = keysByStep.get(step).get(nextIndex);
                        // The check repeats the one in monotonicNextIndicesBySource with the same
                        // remaining count, since roomCount - nextKey.step() equals roomCount -
                        // step - 1.
                        if (canAdvance(key, nextKey, rule, roomCount - nextKey.step())) {
                            next.add((step + 1) * 1000 + nextIndex);
                        }
                    }
                    if (next.isEmpty()) {
                        return Optional.empty();
                    }
                }
                planned.add(new PlannedNode(
                        step,
                        index,
                        step * 1000 + index,
                        key.roomType(),
                        next
                ));
            }
        }
        return Optional.of(new RoutePlan(rule.layer(), roomCount, planned));
    }

    /**
     * Gives each source a contiguous target interval from floor(i * next / current) to floor((i +
     * 1) * next / current), the last one ending at the final target, and keeps targets that follow
     * by canAdvance. Two sources over three targets get 0..1 and 1..2; three sources over two
     * targets get 0, 0..1 and 1. A source's interval ends where the next one starts, so the links
     * never cross. One source with no valid target empties the whole result.
     */
    private static List<List<Integer>> monotonicNextIndicesBySource(
            List<PathGraphKey> currentKeys,
            List<PathGraphKey> nextKeys,
            DeveloperTowerLayerRule rule,
            int remainingAfterNext
    ) {
        int currentCount = currentKeys == null ? 0 : currentKeys.size();
        int nextCount = nextKeys == null ? 0 : nextKeys.size();
        if (currentCount == 0 || nextCount == 0) {
            return List.of();
        }
        List<List<Integer>> nextBySource = new ArrayList<>();
        for (int sourceIndex = 0; sourceIndex < currentCount; sourceIndex++) {
            int start = (int) Math.floor(sourceIndex * (double) nextCount / currentCount);
            int end = sourceIndex == currentCount - 1
                    ? nextCount - 1
                    : (int) Math.floor((sourceIndex + 1) * (double) nextCount / currentCount);
            start = Math.max(0, Math.min(nextCount - 1, start));
            end = Math.max(start, Math.min(nextCount - 1, end));

            List<Integer> targets = new ArrayList<>();
            for (int targetIndex = start; targetIndex <= end; targetIndex++) {
                if (canAdvance(currentKeys.get(sourceIndex), nextKeys.get(targetIndex), rule, remainingAfterNext)) {
                    targets.add(targetIndex);
                }
            }
            if (targets.isEmpty()) {
                return List.of();
            }
            nextBySource.add(List.copyOf(targets));
        }
        return List.copyOf(nextBySource);
    }

    private static int nearestConnectableSource(
            int preferredSource,
            int targetIndex,
            List<PathGraphKey> currentKeys,
            List<PathGraphKey> nextKeys,
            DeveloperTowerLayerRule rule,
            int remainingAfterNext
    ) {
        int currentCount = currentKeys.size();
        for (int distance = 0; distance < currentCount; distance++) {
            int left = preferredSource - distance;
            if (left >= 0 && canAdvance(currentKeys.get(left), nextKeys.get(targetIndex), rule, remainingAfterNext)) {
                return left;
            }
            int right = preferredSource + distance;
            if (right < currentCount && right != left
                    && canAdvance(currentKeys.get(right), nextKeys.get(targetIndex), rule, remainingAfterNext)) {
                return right;
            }
        }
        return -1;
    }

    /**
     * The next key must be on the following step, and advancing the current counts by the next
     * room type must give exactly the next key's counts.
     */
    private static boolean canAdvance(PathGraphKey current, PathGraphKey next, DeveloperTowerLayerRule rule, int remainingAfterNext) {
        if (current == null || next == null || next.step() != current.step() + 1) {
            return false;
        }
        return current.state().advance(next.roomType(), rule, remainingAfterNext)
                .filter(state -> state.equals(next.state()))
                .isPresent();
    }

    /**
     * Keeps at most targetCount keys: first one key per distinct room type in input order, then
     * the remaining slots from the start of the list, and returns them sorted. Keys of types
     * campfire, campfire, battle, X with a target of 3 keep one campfire, the battle and the X.
     */
    private static List<PathGraphKey> diverseKeys(List<PathGraphKey> keys, int targetCount) {
        if (keys == null || keys.size() <= targetCount) {
            return keys == null ? List.of() : List.copyOf(keys);
        }
        List<PathGraphKey> selected = new ArrayList<>();
        Set<DeveloperRoomType> usedTypes = new LinkedHashSet<>();
        for (PathGraphKey key : keys) {
            if (selected.size() >= targetCount) {
                break;
            }
            if (usedTypes.add(key.roomType())) {
                selected.add(key);
            }
        }
        int cursor = 0;
        while (selected.size() < targetCount && cursor < keys.size()) {
            PathGraphKey key = keys.get(cursor++);
            if (!selected.contains(key)) {
                selected.add(key);
            }
        }
        sortPathGraphKeys(selected);
        return List.copyOf(selected);
    }

    /**
     * Orders keys by campfire count, then battle count, then room type, so rows share one ordering
     * and proportional intervals tend to pair keys with similar counts.
     */
    private static void sortPathGraphKeys(List<PathGraphKey> keys) {
        keys.sort(Comparator
                .comparingInt((PathGraphKey key) -> key.state().count(DeveloperRoomType.CAMPFIRE))
                .thenComparingInt(key -> key.state().count(DeveloperRoomType.BATTLE))
                .thenComparingInt(key -> routeTypeOrder(key.roomType())));
    }

    /**
     * Campfire sorts first, battle second, other types by enum order after them, and null last.
     */
    private static int routeTypeOrder(DeveloperRoomType type) {
        if (type == DeveloperRoomType.CAMPFIRE) {
            return 0;
        }
        if (type == DeveloperRoomType.BATTLE) {
            return 1;
        }
        return type == null ? Integer.MAX_VALUE : type.ordinal() + 2;
    }

    /**
     * Scores how varied a plan looks; only relative values matter, since planLayer keeps the
     * highest. Rows with several nodes and several types, fanning nodes, merge nodes and campfires
     * on more than one row add points; link counts far from about 1.45 per non-final node and
     * plans with no single-link node lose points.
     */
    private static int complexityScore(RoutePlan plan) {
        Map<Integer, List<PlannedNode>> byStep = new LinkedHashMap<>();
        Map<Integer, Integer> incoming = new LinkedHashMap<>();
        Set<Integer> campfireSteps = new LinkedHashSet<>();
        int edgeCount = 0;
        int singlePathNodes = 0;
        int branchNodes = 0;
        int nonFinalNodes = 0;
        for (PlannedNode node : plan.nodes()) {
            byStep.computeIfAbsent(node.step(), ignored -> new ArrayList<>()).add(node);
            if (node.roomType() == DeveloperRoomType.CAMPFIRE) {
                campfireSteps.add(node.step());
            }
            int outgoing = node.nextGlobalIndices().size();
            edgeCount += outgoing;
            if (outgoing > 0) {
                nonFinalNodes++;
                if (outgoing == 1) {
                    singlePathNodes++;
                } else {
                    branchNodes++;
                }
            }
            for (int next : node.nextGlobalIndices()) {
                incoming.merge(next, 1, Integer::sum);
            }
        }

        int score = 0;
        // Per row: 3 for more than one node, 4 per distinct type when more than one type appears,
        // 3 plus the link count for each fanning node, and 6 when the row mixes single-link and
        // fanning nodes.
        for (List<PlannedNode> stepNodes : byStep.values()) {
            boolean stepHasSingle = false;
            boolean stepHasBranch = false;
            if (stepNodes.size() > 1) {
                score += 3;
            }
            long distinctTypes = stepNodes.stream()
                    .map(PlannedNode::roomType)
                    .distinct()
                    .count();
            if (distinctTypes > 1) {
                score += (int) distinctTypes * 4;
            }
            for (PlannedNode node : stepNodes) {
                int outgoing = node.nextGlobalIndices().size();
                if (outgoing == 1) {
                    stepHasSingle = true;
                } else if (outgoing > 1) {
                    stepHasBranch = true;
                    score += 3 + outgoing;
                }
            }
            if (stepHasSingle && stepHasBranch) {
                score += 6;
            }
        }

        int mergeNodes = 0;
        // Each node entered by more than one link adds 2 plus its incoming count.
        for (int count : incoming.values()) {
            if (count > 1) {
                mergeNodes++;
                score += 2 + count;
            }
        }
        // A 12-point bonus applies only when single-link, fanning and merge nodes all occur.
        if (singlePathNodes > 0 && branchNodes > 0 && mergeNodes > 0) {
            score += 12;
        }
        // Campfires spread over several rows add 5 per such row; campfires on a single row add
        // nothing.
        if (campfireSteps.size() > 1) {
            score += campfireSteps.size() * 5;
        }

        // With 10 non-final nodes the target is round(14.5) = 15 links and the dense limit
        // round(17.5) = 18, so 20 links cost 2 * 5 + 5 * 2 = 20 points.
        int desiredEdges = Math.max(nonFinalNodes, Math.round(nonFinalNodes * 1.45F));
        int densityPenalty = Math.abs(edgeCount - desiredEdges) * 2;
        int denseLimit = Math.max(nonFinalNodes, Math.round(nonFinalNodes * 1.75F));
        if (edgeCount > denseLimit) {
            densityPenalty += (edgeCount - denseLimit) * 5;
        }
        int missingSinglePenalty = singlePathNodes == 0 ? 14 : 0;
        return score + singlePathNodes * 2 - densityPenalty - missingSinglePenalty;
    }

    /**
     * Checks layers 1 through layerCount, at least one, and returns an error for the first layer
     * where no route meets the rules. An exception while checking a layer is logged and reported
     * as that layer's error, and a null tower gives no error.
     */
    public static Optional<ValidationError> firstInvalidLayer(DeveloperTowerDefinition tower) {
        if (tower == null) {
            return Optional.empty();
        }
        for (int layer = 1; layer <= Math.max(1, tower.layerCount()); layer++) {
            DeveloperTowerLayerRule rule = tower.layerRule(layer);
            try {
                if (validTypeSequence(rule).isEmpty()) {
                    return Optional.of(validationError(layer, rule));
                }
            } catch (RuntimeException exception) {
                MoonSpire.LOGGER.warn("Failed to validate tower route layer {} for tower {}.", layer, tower.id(), exception);
                return Optional.of(validationError(layer, rule));
            }
        }
        return Optional.empty();
    }

    /**
     * Breadth-first search over route states, one step at a time, where each state keeps the first
     * type sequence that reached it. Among final states meeting every limit it returns the
     * sequence with the highest total step weight. It is empty as soon as a step leaves no state,
     * or when no final state meets the limits.
     */
    private static Optional<List<DeveloperRoomType>> validTypeSequence(DeveloperTowerLayerRule layerRule) {
        DeveloperTowerLayerRule rule = layerRule == null ? DeveloperTowerLayerRule.defaultLayer(1) : layerRule;
        Map<PathState, List<DeveloperRoomType>> states = new LinkedHashMap<>();
        states.put(PathState.empty(), List.of());
        int roomCount = Math.max(1, rule.roomCount());
        for (int step = 1; step <= roomCount; step++) {
            DeveloperTowerLayerRule.StepRule stepRule = rule.stepRule(step);
            List<DeveloperRoomType> types = availableTypes(stepRule);
            Map<PathState, List<DeveloperRoomType>> nextStates = new LinkedHashMap<>();
            for (Map.Entry<PathState, List<DeveloperRoomType>> entry : states.entrySet()) {
                for (DeveloperRoomType type : types) {
                    Optional<PathState> next = entry.getKey().advance(type, rule, roomCount - step);
                    if (next.isEmpty()) {
                        continue;
                    }
                    List<DeveloperRoomType> sequence = new ArrayList<>(entry.getValue());
                    sequence.add(type);
                    // Routes with equal counts behave alike on every later step, so keeping one
                    // sequence per state loses no feasibility, though the weight comparison only
                    // sees those kept sequences.
                    nextStates.putIfAbsent(next.get(), List.copyOf(sequence));
                }
            }
            if (nextStates.isEmpty()) {
                return Optional.empty();
            }
            states = nextStates;
        }
        return states.entrySet().stream()
                .filter(entry -> entry.getKey().satisfiesLimits(rule))
                .max(Comparator.comparingInt(entry -> sequenceWeight(rule, entry.getValue())))
                .map(Map.Entry::getValue);
    }

    /**
     * Sums each step's weight for the chosen type, at least 1 per step.
     */
    private static int sequenceWeight(DeveloperTowerLayerRule rule, List<DeveloperRoomType> sequence) {
        int weight = 0;
        for (int step = 1; step <= sequence.size(); step++) {
            weight += Math.max(1, rule.stepRule(step).ruleFor(sequence.get(step - 1)).weight());
        }
        return weight;
    }

    /**
     * Picks up to nodeCount types for a row. A fixed step gets its fixed type on every node.
     * Otherwise types that some arriving route needs now to reach its minimum come first, in
     * descending weight, followed by weighted picks that avoid repeats where possible, and the
     * result is shuffled. The list can be shorter than nodeCount when no more types fit.
     */
    private static List<DeveloperRoomType> preferredTypes(
            DeveloperTowerLayerRule layerRule,
            DeveloperTowerLayerRule.StepRule stepRule,
            List<PathState> previousStates,
            int remainingIncludingCurrent,
            int nodeCount,
            Random random
    ) {
        DeveloperRoomType fixed = stepRule.fixedType();
        if (fixed != null) {
            List<DeveloperRoomType> fixedTypes = new ArrayList<>();
            for (int i = 0; i < nodeCount; i++) {
                fixedTypes.add(fixed);
            }
            return fixedTypes;
        }
        List<DeveloperRoomType> result = new ArrayList<>();
        for (DeveloperRoomType type : sortedTypes(stepRule)) {
            if (result.size() >= nodeCount) {
                break;
            }
            if (mustAddType(layerRule, type, previousStates, remainingIncludingCurrent)
                    && viableForAnyState(layerRule, stepRule, previousStates, type, remainingIncludingCurrent - 1)) {
                result.add(type);
            }
        }
        while (result.size() < nodeCount) {
            Optional<DeveloperRoomType> next = chooseWeightedType(layerRule, stepRule, previousStates, remainingIncludingCurrent - 1, random, result);
            if (next.isEmpty()) {
                break;
            }
            result.add(next.get());
        }
        // Shuffling keeps the forced types from always taking the leftmost positions of the row.
        Collections.shuffle(result, random);
        return result;
    }

    private static Optional<DeveloperRoomType> chooseAnyViableType(
            DeveloperTowerLayerRule layerRule,
            DeveloperTowerLayerRule.StepRule stepRule,
            List<PathState> previousStates,
            int remainingIncludingCurrent,
            Random random
    ) {
        return chooseWeightedType(layerRule, stepRule, previousStates, remainingIncludingCurrent - 1, random, List.of());
    }

    /**
     * Weighted pick among enabled types that at least one arriving state can take. Types already
     * in alreadyUsed are skipped until that list is at least as long as the set of route types; if
     * skipping leaves nothing, repeats are allowed again.
     */
    private static Optional<DeveloperRoomType> chooseWeightedType(
            DeveloperTowerLayerRule layerRule,
            DeveloperTowerLayerRule.StepRule stepRule,
            List<PathState> previousStates,
            int remainingAfterCurrent,
            Random random,
            List<DeveloperRoomType> alreadyUsed
    ) {
        List<DeveloperRoomType> viable = sortedTypes(stepRule).stream()
                .filter(type -> !alreadyUsed.contains(type) || alreadyUsed.size() >= DeveloperRoomType.routeTypes().size())
                .filter(type -> viableForAnyState(layerRule, stepRule, previousStates, type, remainingAfterCurrent))
                .toList();
        if (viable.isEmpty() && !alreadyUsed.isEmpty()) {
            viable = sortedTypes(stepRule).stream()
                    .filter(type -> viableForAnyState(layerRule, stepRule, previousStates, type, remainingAfterCurrent))
                    .toList();
        }
        if (viable.isEmpty()) {
            return Optional.empty();
        }
        int total = viable.stream().mapToInt(type -> choiceWeight(layerRule, stepRule, previousStates, remainingAfterCurrent, type)).sum();
        int roll = random.nextInt(Math.max(1, total));
        int cursor = 0;
        for (DeveloperRoomType type : viable) {
            cursor += choiceWeight(layerRule, stepRule, previousStates, remainingAfterCurrent, type);
            if (roll < cursor) {
                return Optional.of(type);
            }
        }
        return Optional.of(viable.getLast());
    }

    /**
     * The step weight plus 3 per occurrence still missing on the neediest arriving route: minimum
     * 2 with arriving counts 0 and 1 gives weight + 6.
     */
    private static int choiceWeight(
            DeveloperTowerLayerRule layerRule,
            DeveloperTowerLayerRule.StepRule stepRule,
            List<PathState> previousStates,
            int remainingAfterCurrent,
            DeveloperRoomType type
    ) {
        int weight = Math.max(1, stepRule.ruleFor(type).weight());
        int min = layerRule.ruleFor(type).minCount();
        if (min <= 0 || previousStates == null) {
            return weight;
        }
        int missing = previousStates.stream()
                .mapToInt(state -> Math.max(0, min - state.count(type)))
                .max()
                .orElse(0);
        return weight + missing * 3;
    }

    /**
     * Links the reachable nodes of one row to the next row using the same proportional intervals
     * as monotonicNextIndicesBySource, so the links never cross. Each source links to the first
     * and last valid target in its interval, and sometimes the middle one. Each target still
     * unlinked then takes the first source whose interval covers it. Any source or target that
     * cannot be linked fails the row.
     */
    private static boolean connectSteps(
            DeveloperTowerLayerRule layerRule,
            List<PlanNode> previousNodes,
            List<PlanNode> nextNodes,
            int remainingAfterNext,
            Random random
    ) {
        List<PlanNode> reachablePrevious = previousNodes.stream()
                .filter(node -> node.reachable)
                .toList();
        if (reachablePrevious.isEmpty()) {
            return false;
        }

        int previousCount = reachablePrevious.size();
        int nextCount = nextNodes.size();
        if (nextCount == 0) {
            return false;
        }
        // Two sources over four targets get intervals 0..2 and 2..3; neighbouring intervals share
        // their boundary target, which is where routes can merge.
        List<int[]> intervals = new ArrayList<>(previousCount);
        for (int index = 0; index < previousCount; index++) {
            int start = (int) Math.floor(index * (double) nextCount / previousCount);
            int end = index == previousCount - 1
                    ? nextCount - 1
                    : (int) Math.floor((index + 1) * (double) nextCount / previousCount);
            start = Math.max(0, Math.min(nextCount - 1, start));
            end = Math.max(start, Math.max(0, Math.min(nextCount - 1, end)));
            intervals.add(new int[]{start, end});
        }

        for (int index = 0; index < previousCount; index++) {
            PlanNode previous = reachablePrevious.get(index);
            int[] interval = intervals.get(index);
            List<PlanNode> candidates = nextNodes.subList(interval[0], interval[1] + 1).stream()
                    .filter(next -> canConnect(layerRule, previous, next, remainingAfterNext))
                    .toList();
            if (candidates.isEmpty()) {
                return false;
            }
            List<PlanNode> chosen = new ArrayList<>();
            chosen.add(candidates.getFirst());
            if (candidates.size() > 1) {
                PlanNode last = candidates.getLast();
                if (!chosen.contains(last)) {
                    chosen.add(last);
                }
            }
            // The middle target is added on a coin flip, so only intervals with three or more
            // valid targets can fan out three ways.
            if (candidates.size() > 2 && random.nextBoolean()) {
                PlanNode middle = candidates.get(candidates.size() / 2);
                if (!chosen.contains(middle)) {
                    chosen.add(middle);
                }
            }
            for (PlanNode next : chosen) {
                addEdge(layerRule, previous, next, remainingAfterNext);
            }
        }

        // A target no source chose would be left unreachable, so it is linked to the first
        // covering source that can reach it.
        for (int targetIndex = 0; targetIndex < nextCount; targetIndex++) {
            PlanNode next = nextNodes.get(targetIndex);
            if (next.reachable) {
                continue;
            }
            boolean connected = false;
            for (int sourceIndex = 0; sourceIndex < previousCount; sourceIndex++) {
                int[] interval = intervals.get(sourceIndex);
                if (targetIndex < interval[0] || targetIndex > interval[1]) {
                    continue;
                }
                PlanNode previous = reachablePrevious.get(sourceIndex);
                if (canConnect(layerRule, previous, next, remainingAfterNext)) {
                    addEdge(layerRule, previous, next, remainingAfterNext);
                    connected = true;
                    break;
                }
            }
            if (!connected) {
                return false;
            }
        }
        return nextNodes.stream().anyMatch(node -> node.reachable);
    }

    /**
     * Every state arriving at the source must be able to take the target's type; one failing route
     * blocks the link.
     */
    private static boolean canConnect(DeveloperTowerLayerRule layerRule, PlanNode previous, PlanNode next, int remainingAfterNext) {
        return previous.entryStates.stream()
                .allMatch(state -> state.advance(next.roomType(), layerRule, remainingAfterNext).isPresent());
    }

    /**
     * Records the link once and passes every arriving state of the source on to the target,
     * deduplicated.
     */
    private static void addEdge(DeveloperTowerLayerRule layerRule, PlanNode previous, PlanNode next, int remainingAfterNext) {
        List<PathState> advanced = previous.entryStates.stream()
                .map(state -> state.advance(next.roomType(), layerRule, remainingAfterNext))
                .flatMap(Optional::stream)
                .toList();
        if (advanced.isEmpty()) {
            return;
        }
        if (!previous.nextNodes.contains(next)) {
            previous.nextNodes.add(next);
        }
        next.reachable = true;
        next.entryStates.addAll(advanced);
        // distinctStates returns a mutable list, which later addEdge calls rely on when they
        // append more states.
        next.entryStates = distinctStates(next.entryStates);
    }

    /**
     * A backward pass marks nodes that lead to a reachable last-row node; a breadth-first walk
     * from the marked first-row nodes then keeps only marked nodes reachable from the start.
     */
    private static Set<PlanNode> usefulNodes(List<List<PlanNode>> nodesByStep) {
        Set<PlanNode> canReachEnd = new LinkedHashSet<>(nodesByStep.getLast().stream()
                .filter(node -> node.reachable)
                .toList());
        for (int i = nodesByStep.size() - 2; i >= 0; i--) {
            for (PlanNode node : nodesByStep.get(i)) {
                if (node.reachable && node.nextNodes.stream().anyMatch(canReachEnd::contains)) {
                    canReachEnd.add(node);
                }
            }
        }
        Set<PlanNode> reachableFromStart = new LinkedHashSet<>();
        Queue<PlanNode> queue = new ArrayDeque<>(nodesByStep.getFirst().stream()
                .filter(canReachEnd::contains)
                .toList());
        while (!queue.isEmpty()) {
            PlanNode node = queue.remove();
            if (!reachableFromStart.add(node)) {
                continue;
            }
            for (PlanNode next : node.nextNodes) {
                if (canReachEnd.contains(next)) {
                    queue.add(next);
                }
            }
        }
        return reachableFromStart;
    }

    /**
     * Enabled route types of the step in descending weight; the sort is stable, so equal weights
     * keep the map's iteration order.
     */
    private static List<DeveloperRoomType> sortedTypes(DeveloperTowerLayerRule.StepRule stepRule) {
        return stepRule.typeRules().entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getKey().routeType())
                .filter(entry -> entry.getValue().enabled())
                .sorted(Comparator.comparingInt((Map.Entry<DeveloperRoomType, DeveloperTowerLayerRule.RoomTypeRule> entry) -> entry.getValue().weight()).reversed())
                .map(Map.Entry::getKey)
                .toList();
    }

    /**
     * A fixed step offers only its fixed type, whether or not the step enables it.
     */
    private static List<DeveloperRoomType> availableTypes(DeveloperTowerLayerRule.StepRule stepRule) {
        DeveloperRoomType fixed = stepRule.fixedType();
        return fixed == null ? sortedTypes(stepRule) : List.of(fixed);
    }

    private static boolean viableForAnyState(
            DeveloperTowerLayerRule layerRule,
            DeveloperTowerLayerRule.StepRule stepRule,
            List<PathState> previousStates,
            DeveloperRoomType type,
            int remainingAfterCurrent
    ) {
        if (!stepRule.ruleFor(type).enabled()) {
            return false;
        }
        return previousStates.stream().anyMatch(state -> state.advance(type, layerRule, remainingAfterCurrent).isPresent());
    }

    /**
     * True when some arriving route can only reach the minimum by taking this type now and on
     * every later step: minimum 3, count 1 and 2 steps left including this one gives 1 + 2 <= 3.
     */
    private static boolean mustAddType(DeveloperTowerLayerRule layerRule, DeveloperRoomType type, List<PathState> previousStates, int remainingIncludingCurrent) {
        int min = layerRule.ruleFor(type).minCount();
        if (min <= 0) {
            return false;
        }
        return previousStates.stream().anyMatch(state -> state.count(type) + remainingIncludingCurrent <= min);
    }

    /**
     * A maximum counts only when positive and not below the minimum; otherwise 0 is returned,
     * which callers read as no upper limit. Minimum 3 with maximum 2 gives 0.
     */
    private static int effectiveMaxCount(DeveloperTowerLayerRule.RoomTypeRule rule) {
        if (rule == null) {
            return 0;
        }
        int max = rule.maxCount();
        int min = rule.minCount();
        return max > 0 && max >= min ? max : 0;
    }

    /**
     * Removes duplicate states while keeping first-seen order.
     */
    private static List<PathState> distinctStates(List<PathState> states) {
        Map<PathState, PathState> distinct = new LinkedHashMap<>();
        for (PathState state : states) {
            distinct.putIfAbsent(state, state);
        }
        return new ArrayList<>(distinct.values());
    }

    /**
     * Reports the diagnosed type with its layer-wide minimum and maximum; a null rule reports
     * battle with a disabled rule.
     */
    private static ValidationError validationError(int layer, DeveloperTowerLayerRule rule) {
        DeveloperRoomType type = rule == null ? DeveloperRoomType.BATTLE : diagnosedInvalidType(rule);
        DeveloperTowerLayerRule.RoomTypeRule typeRule = rule == null
                ? DeveloperTowerLayerRule.RoomTypeRule.disabled()
                : rule.ruleFor(type);
        return new ValidationError(layer, type, typeRule.minCount(), typeRule.maxCount());
    }

    /**
     * Prefers a type whose own rules cannot be met; otherwise blames the most constrained type.
     */
    private static DeveloperRoomType diagnosedInvalidType(DeveloperTowerLayerRule rule) {
        DeveloperRoomType structurallyInvalid = structurallyInvalidType(rule);
        return structurallyInvalid == null ? mostConstrainedType(rule) : structurallyInvalid;
    }

    /**
     * A type is blamed when its minimum exceeds the room count, or exceeds the number of steps
     * that offer it, where a step offers it by being fixed to it or by being unfixed and enabling
     * it. Types are checked in routeTypes order and the first failing one is returned.
     */
    private static DeveloperRoomType structurallyInvalidType(DeveloperTowerLayerRule rule) {
        int roomCount = Math.max(1, rule.roomCount());
        for (DeveloperRoomType type : DeveloperRoomType.routeTypes()) {
            DeveloperTowerLayerRule.RoomTypeRule typeRule = rule.ruleFor(type);
            int max = effectiveMaxCount(typeRule);
            if (max > 0 && typeRule.minCount() > max) {
                return type;
            }
            if (typeRule.minCount() > roomCount) {
                return type;
            }
            int availableSteps = 0;
            for (int step = 1; step <= roomCount; step++) {
                DeveloperTowerLayerRule.StepRule stepRule = rule.stepRule(step);
                DeveloperRoomType fixed = stepRule.fixedType();
                if (fixed == type || (fixed == null && stepRule.ruleFor(type).enabled())) {
                    availableSteps++;
                }
            }
            if (availableSteps < typeRule.minCount()) {
                return type;
            }
        }
        return null;
    }

    /**
     * Among enabled layer rules, the type with the largest minimum plus effective maximum; battle
     * when none are enabled.
     */
    private static DeveloperRoomType mostConstrainedType(DeveloperTowerLayerRule rule) {
        return rule.roomTypeRules().entrySet().stream()
                .filter(entry -> entry.getValue().enabled())
                .max(Comparator.comparingInt(entry -> entry.getValue().minCount() + effectiveMaxCount(entry.getValue())))
                .map(Map.Entry::getKey)
                .orElse(DeveloperRoomType.BATTLE);
    }

    /**
     * A finished plan for one layer; the constructor clamps layer and room count to at least 1 and
     * stores an immutable copy of the nodes.
     */
    public record RoutePlan(int layer, int roomCount, List<PlannedNode> nodes) {
        public RoutePlan {
            layer = Math.max(1, layer);
            roomCount = Math.max(1, roomCount);
            nodes = List.copyOf(nodes == null ? List.of() : nodes);
        }
    }

    /**
     * One room of a plan: its step, position in the row, id and the ids of its successors on the
     * next row. Null type becomes battle and the successor list is stored as an immutable copy.
     */
    public record PlannedNode(int step, int indexInStep, int globalIndex, DeveloperRoomType roomType, List<Integer> nextGlobalIndices) {
        public PlannedNode {
            step = Math.max(1, step);
            indexInStep = Math.max(0, indexInStep);
            globalIndex = Math.max(0, globalIndex);
            roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
            nextGlobalIndices = List.copyOf(nextGlobalIndices == null ? List.of() : nextGlobalIndices);
        }
    }

    public record ValidationError(int layer, DeveloperRoomType roomType, int minCount, int maxCount) {
        public ValidationError {
            layer = Math.max(1, layer);
            roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
            minCount = Math.max(0, minCount);
            maxCount = Math.max(0, maxCount);
        }

        /**
         * The key is the same for every error; the layer, type and counts carry the details.
         */
        public String translationKey() {
            return "debug.moonspire.tower_route_invalid";
        }
    }

    /**
     * Node count per step, read-only after construction.
     */
    private record NodeCountPlan(Map<Integer, Integer> counts) {
        private NodeCountPlan {
            counts = Map.copyOf(counts == null ? Map.of() : counts);
        }

        /**
         * Steps with no entry, and entries below 1, count as one node.
         */
        private int count(int step) {
            return Math.max(1, counts.getOrDefault(step, 1));
        }

        /**
         * Sums only the steps present in the map, each clamped to at least 1.
         */
        private int total() {
            return counts.values().stream()
                    .mapToInt(value -> Math.max(1, value))
                    .sum();
        }
    }

    /**
     * Memo key for canComplete: the step about to be chosen and the counts so far.
     */
    private record CompletionKey(int step, PathState state) {
    }

    private record SequenceChoice(DeveloperRoomType roomType, PathState state, int weight) {
        private SequenceChoice {
            roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
            state = state == null ? PathState.empty() : state;
            weight = Math.max(1, weight);
        }
    }

    /**
     * Identity of a path-graph node: step, room type and the counts after that room; equal keys
     * from different routes become one node.
     */
    private record PathGraphKey(int step, DeveloperRoomType roomType, PathState state) {
        private PathGraphKey {
            step = Math.max(1, step);
            roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
            state = state == null ? PathState.empty() : state;
        }
    }

    private static final class PathGraphNode {
        private final PathGraphKey key;
        private final Set<PathGraphKey> nextKeys = new LinkedHashSet<>();

        private PathGraphNode(PathGraphKey key) {
            this.key = key;
        }
    }

    /**
     * Merges whole routes into a graph keyed by PathGraphKey while keeping each row within its
     * node budget. The links recorded here only feed hasBranchAndMerge; build derives the plan's
     * links again from the keys through buildRoutePlanFromKeys.
     */
    private static final class PathGraphBuilder {
        private final DeveloperTowerLayerRule rule;
        private final NodeCountPlan nodeCounts;
        private final Map<PathGraphKey, PathGraphNode> nodes = new LinkedHashMap<>();
        private final Map<Integer, LinkedHashSet<PathGraphKey>> nodesByStep = new LinkedHashMap<>();
        private final Set<List<PathGraphKey>> sequences = new LinkedHashSet<>();

        private PathGraphBuilder(DeveloperTowerLayerRule rule, NodeCountPlan nodeCounts) {
            this.rule = rule == null ? DeveloperTowerLayerRule.defaultLayer(1) : rule;
            this.nodeCounts = nodeCounts == null ? sampleNodeCounts(this.rule, new Random()) : nodeCounts;
        }

        /**
         * Rejects a route that is invalid, already added, or that would add a new key to a row
         * already at its budget. All checks run before any node or link is recorded, so a rejected
         * route leaves the graph unchanged.
         */
        private boolean addSequence(List<DeveloperRoomType> sequence) {
            Optional<List<PathGraphKey>> planned = pathGraphKeys(rule, sequence);
            if (planned.isEmpty()) {
                return false;
            }
            List<PathGraphKey> keys = List.copyOf(planned.get());
            if (sequences.contains(keys)) {
                return false;
            }
            for (PathGraphKey key : keys) {
                LinkedHashSet<PathGraphKey> stepNodes = nodesByStep.computeIfAbsent(key.step(), ignored -> new LinkedHashSet<>());
                if (!nodes.containsKey(key) && stepNodes.size() >= nodeBudget(key.step())) {
                    return false;
                }
            }
            sequences.add(keys);

            PathGraphNode previous = null;
            for (PathGraphKey key : keys) {
                PathGraphNode node = nodes.computeIfAbsent(key, PathGraphNode::new);
                nodesByStep.computeIfAbsent(key.step(), ignored -> new LinkedHashSet<>()).add(key);
                if (previous != null) {
                    previous.nextKeys.add(key);
                }
                previous = node;
            }
            return true;
        }

        private int sequenceCount() {
            return sequences.size();
        }

        /**
         * True when some node has more than one successor and some node has more than one
         * predecessor.
         */
        private boolean hasBranchAndMerge() {
            boolean hasBranch = nodes.values().stream().anyMatch(node -> node.nextKeys.size() > 1);
            if (!hasBranch) {
                return false;
            }
            Map<PathGraphKey, Integer> incoming = incomingCounts();
            return incoming.values().stream().anyMatch(count -> count > 1);
        }

        /**
         * Per row, takes the distinct keys in sorted order, trims them to the budget with
         * diverseKeys, and pads a short row by repeating keys in turn: two keys with a budget of 5
         * become k0, k1, k0, k1, k0. The second sort puts copies of a key next to each other
         * before links are assigned.
         */
        private Optional<RoutePlan> build() {
            if (sequences.isEmpty() || nodes.isEmpty()) {
                return Optional.empty();
            }
            int roomCount = Math.max(1, rule.roomCount());
            List<List<PathGraphKey>> keysByStep = new ArrayList<>();
            for (int step = 1; step <= roomCount; step++) {
                List<PathGraphKey> stepKeys = new ArrayList<>(nodesByStep.getOrDefault(step, new LinkedHashSet<>()));
                if (stepKeys.isEmpty()) {
                    return Optional.empty();
                }
                sortPathGraphKeys(stepKeys);
                int targetCount = nodeBudget(step);
                if (stepKeys.size() > targetCount) {
                    stepKeys = diverseKeys(stepKeys, targetCount);
                }
                int cursor = 0;
                while (stepKeys.size() < targetCount) {
                    stepKeys.add(stepKeys.get(cursor % stepKeys.size()));
                    cursor++;
                }
                sortPathGraphKeys(stepKeys);
                keysByStep.add(List.copyOf(stepKeys));
            }
            return buildRoutePlanFromKeys(rule, nodeCounts, keysByStep);
        }

        private Map<PathGraphKey, Integer> incomingCounts() {
            Map<PathGraphKey, Integer> incoming = new LinkedHashMap<>();
            for (PathGraphNode node : nodes.values()) {
                for (PathGraphKey next : node.nextKeys) {
                    incoming.merge(next, 1, Integer::sum);
                }
            }
            return incoming;
        }

        private int nodeBudget(int step) {
            return nodeCounts.count(step);
        }
    }

    /**
     * Working node for planLayerBranches, whose successors and arriving states grow while rows are
     * linked.
     */
    private static final class PlanNode {
        private final int step;
        private final int index;
        private final DeveloperRoomType roomType;
        private final List<PlanNode> nextNodes = new ArrayList<>();
        /**
         * Distinct states of all routes reaching this node so far; links are only added when every
         * one of them can take the next node's type.
         */
        private List<PathState> entryStates = new ArrayList<>();
        /**
         * Set once a link or first-row placement reaches the node; unreachable nodes are skipped
         * as link sources.
         */
        private boolean reachable;

        private PlanNode(int step, int index, DeveloperRoomType roomType) {
            this.step = step;
            this.index = index;
            this.roomType = roomType;
        }

        private int step() {
            return step;
        }

        private int index() {
            return index;
        }

        private DeveloperRoomType roomType() {
            return roomType;
        }

        /**
         * Ids stay distinct across rows only while a row holds fewer than 1000 nodes.
         */
        private int globalIndex() {
            return step * 1000 + index;
        }
    }

    /**
     * Editable copy of a PlannedNode used while rows are padded; ids are rewritten at the end.
     */
    private static final class MutablePlannedNode {
        private final int globalIndex;
        private final DeveloperRoomType roomType;
        private final List<Integer> nextIds;

        private MutablePlannedNode(PlannedNode node) {
            this.globalIndex = node.globalIndex();
            this.roomType = node.roomType();
            this.nextIds = new ArrayList<>(node.nextGlobalIndices());
        }

        /**
         * The clone gets its own copy of the successor ids, so later edits to either node do not
         * affect the other.
         */
        private MutablePlannedNode copyWithGlobalIndex(int nextGlobalIndex) {
            return new MutablePlannedNode(nextGlobalIndex, roomType, nextIds);
        }

        private MutablePlannedNode(int globalIndex, DeveloperRoomType roomType, List<Integer> nextIds) {
            this.globalIndex = globalIndex;
            this.roomType = roomType == null ? DeveloperRoomType.BATTLE : roomType;
            this.nextIds = new ArrayList<>(nextIds == null ? List.of() : nextIds);
        }

        /**
         * Uses the final id form for this node and maps successors through the remap, dropping ids
         * it does not contain.
         */
        private PlannedNode toPlannedNode(int step, int indexInStep, Map<Integer, Integer> globalIndexRemap) {
            int globalIndex = step * 1000 + indexInStep;
            List<Integer> remappedNextIds = nextIds.stream()
                    .map(globalIndexRemap::get)
                    .filter(nextId -> nextId != null)
                    .distinct()
                    .toList();
            return new PlannedNode(step, indexInStep, globalIndex, roomType, remappedNextIds);
        }
    }

    /**
     * Room-type counts along one route; as a record its equality and hash depend only on the
     * counts, which lets equal routes share map keys and memo entries.
     */
    private record PathState(Map<DeveloperRoomType, Integer> counts) {
        private static PathState empty() {
            return new PathState(Map.of());
        }

        /**
         * Returns the counts after one more room of the given type, or empty when some limit can
         * no longer be met with the steps left after it.
         */
        private Optional<PathState> advance(DeveloperRoomType type, DeveloperTowerLayerRule layerRule, int remainingAfterCurrent) {
            Map<DeveloperRoomType, Integer> next = new EnumMap<>(DeveloperRoomType.class);
            next.putAll(counts);
            next.merge(type, 1, Integer::sum);
            PathState state = new PathState(Map.copyOf(next));
            return state.canStillSatisfy(layerRule, remainingAfterCurrent) ? Optional.of(state) : Optional.empty();
        }

        private int count(DeveloperRoomType type) {
            return counts.getOrDefault(type, 0);
        }

        /**
         * A state stays possible while no type exceeds its effective maximum and every minimum
         * could still be reached if all remaining steps took that type: minimum 2 for campfire
         * with count 0 and one step left fails because 0 + 1 < 2.
         */
        private boolean canStillSatisfy(DeveloperTowerLayerRule layerRule, int remainingAfterCurrent) {
            for (DeveloperRoomType type : DeveloperRoomType.routeTypes()) {
                DeveloperTowerLayerRule.RoomTypeRule rule = layerRule.ruleFor(type);
                int count = count(type);
                int max = effectiveMaxCount(rule);
                if (max > 0 && count > max) {
                    return false;
                }
                if (count + remainingAfterCurrent < rule.minCount()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Final check at the last step: every route type must be at or above its minimum and, when
         * a maximum applies, at or below it.
         */
        private boolean satisfiesLimits(DeveloperTowerLayerRule layerRule) {
            for (DeveloperRoomType type : DeveloperRoomType.routeTypes()) {
                DeveloperTowerLayerRule.RoomTypeRule rule = layerRule.ruleFor(type);
                int count = count(type);
                if (count < rule.minCount()) {
                    return false;
                }
                int max = effectiveMaxCount(rule);
                if (max > 0 && count > max) {
                    return false;
                }
            }
            return true;
        }
    }
}
