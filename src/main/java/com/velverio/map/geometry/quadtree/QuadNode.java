/*
 * Indexes graphics by their extents in a region quadtree, so drawing, hit tests and searches visit
 * only quadrants near the query. A node keeps up to eight graphics in its own list. The next
 * insert splits it: each graphic that fits wholly inside one quadrant moves to a child created on
 * demand, while graphics crossing a midline stay with the node. Drawing, the intersect and
 * contains checks, and search each handle the node's own list first. They then recurse into
 * children whose quadrant passes the same test.
 */
package com.velverio.map.geometry.quadtree;

import android.graphics.Canvas;

import com.velverio.map.core.Graphic;
import com.velverio.map.geometry.Envelop;

import java.util.ArrayList;
import java.util.List;

public class QuadNode {
    /**
     * Capacity of an unsplit node: insert keeps adding to the own list while it holds fewer than 8
     * graphics, so the ninth insert triggers the split.
     */
    private final static int X_VALUE = 8;
    /**
     * Index 0 in both arrays refers to this node and its whole box, which is why every child loop
     * starts at 1; indexes 1 to 4 are the quadrants.
     */
    private final static int NODE_SELF = 0;
    private final static int NODE_II = 1;
    private final static int NODE_III = 2;
    private final static int NODE_I = 3;
    private final static int NODE_IV = 4;

    private Envelop _box;
    private QuadNode[] _children;
    private boolean _splite;
    private Envelop[] _subSpace;
    private List<Graphic> _graphicList;

    public QuadNode(Envelop box)
    {
        this(box.getLeft(), box.getTop(), box.getRight(), box.getBottom());
    }

    public QuadNode(double x1, double y1, double x2, double y2)
    {
        _box = new Envelop(x1, y1, x2, y2);
        _graphicList = new ArrayList<Graphic>();
        // Children are created by _insertChild only when a graphic is routed to them, so slots 1
        // to 4 stay null until then; slot 0 points back to this node.
        _children = new QuadNode[5];
        _children[NODE_SELF] = this;
        _subSpace = new Envelop[5];
        _subSpace[NODE_SELF] = _box;
        // Quadrants split the box at its midpoints; for a box (0, 0, 100, 100), NODE_I is (50, 0,
        // 100, 50), NODE_II (0, 0, 50, 50), NODE_III (0, 50, 50, 100) and NODE_IV (50, 50, 100,
        // 100).
        _subSpace[NODE_I]    = new Envelop((_box.getRight() + _box.getLeft()) / 2.0, _box.getTop(),
                                             _box.getRight(), (_box.getTop() + _box.getBottom()) / 2.0);
        _subSpace[NODE_II]   = new Envelop(_box.getLeft(), _box.getTop(),
                                              (_box.getRight() + _box.getLeft()) / 2.0, (_box.getTop() + _box.getBottom()) / 2.0);
        _subSpace[NODE_III]  = new Envelop(_box.getLeft(), (_box.getTop() + _box.getBottom()) / 2.0,
                                              (_box.getRight() + _box.getLeft()) / 2.0, _box.getBottom());
        _subSpace[NODE_IV]   = new Envelop((_box.getLeft() + _box.getRight()) / 2.0, (_box.getTop() + _box.getBottom()) / 2.0,
                                              _box.getRight(), _box.getBottom());

        _splite = false;
    }

    public void draw(Canvas canvas, Envelop extent, boolean annotation)
    {
        for (Graphic g : _graphicList) {
            _draw(canvas, g, extent, annotation);
        }

        // A child is skipped when its quadrant misses the extent, since every graphic it holds
        // lies wholly inside that quadrant.
        for (int i = 1; i < 5; i++) {
            if (!_subSpace[i].intersect(extent))
                continue;
            if (_children[i] != null) {
                _children[i].draw(canvas, extent,annotation);
            }
        }
    }

    public void insert(Graphic graphic) {
        if (!_splite && _graphicList.size() < X_VALUE) {
            _graphicList.add(graphic);
        } else {
            if (!_splite) _spliteNode();

            int node = _contains(graphic.getExtent());
            if (node == NODE_SELF) {
                _graphicList.add(graphic);
            } else {
                _insertChild(node, graphic);
            }
        }
    }

