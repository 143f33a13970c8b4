/*
 * Directed graph over vertices 0 to V-1, stored as one adjacency bag per vertex; edges are only
 * added, and parallel edges are kept and each counted in E.
 */
package com.velverio.map.geometry.graph;

public class Digraph {

    protected final int _v;
    protected int _e;
    protected Bag<Integer>[] _adj; // 鄰接表

    public Digraph(int v){
        _v = v;
        _e = 0;
        _adj = (Bag<Integer>[]) new Bag[_v];
        for (int i = 0; i < _v; i++){
            _adj[i] = new Bag<Integer>();
        }
    }

    public int V() { return _v; }

    public int E() { return _e; }
    
    public void addEdge(int a, int b){
        _adj[a].add(b);
        _e++;
    }
    
    public Iterable<Integer> adj(int v) { return _adj[v]; }

    /**
     * Checks only for a direct edge from a to b, not for a longer path.
     */
    public boolean isConnect(int a, int b) {
        for (int ap : adj(a)) {
            if (ap == b)
                return true;
        }
        return false;
    }
    
    /**
     * Every edge is flipped into a new graph; because bags iterate newest first, the adjacency
     * order of the reversed graph can differ from this one's.
     */
    public Digraph reverse() { // 將有向圖的緣反過來
        Digraph R = new Digraph(_v);
        for (int a = 0; a < _v; a++)
            for (int b : adj(a)) {
                R.addEdge(b, a);
            }
        return R;
    }
}
