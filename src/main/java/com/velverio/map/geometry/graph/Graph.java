/*
 * Makes Digraph's edge insertion symmetric.
 */
package com.velverio.map.geometry.graph;

/**
 * Undirected graph: an edge is stored in the bags of both of its vertices and counts once.
 */
public class Graph extends Digraph {

    public Graph(int v) {
        super(v);
    }

    @Override
    public void addEdge(int a, int b) {
        // A self-loop puts a into its own bag twice.
        _adj[a].add(b);
        _adj[b].add(a);
        _e++;
    }
}