    public void delete(Graphic graphic)
    {
        // Relies on the graphic's extent being the same as when it was inserted, so _contains
        // picks the same quadrant; the own list is checked first because unsplit nodes and
        // midline-crossing graphics live there.
        int node = _contains(graphic.getExtent());
        if (_graphicList.contains(graphic)) {
            _graphicList.remove(graphic);
        } else if (node != NODE_SELF && _children[node] != null){
            // _children[NODE_SELF] is this node itself
            _children[node].delete(graphic);
        }
    }

    public boolean fastIntersectCheck(Envelop checkBox) {
        for (Graphic g : _graphicList) {
            if (g.getExtent().intersect(checkBox))
                return true;
        }

        for (int i = 1; i < 5; i++) {
            if (!_subSpace[i].intersect(checkBox))
                continue;
            if (_children[i] != null && _children[i].fastIntersectCheck(checkBox))
                return true;
        }

        return false;
    }

    public boolean fastContainsCheck(double x, double y) {
        for (Graphic g : _graphicList) {
            // The point test uses the graphic's own contains rather than its extent, while
            // children are pruned by whether their quadrant contains the point.
            if (g.contains(x, y))
                return true;
        }

        for (int i = 1; i < 5; i++) {
            if (!_subSpace[i].contains(x, y))
                continue;
            if (_children[i] != null && _children[i].fastContainsCheck(x, y))
                return true;
        }

        return false;
    }

    /**
     * Adds graphics whose extent is within maxDistance of searchBox until retVal holds maxCount.
     * Returns false once that limit is hit so every caller up the tree stops too. Children are
     * visited only if their quadrant lies within maxDistance of searchBox.
     */
    public boolean search(Envelop searchBox, double maxDistance, int maxCount, List<Graphic> retVal) {
        boolean ret;
        // retVal is shared across the recursion, so the remaining room is recomputed from its
        // size; with maxCount 5 and three entries already present, count is 2 and at most two more
        // are added here.
        int count = maxCount - retVal.size();
        if (count <= 0) return false;

        for (Graphic g : _graphicList) {
            double dist = g.getExtent().distance(searchBox);
            if (dist <= maxDistance && count > 0) {
                retVal.add(g);
                if (--count <= 0) return false;
            }
        }

        for (int i = 1; i < 5; i++) {
            if (_subSpace[i].distance(searchBox) > maxDistance)
                continue;
            if (_children[i] != null) {
                ret = _children[i].search(searchBox, maxDistance, maxCount, retVal);
                if (!ret) return false;
            }
        }

        return true;
    }

    private void _spliteNode() {
        // Setting the flag makes later inserts route by quadrant instead of refilling the own list
        // once it is small again.
        _splite = true;

        // The list is rebuilt rather than edited in place, keeping only graphics that fit no
        // quadrant.
        List<Graphic> tmpList = new ArrayList<>();
        for (Graphic g : _graphicList) {
            int node = _contains(g.getExtent());
            if (node == NODE_SELF) {
                tmpList.add(g);
            }
            else {
                _insertChild(node, g);
            }
        }
        _graphicList = tmpList;
    }

    /**
     * Returns the first quadrant, checked in the order II, III, I, IV, that wholly contains the
     * box, or NODE_SELF when none does, for example for a box crossing the vertical midline.
     */
    private int _contains(Envelop box) {
        int node = NODE_SELF;
        for (int i = 1; i < 5; i++) {
            if (_subSpace[i].contains(box)) {
                node = i;
                break;
            }
        }
        return node;
    }

    private void _insertChild(int node, Graphic g) {
        QuadNode child = _children[node];
        if (child == null) {
            child = new QuadNode(_subSpace[node]);
            _children[node] = child;
        }
        child.insert(g);
    }

    private void _draw(Canvas canvas, Graphic g, Envelop extent, boolean annotation) {
        if (g.getExtent().intersect(extent))
            g.draw(canvas, extent,annotation);
    }

}
