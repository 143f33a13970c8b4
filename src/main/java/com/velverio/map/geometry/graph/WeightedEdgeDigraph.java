/*
 * Directed graph whose weighted edge objects are each stored in the bag of their from() vertex.
 * The edge count includes repeated edges between the same vertices.
 */
package com.velverio.map.geometry.graph;

public class WeightedEdgeDigraph {

    private final int _V;
    private int _E;
    private Bag<DirectedWeightedEdge>[] _adj;
    
    public WeightedEdgeDigraph(int V) {
        _V = V;
        _E = 0;
        _adj = (Bag<DirectedWeightedEdge>[]) new Bag[V];
        for (int v = 0; v < V; v++)
            _adj[v] = new Bag<DirectedWeightedEdge>();
    }
    
    public int V(){
        return _V;
    }
    
    public int E(){
        return _E;
    }
    
    public void addEdge(DirectedWeightedEdge e){
        _adj[e.from()].add(e);
        _E++;
    }
    
    public Iterable<DirectedWeightedEdge> adj(int v) { return _adj[v]; }
    
    /**
     * Copies every edge into a new bag, so adding to the returned bag does not change the graph;
     * iteration follows the bag's newest-first order.
     */
    public Iterable<DirectedWeightedEdge> edges(){
        Bag<DirectedWeightedEdge> bag = new Bag<DirectedWeightedEdge>();
        for (int v = 0; v < _V; v++)
            for (DirectedWeightedEdge e : _adj[v])
                bag.add(e);

        return bag;
    }
    
    /**
     * True only for a direct edge from a to b, whatever its weight.
     */
    public boolean isConnected(int a, int b) {
        for (DirectedWeightedEdge e : _adj[a]) {
            if (e.to() == b)
                return true;
        }
        return false;
    }
}
